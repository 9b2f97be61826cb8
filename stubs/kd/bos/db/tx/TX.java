// Platform stand-in: transactions of the current thread; the outermost one snapshots the store.
package kd.bos.db.tx;

public final class TX {

    static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    public static TXHandle required(String name) {
        TXHandle handle = new TXHandle(CURRENT.get());
        if (CURRENT.get() == null) {
            CURRENT.set(handle);
        }
        return handle;
    }

    /** The outermost transaction of this thread, or null. */
    public static TXHandle current() {
        return CURRENT.get();
    }
}
