/*
 * Builds a guarantee structure report from audited guarantee contracts, queried twice: once as of
 * the base date and once as of the cutoff date. Each snapshot is converted by exchange rate,
 * grouped by the chosen statistical dimension, and stamped with helper columns. The two snapshots
 * are then full-joined into one row per group, carrying both amounts, each one's share of its
 * total, the change amount and the change rate. init must run first, as queryDataSet does, because
 * it fills paramMap, groupString, dimFields, statCurrency and filterList, which every later method
 * and overridden callback reads.
 */
package kd.tmc.mon.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.report.helper.MonReportHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @description 担保结构情况表 报表插件
 */
public class GuaranteeStructDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * Columns read from each contract: header fields plus the guarantor entry's organisation, its
     * text and amount, with guaranteeway selected twice under two names.
     */
    private static final String LETTER_FIELDS = "id,org,org.name orgtext,entry_guaranteeorg.a_guaranteeorg as guaranteeorg,entry_guaranteeorg.a_guaranteeorgtext as guaranteeorgtext,"
            + "guaranteeway,guaranteeway guaranteewaytext,currency,currency.name currencytext,entry_guaranteeorg.a_gamount as amount,begindate";

    /**
     * Columns kept from the contract rows in the rate join of groupByStatdim; every name here must
     * exist among the LETTER_FIELDS columns or aliases.
     */
    private static final String TOTAL_FIELDS = "org,orgtext,guaranteeorg,guaranteeorgtext,guaranteeway,guaranteeway guaranteewaytext,currency,currencytext";

    /**
     * Set in init from the report filters plus the custom parameters; null until init runs.
     */
    private Map<String, Object> paramMap = null;
    private String groupString = null;
    private String orderString = null;
    private List<String> dimFields = new ArrayList<>(6);
    /**
     * Primary key of the chosen statistics currency, stamped on every grouped row by
     * AfterGroupAddField.
     */
    private Long statCurrency = null;
    /**
     * Filters shared by both date queries; queryBillData copies the list before adding its own
     * date filter.
     */
    private final List<QFilter> filterList = new ArrayList<>(12);


    /**
     * Organisation view id used in replenishOrgText when the query way is by organisation.
     */
    private static final Long DEFAULTORGVIEWID = 8L;

    /**
     * Custom parameters are put last, so on a duplicate key they override the value from
     * transQueryParam.
     */
    private void init(ReportQueryParam reportQueryParam){
        paramMap = transQueryParam(reportQueryParam);
        paramMap.putAll(reportQueryParam.getCustomParam());

        // filter_statcurrency must hold a non-null DynamicObject, or the cast or getPkValue call
        // fails.
        statCurrency = (Long) ((DynamicObject) paramMap.get("filter_statcurrency")).getPkValue();

        String dimension = (String) paramMap.get("filter_statdim");
        // For example, dimension guaranteeorg gives groupString "guaranteeorg,guaranteeorgtext"
        // and dimFields [guaranteeorg, guaranteeorgtext], while guaranteeway gives just
        // "guaranteeway".
        if ("guaranteeorg".equals(dimension)) {
            // 如果统计维度是担保单位，则同时按担保单位及其名称分组
            groupString = new StringBuilder(dimension).append(',').append(dimension).append("text").toString();
        }else {
            groupString = dimension;
        }
        orderString = groupString;
        // The first entry of dimFields is the key used for the totals and for the full join in
        // handleListDataSet.
        dimFields = Arrays.asList(groupString.split(","));

        // 担保单位过滤
        List<Long> orgIds = getQueryOrgIds(reportQueryParam);
        // With no selected organisations, no guarantor filter is added and all guarantors are
        // included.
        if(EmptyUtil.isNoEmpty(orgIds)){
            filterList.add(new QFilter("entry_guaranteeorg.a_guaranteeorg", "in", orgIds));
        }

        // 单据状态过滤
        filterList.add(new QFilter("billstatus","=", BillStatusEnum.AUDIT.getValue()));

        // 获取担保关系，集团内或集团外
        String guaranteeRelation = (String) paramMap.get("filter_guaranteerelation");
        // Any value other than in_group_guarantee, including null, takes the not-in branch.
        if ("in_group_guarantee".equals(guaranteeRelation)){
            filterList.add(new QFilter("entry_guaranteedorg.b_reguaranteetype","in", Arrays.asList("bos_org","tmc_org")));
        }else{
            filterList.add(new QFilter("entry_guaranteedorg.b_reguaranteetype","not in", Arrays.asList("bos_org","tmc_org")));
        }
    }

    @Override
    public DataSet queryDataSet(ReportQueryParam param) {
        // init must precede both queries, since queryBillData reads filterList and orderString.
        init(param);

        // 查询基准日的担保合同数据
        DataSet baseDataSet = queryBillData(true);
        // 查询截至日的担保合同数据
        DataSet baseEndDataSet = queryBillData(false);

        // Yields one row per group with both snapshots' amounts, ratios and change values.
        DataSet allDataSet = handleListDataSet(baseDataSet, baseEndDataSet);

        // 处理字段
        return modifyField(allDataSet);
    }

    @Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        // An empty result is returned unchanged.
        if (dataSet.isEmpty())
            return dataSet;

        // changerate is recomputed here from the unit-converted fields: changeamount_report 50
        // over b_amount_report 200 gives round(5000/200, 2) = 25, stored as a string. A zero base
        // gives "-".
        dataSet = dataSet.updateField("changerate", "case when b_amount_report=0 then '-' else cast(round(changeamount_report*100/b_amount_report, 2) as String) end");

        // 显示方式为step时，用担保单位名称作为组织名称
        if ("step".equals(paramMap.get("filter_showttype"))) {
            dataSet = dataSet.updateField("orgname", "guaranteeorgtext");
        }

        return dataSet;
    }

    @Override
    protected DataSet addSubRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        String showType = (String) paramMap.get("filter_showttype");
        String statdim = (String) getQueryParam().getCustomParam().get("filter_statdim");
        // Subtotal rows are skipped only for the guaranteeorg dimension in step display; statdim
        // comes from the query's custom parameters, while showType comes from the passed map.
        if ("guaranteeorg".equals(statdim) && "step".equals(showType)) {
            return bizDs;
        }else {
            return super.addSubRowDataSet(bizDs, paramMap);
        }
    }

    private DataSet modifyField(DataSet dataSet){
        // 获取分组维度
        if (isNeedOrgTree())
            dataSet = replenishOrgText(dataSet);

        String statdim = (String) paramMap.get("filter_statdim");
        // The chain ends by removing the helper columns statcurrency, pid, rowid and sumlevel,
        // which handleListDataSet carried through.
        DataSet resultDataSet = dataSet.addField("statcurrency", "currency")
                .removeFields(new String[]{"statcurrency", "pid", "rowid", "sumlevel"});
        // A null statdim throws a NullPointerException here. Any dimension other than guaranteeway
        // or guaranteedebt gains a guaranteeorg column.
        switch (statdim){
            case "guaranteeway":
            case "guaranteedebt":
                break;
            case "guaranteeorg":
            default:
                resultDataSet = resultDataSet.addField("guaranteeorg", "org");
                break;
        }
        return resultDataSet ;
    }

    /**
     * 合并基准日与截至日的分组数据，计算占比、变动金额及变动率
     */
    private DataSet handleListDataSet(DataSet baseDataSet, DataSet baseEndDataSet){
        // Each snapshot is grouped first, then given pid 0, a fresh rowid, statcurrency and
        // sumlevel.
        DataSet groupBaseDataSet = AfterGroupAddField(groupByStatdim(baseDataSet, true));
        DataSet groupBaseEndDataSet = AfterGroupAddField(groupByStatdim(baseEndDataSet, false));

        // 经过处理后的数据字段顺序可能和之前不一样了
        String[] baseFieldNames = groupBaseDataSet.getRowMeta().getFieldNames();
        String[] baseEndFieldNames = groupBaseEndDataSet.getRowMeta().getFieldNames();

        // 求两组数据集的合计
        DataSet totalBaseDataSet = addAllTotalDataSet(groupBaseDataSet, Collections.singletonList("b_amount"), dimFields.get(0));
        DataSet totalBaseEndDataSet = addAllTotalDataSet(groupBaseEndDataSet, Collections.singletonList("be_amount"), dimFields.get(0));

        // 将合计金额字段重命名，便于与明细数据关联
        DataSet newTotalBaseDataSet = totalBaseDataSet.copy().select(String.join(",",totalBaseDataSet.getRowMeta().getFieldNames()).replace("b_amount", "b_amount b_totalamount"))
                .updateField("pid","0");

        // Totals get pid 0 because AfterGroupAddField gives every grouped row pid 0, so joining on
        // pid attaches the grand total to each detail row.
        DataSet newTotalBaseEndDataSet = totalBaseEndDataSet.copy().select(String.join(",",totalBaseEndDataSet.getRowMeta().getFieldNames()).replace("be_amount", "be_amount be_totalamount"))
                .updateField("pid","0");

        // 关联合计金额并计算占比
        groupBaseDataSet = groupBaseDataSet.leftJoin(newTotalBaseDataSet)
                .on("pid", "pid")
                .select(baseFieldNames, new String[]{"b_totalamount"})
                .finish().select(String.join(",", baseFieldNames) + ",b_amount*100/b_totalamount b_ratio");

        // For example, be_amount 300 of a be_totalamount of 1200 gives be_ratio 300*100/1200 = 25.
        groupBaseEndDataSet = groupBaseEndDataSet.leftJoin(newTotalBaseEndDataSet)
                .on("pid", "pid")
                .select(baseEndFieldNames, new String[]{"be_totalamount"})
                .finish().select(String.join(",", baseEndFieldNames) + ",be_amount*100/be_totalamount be_ratio");

        String[] newBaseFieldNames = groupBaseDataSet.getRowMeta().getFieldNames();

        String[] newBaseEndFieldNames = groupBaseEndDataSet.getRowMeta().getFieldNames();
        // These are the cutoff-side select names: amount and ratio columns keep their names, and
        // every other column is aliased with a trailing 1.
        String[] changeBaseEndFieldNames = new String[newBaseEndFieldNames.length];

        //增加空值处理：基准日没有对应数据时，用截至日的值覆盖空值
        StringBuilder field = new StringBuilder();
        for (int i =0 ; i< newBaseEndFieldNames.length; i++) {
            String name = newBaseEndFieldNames[i];
            // The check is a substring test on the literal "be_amount,be_ratio".
            if ("be_amount,be_ratio".contains(name)) {
                changeBaseEndFieldNames[i] = name ;
            }else {
                changeBaseEndFieldNames[i] = name + " " + name + "1";
                // For example, guaranteeway becomes "case when guaranteeway=null then
                // guaranteeway1 else guaranteeway end guaranteeway", so a group found only at the
                // cutoff date still gets its dimension values.
                field.append("case when ").append(name).append("=null then ").append(name + "1").append(" else ").append(name).append(" end ").append(name).append(",");
            }
        }

        // After the full join, either side's amount is null when its date has no such group; these
        // expressions turn null into 0.
        String b_amount = "(case when b_amount=null then 0 else b_amount end)";
        String be_amount = "(case when be_amount=null then 0 else be_amount end)";
        field.append(b_amount).append(" b_amount,").append(be_amount).append(" be_amount,")
                .append("case when b_ratio=null then 0 else b_ratio end b_ratio,case when be_ratio=null then 0 else be_ratio end be_ratio,")
                .append(be_amount).append("-").append(b_amount).append(" changeamount,");
        // For example, b_amount 200 and be_amount 250 give changeamount 50 and changerate
        // round(50*100/200, 2) = 25. A null or zero base gives rate 0 rather than dividing by
        // zero.
        field.append("case when b_amount=null or b_amount=0 then 0 else round((").append(be_amount).append("-").append(b_amount).append(")*100/").append("b_amount").append(",2) end changerate");

        // 总
        return groupBaseDataSet.fullJoin(groupBaseEndDataSet)
                .on(dimFields.get(0), dimFields.get(0))
                .select(newBaseFieldNames, changeBaseEndFieldNames).finish().select(field.toString());
    }

    /**
     * 按照统计维度进行分组
     * 1、将原始数据进行过汇率转换（单位转换由基类完成）
     * 2、按照统计维度进行分组
     */
    private DataSet groupByStatdim(DataSet billDataSet, boolean isBase){
        // The summed column is named by snapshot so the two sides stay distinct after the full
        // join.
        String sumField = isBase ? "b_amount": "be_amount";

        // Exchange rate rows come from the base class and are matched on tarcurrency.
        DataSet currencyDataSet = getExChangeRateDs(billDataSet, paramMap);

        // Amounts are converted by rate only: the base pipeline divides them by the unit into the
        // *_report fields. A currency with no rate row gets a null rate from the left join.
        DataSet exBillDataSet = billDataSet.leftJoin(currencyDataSet)
                .on("currency", "tarcurrency")
                .select((TOTAL_FIELDS).split(","),new String[] {
                        "tarcurrency", "rate",
                        "amount*rate " + sumField
                }).finish();

        // 分组字段
        String dimension = (String) paramMap.get("filter_statdim");
        // Dimensions other than guaranteeorg first have their multi-value text normalised, so one
        // value set listed in a different order lands in the same group.
        if (!"guaranteeorg".equals(dimension)){
            // 筛选时可能会有逗号，所以这边要特殊处理
            return (exBillDataSet == null ? MonReportHelper.createEmptyDs() :
                    dealMultField(exBillDataSet, groupString).groupBy(groupString.split(",")).sum(sumField).finish());
        }else{
            // A null joined dataset is replaced by an empty one from MonReportHelper.
            return exBillDataSet == null ? MonReportHelper.createEmptyDs() :
                    (exBillDataSet).groupBy(groupString.split(",")).sum(sumField).finish();
        }
    }

    /**
     * 将多值字段中的各项排序后重新以逗号拼接
     * @param dataSet
     * @param groupField
     * @return
     */
    private DataSet dealMultField(DataSet dataSet, String groupField){
        RowMeta rowMeta = dataSet.getRowMeta();
        // The mapped rows reuse the input RowMeta unchanged, so field order and types stay the
        // same and only groupField's value is rewritten.
        return dataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row){
                List<Object> rowInfo = new ArrayList<>();
                for (String fieldName : rowMeta.getFieldNames()) {
                    if (groupField.equals(fieldName)) {
                        // For example, "b,a" becomes "b a", then splits into [b, a], sorts to [a,
                        // b] and is joined as "a,b".
                        List<String> multItems = Arrays.asList(row.getString(groupField).replace(",", " ")
                                .trim().split(" "));
                        Collections.sort(multItems);
                        rowInfo.add(String.join(",", multItems));
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }

            @Override
            public RowMeta getResultRowMeta(){
                return rowMeta;
            }
        });
    }

    @Override
    public Pair<String, String> getBizAndReportOrgProp() {
        // The business-side organisation column is org, and the report-side one is
        // guaranteeorgtext.
        return Pair.of("org", "guaranteeorgtext");
    }

    @Override
    public List<String> groupFields() {
        List<String> list = new ArrayList<>(8);

        String statdim = (String) paramMap.get("filter_statdim");
        // The guaranteeorg case falls through into default, which only breaks. An unrecognised
        // dimension contributes no field, and a null statdim throws a NullPointerException.
        switch (statdim){
            case "guaranteeway":
                list.add("guaranteeway");
                break;
            case "guaranteedebt":
                list.add("guaranteedebttext");
                break;
            case "guaranteeorg":
                list.add("guaranteeorg");
                list.add("guaranteeorgtext");
            default:
                break;
        }

        // currency is always appended. For example, guaranteeorg gives [guaranteeorg,
        // guaranteeorgtext, currency].
        list.add("currency");

        return list;
    }

    @Override
    public String sumNameField() {
        // Returns the label column for the dimension, falling back to guaranteeorgtext for any
        // unrecognised value.
        String statdim = (String) paramMap.get("filter_statdim");
        String columnStr;
        switch (statdim){
            case "guaranteeorg":
                columnStr = "guaranteeorgtext";
                break;
            case "guaranteeway":
                columnStr = "guaranteeway";
                break;
            case "guaranteedebt":
                columnStr = "guaranteedebttext";
                break;
            default:
                columnStr = "guaranteeorgtext";
                break;
        }
        return columnStr;
    }


    @Override
    protected List<String> orinalAmountField() {
        // These original-amount fields pair in order with the *_report fields in amountFields.
        return Arrays.asList("b_amount", "be_amount", "changeamount");
    }

    @Override
    public List<String> amountFields() {
        return Arrays.asList("b_amount_report", "be_amount_report", "changeamount_report");
    }

    @Override
    public List<String> sumAmountFields(){ return Arrays.asList("b_amount_report", "be_amount_report", "changeamount_report"); }

    @Override
    protected boolean isNeedOrgTree() {
        // 统计维度为担保单位时按组织树展示
        return "guaranteeorg".equals(paramMap.get("filter_statdim")) ;
    }

    @Override
    protected boolean isOrgNeedAddRootNode() {
        return true;
    }

    /*
    *@Description 查询担保合同数据
    * @param isBase true查询基准日的数据，false查询截至日的数据
    */
    private DataSet queryBillData(boolean isBase) {
        // Contracts are included by start date only, so one begun on or before the chosen date
        // counts in that snapshot.
        QFilter qFilter = getDateFilter(isBase);

        // Works on a copy so the date filter does not stay in filterList for the other snapshot.
        ArrayList<QFilter> qFilters = new ArrayList<>(filterList);
        qFilters.add(qFilter);

        // distinct removes fully identical rows from the query result.
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + "gm_guaranteecontract",
                "gm_guaranteecontract",
                LETTER_FIELDS, qFilters.toArray(new QFilter[0]), orderString)
                .distinct();
    }

    private QFilter getDateFilter(boolean isBase){
        Date baseDate = (Date) paramMap.get("filter_basedate");
        Date cutoffDate = (Date) paramMap.get("filter_cutoffdate");

        // true selects filter_basedate, and false selects filter_cutoffdate.
        Date date = isBase ? baseDate : cutoffDate;
        // 取开始日期小于等于所选日期的数据
        return new QFilter("begindate", "<=", date);
    }

    /**
     * @description 在分组后的数据集上增加统计币别及层次字段
     * @param billDataSet
     * @return {@link DataSet}
     */
    public DataSet AfterGroupAddField(DataSet billDataSet){
        // Keeps every input column in its order and appends statcurrency, pid, rowid and sumlevel.
        String[] fieldNames = billDataSet.getRowMeta().getFieldNames();

        List<Field> field = new ArrayList<>(fieldNames.length);
        for (int i = 0; i < fieldNames.length; i++) {
            field.add(new Field(fieldNames[i], billDataSet.getRowMeta().getFieldDataType(i)));
        }
        field.add(new Field("statcurrency", DataType.LongType));
        field.add(new Field("pid", DataType.IntegerType));
        field.add(new Field("rowid", DataType.LongType));
        field.add(new Field("sumlevel", DataType.IntegerType));

        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        DataSetBuilder dsBuilder = Algo.create("").createDataSetBuilder(rowMeta);

        // 按照字段遍历
        Row row;
        // Iterates over a copy, leaving billDataSet itself unconsumed.
        Iterator<Row> it = billDataSet.copy().iterator();
        while (it.hasNext()){
            List<Object> values = new ArrayList<>(field.size());
            row = it.next();

            for (int i = 0; i < fieldNames.length; i++) {
                values.add(row.get(i));
            }

            values.add(String.valueOf(statCurrency));
            // pid 0 on every row is what lets handleListDataSet join each row to its grand total.
            values.add("0");
            // Each row gets a newly generated global id as its rowid.
            values.add(String.valueOf(DBServiceHelper.genGlobalLongId()));
            values.add("0");
            dsBuilder.append(values.toArray());
        }

        return dsBuilder.build();
    }

    /**
     * 关联组织数据集，用组织名称替换guaranteeorgtext
     * 如果有所选的所属组织则过滤
     */
    private DataSet replenishOrgText(DataSet sourceDataSet) {
        String queryWay = (String) paramMap.get("filter_queryway");
        DataSet orgDataSet ;
        // When querying by organisation, the fixed view is used, narrowed to the selected
        // organisations' primary keys when any are chosen. Otherwise the view chosen in
        // filter_orgview is used.
        if (ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay)) {
            List orgIds = (List) paramMap.get("filter_org");
            if (EmptyUtil.isNoEmpty(orgIds))
                orgDataSet = TmcOrgDataHelper.getOrgDateSet(DEFAULTORGVIEWID).filter("orgid in (" + StringUtils.join(orgIds.stream().map(o -> ((DynamicObject) o).getPkValue()).toArray(), ",") + ")");
            else {
                orgDataSet = TmcOrgDataHelper.getOrgDateSet(DEFAULTORGVIEWID);
            }
        } else {
            DynamicObject orgView = (DynamicObject) paramMap.get("filter_orgview");;
            orgDataSet = TmcOrgDataHelper.getOrgDateSet(orgView.getLong("id"));
        }

        // This is a left join, so a guarantor without a matching organisation keeps its row but
        // gets a null orgname.
        DataSet tarDateSet = sourceDataSet.leftJoin(orgDataSet)
                .on("guaranteeorg", "org")
                .select(sourceDataSet.getRowMeta().getFieldNames(),new String[]{"orgname"})
                .finish();

        // guaranteeorgtext is dropped and rebuilt from orgname, so the column name stays the same
        // while its value becomes the organisation name.
        return tarDateSet.removeFields(new String[]{"guaranteeorgtext"})
                .addField("orgname", "guaranteeorgtext");
    }

}
