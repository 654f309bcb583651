// Stand-in for the host platform's ORM (kd.bos.orm): written from the project's calls.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface ORM {
    static ORM create() {
        return new ORM() {
        };
    }

    /** Plain rows keyed by the DataSet's column names (the DataSet is read, not consumed). */
    default DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        DynamicObjectCollection out = new DynamicObjectCollection();
        String[] names = ds.getRowMeta().getFieldNames();
        for (Row r : ds) {
            DynamicObject obj = new DynamicObject();
            for (int i = 0; i < names.length; i++) {
                obj.set(names[i], r.get(i));
            }
            out.add(obj);
        }
        return out;
    }
}
