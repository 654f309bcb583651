// Stand-in for the host platform's QueryServiceHelper (kd.bos.servicehelper): written from the project's calls.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Expressions;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.EntityStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Queries over the entity store (see kd.bos.host.EntityStore for the data conventions). Each stored
 * row is flattened into a row of the paths that the select list and order-by name (fanning out over
 * the entries they go through), filtered, and handed to the DataSet engine as columns named by those
 * paths; the select list and order-by are then the engine's select(...) and orderBy(...).
 */
public class QueryServiceHelper {
    /** Marks a field the stored row lacks (not one of an empty entry) while a query is being built. */
    private static final Object MISSING = new Object();

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        String[] order = orderFields(orderBy);
        Set<String> paths = new LinkedHashSet<>();
        if (selectFields == null || selectFields.trim().isEmpty()) {
            for (DynamicObject row : EntityStore.rows(entityName)) {
                for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                    if (!(e.getValue() instanceof List)) {
                        paths.add(e.getKey());
                    }
                }
            }
            if (paths.isEmpty()) {
                paths.add("id");
            }
        } else {
            paths.addAll(Expressions.identifiers(selectFields));
        }
        Set<String> orderPaths = new LinkedHashSet<>();
        for (String o : order) {
            orderPaths.addAll(Expressions.identifiers(o.replaceAll("(?i)\\s+(asc|desc)$", "")));
        }
        Set<String> all = new LinkedHashSet<>(paths);
        all.addAll(orderPaths);
        List<String> cols = new ArrayList<>(all);

        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : EntityStore.rows(entityName)) {
            for (Map<String, DynamicObject> binding : EntityStore.expand(row, cols)) {
                if (!EntityStore.matches(row, binding, filters)) {
                    continue;
                }
                Object[] values = new Object[cols.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = plain(EntityStore.value(row, cols.get(i), binding));
                    if (values[i] == null && !EntityStore.viaEmptyEntry(cols.get(i), binding)) {
                        values[i] = MISSING;
                    }
                }
                rows.add(values);
            }
        }
        DataType[] types = new DataType[cols.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = columnType(entityName, cols.get(i), rows, i);
        }
        Algo algo = Algo.create(algoKey == null ? entityName : algoKey);
        DataSet ds = algo.createDataSet(rows, new RowMeta(cols.toArray(new String[0]), types));
        if (selectFields == null || selectFields.trim().isEmpty()) {
            return order.length == 0 ? ds : ds.orderBy(order);
        }
        DataSet selected = ds.select(selectFields);
        if (order.length == 0) {
            return selected;
        }
        // order-by names output columns (aliases) when it can, else the entity's paths
        List<String> outNames = Arrays.asList(selected.getRowMeta().getFieldNames());
        if (outNames.containsAll(orderPaths)) {
            return selected.orderBy(order);
        }
        return ds.orderBy(order).select(selectFields);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, entityName, selectFields, filters, orderBy);
    }

    /** Plain rows keyed by the output column names; references come as ids. */
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return ORM.create().toPlainDynamicObjectCollection(queryDataSet(algoKey, entityName, selectFields, filters, orderBy));
    }

    /** The ids of the matching rows (distinct, in order-by order; top > 0 limits the count). */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        DataSet ds = queryDataSet(entityName, entityName, "id", filters, orderBy);
        Set<Object> ids = new LinkedHashSet<>();
        for (Row r : ds) {
            if (top > 0 && ids.size() >= top) {
                break;
            }
            ids.add(r.get(0));
        }
        return new ArrayList<>(ids);
    }

    private static String[] orderFields(String orderBy) {
        List<String> out = new ArrayList<>();
        if (orderBy != null) {
            for (String s : orderBy.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out.toArray(new String[0]);
    }

    private static Object plain(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v != null && !(v instanceof Long || v instanceof BigDecimal || v instanceof String
                || v instanceof Date || v instanceof Boolean)) {
            return String.valueOf(v);
        }
        return v;
    }

    /**
     * The column type from the path's values in all rows of the entity (so that it does not depend on
     * the filter), else from its name; the column's values are unified to it.
     */
    private static DataType columnType(String entityName, String path, List<Object[]> rows, int col) {
        List<Object> stored = new ArrayList<>();
        for (DynamicObject row : EntityStore.rows(entityName)) {
            for (Object v : EntityStore.values(row, path, Map.of())) {
                stored.add(plain(v));
            }
        }
        DataType t = typeOf(stored);
        if (t == null) {
            String last = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            t = last.equals("id") ? DataType.LongType
                    : last.contains("date") || last.contains("time") ? DataType.TimestampType
                    : last.contains("amount") || last.contains("amt") || last.contains("balance") ? DataType.BigDecimalType
                    : DataType.StringType;
        }
        for (Object[] r : rows) {
            Object v = r[col];
            if (v == MISSING) {
                // a field the row lacks reads as the host's column default
                r[col] = t == DataType.LongType ? (Object) 0L : t == DataType.BigDecimalType ? BigDecimal.ZERO
                        : t == DataType.BooleanType ? Boolean.FALSE : null;
                continue;
            }
            if (v == null) {
                continue;
            }
            if (t == DataType.StringType && !(v instanceof String)) {
                r[col] = v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
            } else if (t == DataType.BigDecimalType && v instanceof Long) {
                r[col] = BigDecimal.valueOf((Long) v);
            } else if (t == DataType.BooleanType && v instanceof String) {
                r[col] = "1".equals(v) || "true".equalsIgnoreCase((String) v);
            }
        }
        return t;
    }

    private static DataType typeOf(List<Object> values) {
        Set<Class<?>> kinds = new LinkedHashSet<>();
        for (Object v : values) {
            if (v != null) {
                kinds.add(v instanceof Date ? Date.class : v.getClass());
            }
        }
        if (kinds.isEmpty()) {
            return null;
        }
        if (kinds.size() == 1) {
            Class<?> k = kinds.iterator().next();
            return k == Long.class ? DataType.LongType
                    : k == BigDecimal.class ? DataType.BigDecimalType
                    : k == Date.class ? DataType.TimestampType
                    : k == Boolean.class ? DataType.BooleanType
                    : DataType.StringType;
        }
        if (kinds.size() == 2 && kinds.contains(Long.class) && kinds.contains(BigDecimal.class)) {
            return DataType.BigDecimalType;
        }
        if (kinds.size() == 2 && kinds.contains(Boolean.class) && kinds.contains(String.class)
                && values.stream().allMatch(v -> !(v instanceof String) || ((String) v).matches("(?i)0|1|true|false"))) {
            return DataType.BooleanType;
        }
        return DataType.StringType;
    }
}
