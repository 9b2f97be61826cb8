// Platform stand-in: a transaction handle; closing the outermost one after markRollback restores
// the store as it was when it opened, and closing it always runs what waits for its end.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;

public class TXHandle implements AutoCloseable {

    private final TXHandle outer;

    private final Map<String, List<DynamicObject>> snapshot;

    private final List<Runnable> onClose = new ArrayList<>();

    private boolean rollback;

    TXHandle(TXHandle outer) {
        this.outer = outer;
        this.snapshot = outer == null ? DataStore.snapshot() : null;
    }

    public void markRollback() {
        if (outer != null) {
            outer.markRollback();
        }
        rollback = true;
    }

    public void onClose(Runnable action) {
        onClose.add(action);
    }

    @Override
    public void close() {
        if (outer != null) {
            return;
        }
        if (rollback) {
            DataStore.restore(snapshot);
        }
        TX.CURRENT.remove();
        onClose.forEach(Runnable::run);
    }
}
