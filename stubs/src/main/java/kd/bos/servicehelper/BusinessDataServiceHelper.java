// Stand-in for the host platform's BusinessDataServiceHelper (kd.bos.servicehelper): written from the project's calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * Loads the stored objects of the entity store (whole rows, with their references and entries; the
 * selected-properties argument does not trim them).
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return EntityStore.find(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** orderBy: "path [asc|desc]" items, comma separated (paths as in filters, case-insensitive). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>(EntityStore.find(entityName, filters));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] items = orderBy.split(",");
            Collections.reverse(Arrays.asList(items));
            for (String item : items) {
                String[] parts = item.trim().split("\\s+");
                if (parts[0].isEmpty()) {
                    continue;
                }
                boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
                rows.sort((a, b) -> {
                    Object x = EntityStore.value(a, parts[0], Map.of());
                    Object y = EntityStore.value(b, parts[0], Map.of());
                    int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : QFilter.compareValues(x, y);
                    return desc ? -c : c;
                });
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return first(entityName, new QFilter[] {new QFilter("id", QCP.equals, pk)});
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return first(type.getName(), new QFilter[] {new QFilter("id", QCP.equals, pk)});
    }

    /**
     * The platform's loadSingleFromCache can answer from its cache, but this stub keeps no cache
     * of its own and goes through loadSingle and the entity store on every call.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName, selectProperties);
    }

    /** The first matching object, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return first(entityName, filters);
    }

    private static DynamicObject first(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.find(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
