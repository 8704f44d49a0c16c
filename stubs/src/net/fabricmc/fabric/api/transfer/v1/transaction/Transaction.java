/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.api.transfer.v1.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * One level of a per-thread stack of transactions. Closing without commit aborts: each participant
 * that changed inside it is told, and rolls its change back; a commit hands the change to the parent.
 */
public final class Transaction implements AutoCloseable, TransactionContext {
    private static final ThreadLocal<List<Transaction>> OPEN = ThreadLocal.withInitial(ArrayList::new);

    private final List<Transaction> stack;
    private final int depth;
    private final List<CloseCallback> callbacks = new ArrayList<>();
    private boolean closed;

    private Transaction(List<Transaction> stack) {
        this.stack = stack;
        this.depth = stack.size();
        stack.add(this);
    }

    public static Transaction openOuter() {
        if (!OPEN.get().isEmpty()) throw new IllegalStateException("An outer transaction is already open on this thread");
        return new Transaction(OPEN.get());
    }

    @Override public int nestingDepth() { return depth; }
    @Override public Transaction getOpenTransaction(int depth) { return stack.get(depth); }

    @Override public void addCloseCallback(CloseCallback callback) {
        requireInnermost();
        callbacks.add(callback);
    }

    public void commit() { close(Result.COMMITTED); }

    public void abort() { close(Result.ABORTED); }

    @Override public void close() {
        if (!closed) abort();
    }

    private void close(Result result) {
        requireInnermost();
        closed = true;
        stack.remove(depth);
        for (int i = callbacks.size() - 1; i >= 0; i--) callbacks.get(i).onClose(this, result);
    }

    private void requireInnermost() {
        if (closed || stack.get(stack.size() - 1) != this) throw new IllegalStateException("Transaction is closed or not the innermost one");
    }
}
