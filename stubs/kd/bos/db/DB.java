// Platform stand-in: global ids, above every id already in the store.
package kd.bos.db;

public final class DB {

    private static long next = 1;

    private DB() {
    }

    public static synchronized long[] genGlobalLongIds(int count) {
        next = Math.max(next, DataStore.maxId() + 1);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = next++;
        }
        return ids;
    }
}
