// Stand-in for the host platform's id generator.
package kd.bos.db;

import kd.bos.host.Store;

public class DB {

    public static long[] genLongIds(String tableName, int count) {
        return Store.ids(count);
    }
}
