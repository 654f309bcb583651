/*
 * Builds a guarantee-letter structure report that compares guarantee amounts at a base date with
 * those at a cutoff date. queryDataSet sets up filters and grouping from the query parameters,
 * queries letters once per date, converts amounts into the statistics currency and groups them. It
 * then attaches each group's share of the period total and full-joins the two periods on the
 * analysis dimensions, yielding change amount and change rate. reDealResultDataSet then reshapes
 * the tree result for step display and rewrites the change rate as text. The state set by init
 * (paramMap, groupString, orderString, statcurrency, filterList) must exist before any other
 * method here is called.
 */
package kd.tmc.mon.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.report.helper.FinReportHelper;
import kd.tmc.mon.report.helper.MonReportHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Report data plugin whose tree and total handling come from AbstractTmcTreeReportDataPlugin; this
 * class supplies the queries, grouping fields and period comparison.
 */
public class LetterOfGuaStructureDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * Query parameters merged with custom parameters by init; the filter_* keys drive every later
     * step.
     */
    private Map<String, Object> paramMap = null;
    /**
     * Comma list of grouping columns: the analysis dimensions, then their text columns, plus
     * bankcatenumber for the finorginfo dimension.
     */
    private String groupString = null;
    private String orderString = null;
    /**
     * Primary key of the chosen statistics currency, stamped on every grouped row and on bank tree
     * sums.
     */
    private Long statcurrency = null;
    /**
     * Filters shared by both period queries; each query copies this list and adds its own date
     * filter.
     */
    private final List<QFilter> filterList = new ArrayList<>(12);
    /**
     * Columns read from gm_letterofguarantee; the aliases (bankcatenumber, applyorgtext and
     * others) are the names used by every later step.
     */
    private static final String LETTER_FIELDS = "id,finorginfo.bank_cate.id bankcateid,finorginfo.finorgtype.number bankcatenumber ,finorginfo.bank_cate.name bankcatename, applyorg,applyorg.name applyorgtext,finorginfo,finorginfo.name finorginfotext,guaranteetype,guaranteetype.name guaranteetypetext,currency,currency.name currencytext, amount,startdate";
    /**
     * Columns kept after the exchange-rate join, before grouping by groupString.
     */
    private static final String TOTAL_FIELDS = "applyorg,applyorgtext,finorginfo,bankcatenumber,finorginfotext,guaranteetype,guaranteetypetext,currency,currencytext";

    @Override
    public DataSet queryDataSet(ReportQueryParam param) {
        // init must run first, because both queries and the grouping read the state it fills.
        init(param);
        // true selects the base-date filter, false the cutoff-date filter; see getDateFilter.
        DataSet baseDataSet = queryBillData(true);
        DataSet baseEndDataSet = queryBillData(false);
        // 将基期和期末进行分组、合并
        DataSet dataSet = handleListDataSet(baseDataSet, baseEndDataSet);
        // The helper columns added by afterGroupAddField are dropped before the result leaves this
        // method.
        return modifyField(dataSet);
    }

    @Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {

        // Only step display changes the tree here; for any other value only castType is applied.
        String showType = (String) paramMap.get("filter_showttype");
        if ("step".equals(showType)) {
            String statdim = (String) paramMap.get("filter_statdim");
            if("applyorg".equals(statdim)) {
                // 申请组织名称为空时取组织名称
                dataSet = updateParentOrg(dataSet);
            } else if("finorginfo".equals(statdim)){
                // 处理银行分组多层级问题
                dataSet = handleTreeDataSet(dataSet);
            }
        }
        // Always runs last, so changerate ends up as text whatever the display type.
        return castType(dataSet);
    }

    /**
     * 申请组织名称为空时取组织名称
     * @param dataSet
     * @return
     */
    private DataSet updateParentOrg(DataSet dataSet) {
        if(dataSet.isEmpty()) {
            return dataSet;
        }
        // Rows that have no apply-organisation name take orgname, the column filled for
        // organisation tree nodes.
        dataSet = dataSet.updateField("applyorgtext",
                "case when applyorgtext is null then orgname else applyorgtext end");
        return dataSet;
    }

    /**
     * 计算同期变动率
     * @param dataSet
     * @return
     */
    private DataSet castType(DataSet dataSet) {
        // Recomputes changerate as text from the final amounts, e.g. b_amount 200 and be_amount
        // 250 give round(50*100/200,2) = 25; a zero base amount gives '-' rather than a division
        // by zero.
        return dataSet.updateField("changerate",
                "case when b_amount = 0 then '-' else cast(round((be_amount - b_amount)*100/b_amount,2) as string) end");
    }

    /**
     * 表头移除字段
     * @param dataSet
     * @return
     */
    private DataSet modifyField(DataSet dataSet) {
        return dataSet.removeFields(new String[]{"statcurrency", "pid", "rowid", "sumlevel"});
    }

    /**
     * 对银行进行汇总
     *
     * @param dataSet
     * @return
     */
    private DataSet handleTreeDataSet(DataSet dataSet) {
        // Checks a copy so the original DataSet can still be split below.
        if (dataSet.copy().isEmpty()) {
            return dataSet;
        }
        // 先找到含有银行种类的数据，然后再与银行种类信息维护的类型关联。
        DataSet[] dataSets = dataSet.copy().splitByGroup(new String[]{"sumlevel"});
        // 构造银行分组数据
        dataSet = dealBillDataSetBank(dataSets[0]);
        // rowid and pid are cast to String on both sides of the union so the two column types
        // match.
        dataSet = dataSet.updateFields(new String[]{"rowid", "pid"},
                new String[]{"cast(rowid as String)", "cast(pid as String)"});
        // The second sumlevel group gets the missing tree columns and one generated id as a
        // constant rowid, then is selected in the first group's column order so the union lines
        // up.
        DataSet sum = dataSets[1].addNullField("isgroupnode").addNullField("level")
                .updateField("rowid", String.valueOf(DBServiceHelper.genGlobalLongId()))
                .select(dataSet.getRowMeta().getFieldNames());
        return dataSet.union(sum.updateFields(new String[]{"rowid", "pid"},
                new String[]{"cast(rowid as String)", "cast(pid as String)"}));
    }

    /**
     * 构造银行分组数据
     * @param bankDs 各银行数据
     * @return
     */
    private DataSet dealBillDataSetBank(DataSet bankDs) {
        // With no bank rows an empty DataSet from MonReportHelper stands in, so the union in
        // handleTreeDataSet still has a left side.
        if (bankDs.copy().isEmpty()) {
            return MonReportHelper.createEmptyDs();
        }

        // 存储银行
        DataSet[] dataSets = bankDs.splitByFilter(new String[]{"bankcatenumber='FI-014'"}, true);
        DataSet bank = dataSets[0];
        Set<Long> bankIds = getDataSetFieldIds(bank, "finorginfo");
        // 获取银行分组
        DataSet bdFinorgInfoDs = FinReportHelper.getBdFinorgInfo(bankIds, "bank_cate");
        String[] fieldNames = bankDs.getRowMeta().getFieldNames();
        // 上级分组id
        Set<Long> bankTypeIds = getDataSetFieldIds(bdFinorgInfoDs, "pid");
        // 设定银行分组根节点
        DataSet bankcgSettingDs = FinReportHelper.getBaseDataDs(bankTypeIds, "bd_bankcgsetting").select(genRootTypeFileds(bankDs, "finorginfotext") + "rowid,name orgname,pid,isgroupnode,level,0 sumlevel");
        // 先对银行添加上级分组bank_cate
        DataSet creditorDs = bank.leftJoin(bdFinorgInfoDs).on("finorginfo", "id").select(Arrays.stream(fieldNames).filter(e -> !"rowid,pid,isgroupnode,level,sumlevel".contains(e)).toArray(String[]::new)
                , new String[]{"rowid", "name orgname", "pid", "isgroupnode", "level", "0 sumlevel"}).finish();
        // 合并
        DataSet bankTreeDs = creditorDs.union(bankcgSettingDs);
        // Inherited helper that sums the six sumFields up the tree levels built by the union.
        DataSet sumDataSet = getSumDataSetByLevel(bankTreeDs, sumFields(), groupString);
        sumDataSet = sumDataSet.addField(String.valueOf(this.statcurrency), "statcurrency");
        // 非银行
        DataSet nobank = dataSets[1];
        // Rows outside the tree are added back as flat rows, each with its own new rowid.
        if (!nobank.copy().isEmpty()) {
            // 为方便union，补齐缺少的字段并按相同字段顺序选取
            nobank = nobank.addNullField("isgroupnode").addNullField("level").select(sumDataSet.getRowMeta().getFieldNames());
            // 重新生成rowid
            nobank = setRowId(nobank, sumDataSet.getRowMeta());
            sumDataSet = sumDataSet.union(nobank);
        }
        return sumDataSet;
    }

    /**
     * 生成银行分组根节点的查询字段
     *
     * @param dataSet     银行数据
     * @param groupString 分组字段
     * @return 根节点字段脚本
     */
    public String genRootTypeFileds(DataSet dataSet, String groupString) {
        // For each column not in the tree list, numeric columns become "0 name" and string columns
        // become "name name" when the name appears in groupString, otherwise "'' name". Columns of
        // other types are left out.
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        DataType[] dataTypes = dataSet.getRowMeta().getDataTypes();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dataTypes.length; i++) {
            DataType dataType = dataTypes[i];
            String fieldName = fieldNames[i];
            if (!"rowid,pid,isgroupnode,level,sumlevel".contains(fieldName)) {
                // 数值
                if (dataType instanceof NumericType) {
                    sb.append("0 ").append(fieldName);
                    // A comma follows every entry except at the last index, so when the last
                    // column is skipped the result ends in a comma; the caller relies on that.
                    if (i != dataTypes.length - 1) {
                        sb.append(',');
                    }
                } else if (dataType instanceof StringType) {
                    if (groupString.contains(fieldName)) {
                        sb.append("name ").append(fieldName);
                    } else {
                        sb.append("'' ").append(fieldName);
                    }
                    if (i != dataTypes.length - 1) {
                        sb.append(',');
                    }
                }
            }
        }
        return sb.toString();
    }

    private Set<Long> getDataSetFieldIds(DataSet dataSet, String field) {
        Set<Long> ids = new HashSet<>();
        // Reads from a copy, leaving the given DataSet for later use; the set also removes
        // duplicate ids.
        dataSet.copy().forEach(o -> {
            ids.add(o.getLong(field));
        });
        return ids;
    }

    private DataSet handleListDataSet(DataSet baseDataSet, DataSet baseEndDataSet) {

        // statDim is one dimension or several joined by "_", e.g. "applyorg_currency".
        String statDim = (String) paramMap.get("filter_statdim");
        // group，根节点，合并银行
        DataSet groupBaseDataSet = afterGroupAddField(groupByStatdim(baseDataSet, true));
        DataSet groupBaseEndDataSet = afterGroupAddField(groupByStatdim(baseEndDataSet, false));

        String[] baseFieldNames = groupBaseDataSet.getRowMeta().getFieldNames();
        String[] baseEndFieldNames = groupBaseEndDataSet.getRowMeta().getFieldNames();

        // 基期、期末，合计
        DataSet totalBaseDataSet = addAllTotalDataSet(groupBaseDataSet, Collections.singletonList("b_amount"), statDim + "text");
        DataSet totalBaseEndDataSet = addAllTotalDataSet(groupBaseEndDataSet, Collections.singletonList("be_amount"), statDim + "text");

        // Renames the amount to b_totalamount and sets pid to 0 on every row, so rows joined on
        // pid pick up the total.
        DataSet newTotalBaseDataSet = totalBaseDataSet.copy().select(String.join(",", totalBaseDataSet.getRowMeta().getFieldNames()).replace("b_amount", "b_amount b_totalamount"))
                .updateField("pid", "0");
        DataSet newTotalBaseEndDataSet = totalBaseEndDataSet.copy().select(String.join(",", totalBaseEndDataSet.getRowMeta().getFieldNames()).replace("be_amount", "be_amount be_totalamount"))
                .updateField("pid", "0");

        // 计算比率
        groupBaseDataSet = groupBaseDataSet.leftJoin(newTotalBaseDataSet).on("pid", "pid")
                .select(baseFieldNames, new String[]{"b_totalamount"}).finish()
                .select(String.join(",", baseFieldNames) + ",b_amount*100/b_totalamount b_ratio");

        groupBaseEndDataSet = groupBaseEndDataSet.leftJoin(newTotalBaseEndDataSet).on("pid", "pid")
                .select(baseEndFieldNames, new String[]{"be_totalamount"}).finish()
                .select(String.join(",",baseEndFieldNames) + ",be_amount*100/be_totalamount be_ratio");

        String[] newBaseFieldNames = groupBaseDataSet.getRowMeta().getFieldNames();
        String[] newBaseEndFieldNames = groupBaseEndDataSet.getRowMeta().getFieldNames();

        // Each non-amount column from the cutoff side is aliased name+"1", and a case expression
        // keeps the base value unless it is null. This way a dimension found only at the cutoff
        // date still shows its key and text.
        String[] changeBaseEndFieldNames = new String[newBaseEndFieldNames.length]; //针对事前存在，事中不存在的维度字段进行处理
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < newBaseEndFieldNames.length; i++) {
            String name = newBaseEndFieldNames[i];
            if ("be_amount,be_ratio".contains(name)) {
                changeBaseEndFieldNames[i] = name;
            } else {
                changeBaseEndFieldNames[i] = name + " " + name + "1";
                field.append("case when ").append(name).append("=null then ").append(name).append("1").append(" else ").append(name).append(" end ").append(name).append(",");
            }
        }

        // A group missing from one period comes out of the full join with null amounts; these
        // expressions treat such amounts as 0.
        String b_amount = "(case when b_amount=null then 0 else b_amount end)";
        String be_amount = "(case when be_amount=null then 0 else be_amount end)";

        field.append(b_amount).append(" b_amount,").append(be_amount).append(" be_amount,").
                append("case when b_ratio=null then 0 else b_ratio end b_ratio,case when be_ratio=null then 0 else be_ratio end be_ratio,").append(be_amount).append("-").append(b_amount).append(" changeamount,");
        // The change rate stays 0 when the base amount is null or zero, otherwise it is the
        // percent change rounded to two places.
        field.append("case when b_amount=null or b_amount=0 then 0 else round((").append(be_amount).append("-").append(b_amount).append(")*100/").append("b_amount").append(",2) end changerate");

        JoinDataSet joinDataSet = groupBaseDataSet.fullJoin(groupBaseEndDataSet);
        // One join condition per dimension, so rows match only when every dimension value is
        // equal.
        for (String dim : statDim.split("_")) {
            joinDataSet = joinDataSet.on(dim, dim);
        }
        return joinDataSet
                .select(newBaseFieldNames, changeBaseEndFieldNames).finish()
                .select(field.toString());
    }

    private DataSet setRowId(DataSet allDateset, RowMeta newRowMeta) {
        // Rebuilds each row in newRowMeta's column order, copying values by name and giving rowid
        // a new global id as text. Every column in newRowMeta must exist in the input row.
        allDateset = allDateset.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>();
                for (String fieldName : newRowMeta.getFieldNames()) {
                    if ("rowid".equals(fieldName)) {
                        rowInfo.add(String.valueOf(DBServiceHelper.genGlobalLongId()));
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }

            // 重写结果行类型
            @Override
            public RowMeta getResultRowMeta() {
                return newRowMeta;
            }
        });
        return allDateset;
    }

    /**
     * Columns summed up the bank category tree; changerate is listed here even though castType
     * recomputes it later.
     */
    private List<String> sumFields() {
        List<String> fields = new ArrayList<>();
        fields.add("b_amount");
        fields.add("be_amount");
        fields.add("changeamount");
        fields.add("changerate");
        fields.add("b_ratio");
        fields.add("be_ratio");
        return fields;
    }

    private DataSet groupByStatdim ( DataSet billDataSet, boolean isBase){
        // The period chooses the amount column name, so the two grouped sets can be joined without
        // clashes.
        String sumField = isBase ? "b_amount" : "be_amount";
        // 先进行汇率
        DataSet currencyDataSet = getExChangeRateDs(billDataSet, this.paramMap);
        String unit = (String)this.paramMap.get("filter_currencyunit");
        // Amounts are converted by the rate of the matching target currency and divided by the
        // currency unit from the parameters, which is inserted into the expression as text.
        DataSet exBillDataSet = billDataSet.leftJoin(currencyDataSet).on("currency", "tarcurrency")
                .select(TOTAL_FIELDS.split(","), new String[]{"tarcurrency", "rate",
                        String.format("amount*rate/%s " + sumField, unit)}).finish();

        // Groups by every groupString column and sums the converted amount.
        return exBillDataSet == null ? MonReportHelper.createEmptyDs() : exBillDataSet.groupBy(this.groupString.split(",")).sum(sumField).finish();
    }

    private DataSet queryBillData ( boolean isBase){
        QFilter qFilter = getDateFilter(isBase);
        ArrayList<QFilter> qFilters = new ArrayList<>(filterList);
        qFilters.add(qFilter);
        // The query key is the class name plus the entity name; results come back sorted by the
        // analysis dimensions.
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + "gm_letterofguarantee", "gm_letterofguarantee",
                LETTER_FIELDS, qFilters.toArray(new QFilter[0]), this.orderString);
    }

    private QFilter getDateFilter ( boolean isBase){
        Date baseDate = (Date) paramMap.get("filter_basedate");
        Date cutoffDate = (Date) paramMap.get("filter_cutoffdate");
        Date date = isBase ? baseDate : cutoffDate;
        // A letter counts if it started on or before the date and was not cancelled or claimed, or
        // was cancelled or claimed after the date. The base date also accepts an event on the same
        // day (>=) while the cutoff date does not (>), so a letter cancelled on the cutoff day is
        // left out of the cutoff amount.
        String cp = isBase ? ">=" : ">";
        QFilter qFilter = new QFilter("bizstatus", "not in", new String[]{"cancelled", "claimed"})
                .or(new QFilter("canceldate", cp, date).and("bizstatus", "=", "cancelled"))
                .or(new QFilter("bizstatus", "=", "claimed").and("claimdate", cp, date));
        return new QFilter("startdate", "<=", date).and(qFilter);
    }

    private void init(ReportQueryParam reportQueryParam) {
        paramMap = transQueryParam(reportQueryParam);
        paramMap.putAll(reportQueryParam.getCustomParam());
        // filter_statcurrency must be set, since its primary key is read without a null check.
        this.statcurrency = (Long)((DynamicObject)paramMap.get("filter_statcurrency")).getPkValue();
        // 根据分析维度组装group by 条件
        String dimension = (String) paramMap.get("filter_statdim");
        // Example: "applyorg_currency" gives groupString
        // "applyorg,currency,applyorgtext,currencytext" and orderString "applyorg,currency".
        StringBuilder group = new StringBuilder(dimension.replaceAll("_", ","));
        String[] dimensions = dimension.split("_");
        for (String s : dimensions) {
            group.append(',').append(s).append("text");
        }
        // Only the single finorginfo dimension also groups by bankcatenumber, which
        // dealBillDataSetBank later uses to split bank rows.
        if ("finorginfo".equals(dimension)) {
            group.append(",bankcatenumber");
        }
        this.groupString = group.toString();
        this.orderString = dimension.replaceAll("_", ",");
        // 构建基本过滤条件
        this.filterList.add(new QFilter("applyorg.id", "in", getQueryOrgIds(reportQueryParam)));
        String finOrgInfo = (String) paramMap.get("filter_finorginfo");
        if (EmptyUtil.isNoEmpty(finOrgInfo)) {
            String[] split = finOrgInfo.split(",");
            // Each comma-separated id must parse as a long, otherwise Long.valueOf throws.
            List<Long> ids = Arrays.stream(split).map(Long::valueOf).collect(Collectors.toList());
            this.filterList.add(new QFilter("finorginfo", "in", ids));
        }
        // Only letters with the audited bill status are counted.
        this.filterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
    }

    @Override
    protected List<String> orinalAmountField() {
        return Collections.emptyList();
    }

    @Override
    protected boolean isNeedOrgTree() {
        String dimensions = (String) paramMap.get("filter_statdim");
        // An organisation tree is requested whenever applyorg is one of the dimensions, alone or
        // combined.
        return dimensions.contains("applyorg");
    }

    @Override
    protected boolean isOrgNeedAddRootNode() {
        return true;
    }

    @Override
    protected boolean isNeedDimCurrency() {
        return false;
    }

    @Override
    protected boolean isNeedCurrencyUnit() {
        return false;
    }

    @Override
    public List<String> groupFields() {
        // Grouping fields for the tree come straight from the groupString built in init.
        return Arrays.stream(groupString.split(",")).collect(Collectors.toList());
    }

    @Override
    public List<String> amountFields() {
        // changerate is not listed, since it is derived from the amounts rather than summed.
        return Arrays.asList("b_amount", "be_amount", "changeamount", "be_ratio", "b_ratio");
    }

    @Override
    public List<String> sumAmountFields() {
        return Arrays.asList("b_amount", "be_amount", "changeamount", "be_ratio", "b_ratio");
    }

    public Pair<String, String> getBizAndReportOrgProp() {
        return Pair.of("applyorg", "applyorgtext");
    }

    @Override
    public String sumNameField() {
        String statdim = (String) paramMap.get("filter_statdim");
        String columnStr;
        // Combined dimensions such as "applyorg_currency" fall to the default, applyorgtext.
        switch (statdim){
            case "applyorg": columnStr="applyorgtext";break;
            case "finorginfo": columnStr="finorginfotext";break;
            case "currency": columnStr="currencytext";break;
            case "guaranteetype":columnStr="guaranteetypetext";break;
            default: columnStr="applyorgtext";break;
        }
        return columnStr;
    }

    /**
     * Copies each grouped row and appends four helper columns: statcurrency, pid 0, a newly
     * generated rowid and sumlevel 0. The three id and level values are supplied as text.
     */
    private DataSet afterGroupAddField(DataSet sourceDataSet) {
        String[] fieldNames = sourceDataSet.getRowMeta().getFieldNames();
        List<Field> field = new ArrayList<>(fieldNames.length);
        for (int i = 0; i < fieldNames.length; i++) {
            //比如第一个字段，就是fieldNames的第一个位置的值，而类型就是使用原结构中，第一个字段的DataType
            field.add(new Field(fieldNames[i], sourceDataSet.getRowMeta().getFieldDataType(i)));
        }
        field.add(new Field("statcurrency", DataType.LongType));
        field.add(new Field("pid", DataType.IntegerType));
        field.add(new Field("rowid", DataType.LongType));
        field.add(new Field("sumlevel", DataType.IntegerType));

        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));

        Algo algo = Algo.create("");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        // Iterates a copy so the source DataSet is left as it was.
        Iterator<Row> it = sourceDataSet.copy().iterator();

        while (it.hasNext()) {
            List<Object> values = new ArrayList<>(field.size());
            Row row = it.next();
            for (int i = 0; i < fieldNames.length; i++) {
                values.add(row.get(i));
            }
            values.add(String.valueOf(this.statcurrency));
            values.add("0");
            values.add(String.valueOf(DBServiceHelper.genGlobalLongId()));
            values.add("0");
            dsBuilder.append(values.toArray());
        }

        return dsBuilder.build();
    }
}
