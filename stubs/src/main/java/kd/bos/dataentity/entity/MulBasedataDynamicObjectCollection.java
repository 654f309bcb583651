// Stand-in for the host platform's MulBasedataDynamicObjectCollection (kd.bos.dataentity.entity): written from the project's calls.
package kd.bos.dataentity.entity;

import java.util.Collection;

/** The value of a multi-select base-data field: rows holding pkid (index 0) and fbasedataid (index 1). */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection() {
    }

    public MulBasedataDynamicObjectCollection(Collection<? extends DynamicObject> rows) {
        super(rows);
    }
}
