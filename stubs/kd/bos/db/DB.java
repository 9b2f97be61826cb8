// Platform stand-in: global ids, above every id of the data loaded into the store.
package kd.bos.db;

public final class DB {

    private static long next = 1;

    private DB() {
    }

    static synchronized void reserveUpTo(long id) {
        next = Math.max(next, id + 1);
    }

    public static synchronized long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = next++;
        }
        return ids;
    }
}
