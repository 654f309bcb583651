// Stand-in for the treasury base library's AbstractTmcListDataPlugin (kd.tmc.fbp.report.data): written from the project's calls.
package kd.tmc.fbp.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * Base of the treasury report data plugins: filter values as a map, the orgs of the query, and
 * DataSet helpers for tree reports. Tree rows carry rowid, pid ("0" at the top), isgroupnode
 * ('1' for a node with children), level and sumlevel (0 detail, 1 subtotal, 2 total).
 */
public abstract class AbstractTmcListDataPlugin extends AbstractReportListDataPlugin {
    /** The column that tells detail (0), subtotal (1) and total (2) rows apart. */
    protected final String sumField = "sumlevel";

    /** The permission item of report queries. */
    protected static final String QUERY_PERM_ITEM = "47150e89000000ac";

    static final List<String> TREE_FIELDS = Arrays.asList("rowid", "pid", "isgroupnode", "level", "sumlevel");

    /** A plugin that only gives helpers has no rows of its own. */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        return null;
    }

    /** The filter items as a new, mutable map of name to value (custom parameters are not added). */
    public Map<String, Object> transQueryParam(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = new HashMap<>();
        for (FilterItemInfo item : queryParam.getFilter().getFilterItems()) {
            paramMap.put(item.getPropName(), item.getValue());
        }
        return paramMap;
    }

    protected List<Long> getQueryOrgIds(ReportQueryParam queryParam) {
        String orgProp = queryParam.getFilter().containProp("multiorgs") ? "multiorgs" : "filter_org";
        return getQueryOrgIds(queryParam, orgProp, "filter_orgview");
    }

    /**
     * The orgs to query. By org view: the picked orgs with their subordinates in the view, or every
     * authorized org of the view when none is picked. By org: the picked orgs, or every authorized
     * org, with their subordinates when filter_isincludelower is set. Never null.
     */
    protected List<Long> getQueryOrgIds(ReportQueryParam queryParam, String orgProp, String orgViewProp) {
        FilterInfo filter = queryParam.getFilter();
        Long userId = RequestContext.get().getCurrUserId();
        String appId = (String) queryParam.getCustomParam().get("appid");
        String formId = (String) queryParam.getCustomParam().get("formid");
        List<Long> orgIds = toIds(filter.getValue(orgProp));
        if (isOrgViewWay(filter.getValue("filter_queryway"))) {
            List<Long> view = toIds(filter.getValue(orgViewProp));
            Long viewId = view.isEmpty() ? TmcOrgDataHelper.DEFAULT_VIEW_ID : view.get(0);
            return orgIds.isEmpty()
                    ? TmcOrgDataHelper.getAuthorizedAndSubordinateOrgByView(viewId, userId, appId, formId, QUERY_PERM_ITEM, true, true)
                    : TmcOrgDataHelper.getAllSubordinateOrgs(viewId, orgIds, true, true);
        }
        if (orgIds.isEmpty()) {
            orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, formId, QUERY_PERM_ITEM);
        }
        if (filter.containProp("filter_isincludelower") && filter.getBoolean("filter_isincludelower")) {
            orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(TmcOrgDataHelper.DEFAULT_VIEW_ID, orgIds, true);
        }
        return new ArrayList<>(orgIds);
    }

    /**
     * Rolls the sum fields up the rowid/pid tree: each detail row's amounts (children before
     * parents) are added into its parent's. The result holds the tree columns, the sum fields and the
     * comma-separated other fields, and nothing else.
     */
    public DataSet getSumDataSetByLevel(DataSet treeDs, List<String> sumFields, String otherFields) {
        RowMeta meta = treeDs.getRowMeta();
        List<String> names = Arrays.asList(meta.getFieldNames());
        Set<String> keep = new LinkedHashSet<>();
        TREE_FIELDS.stream().filter(names::contains).forEach(keep::add);
        sumFields.stream().filter(names::contains).forEach(keep::add);
        if (otherFields != null) {
            Arrays.stream(otherFields.split(",")).map(String::trim).filter(names::contains).forEach(keep::add);
        }
        List<Object[]> rows = rowsOf(treeDs);
        rollUp(meta, rows, sumFields);
        return project(meta, rows, new ArrayList<>(keep));
    }

    /**
     * Drops the tree rows whose sum fields are all empty or zero and that have no such row below
     * them, and marks as group nodes exactly the rows that keep children.
     */
    public DataSet removeNoDataTreeDs(DataSet treeDs, List<String> sumFields) {
        RowMeta meta = treeDs.getRowMeta();
        List<Object[]> rows = rowsOf(treeDs);
        int[] parents = parentIndexes(meta, rows);
        boolean[] hasData = new boolean[rows.size()];
        for (int i : byDepthDesc(parents)) {
            hasData[i] |= hasAmount(meta, rows.get(i), sumFields);
            if (hasData[i] && parents[i] >= 0) {
                hasData[parents[i]] = true;
            }
        }
        List<Object[]> kept = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            if (hasData[i]) {
                kept.add(rows.get(i));
            }
        }
        markGroupNodes(meta, kept);
        return Algo.create(getClass().getName()).createDataSet(kept, meta);
    }

    /**
     * One total row per distinct value of the group fields, summing the detail rows (sumlevel 0) of
     * the data set: the sums, the group values, "合计" in the name field and sumlevel 2. The rows have
     * the columns of the data set, in its order.
     */
    protected DataSet addAllTotalDataSet(DataSet ds, List<String> sumFields, List<String> groupFields, String nameField) {
        return totalRows(ds, groupFields, sumFields, nameField, 2, totalCaption(), false);
    }

    /** The single total row of the data set's detail rows (zero sums when there are none). */
    protected DataSet addAllTotalDataSet(DataSet ds, List<String> sumFields, String nameField) {
        return totalRows(ds, new ArrayList<>(), sumFields, nameField, 2, totalCaption(), true);
    }

    /** One subtotal row per distinct value of the group fields: as the total rows, with "小计" and sumlevel 1. */
    protected DataSet addSubTotalDataSet(DataSet ds, List<String> groupFields, List<String> sumFields, String nameField) {
        return totalRows(ds, groupFields, sumFields, nameField, 1, subTotalCaption(), false);
    }

    /**
     * Pivots the pivot field's values into columns named prefix + value, one row per distinct value
     * of the (comma-separated) group fields. Each cell sums the remaining value field; a group with
     * no row for a value gets 0.
     */
    protected DataSet ChangeRowToColDataSet(DataSet ds, String pivotField, String groupFields, String prefix) {
        RowMeta meta = ds.getRowMeta();
        List<String> groups = new ArrayList<>();
        for (String g : groupFields.split(",")) {
            groups.add(g.trim());
        }
        String valueField = null;
        for (String name : meta.getFieldNames()) {
            if (valueField == null && !name.equals(pivotField) && !groups.contains(name)) {
                valueField = name;
            }
        }
        int pivotIndex = meta.getFieldIndex(pivotField);
        int valueIndex = valueField == null ? -1 : meta.getFieldIndex(valueField);
        List<String> columns = new ArrayList<>();
        Map<List<Object>, Map<String, BigDecimal>> cells = new LinkedHashMap<>();
        for (Object[] row : rowsOf(ds)) {
            if (row[pivotIndex] == null) {
                continue;
            }
            String column = prefix + row[pivotIndex];
            if (!columns.contains(column)) {
                columns.add(column);
            }
            List<Object> key = new ArrayList<>();
            for (String g : groups) {
                key.add(row[meta.getFieldIndex(g)]);
            }
            BigDecimal value = valueIndex < 0 ? null : toDecimal(row[valueIndex]);
            cells.computeIfAbsent(key, k -> new LinkedHashMap<>()).merge(column, value == null ? BigDecimal.ZERO : value, BigDecimal::add);
        }
        List<Field> fields = new ArrayList<>();
        for (String g : groups) {
            fields.add(new Field(g, meta.getFieldDataType(meta.getFieldIndex(g))));
        }
        for (String column : columns) {
            fields.add(new Field(column, DataType.BigDecimalType));
        }
        List<Object[]> out = new ArrayList<>();
        cells.forEach((key, values) -> {
            Object[] row = new Object[fields.size()];
            for (int i = 0; i < key.size(); i++) {
                row[i] = key.get(i);
            }
            for (int i = 0; i < columns.size(); i++) {
                row[key.size() + i] = values.getOrDefault(columns.get(i), BigDecimal.ZERO);
            }
            out.add(row);
        });
        return Algo.create(getClass().getName()).createDataSet(out, new RowMeta(fields.toArray(new Field[0])));
    }

    static String totalCaption() {
        return ResManager.loadKDString("合计", "AbstractTmcListDataPlugin_1", "tmc-fbp-report");
    }

    static String subTotalCaption() {
        return ResManager.loadKDString("小计", "AbstractTmcListDataPlugin_0", "tmc-fbp-report");
    }

    // ---------------------------------------------------------------- row-level helpers

    /** Total rows over the detail rows, grouped; see addAllTotalDataSet. statcurrency is carried over. */
    DataSet totalRows(DataSet ds, List<String> groupFields, List<String> sumFields, String nameField,
                      int level, String caption, boolean alwaysOne) {
        RowMeta meta = ds.getRowMeta();
        List<Integer> groupIdx = indexes(meta, groupFields);
        List<Integer> sumIdx = indexes(meta, sumFields);
        int levelIdx = meta.getFieldIndex(sumField);
        int curIdx = meta.getFieldIndex("statcurrency");
        Map<List<Object>, Object[]> totals = new LinkedHashMap<>();
        for (Object[] row : rowsOf(ds)) {
            if (levelIdx >= 0 && !isZero(row[levelIdx])) {
                continue;
            }
            List<Object> key = new ArrayList<>();
            groupIdx.forEach(i -> key.add(row[i]));
            Object[] total = totals.computeIfAbsent(key, k -> newTotalRow(meta, groupIdx, key, sumIdx));
            for (int i : sumIdx) {
                total[i] = add(total[i], row[i]);
            }
            if (curIdx >= 0 && total[curIdx] == null) {
                total[curIdx] = row[curIdx];
            }
        }
        if (totals.isEmpty() && alwaysOne) {
            totals.put(new ArrayList<>(), newTotalRow(meta, groupIdx, new ArrayList<>(), sumIdx));
        }
        List<Object[]> out = new ArrayList<>();
        int nameIdx = nameField == null ? -1 : meta.getFieldIndex(nameField);
        for (Object[] total : totals.values()) {
            for (int i : sumIdx) {
                total[i] = typed(total[i], meta.getFieldDataType(i));
            }
            if (nameIdx >= 0) {
                total[nameIdx] = caption;
            }
            set(meta, total, sumField, level);
            set(meta, total, "rowid", DBServiceHelper.genGlobalLongId());
            set(meta, total, "pid", 0);
            set(meta, total, "isgroupnode", "0");
            set(meta, total, "level", 1);
            out.add(total);
        }
        return Algo.create(getClass().getName()).createDataSet(out, meta);
    }

    private static Object[] newTotalRow(RowMeta meta, List<Integer> groupIdx, List<Object> key, List<Integer> sumIdx) {
        Object[] row = new Object[meta.getFieldNames().length];
        for (int i = 0; i < groupIdx.size(); i++) {
            row[groupIdx.get(i)] = key.get(i);
        }
        sumIdx.forEach(i -> row[i] = BigDecimal.ZERO);
        return row;
    }

    /** Adds each detail row's sums into its parent, deepest rows first. */
    static void rollUp(RowMeta meta, List<Object[]> rows, List<String> sumFields) {
        List<Integer> sumIdx = indexes(meta, sumFields);
        int levelIdx = meta.getFieldIndex("sumlevel");
        int[] parents = parentIndexes(meta, rows);
        for (int i : byDepthDesc(parents)) {
            Object[] row = rows.get(i);
            if (parents[i] < 0 || (levelIdx >= 0 && !isZero(row[levelIdx]))) {
                continue;
            }
            Object[] parent = rows.get(parents[i]);
            for (int f : sumIdx) {
                if (row[f] != null) {
                    parent[f] = typed(add(parent[f], row[f]), meta.getFieldDataType(f));
                }
            }
        }
    }

    /** For each row, the index of the row whose rowid is its pid, or -1 (rowid and pid compared as text). */
    static int[] parentIndexes(RowMeta meta, List<Object[]> rows) {
        int rowidIdx = meta.getFieldIndex("rowid");
        int pidIdx = meta.getFieldIndex("pid");
        int[] parents = new int[rows.size()];
        Arrays.fill(parents, -1);
        if (rowidIdx < 0 || pidIdx < 0) {
            return parents;
        }
        Map<String, Integer> byRowid = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            byRowid.putIfAbsent(text(rows.get(i)[rowidIdx]), i);
        }
        for (int i = 0; i < rows.size(); i++) {
            Object pid = rows.get(i)[pidIdx];
            Integer p = isRoot(pid) ? null : byRowid.get(text(pid));
            parents[i] = p == null || p == i ? -1 : p;
        }
        return parents;
    }

    /** Row indexes ordered from the deepest row up (a parent chain that loops counts as ending). */
    static List<Integer> byDepthDesc(int[] parents) {
        int[] depth = new int[parents.length];
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < parents.length; i++) {
            int d = 0;
            for (int p = parents[i]; p >= 0 && d < parents.length; p = parents[p]) {
                d++;
            }
            depth[i] = d;
            order.add(i);
        }
        order.sort((a, b) -> depth[b] - depth[a]);
        return order;
    }

    /** Sets isgroupnode to '1' on the rows some row points to as its parent, '0' on the others. */
    static void markGroupNodes(RowMeta meta, List<Object[]> rows) {
        int groupIdx = meta.getFieldIndex("isgroupnode");
        if (groupIdx < 0) {
            return;
        }
        int[] parents = parentIndexes(meta, rows);
        boolean[] isParent = new boolean[rows.size()];
        for (int p : parents) {
            if (p >= 0) {
                isParent[p] = true;
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i)[groupIdx] = typed(isParent[i] ? "1" : "0", meta.getFieldDataType(groupIdx));
        }
    }

    static boolean hasAmount(RowMeta meta, Object[] row, List<String> sumFields) {
        for (int i : indexes(meta, sumFields)) {
            BigDecimal value = toDecimal(row[i]);
            if (value != null && value.signum() != 0) {
                return true;
            }
        }
        return false;
    }

    static List<Object[]> rowsOf(DataSet ds) {
        int size = ds.getRowMeta().getFieldNames().length;
        List<Object[]> rows = new ArrayList<>();
        for (Row row : ds.copy()) {
            Object[] values = new Object[size];
            for (int i = 0; i < size; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        return rows;
    }

    /** The rows cut to the named columns, in that order. */
    DataSet project(RowMeta meta, List<Object[]> rows, List<String> columns) {
        List<Integer> idx = indexes(meta, columns);
        Field[] fields = new Field[idx.size()];
        for (int i = 0; i < idx.size(); i++) {
            fields[i] = new Field(meta.getFieldNames()[idx.get(i)], meta.getFieldDataType(idx.get(i)));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] values = new Object[idx.size()];
            for (int i = 0; i < idx.size(); i++) {
                values[i] = row[idx.get(i)];
            }
            out.add(values);
        }
        return Algo.create(getClass().getName()).createDataSet(out, new RowMeta(fields));
    }

    static List<Integer> indexes(RowMeta meta, List<String> names) {
        List<Integer> idx = new ArrayList<>();
        if (names != null) {
            for (String name : names) {
                int i = name == null ? -1 : meta.getFieldIndex(name.trim());
                if (i >= 0 && !idx.contains(i)) {
                    idx.add(i);
                }
            }
        }
        return idx;
    }

    static boolean hasField(DataSet ds, String name) {
        return ds.getRowMeta().getFieldIndex(name) >= 0;
    }

    static void set(RowMeta meta, Object[] row, String name, Object value) {
        int i = meta.getFieldIndex(name);
        if (i >= 0) {
            row[i] = typed(value, meta.getFieldDataType(i));
        }
    }

    /** The value in the column's type where it converts (numbers and text); else as given. */
    static Object typed(Object value, DataType type) {
        if (value == null) {
            return null;
        }
        BigDecimal number = toDecimal(value);
        if (type instanceof StringType) {
            return number != null && !(value instanceof String) ? number.toPlainString() : value.toString();
        }
        if (number == null) {
            return value;
        }
        if (type instanceof IntegerType) {
            return number.intValue();
        }
        if (type instanceof LongType) {
            return number.longValue();
        }
        if (type instanceof BigDecimalType) {
            return number;
        }
        return value;
    }

    static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    static Object add(Object a, Object b) {
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        if (x == null) {
            return y;
        }
        return y == null ? x : x.add(y);
    }

    /** A sumlevel of a detail row: empty or 0. */
    static boolean isZero(Object value) {
        BigDecimal number = toDecimal(value);
        return value == null || "".equals(value) || (number != null && number.signum() == 0);
    }

    /** A pid at the top of the tree: empty or 0. */
    static boolean isRoot(Object pid) {
        return isZero(pid);
    }

    static String text(Object value) {
        BigDecimal number = toDecimal(value);
        return number != null && !(value instanceof String) ? number.toPlainString() : String.valueOf(value);
    }

    static boolean isOrgViewWay(Object queryWay) {
        return ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay) || "filter_orgview".equals(queryWay);
    }

    /**
     * Ids from a filter value: a base data object, a multi-select collection (rows holding the
     * object under fbasedataid, or the objects themselves), a list or array of ids or objects, a
     * number or comma-separated text. Zero ids are left out.
     */
    static List<Long> toIds(Object value) {
        Set<Long> ids = new LinkedHashSet<>();
        collectIds(value, ids);
        ids.remove(0L);
        return new ArrayList<>(ids);
    }

    private static void collectIds(Object value, Set<Long> ids) {
        if (value == null) {
            return;
        }
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(v -> collectIds(v, ids));
        } else if (value instanceof Object[]) {
            Arrays.stream((Object[]) value).forEach(v -> collectIds(v, ids));
        } else if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Object ref = obj.get("fbasedataid");
            collectIds(ref != null ? ref : obj.getPkValue(), ids);
        } else if (value instanceof Number) {
            ids.add(((Number) value).longValue());
        } else {
            for (String part : value.toString().split(",")) {
                BigDecimal number = toDecimal(part);
                if (number != null) {
                    ids.add(number.longValue());
                }
            }
        }
    }
}
