// Stand-in for the host platform's DB (kd.bos.db): written from the project's calls.
package kd.bos.db;

import kd.bos.host.EntityStore;

public class DB {
    /** A new unique id from the entity store's counter. */
    public static long genGlobalLongId() {
        return EntityStore.nextId();
    }
}
