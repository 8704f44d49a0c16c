/* Stand-in for the host (Team Reborn Energy, shipped with Fabric mods), not the real class: only the members the mod calls, doing the plainest real work. */
package team.reborn.energy.api;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.core.Direction;

/** Energy held by a block, moved inside a transaction. */
public interface EnergyStorage {
    BlockApiLookup<EnergyStorage, Direction> SIDED = new BlockApiLookup<>();

    default boolean supportsInsertion() { return true; }

    long insert(long maxAmount, TransactionContext transaction);

    default boolean supportsExtraction() { return true; }

    long extract(long maxAmount, TransactionContext transaction);

    long getAmount();

    long getCapacity();
}
