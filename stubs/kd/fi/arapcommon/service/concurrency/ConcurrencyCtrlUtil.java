// Replacement of the shared AR/AP module: locks ids until the current transaction ends.
package kd.fi.arapcommon.service.concurrency;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;

public final class ConcurrencyCtrlUtil {

    private static final Map<String, TXHandle> LOCKS = new ConcurrentHashMap<>();

    private ConcurrencyCtrlUtil() {
    }

    /** A lock that another transaction holds throws. */
    public static void addCtrlInTX(String entityKey, String ctrlKey, Set<Long> ids, boolean isWait) {
        TXHandle tx = TX.current();
        if (tx == null) {
            throw new KDBizException("addCtrlInTX needs a transaction");
        }
        for (Long id : ids) {
            String lock = entityKey + "/" + ctrlKey + "/" + id;
            TXHandle holder = LOCKS.putIfAbsent(lock, tx);
            if (holder == null) {
                tx.onClose(() -> LOCKS.remove(lock));
            } else if (holder != tx) {
                throw new KDBizException(String.format("%s %s is locked by another transaction", entityKey, id));
            }
        }
    }
}
