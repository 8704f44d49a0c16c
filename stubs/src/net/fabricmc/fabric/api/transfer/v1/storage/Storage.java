/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.api.transfer.v1.storage;

import java.util.Iterator;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

/** Resources of type T that can be moved in and out inside a transaction; iterating gives its views. */
public interface Storage<T> extends Iterable<StorageView<T>> {
    default boolean supportsInsertion() { return true; }

    /** Returns the amount accepted; the change stands only if the transaction commits. */
    long insert(T resource, long maxAmount, TransactionContext transaction);


    /** Returns the amount taken; the change stands only if the transaction commits. */
    long extract(T resource, long maxAmount, TransactionContext transaction);

    @Override Iterator<StorageView<T>> iterator();
}
