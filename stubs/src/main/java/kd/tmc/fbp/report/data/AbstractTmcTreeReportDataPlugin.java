// Stand-in for the treasury base library's AbstractTmcTreeReportDataPlugin (kd.tmc.fbp.report.data): written from the project's calls.
package kd.tmc.fbp.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.context.RequestContext;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Base of the tree reports. query(param) runs the report pipeline around the subclass's
 * queryDataSet: conversion of the original amounts into the report currency and unit, the
 * statcurrency and sumlevel columns, the org tree (or flat tree columns), subtotal rows, ordering,
 * the total row, then reDealResultDataSet. The hooks are read only after queryDataSet has run.
 */
public abstract class AbstractTmcTreeReportDataPlugin extends AbstractTmcListDataPlugin {

    /** The report's business rows, before the pipeline. */
    public abstract DataSet queryDataSet(ReportQueryParam queryParam);

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        if (getQueryParam() == null) {
            setQueryParam(queryParam);
        }
        return query(queryParam);
    }

    public DataSet query(ReportQueryParam queryParam) {
        DataSet ds = queryDataSet(queryParam);
        if (ds == null || ds.isEmpty()) {
            return ds;
        }
        Map<String, Object> paramMap = transQueryParam(queryParam);
        queryParam.getCustomParam().forEach(paramMap::putIfAbsent);
        if (isNeedDimCurrency()) {
            ds = addExchangeRateAndCurrencyUnit(ds, paramMap);
        }
        if (!hasField(ds, "statcurrency")) {
            Long currencyId = statCurrencyId(paramMap);
            ds = currencyId == null ? ds.addNullField("statcurrency") : ds.addField(currencyId + "L", "statcurrency");
        }
        if (!hasField(ds, sumField)) {
            ds = ds.addField("0", sumField);
        }
        ds = isNeedOrgTree() ? addOrgViewTree(ds, paramMap, queryParam) : addFlatTreeFields(ds);
        ds = addSubRowDataSet(ds, paramMap);
        List<String> orderBy = orderByFields();
        if (orderBy != null && !orderBy.isEmpty()) {
            ds = ds.orderBy(orderBy.toArray(new String[0]));
        }
        ds = addSumRowDataSet(ds, paramMap);
        return reDealResultDataSet(ds, queryParam);
    }

    /** Last step of the pipeline; the default keeps the rows. */
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        return dataSet;
    }

    /** The amount columns in original currency that get a converted copy. */
    protected List<String> orinalAmountField() {
        return new ArrayList<>(Collections.singletonList("amount"));
    }

    /** The name of the converted copy of an original amount column. */
    protected String getReportField(String field) {
        return field + "_report";
    }

    /** The converted amount columns. */
    public List<String> amountFields() {
        List<String> fields = new ArrayList<>();
        for (String field : orinalAmountField()) {
            fields.add(getReportField(field));
        }
        return fields;
    }

    /** The columns that the subtotal rows group by; empty gives no subtotals. */
    public List<String> groupFields() {
        return new ArrayList<>();
    }

    public List<String> sumAmountFields() {
        return amountFields();
    }

    public List<String> subAmountFields() {
        return sumAmountFields();
    }

    /** The column that shows the total caption. */
    public String sumNameField() {
        return getBizAndReportOrgProp().getRight();
    }

    /** The column that shows the subtotal caption. */
    public String subNameField() {
        return sumNameField();
    }

    /** The order of the rows before the total row is added: the group fields, then sumlevel. */
    public List<String> orderByFields() {
        List<String> fields = new ArrayList<>(groupFields());
        fields.add(sumField);
        return fields;
    }

    /** Left: the org id column of the business rows; right: their org name column. */
    public Pair<String, String> getBizAndReportOrgProp() {
        return Pair.of("org", "orgname");
    }

    protected boolean isNeedOrgTree() {
        return false;
    }

    protected boolean isOrgNeedAddRootNode() {
        return false;
    }

    protected boolean isNeedDimCurrency() {
        return true;
    }

    protected boolean isNeedCurrencyUnit() {
        return true;
    }

    /**
     * Subtotal rows (sumlevel 1) of the detail rows per value of groupFields(); none when there are no
     * group fields, or when every group is a single detail row (a subtotal would only repeat each row).
     */
    protected DataSet addSubRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        List<String> groups = groupFields();
        if (groups == null || groups.isEmpty()) {
            return bizDs;
        }
        DataSet details = hasField(bizDs, "isgroupnode") ? bizDs.filter("isgroupnode != '1'") : bizDs;
        List<Object[]> rows = rowsOf(details);
        Set<List<Object>> keys = new HashSet<>();
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>();
            groups.forEach(g -> key.add(bizDs.getRowMeta().getFieldIndex(g) < 0 ? null : row[bizDs.getRowMeta().getFieldIndex(g)]));
            keys.add(key);
        }
        if (keys.size() == rows.size()) {
            return bizDs;
        }
        List<String> sums = subAmountFields();
        return bizDs.union(addSubTotalDataSet(details, groups, sums == null ? new ArrayList<>() : sums, subNameField()));
    }

    /**
     * Adds the total row (sumlevel 2): the sumAmountFields() of the top-level detail rows, with the
     * caption in sumNameField().
     */
    protected DataSet addSumRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        RowMeta meta = bizDs.getRowMeta();
        int pidIdx = meta.getFieldIndex("pid");
        List<Object[]> roots = new ArrayList<>();
        for (Object[] row : rowsOf(bizDs)) {
            if (pidIdx < 0 || isRoot(row[pidIdx])) {
                roots.add(row);
            }
        }
        DataSet top = Algo.create(getClass().getName()).createDataSet(roots, meta);
        List<String> sums = sumAmountFields();
        return bizDs.union(addAllTotalDataSet(top, sums == null ? new ArrayList<>() : sums, new ArrayList<>(), sumNameField()));
    }

    /**
     * Adds getReportField(f) = f * rate / unit for each f of orinalAmountField(): the rate from the
     * row's currency into the report currency (filter_statcurrency), the unit from
     * filter_currencyunit when isNeedCurrencyUnit().
     */
    protected DataSet addExchangeRateAndCurrencyUnit(DataSet bizDataSet, Map<String, Object> paramMap) {
        List<String> fields = orinalAmountField();
        if (fields == null || fields.isEmpty()) {
            return bizDataSet;
        }
        String unit = isNeedCurrencyUnit() ? unitDivisor(paramMap.get("filter_currencyunit")) : "1";
        DataSet ds = bizDataSet;
        boolean withRate = hasField(ds, "currency") && statCurrencyId(paramMap) != null;
        if (withRate) {
            DataSet rates = getExChangeRateDs(ds, paramMap);
            ds = ds.leftJoin(rates).on("currency", "tarcurrency")
                    .select(ds.getRowMeta().getFieldNames(), new String[]{"rate fbp_exrate"}).finish();
        }
        for (String field : fields) {
            if (hasField(ds, field)) {
                String expr = field + (withRate ? " * fbp_exrate" : "") + ("1".equals(unit) ? "" : " / " + unit);
                ds = ds.addField(expr, getReportField(field));
            }
        }
        return withRate ? ds.removeFields("fbp_exrate") : ds;
    }

    /**
     * The rates of the data set's currencies into the report currency: columns tarcurrency (the
     * source currency, the join key) and rate. The rate table is the one of the rate org
     * (exRateOrgId, orgRootId or org of the filter, else the current org), on today's date.
     */
    protected DataSet getExChangeRateDs(DataSet ds, Map<String, Object> paramMap) {
        Set<Long> currencyIds = new LinkedHashSet<>();
        if (hasField(ds, "currency")) {
            for (Row row : ds.copy()) {
                if (row.getLong("currency") != null) {
                    currencyIds.add(row.getLong("currency"));
                }
            }
        }
        Long target = statCurrencyId(paramMap);
        if (target == null) {
            List<Object[]> rows = new ArrayList<>();
            currencyIds.forEach(id -> rows.add(new Object[]{id, BigDecimal.ONE}));
            return Algo.create(getClass().getName()).createDataSet(rows,
                    new RowMeta(new String[]{"tarcurrency", "rate"}, new DataType[]{DataType.LongType, DataType.BigDecimalType}));
        }
        return TmcBusinessBaseHelper.getExChangeDataSet(new ArrayList<>(currencyIds), target, rateOrgId(paramMap),
                DateUtils.getCurrentDate(), !isOrgViewWay(paramMap.get("filter_queryway")));
    }

    /**
     * Hangs the rows on the org tree of the org view (filter_orgview when querying by view, else the
     * default view), cut to the queried orgs and the orgs of the rows, and names each org in the org
     * name column (added when the rows lack it); an org whose parent is cut
     * goes under its nearest kept ancestor. With isOrgNeedAddRootNode() the view's root is kept too.
     * Each org is one node (rowid = org id): its business row when it has exactly one, else a node
     * named after the org with its rows below it. Every row carries its org's name from the view in
     * orgname (unless the rows have that column). The sumAmountFields() are rolled up the tree, and
     * the nodes with no business row below them are dropped.
     */
    protected DataSet addOrgViewTree(DataSet bizDs, Map<String, Object> paramMap, ReportQueryParam param) {
        Pair<String, String> orgProp = getBizAndReportOrgProp();
        if (orgProp.getRight() != null && !hasField(bizDs, orgProp.getRight())) {
            bizDs = bizDs.addNullField(orgProp.getRight()); // the org name column is the tree's to fill
        }
        RowMeta bizMeta = bizDs.getRowMeta();
        int leftIdx = bizMeta.getFieldIndex(orgProp.getLeft());
        if (leftIdx < 0) {
            return addFlatTreeFields(bizDs);
        }
        if (!hasField(bizDs, "orgname")) {
            bizDs = bizDs.addNullField("orgname");
            bizMeta = bizDs.getRowMeta();
        }
        int nameIdx = bizMeta.getFieldIndex("orgname");
        int rightIdx = bizMeta.getFieldIndex(orgProp.getRight());
        int curIdx = bizMeta.getFieldIndex("statcurrency");
        List<Long> viewIds = isOrgViewWay(paramMap.get("filter_queryway")) ? toIds(paramMap.get("filter_orgview")) : new ArrayList<>();
        Long viewId = viewIds.isEmpty() ? TmcOrgDataHelper.DEFAULT_VIEW_ID : viewIds.get(0);
        Map<Long, Long> parentOf = new LinkedHashMap<>();
        Map<Long, String> nameOf = new HashMap<>();
        for (Row org : TmcOrgDataHelper.getOrgDateSet(viewId)) {
            parentOf.put(org.getLong("org"), org.getLong("pid"));
            nameOf.put(org.getLong("org"), org.getString("orgname"));
        }

        Map<Long, List<Object[]>> rowsOfOrg = new HashMap<>();
        List<Object[]> outside = new ArrayList<>();
        Object currency = null;
        for (Object[] row : rowsOf(bizDs)) {
            List<Long> org = toIds(row[leftIdx]);
            if (!org.isEmpty() && parentOf.containsKey(org.get(0))) {
                rowsOfOrg.computeIfAbsent(org.get(0), k -> new ArrayList<>()).add(row);
            } else {
                outside.add(row);
            }
            currency = currency == null && curIdx >= 0 ? row[curIdx] : currency;
        }
        Set<Long> kept = new LinkedHashSet<>(getQueryOrgIds(param));
        kept.addAll(rowsOfOrg.keySet());
        kept.retainAll(parentOf.keySet());
        if (isOrgNeedAddRootNode()) {
            parentOf.forEach((org, parent) -> {
                if (!parentOf.containsKey(parent)) {
                    kept.add(org);
                }
            });
        }

        RowMeta meta = treeMeta(bizMeta);
        List<Object[]> out = new ArrayList<>();
        List<Boolean> isBizRow = new ArrayList<>();
        for (Long org : parentOf.keySet()) {
            if (!kept.contains(org)) {
                continue;
            }
            Long parent = keptParent(org, parentOf, kept);
            int level = 1;
            for (Long p = parent; p != 0L && level <= parentOf.size(); p = keptParent(p, parentOf, kept)) {
                level++;
            }
            List<Object[]> rows = rowsOfOrg.getOrDefault(org, Collections.emptyList());
            Object[] node = rows.size() == 1 ? Arrays.copyOf(rows.get(0), meta.getFieldNames().length)
                    : new Object[meta.getFieldNames().length];
            if (rows.size() != 1) {
                node[leftIdx] = typed(org, bizMeta.getFieldDataType(leftIdx));
                set(meta, node, sumField, 0);
                if (curIdx >= 0) {
                    node[curIdx] = currency;
                }
            }
            if (rightIdx >= 0 && node[rightIdx] == null) {
                node[rightIdx] = nameOf.get(org);
            }
            node[nameIdx] = node[nameIdx] == null ? nameOf.get(org) : node[nameIdx];
            setTreeColumns(meta, node, String.valueOf(org), String.valueOf(parent), level);
            out.add(node);
            isBizRow.add(rows.size() == 1);
            if (rows.size() > 1) {
                for (Object[] row : rows) {
                    Object[] child = Arrays.copyOf(row, meta.getFieldNames().length);
                    child[nameIdx] = child[nameIdx] == null ? nameOf.get(org) : child[nameIdx];
                    setTreeColumns(meta, child, String.valueOf(DBServiceHelper.genGlobalLongId()), String.valueOf(org), level + 1);
                    out.add(child);
                    isBizRow.add(true);
                }
            }
        }
        for (Object[] row : outside) {
            Object[] node = Arrays.copyOf(row, meta.getFieldNames().length);
            setTreeColumns(meta, node, String.valueOf(DBServiceHelper.genGlobalLongId()), "0", 1);
            out.add(node);
            isBizRow.add(true);
        }

        rollUp(meta, out, sumAmountFields());
        int[] parents = parentIndexes(meta, out);
        boolean[] hasData = new boolean[out.size()];
        for (int i : byDepthDesc(parents)) {
            hasData[i] |= isBizRow.get(i);
            if (hasData[i] && parents[i] >= 0) {
                hasData[parents[i]] = true;
            }
        }
        List<Object[]> result = new ArrayList<>();
        for (int i = 0; i < out.size(); i++) {
            if (hasData[i]) {
                result.add(out.get(i));
            }
        }
        markGroupNodes(meta, result);
        return Algo.create(getClass().getName()).createDataSet(result, meta);
    }

    /** Flat tree columns: every row its own rowid, at the top (pid "0", level 1), not a group node. */
    private DataSet addFlatTreeFields(DataSet ds) {
        if (hasField(ds, "rowid") && hasField(ds, "pid")) {
            return ds;
        }
        RowMeta meta = treeMeta(ds.getRowMeta());
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rowsOf(ds)) {
            Object[] node = Arrays.copyOf(row, meta.getFieldNames().length);
            setTreeColumns(meta, node, String.valueOf(DBServiceHelper.genGlobalLongId()), "0", 1);
            out.add(node);
        }
        return Algo.create(getClass().getName()).createDataSet(out, meta);
    }

    /** The layout plus rowid, pid and isgroupnode (text) and level (integer), replacing same-named columns. */
    private static RowMeta treeMeta(RowMeta bizMeta) {
        List<Field> fields = new ArrayList<>();
        String[] names = bizMeta.getFieldNames();
        for (int i = 0; i < names.length; i++) {
            fields.add(new Field(names[i], treeType(names[i], bizMeta.getFieldDataType(i))));
        }
        for (String name : new String[]{"rowid", "pid", "isgroupnode", "level"}) {
            if (bizMeta.getFieldIndex(name) < 0) {
                fields.add(new Field(name, treeType(name, null)));
            }
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    private static DataType treeType(String name, DataType type) {
        if ("level".equals(name)) {
            return DataType.IntegerType;
        }
        return "rowid".equals(name) || "pid".equals(name) || "isgroupnode".equals(name) ? DataType.StringType : type;
    }

    private static void setTreeColumns(RowMeta meta, Object[] row, String rowid, String pid, int level) {
        set(meta, row, "rowid", rowid);
        set(meta, row, "pid", pid);
        set(meta, row, "isgroupnode", "0");
        set(meta, row, "level", level);
    }

    /** The nearest ancestor of the org that is kept, or 0. */
    private static Long keptParent(Long org, Map<Long, Long> parentOf, Set<Long> kept) {
        Long parent = parentOf.get(org);
        for (int guard = 0; parent != null && parent != 0L && guard <= parentOf.size(); guard++) {
            if (kept.contains(parent)) {
                return parent;
            }
            parent = parentOf.get(parent);
        }
        return 0L;
    }

    /** The report currency id of filter_statcurrency (an object or an id), or null. */
    static Long statCurrencyId(Map<String, Object> paramMap) {
        List<Long> ids = toIds(paramMap.get("filter_statcurrency"));
        return ids.isEmpty() ? null : ids.get(0);
    }

    /** The org whose rate table converts: exRateOrgId, orgRootId or a single org of the filter, else the current org. */
    static Long rateOrgId(Map<String, Object> paramMap) {
        for (String key : new String[]{"exRateOrgId", "orgRootId", "org"}) {
            Object value = paramMap.get(key);
            List<Long> ids = value instanceof Collection ? Collections.emptyList() : toIds(value);
            if (!ids.isEmpty()) {
                return ids.get(0);
            }
        }
        return RequestContext.get().getOrgId();
    }

    /** The unit divisor: a nonzero number as given, or the divisor of a unit key (any case); else "1". */
    static String unitDivisor(Object unit) {
        if (unit == null) {
            return "1";
        }
        BigDecimal number = toDecimal(unit);
        if (number != null) {
            return number.signum() == 0 ? "1" : number.toPlainString();
        }
        switch (unit.toString().trim().toLowerCase()) {
            case "billion":
                return "100000000";
            case "mustlion":
                return "10000000";
            case "million":
                return "1000000";
            case "tenthousand":
                return "10000";
            case "thousand":
                return "1000";
            default:
                return "1";
        }
    }
}
