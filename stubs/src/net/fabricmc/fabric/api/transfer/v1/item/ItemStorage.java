/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.api.transfer.v1.item;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;

public final class ItemStorage {
    /** Item storages of blocks by side; a block entity that is a container is found as its slots. */
    public static final BlockApiLookup<Storage<ItemVariant>, Direction> SIDED = new BlockApiLookup<>();

    static {
        SIDED.registerFallback((level, pos, state, blockEntity, side) ->
                blockEntity instanceof Container container ? InventoryStorage.of(container, side) : null);
    }

    private ItemStorage() {}
}
