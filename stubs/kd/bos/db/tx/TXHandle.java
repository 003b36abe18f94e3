// Stand-in for the platform's transaction handle: closing it ends the transaction, rolling the
// in-memory store back to where it began when markRollback was called, and tells the listeners.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.MemoryStore;

public class TXHandle implements AutoCloseable {

    private final Object snapshot = MemoryStore.get().snapshot();
    private final List<CommitListener> listeners = new ArrayList<>();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    void addListener(CommitListener listener) {
        listeners.add(listener);
    }

    @Override
    public void close() {
        TX.end(this);
        if (rollback) {
            MemoryStore.get().restore(snapshot);
        }
        for (CommitListener listener : listeners) {
            listener.onEnded(rollback);
        }
    }
}
