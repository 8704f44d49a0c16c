/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.api.transfer.v1.transaction;

/** An open transaction as participants see it: its depth and the callbacks it runs when it closes. */
public interface TransactionContext {
    int nestingDepth();


    /** The open transaction at the given depth (0 is the outer one). */
    Transaction getOpenTransaction(int depth);

    void addCloseCallback(CloseCallback callback);

    interface CloseCallback {
        void onClose(TransactionContext transaction, Result result);
    }

    enum Result {
        ABORTED, COMMITTED;

        public boolean wasAborted() { return this == ABORTED; }
    }
}
