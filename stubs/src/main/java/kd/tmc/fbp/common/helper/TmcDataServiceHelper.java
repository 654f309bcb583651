// Stand-in for the treasury base library's TmcDataServiceHelper (kd.tmc.fbp.common.helper): written from the project's calls.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public class TmcDataServiceHelper {
    private TmcDataServiceHelper() {
    }

    /** A blank object of the entity, typed with the entity's properties. */
    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
    }
}
