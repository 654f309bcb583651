// Stand-in for the host platform's DynamicObjectCollection (kd.bos.dataentity.entity): written from the project's calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

/** A list of DynamicObjects: entry rows, multi-select values or query results. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(Collection<? extends DynamicObject> rows) {
        super(rows);
    }
}
