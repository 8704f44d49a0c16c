/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.api.transfer.v1.storage.base;

import java.util.Objects;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;

/** Holds one variant at a time, up to the capacity its owner gives for that variant. */
public abstract class SingleVariantStorage<T> extends SnapshotParticipant<ResourceAmount<T>> implements SingleSlotStorage<T> {
    public T variant = getBlankVariant();
    public long amount;

    protected abstract T getBlankVariant();

    protected abstract long getCapacity(T variant);

    @Override public long insert(T resource, long maxAmount, TransactionContext transaction) {
        // Nothing is refused up front here: a blank resource or a negative amount goes on, where
        // Fabric throws IllegalArgumentException.
        if (!isResourceBlank() && !variant.equals(resource)) return 0;
        long inserted = Math.min(maxAmount, getCapacity(resource) - amount);
        if (inserted <= 0) return 0;
        updateSnapshots(transaction);
        variant = resource;
        amount += inserted;
        return inserted;
    }

    @Override public long extract(T resource, long maxAmount, TransactionContext transaction) {
        if (Objects.equals(resource, getBlankVariant())) throw new IllegalArgumentException("Resource may not be blank");
        if (isResourceBlank() || !variant.equals(resource)) return 0;
        // A negative maxAmount gives 0 here, where Fabric throws IllegalArgumentException.
        long extracted = Math.min(maxAmount, amount);
        if (extracted <= 0) return 0;
        updateSnapshots(transaction);
        amount -= extracted;
        if (amount == 0) variant = getBlankVariant();
        return extracted;
    }

    @Override public boolean isResourceBlank() { return Objects.equals(variant, getBlankVariant()); }
    @Override public T getResource() { return variant; }
    @Override public long getAmount() { return amount; }
    @Override public long getCapacity() { return getCapacity(variant); }

    @Override protected ResourceAmount<T> createSnapshot() { return new ResourceAmount<>(variant, amount); }

    @Override protected void readSnapshot(ResourceAmount<T> snapshot) {
        variant = snapshot.resource();
        amount = snapshot.amount();
    }
}
