/*
 * Attributes item entities dropped in the world to the crafting claim of the processor whose tick
 * spawned them, and exposes them as ports. tick sets a thread-local current claim around a
 * processor's tick, so spawned and discarded, called during that tick, can record ownership in
 * OWNERS and consumption in CONSUMED. output builds an extract-only port over items a claim owns
 * that appeared after the port was built. input spawns floating item entities at a fixed point as
 * a machine's input, and through processed reports when all of them were consumed under their
 * owning claim. spawned and exclusivelyOwned re-check the claim against
 * CraftingService.nativeOutputClaim, so an item is not attributed to a claim that no longer holds
 * its processor.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class NativeWorldOutputs {
    /**
     * Identifies one crafting request's hold on one processor position; every ownership check here
     * compares claims by record equality over both fields.
     */
    public record Claim(UUID request, GlobalPos processor) {
    }

    /**
     * Claim of the processor tick running on this thread, or null outside any attributed tick.
     */
    private static final ThreadLocal<Claim> CURRENT = new ThreadLocal<>();
    /**
     * Maps an item entity to the claim that spawned or inserted it; weak keys let an entry drop
     * once the entity is no longer referenced elsewhere, and extraction removes the entry when it
     * discards a whole stack.
     */
    private static final Map<ItemEntity, Claim> OWNERS = new WeakHashMap<>();
    /**
     * Holds items discarded during a tick of the claim that owns them; input ports read it to
     * decide processed.
     */
    private static final Map<ItemEntity, Claim> CONSUMED = new WeakHashMap<>();

    private NativeWorldOutputs() {
    }

    /** Runs one processor tick with the processor's claim as the current owner of spawned items. */
    public static void tick(Level level, BlockPos pos, Runnable inner) {
        // Skip attribution entirely while no processor is claimed.
        if (!CraftingService.hasProcessorClaims()) {
            inner.run();
            return;
        }
        Claim caller = CURRENT.get();
        // Off a server level the claim is null, so items spawned during this tick get no owner.
        Claim claim = level instanceof ServerLevel server ? CraftingService.nativeOutputClaim(server, pos) : null;
        CURRENT.set(claim);
        try {
            inner.run();
        } finally {
            // Restoring the caller's value rather than clearing it keeps an outer tick's claim in
            // force after a nested tick returns, even when inner throws.
            CURRENT.set(caller);
        }
    }

    /** Confirms that a newly spawned item belongs to the current exact processor claim. */
    public static void spawned(ItemEntity item) {
        Claim claim = CURRENT.get();
        // The claim is looked up again for its own position, so an empty stack, or an item spawned
        // after the claim lost its processor, is not recorded.
        if (claim == null || !(item.level() instanceof ServerLevel level) || item.getItem().isEmpty()
                || !claim.equals(CraftingService.nativeOutputClaim(level, claim.processor().pos()))) {
            return;
        }
        OWNERS.put(item, claim);
    }

    /** Records consumption only when the current tick's claim owns this item. */
    public static void discarded(ItemEntity item) {
        Claim pulling = CURRENT.get();
        if (pulling == null) {
            return;
        }
        Claim owner = OWNERS.get(item);
        // An item with no owner, or owned by a different claim, is not marked consumed even though
        // the current tick removed it.
        if (pulling.equals(owner)) {
            CONSUMED.put(item, owner);
        }
    }

    /** Whether the item is owned by a claim that still holds its processor. */
    public static boolean exclusivelyOwned(ItemEntity item) {
        if (!CraftingService.hasProcessorClaims()) {
            return false;
        }
        Claim claim = OWNERS.get(item);
        // Recorded ownership alone is not enough: the recorded claim must still be the live claim
        // at its processor's position.
        return claim != null && item.level() instanceof ServerLevel level
                && claim.equals(CraftingService.nativeOutputClaim(level, claim.processor().pos()));
    }

    private static List<ItemEntity> owned(ServerLevel level, Claim claim, Set<UUID> ignored) {
        // Sorting by UUID gives snapshot and extract the same order on every call; the level and
        // alive filters drop entries for items in other dimensions or already removed.
        return OWNERS.entrySet().stream().filter(e -> e.getValue().equals(claim)).map(Map.Entry::getKey)
                .filter(i -> i.level() == level && i.isAlive() && !ignored.contains(i.getUUID()))
                .sorted(Comparator.comparing(ItemEntity::getUUID)).toList();
    }

    /** Builds a dropped-output port; requires an exclusive claim on the processor. */
    public static NativeMachineBackend.Port output(ServerLevel level, GlobalPos processor) {
        Claim claim = CraftingService.nativeOutputClaim(level, processor.pos());
        if (claim == null) {
            throw new IllegalStateException("Native dropped output needs an exclusive processor claim");
        }
        Set<UUID> existing = new HashSet<>();
        // Items the claim already owned when the port was built stay excluded for the port's
        // lifetime, so it only sees drops produced afterwards.
        owned(level, claim, Set.of()).forEach(e -> existing.add(e.getUUID()));
        // The two flags mark this port as output-only, and its insert callback always returns 0.
        return NativeMachinePorts.callbacks(List.of("native-world-output", claim), false, true,
                () -> {
                    Map<ResourceKey, Long> out = new LinkedHashMap<>();
                    for (ItemEntity entity : owned(level, claim, existing)) {
                        // addExact throws ArithmeticException instead of wrapping if counts for
                        // one key sum past Long.MAX_VALUE.
                        out.merge(new ItemKey(entity.getItem()), (long) entity.getItem().getCount(), Math::addExact);
                    }
                    return Map.copyOf(out);
                }, (key, requested, simulate) -> 0L,
                (key, requested, simulate) -> {
                    long moved = 0L;
                    for (ItemEntity entity : owned(level, claim, existing)) {
                        ItemStack stack = entity.getItem();
                        if (!new ItemKey(stack).equals(key)) {
                            continue;
                        }
                        // Example: requesting 10 against owned stacks of 6 and 8 of the key takes
                        // all 6 and discards that entity, then takes 4 of the 8, leaving a stack
                        // of 4, so moved is 10. The min never exceeds a stack count, so the int
                        // cast cannot overflow.
                        int count = (int) Math.min(requested - moved, stack.getCount());
                        if (count <= 0) {
                            // Once moved reaches requested, no further stack is touched.
                            break;
                        }
                        if (!simulate) {
                            if (count == stack.getCount()) {
                                OWNERS.remove(entity);
                                entity.discard();
                            } else {
                                ItemStack remainder = stack.copy();
                                remainder.shrink(count);
                                entity.setItem(remainder);
                            }
                        }
                        moved += count;
                    }
                    return moved;
                });
    }

    /** A world-input port that reports when its inserted items have been consumed. */
    public interface WorldInput extends NativeMachineBackend.Port {
        /**
         * True once every item this port spawned has been recorded in CONSUMED.
         */
        boolean processed();
    }

    public static WorldInput input(ServerLevel level, GlobalPos processor, Vec3 center, Predicate<ItemStack> accepted) {
        // Entities this port spawned, shared by all its callbacks; entries are never removed, so a
        // dead entity stays listed and still counts toward processed.
        List<ItemEntity> entities = new ArrayList<>();
        NativeMachineBackend.Port delegate = NativeMachinePorts.callbacks(List.of("native-world-input", processor, center), true, false,
                () -> {
                    Map<ResourceKey, Long> out = new LinkedHashMap<>();
                    for (ItemEntity entity : entities) {
                        if (entity.isAlive() && !entity.getItem().isEmpty()) {
                            out.merge(new ItemKey(entity.getItem()), (long) entity.getItem().getCount(), Math::addExact);
                        }
                    }
                    return Map.copyOf(out);
                }, (key, requested, simulate) -> {
                    // Insertion is refused while any earlier inserted entity is still alive, so
                    // the port holds at most one live floating stack at a time.
                    if (!(key instanceof ItemKey item) || entities.stream().anyMatch(Entity::isAlive)) {
                        return 0L;
                    }
                    // Example: requesting 100 of an item whose maximum stack size is 64 spawns one
                    // entity of 64 and returns 64; the rest must wait until that entity is gone.
                    int count = (int) Math.min(requested, item.sample().getMaxStackSize());
                    ItemStack stack = item.sample();
                    stack.setCount(count);
                    if (!accepted.test(stack)) {
                        return 0L;
                    }
                    // The processor must still be claimed; that claim becomes the new entity's
                    // owner, so discarded can later match it against the pulling tick.
                    Claim claim = CraftingService.nativeOutputClaim(level, processor.pos());
                    if (claim == null) {
                        return 0L;
                    }
                    if (!simulate) {
                        // No gravity, extended lifetime and zero velocity keep the entity floating
                        // at center; tickOwned reapplies this on each owned tick.
                        ItemEntity entity = new ItemEntity(level, center.x, center.y, center.z, stack);
                        entity.setNoGravity(true);
                        entity.setExtendedLifetime();
                        entity.setDeltaMovement(Vec3.ZERO);
                        // If the level refuses the entity, nothing is recorded and the insert
                        // reports zero.
                        if (!level.addFreshEntity(entity)) {
                            return 0L;
                        }
                        entities.add(entity);
                        OWNERS.put(entity, claim);
                    }
                    // A simulated insert reports the same count without spawning anything.
                    return count;
                }, (key, requested, simulate) -> {
                    long moved = 0L;
                    for (ItemEntity entity : entities) {
                        // Unlike the output port, no claim filter applies here: any listed live
                        // entity of the key can be pulled back.
                        if (!entity.isAlive() || entity.getItem().isEmpty() || !new ItemKey(entity.getItem()).equals(key)) {
                            continue;
                        }
                        int count = (int) Math.min(requested - moved, entity.getItem().getCount());
                        if (count <= 0) {
                            break;
                        }
                        if (!simulate) {
                            if (count == entity.getItem().getCount()) {
                                OWNERS.remove(entity);
                                entity.discard();
                            } else {
                                ItemStack remainder = entity.getItem().copy();
                                remainder.shrink(count);
                                entity.setItem(remainder);
                            }
                        }
                        moved += count;
                    }
                    return moved;
                });
        return new WorldInput() {
            @Override
            public Object identity() {
                return delegate.identity();
            }

            @Override
            public boolean input() {
                return true;
            }

            @Override
            public boolean output() {
                return false;
            }

            @Override
            public Map<ResourceKey, Long> snapshot() {
                return delegate.snapshot();
            }

            @Override
            public long insert(ResourceKey key, long amount, boolean simulate) {
                return delegate.insert(key, amount, simulate);
            }

            @Override
            public long extract(ResourceKey key, long amount, boolean simulate) {
                return delegate.extract(key, amount, simulate);
            }

            @Override
            public boolean processed() {
                // An empty list yields false, so a port that never inserted does not count as
                // done.
                return !entities.isEmpty() && entities.stream().allMatch(CONSUMED::containsKey);
            }

            @Override
            public void tickOwned() {
                // Re-pins each live entity to center and renews its lifetime, undoing any movement
                // since the last owned tick.
                for (ItemEntity entity : entities) {
                    if (entity.isAlive()) {
                        entity.setExtendedLifetime();
                        entity.setDeltaMovement(Vec3.ZERO);
                        entity.setPos(center.x, center.y, center.z);
                    }
                }
            }
        };
    }
}
