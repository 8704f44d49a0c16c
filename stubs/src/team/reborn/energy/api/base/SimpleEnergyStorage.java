/* Stand-in for the host (Team Reborn Energy, shipped with Fabric mods), not the real class: only the members the mod calls, doing the plainest real work. */
package team.reborn.energy.api.base;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import team.reborn.energy.api.EnergyStorage;

/** An amount up to a capacity, with per-move limits on insertion and extraction. */
public class SimpleEnergyStorage extends SnapshotParticipant<Long> implements EnergyStorage {
    public long amount;
    public final long capacity;
    public final long maxInsert;
    public final long maxExtract;

    public SimpleEnergyStorage(long capacity, long maxInsert, long maxExtract) {
        this.capacity = capacity;
        this.maxInsert = maxInsert;
        this.maxExtract = maxExtract;
    }

    @Override public boolean supportsInsertion() { return maxInsert > 0; }
    @Override public boolean supportsExtraction() { return maxExtract > 0; }

    @Override public long insert(long maxAmount, TransactionContext transaction) {
        long inserted = Math.min(Math.min(maxInsert, maxAmount), capacity - amount);
        if (inserted <= 0) return 0;
        updateSnapshots(transaction);
        amount += inserted;
        return inserted;
    }

    @Override public long extract(long maxAmount, TransactionContext transaction) {
        long extracted = Math.min(Math.min(maxExtract, maxAmount), amount);
        if (extracted <= 0) return 0;
        updateSnapshots(transaction);
        amount -= extracted;
        return extracted;
    }

    @Override public long getAmount() { return amount; }
    @Override public long getCapacity() { return capacity; }

    @Override protected Long createSnapshot() { return amount; }
    @Override protected void readSnapshot(Long snapshot) { amount = snapshot; }
}
