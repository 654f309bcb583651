// Stand-in for the host platform's DBServiceHelper (kd.bos.servicehelper): written from the project's calls.
package kd.bos.servicehelper;

import kd.bos.host.EntityStore;

public class DBServiceHelper {
    /** A new unique id from the entity store's counter. */
    public static long genGlobalLongId() {
        return EntityStore.nextId();
    }
}
