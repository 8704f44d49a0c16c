package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.port.storage.IFluidHandler;
import com.talsatia.astralrepository.port.storage.IItemHandler;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * Bridges NeoForge's native transfer capabilities into the mod's resource ports.
 */
final class NativePlatformPorts {
    /**
     * Collects identity keys whose owners have been garbage collected, so stale facades can be dropped.
     */
    private static final ReferenceQueue<Object> RELEASED = new ReferenceQueue<>();

    /**
     * Caches bridge instances per owner and resource type.
     */
    private static final Map<Identity, WeakReference<Object>> FACADES = new HashMap<>();

    /**
     * Owner identity with the resource type encoded in the equality relation.
     */
    private static final class Identity extends WeakReference<Object> {
        /**
         * Cached hash
         */
        final int hash;

        /**
         * Fluid flag
         */
        final boolean fluid;

        /**
         * Creates one identity owner key.
         *
         * @param owner capability owner
         * @param fluid resource type marker
         */
        Identity(final Object owner, final boolean fluid) {
            super(owner, RELEASED);
            this.fluid = fluid;
            // The hash is fixed at construction so the key can still be found after its owner is
            // collected. The flag keeps item and fluid bridges of one owner apart.
            this.hash = System.identityHashCode(owner) * 31 + Boolean.hashCode(fluid);
        }

        @Override
        public int hashCode() {
            return this.hash;
        }

        @Override
        public boolean equals(final Object other) {
            // Identity match lets a cleared key still remove itself. Two cleared keys never
            // compare equal because get() then returns null.
            return this == other
                    || other instanceof Identity identity
                    && this.fluid == identity.fluid
                    && this.get() != null
                    && this.get() == identity.get();
        }
    }

    /**
     * Prevents instantiation.
     */
    private NativePlatformPorts() {
    }

    /**
     * Adapts the item capability of the block at the given position.
     *
     * @param level    target level
     * @param pos      target position
     * @param side     capability side
     * @return wrapped endpoint, or {@code null} when the chunk is not loaded or the target capability is absent
     */
    static IItemHandler items(final ServerLevel level, final BlockPos pos, final Direction side) {
        // An unloaded chunk yields null without querying the capability.
        if (!level.hasChunkAt(pos)) {
            return null;
        }
        final ResourceHandler<ItemResource> handler = level.getCapability(Capabilities.Item.BLOCK, pos, side);
        return handler == null ? null : items(handler);
    }

    /**
     * Adapts the fluid capability of the block at the given position.
     *
     * @param level    target level
     * @param pos      target position
     * @param side     capability side
     * @return wrapped endpoint, or {@code null} when the chunk is not loaded or the capability is absent
     */
    static IFluidHandler fluids(final ServerLevel level, final BlockPos pos, final Direction side) {
        if (!level.hasChunkAt(pos)) {
            return null;
        }
        final ResourceHandler<FluidResource> handler = level.getCapability(Capabilities.Fluid.BLOCK, pos, side);
        return handler == null ? null : fluids(handler);
    }

    /**
     * Adapts an item handler, reusing the cached bridge for the same handler.
     *
     * @param handler new-API backing handler
     * @return cached bridge
     */
    static IItemHandler items(final ResourceHandler<ItemResource> handler) {
        // Item bridges use flag false and fluid bridges use true, so both share one cache without
        // colliding.
        return facade(handler, false, () -> IItemHandler.of(handler));
    }

    /**
     * Adapts a fluid handler, reusing the cached bridge for the same handler.
     *
     * @param handler new-API backing handler
     * @return cached bridge
     */
    static IFluidHandler fluids(final ResourceHandler<FluidResource> handler) {
        return facade(handler, true, () -> IFluidHandler.of(handler));
    }

    /**
     * Supplies an owner-bound facade.
     *
     * @param owner bridge owner
     * @param fluid resource stream
     * @param create creation supplier
     * @return cached bridge
     */
    private static synchronized <T> T facade(final Object owner, final boolean fluid, final Supplier<T> create) {
        // The method is synchronized because the map and queue are shared. Keys of collected
        // owners are drained first, so stale entries are dropped before lookup.
        for (Reference<?> released = RELEASED.poll(); released != null; released = RELEASED.poll()) {
            FACADES.remove(released);
        }

        final Identity key = new Identity(owner, fluid);
        final WeakReference<Object> cached = FACADES.get(key);
        // The bridge itself is held weakly and may be gone while its owner lives. It is then
        // rebuilt.
        final Object existing = cached == null ? null : cached.get();
        if (existing != null) {
            // The cast holds because the fluid flag in the key keeps item and fluid bridges
            // separate.
            return (T) existing;
        }

        final T adapter = create.get();
        // The new bridge replaces any entry whose facade was collected.
        FACADES.put(key, new WeakReference<>(adapter));
        return adapter;
    }
}
