/*
 * Builds the server-side data set for an acceptance-bill statistics report from cdm_payablebill
 * rows, totalled by company, acceptor name, currency, pay-bill type or settlement type according
 * to the filter_grouptype parameter. queryDataSet is the entry point. It turns the report
 * parameters into a map, builds one shared QFilter from the organization and filter settings, sets
 * the amount divisor and the grouping fields, then hands off to one group-by method. Each group-by
 * method runs a base query plus separate start-range and end-range queries. It converts amounts
 * through AcceptanceBillDataHelper.exchangeRate, aggregates each set, and left-joins the
 * aggregates onto the base rows by company id or by name. The overridden hooks read groupType,
 * sumNameField, sumAmountFields and groupFields, and radixStr and AMOUNT_MAPPING_MAP are instance
 * state reused by every query built during one call, so these hold the intended values only after
 * queryDataSet has run on the same instance.
 */
package kd.tmc.mon.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.common.property.AcceptanceBillProp;
import kd.tmc.mon.report.helper.AcceptanceBillCurrencyEnum;
import kd.tmc.mon.report.helper.AcceptanceBillDataHelper;
import kd.tmc.mon.report.helper.AcceptanceBillFilterParamHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 承兑汇票统计报表服务端插件
 */
public class AcceptanceBillReportDataListPlugin extends AbstractTmcTreeReportDataPlugin  {
    /**
     * Divisor text appended to every amount expression in the select strings, so amounts are
     * scaled inside the query itself; with "/1" a bill of 5000 comes back as 5000. queryDataSet
     * replaces it only when a unit is supplied, so without one it keeps whatever value this
     * instance already holds.
     */
    private String radixStr = "/1";
    /**
     * Maps report filter keys to bill properties. It is filled once in the static block and passed
     * both to initOrgFilter, where its filter_company entry switches the organization property
     * from org.id to company.id, and to the AcceptanceBillFilterParamHelper builders.
     */
    private static final Map<String, String> propertyMappingMap = new HashMap<>(4);
    /**
     * Source-to-report column mapping handed to exchangeRate. Before each call a group-by step
     * clears it and puts exactly one pair, such as sgroupa_amount to sgroupa_report, so the helper
     * sees only the column of the data set being converted; the groupBy that follows then sums
     * that report column, which must therefore exist after conversion.
     */
    private final Map<String, String> AMOUNT_MAPPING_MAP = new HashMap<>(1);
    /**
     * Value of filter_grouptype for the current query. It drives the dispatch in queryDataSet, the
     * column setup in initFields, and the tree and sum-row decisions in isNeedOrgTree and
     * addSumRowDataSet.
     */
    private String groupType;
    /**
     * Column the base class is given as the label of the total row; initFields sets it only for
     * the acceptor and currency group types, so for the others it stays null or keeps an earlier
     * value.
     */
    private String sumNameField;
    /**
     * Summable amount columns for the current group type; every name must be a column the matching
     * group-by method actually produces, for example egroupa_minus from groupByOrganization.
     */
    private List<String> sumAmountFields;
    /**
     * Grouping columns returned to the base class: company by default, acceptername or
     * currencyname for those two group types.
     */
    private List<String> groupFields;
    /**
     * Group types shown as an organization tree; membership turns on isNeedOrgTree and makes
     * addSumRowDataSet skip the extra sum row.
     */
    private static final List<String> needTreeDisplayList = Arrays.asList(AcceptanceBillProp.fieldArr_need_treedisplay_key);
    public final static String SELECT = "id,company.id as companyid,company.name as company, draftbillexpiredate as expiredate, acceptercompany.name as acceptername,currency, amount as totalamount";
    /**
     * Lookup from a radix string to its currency-unit enum constant, built from five constants in
     * the static block and wrapped as unmodifiable.
     */
    private static final Map<String, AcceptanceBillCurrencyEnum> CURRENCY_UNIT_MAP;

    static {
        // The keys are the names that initOrgFilter and the helper filter builders look up;
        // changing a value changes which bill property that filter targets.
        propertyMappingMap.put("filter_company", "company.id");
        propertyMappingMap.put("filter_billtypebase", "draftbilltype.id");
        propertyMappingMap.put("filter_billmedium", "draftbilltype.billmedium");
        // Keyed by each constant's own getRadix value, so the filter_cnyunit parameter has to be
        // such a radix string for the lookup in queryDataSet to find an entry.
        CURRENCY_UNIT_MAP = Collections.unmodifiableMap(new HashMap<String, AcceptanceBillCurrencyEnum>(8) {
            {
                put(AcceptanceBillCurrencyEnum.BILLION.getRadix(), AcceptanceBillCurrencyEnum.BILLION);
                put(AcceptanceBillCurrencyEnum.MILLION.getRadix(), AcceptanceBillCurrencyEnum.MILLION);
                put(AcceptanceBillCurrencyEnum.TENTHOUSAND.getRadix(), AcceptanceBillCurrencyEnum.TENTHOUSAND);
                put(AcceptanceBillCurrencyEnum.THOUSAND.getRadix(), AcceptanceBillCurrencyEnum.THOUSAND);
                put(AcceptanceBillCurrencyEnum.ORIGINAL.getRadix(), AcceptanceBillCurrencyEnum.ORIGINAL);

            }
        });
    }

    /**
     * Entry point for the report query. The shared filter is built before the switch so every
     * group-by method starts from the same organization, type, status and rptype conditions.
     * radixStr and the field lists are set before dispatch because the group-by methods
     * concatenate radixStr into their selects and the overridden field getters return those lists.
     * A groupType outside the five cases returns null.
     */
    @Override
    public DataSet queryDataSet(ReportQueryParam param) {
        // The map produced here is the only parameter source below; this class reads the keys
        // filter_cnyunit, filter_grouptype, filter_currencies, filter_statcurrency and
        // filter_exratetable from it.
        Map<String, Object> paramMap = AcceptanceBillDataHelper.transQueryParam(param);
        // Passing propertyMappingMap makes the organization filter and the helper filters target
        // company.id, draftbilltype.id and draftbilltype.billmedium.
        QFilter filter = initAcceptanceBillFilter(paramMap, propertyMappingMap);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        // 金额单位
        String currencyUnit = (String) paramMap.get("filter_cnyunit");
        // An empty unit leaves radixStr as it is. For a unit whose radix string is 1000, radixStr
        // becomes /1000 and each select reads amount/1000, so a 25000 bill shows as 25.
        if (StringUtils.isNotEmpty(currencyUnit)) {
            // 设置金额单位
            this.radixStr = "/" + CURRENCY_UNIT_MAP.get(currencyUnit).getRadix();
        }
        DataSet dataSet = null;
        // groupType has to be assigned before initFields, which switches on it to choose the
        // column lists.
        groupType = (String) paramMap.get("filter_grouptype");
        initFields();
        // Each case builds a data set whose column names must match what initFields just chose for
        // that same group type.
        switch (groupType) {
            case "organization":
                dataSet = groupByOrganization(paramMap, filters);
                break;
            case "acceptor":
                dataSet = groupByAcceptor(paramMap, filters);
                break;
            case "currency":
                dataSet = groupByCurrency(paramMap, filters);
                break;
            case "paybilltype":
                dataSet = groupByPaybilltype(paramMap, filters);
                break;
            case "finance":
                dataSet = groupByFinance(paramMap, filters);
                break;
        }
        return dataSet;
    }

    @Override
    protected DataSet addSumRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        // Tree-displayed group types return the business data unchanged, with no sum row appended;
        // every other type goes through the base class's sum-row step.
        if(needTreeDisplayList.contains(groupType)) {
            return bizDs;
        }
        return super.addSumRowDataSet(bizDs, paramMap);
    }

    /**
     * Answers false to the base class's currency-unit question; this class scales amounts itself
     * through radixStr in every select.
     */
    @Override
    protected boolean isNeedCurrencyUnit() {
        return false;
    }

    /**
     * Answers false to the base class's currency-dimension question; conversion here goes through
     * exchangeRate with the report currency and rate table taken from the parameters.
     */
    @Override
    protected boolean isNeedDimCurrency(){
        return false;
    }

    /**
     * True only when the current groupType appears in needTreeDisplayList, so the answer depends
     * on queryDataSet having run first.
     */
    @Override
    protected boolean isNeedOrgTree() {
        return needTreeDisplayList.contains(groupType);
    }

    /**
     * Returns the label column chosen by initFields, acceptername or currencyname, or whatever the
     * field otherwise holds.
     */
    @Override
    public String sumNameField() {
        return sumNameField;
    }

    @Override
    public List<String> sumAmountFields() {
        return sumAmountFields;
    }

    /**
     * Names the organization id and name columns; the organization, paybilltype and finance result
     * sets all carry companyid and company under exactly these names.
     */
    @Override
    public Pair<String, String> getBizAndReportOrgProp() {
        // 返回业务单据组织字段、报表组织字段名称
        return Pair.of("companyid","company");
    }

    @Override
    public List<String> groupFields() {
        return groupFields;
    }

    /**
     * Returns the same list instance as sumAmountFields, so both report the same columns for the
     * current group type.
     */
    public List<String> amountFields() {
        return sumAmountFields;
    }

    /**
     * 初始化报表字段
     */
    private void initFields() {
        // Company is the default grouping and stays in place for organization, finance and
        // paybilltype; only the acceptor and currency cases overwrite it. Each list below names
        // output columns of the matching group-by method, so renaming a column there means
        // renaming it here too.
        groupFields = Collections.singletonList("company");
        switch (groupType) {
            case "acceptor":
                sumNameField = "acceptername";
                groupFields = Collections.singletonList("acceptername");
                // Acceptor and currency totals come from constant key arrays in AcceptanceBillProp
                // rather than inline lists.
                sumAmountFields = Arrays.asList(AcceptanceBillProp.fieldArr_acceptor_sum_key);
                break;
            case "currency":
                sumNameField = "currencyname";
                groupFields = Collections.singletonList("currencyname");
                sumAmountFields = Arrays.asList(AcceptanceBillProp.fieldArr_currency_sum_key);
                break;
            case "organization":
                // The converted start-range and end-range totals and their difference, all
                // produced by groupByOrganization.
                sumAmountFields = Arrays.asList("sgroupa_report","egroupa_report","egroupa_minus");
                break;
            case "finance":
                // Six finance columns: converted start and end totals for settlement type 6,
                // settlement type 5 and all types, all added by groupByFinance.
                sumAmountFields = Arrays.asList("sdbank_d_report","sdbusiness_d_report","sdsum_d_report",
                        "edbank_d_report","edbusiness_d_report","edsum_d_report");
                break;
            case "paybilltype":
                // Fourteen columns: six start-range categories plus sgroupc_sum, then the same
                // seven for the end range, all added by groupByPaybilltype.
                sumAmountFields = Arrays.asList("sgroupc_surety","sgroupc_credit","sgroupc_other","sgroupc_mortgage",
                        "sgroupc_pledge","sgroupc_guarantee","sgroupc_sum",
                        "egroupc_surety","egroupc_credit","egroupc_other","egroupc_mortgage","egroupc_pledge",
                        "egroupc_guarantee","egroupc_sum");
                break;
        }
    }

    /**
     * 初始化过滤数据
     *
     * @param paramMap 参数
     * @param propertyMapping 属性映射
     * @return 过滤条件
     */
    public QFilter initAcceptanceBillFilter(Map<String, Object> paramMap, Map<String, String> propertyMapping) {
        // 构建查询条件
        QFilter filter = initOrgFilter(propertyMapping);
        // 开票票据类型
        QFilter billTypeFilter = AcceptanceBillFilterParamHelper.initBillTypeFilter(paramMap, propertyMapping);
        // Helper filters are ANDed only when non-null, so an unset report filter adds no
        // condition; the conditions built inline below are added on every call.
        if (billTypeFilter != null) {
            filter = filter.and(billTypeFilter);
        }
        // Bills whose draft bill type has settlement type "1" or "2" are dropped for every group
        // type, so the finance totals never include them either.
        QFilter settlementtypeFilter=new QFilter("draftbilltype.settlementtype","!=", "1").and(new QFilter("draftbilltype.settlementtype","!=", "2"));
        filter = filter.and(settlementtypeFilter);
        // 币种
        QFilter currencyFilter = AcceptanceBillFilterParamHelper.initCurrencyFilter(paramMap, propertyMapping);
        if (currencyFilter != null) {
            filter = filter.and(currencyFilter);
        }
        // 承兑人
        QFilter accepterFilter = AcceptanceBillFilterParamHelper.accepterFiFilter(paramMap, propertyMapping);
        if (accepterFilter != null) {
            filter = filter.and(accepterFilter);
        }
        // 票据介质
        QFilter billMediumFilter = AcceptanceBillFilterParamHelper.initBillMediumFilter(paramMap, propertyMapping);
        if (billMediumFilter != null) {
            filter = filter.and(billMediumFilter);
        }
        //票据状态
        QFilter  billstatusFilter = new QFilter("billstatus", "=", "C");
        filter = filter.and(billstatusFilter);
        //关联票据交易执行成功
        QFilter draftbilltranstatusFilter = new QFilter("draftbilltranstatus", "=", "success");
        filter = filter.and(draftbilltranstatusFilter);
        //票据处置状态已登记
        QFilter draftbillStatusFilter = new QFilter("draftbillstatus", "=", "registered");
        filter = filter.and(draftbillStatusFilter);
        //开票类型
        QFilter  rptypeFilter = new QFilter("rptype", "=", "paybill");
        filter = filter.and(rptypeFilter);
        return filter;
    }

    /**
     * 组织过滤
     *
     * @param propertyMapping 属性映射
     * @return 组织过滤条件
     */
    private QFilter initOrgFilter(Map<String, String> propertyMapping) {
        // Falls back to org.id when no mapping or no filter_company key is given; with this
        // class's propertyMappingMap the property is company.id.
        String property = "org.id";
        if (propertyMapping != null && propertyMapping.containsKey("filter_company")) {
            property = propertyMapping.get("filter_company");
        }

        // Organization ids come from the base class's getQueryOrgIds for the current query
        // parameter and are matched with an in condition.
        List<Long> orgIds = getQueryOrgIds(this.getQueryParam());
        return new QFilter(property, "in", orgIds);
    }

    /**
     * 按汇票组织统计
     */
    private DataSet groupByOrganization(Map<String, Object> paramMap, List<QFilter> filters) {
        // filter_currencies limits the currencies passed to exchangeRate; when it is empty, every
        // bd_currency id is queried and passed instead. The same choice opens each group-by
        // method.
        DynamicObjectCollection filterCurrencies;
        if (!EmptyUtil.isEmpty(paramMap.get("filter_currencies"))) {
            filterCurrencies = (DynamicObjectCollection) paramMap.get("filter_currencies");
        }
        else {
            filterCurrencies = QueryServiceHelper.query("bd_currency", "id",null);
        }
        // The report currency and rate table come straight from the parameters and go unchanged
        // into every exchangeRate call in this method.
        DynamicObject reportCurrency = (DynamicObject) paramMap.get("filter_statcurrency");
        DynamicObject rateTable = (DynamicObject) paramMap.get("filter_exratetable");
        // 统计范围-开始日期/结束日期
        List<QFilter> baseFilters = new ArrayList<>();
        baseFilters.addAll(filters);
        // The base set uses the start range OR the end range, so any company with a bill in either
        // range gets a row; the later left joins hang each range's totals on that row.
        baseFilters.add(AcceptanceBillFilterParamHelper.getStartDateFilter(paramMap).or(AcceptanceBillFilterParamHelper.getEndDateFilter(paramMap)));
        DataSet baseDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,company.id as companyid,company.name as company, currency, amount"+radixStr+" as amountbase",
                        baseFilters.toArray(new QFilter[0]),
                        null);
        // amountbase is the scaled amount summed per company without currency conversion; the
        // final regroup below drops it.
        GroupbyDataSet baseGroup = baseDataSet.groupBy(new String[]{"companyid","company"});
        baseDataSet = baseGroup.sum("amountbase").finish();

        // 统计范围-开始日期
        List<QFilter> startDatefilters = new ArrayList<>();
        startDatefilters.addAll(filters);
        startDatefilters.add(AcceptanceBillFilterParamHelper.getStartDateFilter(paramMap));
        // Start-range bills take the aliases companyid1 and company1 so that after the join their
        // columns do not collide with the base set's companyid and company.
        DataSet startDateDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,company.id as companyid1,company.name as company1,currency, amount"+radixStr+" as sgroupa_amount",
                        startDatefilters.toArray(new QFilter[0]),
                        null);

        // Clearing first leaves the start-range pair as the only mapping passed to the conversion.
        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("sgroupa_amount","sgroupa_report");
        startDateDataSet = AcceptanceBillDataHelper.exchangeRate(startDateDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);
        // Both the scaled amount and the converted report amount are summed per company, giving
        // one start-range row per company id to join.
        GroupbyDataSet startDateGroup = startDateDataSet.groupBy(new String[]{"company1", "companyid1"});
        startDateDataSet = startDateGroup.sum("sgroupa_amount").sum("sgroupa_report").finish();

        // The selector arrays list every current alias on each side so the join carries all
        // columns forward; they are rebuilt before each join because the left side gains columns
        // each time.
        String[] dataSetLeftSelector =
                Arrays.stream(baseDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        String[] dataSetRightSelector =
                Arrays.stream(startDateDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        // Joined by company id (companyid to companyid1). The left join keeps companies
        // without start-range bills.
        baseDataSet =
                baseDataSet
                        .join(startDateDataSet,  JoinType.LEFT)
                        .on("companyid", "companyid1")
                        .select(dataSetLeftSelector, dataSetRightSelector)
                        .finish();

        // 统计范围-结束日期
        List<QFilter> endDatefilters = new ArrayList<>();
        endDatefilters.addAll(filters);
        endDatefilters.add(AcceptanceBillFilterParamHelper.getEndDateFilter(paramMap));
        // End-range bills are read the same way, with suffix 2 on the key columns so they can sit
        // next to the suffix-1 start-range columns after joining.
        DataSet endDateDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,company.id as companyid2,company.name as company2, currency, amount"+radixStr+" as egroupa_amount",
                        endDatefilters.toArray(new QFilter[0]),
                        null);

        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("egroupa_amount","egroupa_report");
        endDateDataSet = AcceptanceBillDataHelper.exchangeRate(endDateDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);
        // One end-range row per company, holding the scaled and converted end totals.
        GroupbyDataSet endDateGroup = endDateDataSet.groupBy(new String[]{"company2", "companyid2"});
        endDateDataSet = endDateGroup.sum("egroupa_amount").sum("egroupa_report").finish();

        dataSetLeftSelector =
                Arrays.stream(baseDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        dataSetRightSelector =
                Arrays.stream(endDateDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        // Left join again keeps companies with no end-range bills; their egroupa columns stay
        // null.
        baseDataSet =
                baseDataSet
                        .join(endDateDataSet,  JoinType.LEFT)
                        .on("companyid", "companyid2")
                        .select(dataSetLeftSelector, dataSetRightSelector)
                        .finish();

        // 按组织合并相加
        GroupbyDataSet groupbyCompanyId = baseDataSet.groupBy(new String[]{"companyid", "company"});
        // Regrouping by companyid and company keeps only the two converted report columns,
        // dropping the raw amounts and the suffixed key columns added by the joins.
        groupbyCompanyId = groupbyCompanyId.sum("sgroupa_report");
        baseDataSet = groupbyCompanyId.sum("egroupa_report").finish();

        // End minus start, with a missing side counted as 0: a company with start 300 and no
        // end-range bills gets egroupa_minus of -300, and start 300 with end 450 gives 150.
        baseDataSet = baseDataSet.addField(
                "case when egroupa_report = null then 0 else egroupa_report end - case when sgroupa_report = null then 0 else sgroupa_report end",
                "egroupa_minus");

        return baseDataSet;
    }

    /**
     * 按承兑人统计
     */
    private DataSet groupByAcceptor(Map<String, Object> paramMap, List<QFilter> filters) {
        DynamicObjectCollection filterCurrencies;
        if (!EmptyUtil.isEmpty(paramMap.get("filter_currencies"))) {
            filterCurrencies = (DynamicObjectCollection) paramMap.get("filter_currencies");
        }
        else {
            filterCurrencies = QueryServiceHelper.query("bd_currency", "id",null);
        }
        DynamicObject reportCurrency = (DynamicObject) paramMap.get("filter_statcurrency");
        DynamicObject rateTable = (DynamicObject) paramMap.get("filter_exratetable");
        // 统计范围-开始日期/结束日期
        List<QFilter> baseFilters = new ArrayList<>();
        baseFilters.addAll(filters);
        baseFilters.add(AcceptanceBillFilterParamHelper.getStartDateFilter(paramMap).or(AcceptanceBillFilterParamHelper.getEndDateFilter(paramMap)));
        // Only bills with an acceptor name enter the base, start and end sets, since every total
        // here is keyed by that name.
        baseFilters.add(new QFilter("acceptername","is not null",null));
        // The base set spans both ranges, so it holds every bill the later start or end queries
        // can return, and thus every id that needs a name mapping.
        DataSet originDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid,company.name as company, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as accepternamebase,currency, amount"+radixStr+" as amountbase",
                        baseFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});

        // idCopy+acceptername,目的是为了以承兑人进行分组求和
        DataSet baseDataSetCopy = null;
        // Two copies are taken before originDataSet is iterated below: idCopyDataSet keeps just
        // the ids for building per-bill name rows, and baseDataSet keeps all columns for the later
        // join.
        DataSet idCopyDataSet = originDataSet.copy().select("id as idCopy");
        DataSet baseDataSet = originDataSet.copy();

        // Builds, one bill at a time, a set of idCopy plus trimmed acceptername rows, unioned into
        // baseDataSetCopy. Trimming merges names that differ only in surrounding spaces, so "Bank
        // A " and "Bank A" fall into one group.
        Iterator<Row> baseDataSetIterator = originDataSet.iterator();
        while (baseDataSetIterator.hasNext()){
            Row row = baseDataSetIterator.next();
            Long id = row.getLong("id");
            String accepterName = row.getString("accepternamebase");
            DataSet filterBaseDataSet = null;
            if (EmptyUtil.isNotEmpty(accepterName)){
                // The name becomes a literal inside an addField expression, so it is wrapped in
                // double quotes when it contains a single quote and in single quotes otherwise.
                String quote = accepterName.contains("'") ? "\"" : "'";
                filterBaseDataSet = idCopyDataSet.filter("idCopy = " + id).addField(quote+accepterName.trim()+quote,"acceptername");
            }

            // A bill whose name fails EmptyUtil.isNotEmpty adds no mapping row; such bills then
            // drop out of the base totals, whose join starts from the mapping rows.
            if (!EmptyUtil.isEmpty(filterBaseDataSet)){
                if (baseDataSetCopy == null){
                    baseDataSetCopy = filterBaseDataSet;
                }else {
                    baseDataSetCopy = baseDataSetCopy.union(filterBaseDataSet);
                }
            }

        }

        // When no bill produced a mapping row, the method returns the ungrouped copy of the base
        // query, without the acceptername, sgroupa or egroupa columns.
        if (EmptyUtil.isEmpty(baseDataSetCopy)){
            return baseDataSet;
        }
        // Trimmed names by bill id, so the start and end amounts are grouped under the same names.
        DataSet startNameDataSet = baseDataSetCopy.copy();
        DataSet endNameDataSet = baseDataSetCopy.copy();

        // The join starts from the mapping rows, so each kept bill carries its trimmed
        // acceptername next to its amountbase.
        if (baseDataSetCopy != null){
            String[] dataSetLeftSelector =
                    Arrays.stream(baseDataSetCopy.getRowMeta().getFields())
                            .map(Field::getAlias)
                            .toArray(String[]::new);
            String[] dataSetRightSelector =
                    Arrays.stream(baseDataSet.getRowMeta().getFields())
                            .map(Field::getAlias)
                            .toArray(String[]::new);
            baseDataSet =
                    baseDataSetCopy
                            .join(baseDataSet,  JoinType.LEFT)
                            .on("idCopy", "id")
                            .select(dataSetLeftSelector, dataSetRightSelector)
                            .finish();
        }

        // amountbase is summed per trimmed name; it is the scaled amount without conversion.
        GroupbyDataSet baseGroup = baseDataSet.groupBy(new String[]{"acceptername"});
        baseDataSet = baseGroup.sum("amountbase").finish();
        // 统计范围-开始日期
        List<QFilter> startDatefilters = new ArrayList<>();
        startDatefilters.addAll(filters);
        startDatefilters.add(AcceptanceBillFilterParamHelper.getStartDateFilter(paramMap));
        startDatefilters.add(new QFilter("acceptername","is not null",null));
        // Start-range bills keep their raw name as acceptername1 at first; the join below replaces
        // it with the trimmed name looked up by id.
        DataSet startDateDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid,company.name as company, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername1,currency, amount"+radixStr+" as sgroupa_amount",
                        startDatefilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});

        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("sgroupa_amount","sgroupa_report");
        startDateDataSet = AcceptanceBillDataHelper.exchangeRate(startDateDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);
        // Group by the trimmed acceptor name, taken by bill id, under the alias acceptername1 so it
        // joins onto the base row by name.
        startDateDataSet = startDateDataSet
                .join(startNameDataSet, JoinType.LEFT)
                .on("id", "idCopy")
                .select(new String[]{"sgroupa_amount", "sgroupa_report"}, new String[]{"acceptername"})
                .finish()
                .select(new String[]{"acceptername as acceptername1", "sgroupa_amount", "sgroupa_report"});
        // One start-range row per trimmed name, holding both the scaled and the converted totals.
        GroupbyDataSet startDateGroup = startDateDataSet.groupBy(new String[]{"acceptername1"});
        startDateDataSet = startDateGroup.sum("sgroupa_amount").sum("sgroupa_report").finish();

        String[] dataSetLeftSelector =
                Arrays.stream(baseDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        String[] dataSetRightSelector =
                Arrays.stream(startDateDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        // Left join on the name keeps acceptors with no start-range bills; their sgroupa columns
        // stay null.
        baseDataSet =
                baseDataSet
                        .join(startDateDataSet,  JoinType.LEFT)
                        .on("acceptername", "acceptername1")
                        .select(dataSetLeftSelector, dataSetRightSelector)
                        .finish();

        // 统计范围-结束日期
        List<QFilter> endDatefilters = new ArrayList<>();
        endDatefilters.addAll(filters);
        endDatefilters.add(AcceptanceBillFilterParamHelper.getEndDateFilter(paramMap));
        endDatefilters.add(new QFilter("acceptername","is not null",null));
        // The end-range select aliases its id as idCopy and other columns with a Copy suffix, so
        // the name mapping's own idCopy is renamed to nameIdCopy below to keep the two join keys
        // apart.
        DataSet endDateDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id as idCopy,billno as billnoCopy,company.id as companyidCopy,company.name as companyCopy, issuedate as issuedateCopy, draftbillexpiredate as expiredateCopy, acceptername as acceptername2,currency,amount"+radixStr+" as egroupa_amount",
                        endDatefilters.toArray(new QFilter[0]),
                        null);

        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("egroupa_amount","egroupa_report");
        endDateDataSet = AcceptanceBillDataHelper.exchangeRate(endDateDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);
        // Same name lookup as for the start range: each end-range bill takes its trimmed name by
        // id, exposed as acceptername2 for the join onto the base rows.
        endDateDataSet = endDateDataSet
                .join(endNameDataSet.select(new String[]{"idCopy as nameIdCopy", "acceptername"}), JoinType.LEFT)
                .on("idCopy", "nameIdCopy")
                .select(new String[]{"egroupa_amount", "egroupa_report"}, new String[]{"acceptername"})
                .finish()
                .select(new String[]{"acceptername as acceptername2", "egroupa_amount", "egroupa_report"});
        GroupbyDataSet endDateGroup = endDateDataSet.groupBy(new String[]{"acceptername2"});
        endDateDataSet = endDateGroup.sum("egroupa_amount").sum("egroupa_report").finish();

        dataSetLeftSelector =
                Arrays.stream(baseDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        dataSetRightSelector =
                Arrays.stream(endDateDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        baseDataSet =
                baseDataSet
                        .join(endDateDataSet,  JoinType.LEFT)
                        .on("acceptername", "acceptername2")
                        .select(dataSetLeftSelector, dataSetRightSelector)
                        .finish();

        // Final regroup by name keeps only the two converted report columns, which egroupa_minus
        // then uses.
        GroupbyDataSet groupbyDataSet = baseDataSet.groupBy(new String[]{"acceptername"});
        groupbyDataSet = groupbyDataSet.sum("sgroupa_report");
        baseDataSet = groupbyDataSet.sum("egroupa_report").finish();

        // An acceptor with start 1200 and end 800 gets egroupa_minus of -400; a side with no bills
        // counts as 0.
        baseDataSet = baseDataSet.addField(
                "case when egroupa_report = null then 0 else egroupa_report end - case when sgroupa_report = null then 0 else sgroupa_report end",
                "egroupa_minus");

        return baseDataSet;
    }

    /**
     * 按币种统计
     */
    private DataSet groupByCurrency(Map<String, Object> paramMap, List<QFilter> filters) {
        DynamicObjectCollection filterCurrencies;
        if (!EmptyUtil.isEmpty(paramMap.get("filter_currencies"))) {
            filterCurrencies = (DynamicObjectCollection) paramMap.get("filter_currencies");
        }
        else {
            filterCurrencies = QueryServiceHelper.query("bd_currency", "id",null);
        }
        DynamicObject reportCurrency = (DynamicObject) paramMap.get("filter_statcurrency");
        DynamicObject rateTable = (DynamicObject) paramMap.get("filter_exratetable");
        // 统计范围-开始日期/结束日期
        List<QFilter> baseFilters = new ArrayList<>();
        baseFilters.addAll(filters);
        baseFilters.add(AcceptanceBillFilterParamHelper.getStartDateFilter(paramMap).or(AcceptanceBillFilterParamHelper.getEndDateFilter(paramMap)));
        // Bills without a currency are excluded from all three currency queries.
        baseFilters.add(new QFilter("currency","is not null",null));
        DataSet originDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid,company.name as company, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as accepternamebase,currency, currency.name as currencynamebase, amount"+radixStr+" as amountbase",
                        baseFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});
        // Same per-bill mapping as in groupByAcceptor, here from idCopy to the trimmed currency
        // name.
        DataSet baseDataSetCopy = null;
        DataSet idCopyDataSet = originDataSet.copy().select("id as idCopy");
        DataSet baseDataSet = originDataSet.copy();

        Iterator<Row> baseDataSetIterator = originDataSet.iterator();
        while (baseDataSetIterator.hasNext()){
            Row row = baseDataSetIterator.next();
            Long id = row.getLong("id");
            String currencyName = row.getString("currencynamebase");
            DataSet filterBaseDataSet = null;
            if (EmptyUtil.isNotEmpty(currencyName)){
                // The name is always wrapped in single quotes here, whereas the acceptor path
                // switches to double quotes when the name contains a single quote.
                filterBaseDataSet = idCopyDataSet.filter("idCopy = " + id).addField("'"+currencyName.trim()+"'","currencyname");
            }

            if (!EmptyUtil.isEmpty(filterBaseDataSet)){
                if (baseDataSetCopy == null){
                    baseDataSetCopy = filterBaseDataSet;
                }else {
                    baseDataSetCopy = baseDataSetCopy.union(filterBaseDataSet);
                }
            }

        }

        // With no mapping rows, the ungrouped copy of the base query is returned without the
        // grouped columns.
        if (EmptyUtil.isEmpty(baseDataSetCopy)){
            return baseDataSet;
        }

        if (baseDataSetCopy != null){
            String[] dataSetLeftSelector =
                    Arrays.stream(baseDataSetCopy.getRowMeta().getFields())
                            .map(Field::getAlias)
                            .toArray(String[]::new);
            String[] dataSetRightSelector =
                    Arrays.stream(baseDataSet.getRowMeta().getFields())
                            .map(Field::getAlias)
                            .toArray(String[]::new);
            baseDataSet =
                    baseDataSetCopy
                            .join(baseDataSet,  JoinType.LEFT)
                            .on("idCopy", "id")
                            .select(dataSetLeftSelector, dataSetRightSelector)
                            .finish();
        }
        // Base totals per currency id and trimmed name; amountbase is not converted.
        GroupbyDataSet baseGroup = baseDataSet.groupBy(new String[]{"currency","currencyname"});
        baseDataSet = baseGroup.sum("amountbase").finish();
        // 统计范围-开始日期
        List<QFilter> startDatefilters = new ArrayList<>();
        startDatefilters.addAll(filters);
        startDatefilters.add(AcceptanceBillFilterParamHelper.getStartDateFilter(paramMap));
        startDatefilters.add(new QFilter("currency","is not null",null));
        DataSet startDateDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid,company.name as company, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, currency.name as currencyname1, amount"+radixStr+" as sgroupb_amount",
                        startDatefilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});

        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("sgroupb_amount","sgroupb_report");
        startDateDataSet = AcceptanceBillDataHelper.exchangeRate(startDateDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);
        // Start-range totals are grouped by currency.name as read from the bill, under
        // currencyname1, and joined to the base rows on the trimmed currencyname.
        GroupbyDataSet startDateGroup = startDateDataSet.groupBy(new String[]{"currencyname1"});
        startDateDataSet = startDateGroup.sum("sgroupb_amount").sum("sgroupb_report").finish();

        String[] dataSetLeftSelector =
                Arrays.stream(baseDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        String[] dataSetRightSelector =
                Arrays.stream(startDateDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        // Left join keeps currencies with no start-range bills; their sgroupb columns stay null.
        baseDataSet =
                baseDataSet
                        .join(startDateDataSet,  JoinType.LEFT)
                        .on("currencyname", "currencyname1")
                        .select(dataSetLeftSelector, dataSetRightSelector)
                        .finish();

        // 统计范围-结束日期
        List<QFilter> endDatefilters = new ArrayList<>();
        endDatefilters.addAll(filters);
        endDatefilters.add(AcceptanceBillFilterParamHelper.getEndDateFilter(paramMap));
        endDatefilters.add(new QFilter("currency","is not null",null));
        // The end-range select renames its base columns with a Copy suffix and exposes the name as
        // currencyname2 for the join.
        DataSet endDateDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id as idCopy,billno as billnoCopy,company.id as companyidCopy,company.name as companyCopy, issuedate as issuedateCopy, draftbillexpiredate as expiredateCopy, currency, currency.name as currencyname2,amount"+radixStr+" as egroupb_amount",
                        endDatefilters.toArray(new QFilter[0]),
                        null);

        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("egroupb_amount","egroupb_report");
        endDateDataSet = AcceptanceBillDataHelper.exchangeRate(endDateDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);
        GroupbyDataSet endDateGroup = endDateDataSet.groupBy(new String[]{"currencyname2"});
        endDateDataSet = endDateGroup.sum("egroupb_amount").sum("egroupb_report").finish();

        dataSetLeftSelector =
                Arrays.stream(baseDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        dataSetRightSelector =
                Arrays.stream(endDateDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        baseDataSet =
                baseDataSet
                        .join(endDateDataSet,  JoinType.LEFT)
                        .on("currencyname", "currencyname2")
                        .select(dataSetLeftSelector, dataSetRightSelector)
                        .finish();
        // Unlike the organization and acceptor paths, this regroup keeps the scaled sgroupb_amount
        // and egroupb_amount next to the converted report columns.
        GroupbyDataSet groupbyDataSet = baseDataSet.groupBy(new String[]{"currency", "currencyname"});
        groupbyDataSet = groupbyDataSet.sum("sgroupb_amount");
        groupbyDataSet = groupbyDataSet.sum("sgroupb_report");
        groupbyDataSet = groupbyDataSet.sum("egroupb_amount");
        baseDataSet = groupbyDataSet.sum("egroupb_report").finish();

        // End minus start in the report currency, null as 0: start 50 and end 70 give
        // egroupb_minus of 20.
        baseDataSet = baseDataSet.addField(
                "case when egroupb_report = null then 0 else egroupb_report end - case when sgroupb_report = null then 0 else sgroupb_report end",
                "egroupb_minus");

        return baseDataSet;
    }
    /**
     * 按收付类型统计
     */
    private DataSet groupByPaybilltype(Map<String, Object> paramMap, List<QFilter> filters) {
        DynamicObjectCollection filterCurrencies;
        if (!EmptyUtil.isEmpty(paramMap.get("filter_currencies"))) {
            filterCurrencies = (DynamicObjectCollection) paramMap.get("filter_currencies");
        }
        else {
            filterCurrencies = QueryServiceHelper.query("bd_currency", "id",null);
        }
        DynamicObject reportCurrency = (DynamicObject) paramMap.get("filter_statcurrency");
        DynamicObject rateTable = (DynamicObject) paramMap.get("filter_exratetable");

        // The base set has no date condition: any bill with a non-blank paybilltype counts, giving
        // one row per company onto which each category total is joined.
        List<QFilter> baseFilters = new ArrayList<>();
        baseFilters.addAll(filters);
        baseFilters.add(new QFilter("paybilltype","is not null",null));
        // An empty value, a single space and the bare ",," value are all excluded as having no
        // pay-bill type.
        baseFilters.add(new QFilter("paybilltype","!=",""));
        baseFilters.add(new QFilter("paybilltype","!="," "));
        baseFilters.add(new QFilter("paybilltype","!=",",,"));
        DataSet baseDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid,company.name as company, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as sgroupc_baseamount",
                        baseFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});
        // sgroupc_baseamount is the scaled total per company without conversion; the category
        // columns added below are converted.
        GroupbyDataSet baseGroup = baseDataSet.groupBy(new String[]{"company", "companyid"});
        baseDataSet = baseGroup.sum("sgroupc_baseamount").finish();

        // 统计范围-开始日期 担保类型的特殊处理
        List<QFilter> startDateGuaranteeFilters = new ArrayList<>();
        // Start-range bills whose paybilltype contains guarantee are split into four exclusive
        // categories in this order: a fbd_suretybill entry, then a pledge contract, then a
        // mortgage contract, then an ensure contract in gm_guaranteeuse. A bill with both a surety
        // entry and a pledge contract therefore counts only as surety.
        startDateGuaranteeFilters.addAll(filters);
        startDateGuaranteeFilters.add(AcceptanceBillFilterParamHelper.getStartDateFilter(paramMap));
        startDateGuaranteeFilters.add(new QFilter("paybilltype","like","%guarantee%"));

        DataSet startDateGuaranteeDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid1,company.name as company1, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as sdbank_d_amount",
                        startDateGuaranteeFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});

        // Distinct ids of the guarantee bills; the list is later shrunk in place by removeAll as
        // each category claims its bills.
        DataSet idsDataSet = startDateGuaranteeDataSet.copy().select("id").distinct();
        Iterator<Row> itIds = idsDataSet.iterator();
        List<Long> allGuaranteeIds = new ArrayList<>();
        while (itIds.hasNext()){
            Row data = itIds.next();
            Long id = data.getLong("id");
            allGuaranteeIds.add(id);
        }

        // Surety entries are matched through their debtbillid against the guarantee bill ids.
        QFilter suretyDetailFilter = new QFilter("entry.debtbillid","in",allGuaranteeIds.toArray());
        DataSet suretyDetailData =
                QueryServiceHelper.queryDataSet(
                        "fbd_suretybill",
                        "fbd_suretybill",
                        "entry.debtamt"+radixStr+" as totaldebtamt, entry.debtbillid as debtbillid",
                        new QFilter[]{suretyDetailFilter},
                        null);
        // Debt amounts are summed per bill only to obtain a distinct list of bill ids; the
        // reported figure is the bill's own amount from the query below, not totaldebtamt.
        DataSet suretyDetailDataSum = suretyDetailData.copy().select(new String[]{"debtbillid","totaldebtamt"}).groupBy(new String[]{"debtbillid"}).sum("totaldebtamt").finish();
        DataSet debtbillidsDataSet = suretyDetailDataSum.copy().select("debtbillid").distinct();
        Iterator<Row> itDebtbillids = debtbillidsDataSet.iterator();
        List<Long> debtBillIds = new ArrayList<>();
        while (itDebtbillids.hasNext()){
            Row data = itDebtbillids.next();
            Long id = data.getLong("debtbillid");
            debtBillIds.add(id);
        }


        List<QFilter> startDateSuretyFilters = new ArrayList<>();
        // This query filters by id alone, because the organization, status and date conditions
        // were already applied when the guarantee ids were collected.
        startDateSuretyFilters.add(new QFilter("id","in",debtBillIds));
        DataSet startDateSuretyDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid1,company.name as company1, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as sgroupc_amount",
                        startDateSuretyFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});

        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("sgroupc_amount","sgroupc_surety");
        startDateSuretyDataSet = AcceptanceBillDataHelper.exchangeRate(startDateSuretyDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);
        // One surety row per company, converted into sgroupc_surety and joined onto the base rows
        // by company id.
        GroupbyDataSet startDateSuretyGroup = startDateSuretyDataSet.groupBy(new String[]{"company1", "companyid1"});
        startDateSuretyDataSet = startDateSuretyGroup.sum("sgroupc_amount").sum("sgroupc_surety").finish();

        String[] dataSetLeftSelector =
                Arrays.stream(baseDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        String[] dataSetRightSelector =
                Arrays.stream(startDateSuretyDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        baseDataSet =
                baseDataSet
                        .join(startDateSuretyDataSet,  JoinType.LEFT)
                        .on("companyid", "companyid1")
                        .select(dataSetLeftSelector, dataSetRightSelector)
                        .finish();

        // 质押
        List<Long> notDebtBillIds = new ArrayList<>();
        // removeAll changes allGuaranteeIds in place, so it now holds only guarantee bills with no
        // surety entry; notDebtBillIds takes those as the pledge candidates.
        allGuaranteeIds.removeAll(debtBillIds);
        notDebtBillIds.addAll(allGuaranteeIds);

        // Pledge candidates are matched through gm_guaranteeuse rows whose source bill id is a
        // candidate and whose contract guarantee way contains pledge.
        QFilter pledgeDetailFilter = new QFilter("gsrcbillid","in",notDebtBillIds.toArray())
                .and(new QFilter("gcontract.guaranteeway","like","%pledge%"));
        DataSet pledgeDetailData =
                QueryServiceHelper.queryDataSet(
                        "gm_guaranteeuse",
                        "gm_guaranteeuse",
                        "gdebtamount"+radixStr+" as totalgdebtamount, gsrcbillid",
                        new QFilter[]{pledgeDetailFilter},
                        null);
        // As with surety, the summing only yields distinct source bill ids; the amounts again come
        // from the bills themselves.
        DataSet pledgeDetailDataSum = pledgeDetailData.copy().select(new String[]{"gsrcbillid","totalgdebtamount"}).groupBy(new String[]{"gsrcbillid"}).sum("totalgdebtamount").finish();
        DataSet gsrcbillidsDataSet = pledgeDetailDataSum.copy().select("gsrcbillid").distinct();
        Iterator<Row> itPledgeBillIds = gsrcbillidsDataSet.iterator();
        List<Long> pledgeBillids = new ArrayList<>();
        while (itPledgeBillIds.hasNext()){
            Row data = itPledgeBillIds.next();
            Long id = data.getLong("gsrcbillid");
            pledgeBillids.add(id);
        }


        List<QFilter> startDatePledgeFilters = new ArrayList<>();
        // Pledge bills are read by id only, converted into sgroupc_pledge and grouped on the
        // suffix-2 company columns.
        startDatePledgeFilters.add(new QFilter("id","in",pledgeBillids));
        DataSet startDatePledgeDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid2,company.name as company2, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as sgroupc_pledgeamount",
                        startDatePledgeFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});
        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("sgroupc_pledgeamount","sgroupc_pledge");
        startDatePledgeDataSet = AcceptanceBillDataHelper.exchangeRate(startDatePledgeDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);
        GroupbyDataSet startDatePledgeGroup = startDatePledgeDataSet.groupBy(new String[]{"company2", "companyid2"});
        startDatePledgeDataSet = startDatePledgeGroup.sum("sgroupc_pledgeamount").sum("sgroupc_pledge").finish();

        dataSetLeftSelector =
                Arrays.stream(baseDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        dataSetRightSelector =
                Arrays.stream(startDatePledgeDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        baseDataSet =
                baseDataSet
                        .join(startDatePledgeDataSet,  JoinType.LEFT)
                        .on("companyid", "companyid2")
                        .select(dataSetLeftSelector, dataSetRightSelector)
                        .finish();

        // 抵押
        List<Long> notDebtPledgeBillIds = new ArrayList<>();
        // Removing the pledge bills leaves the mortgage candidates; this also changes
        // notDebtBillIds in place.
        notDebtBillIds.removeAll(pledgeBillids);
        notDebtPledgeBillIds.addAll(notDebtBillIds);

        // Mortgage is the third match, on contracts whose guarantee way contains mortgage.
        QFilter mortgageDetailFilter = new QFilter("gsrcbillid","in",notDebtPledgeBillIds.toArray())
                .and(new QFilter("gcontract.guaranteeway","like","%mortgage%"));
        DataSet mortgageDetailData =
                QueryServiceHelper.queryDataSet(
                        "gm_guaranteeuse",
                        "gm_guaranteeuse",
                        "gdebtamount"+radixStr+" as totalgdebtamount, gsrcbillid",
                        new QFilter[]{mortgageDetailFilter},
                        null);
        DataSet mortgageDetailDataSum = mortgageDetailData.copy().select(new String[]{"gsrcbillid","totalgdebtamount"}).groupBy(new String[]{"gsrcbillid"}).sum("totalgdebtamount").finish();
        DataSet mortgageIdsDataSet = mortgageDetailDataSum.copy().select("gsrcbillid").distinct();
        Iterator<Row> itMortgageBillIds = mortgageIdsDataSet.iterator();
        List<Long> mortgageBillids = new ArrayList<>();
        while (itMortgageBillIds.hasNext()){
            Row data = itMortgageBillIds.next();
            Long id = data.getLong("gsrcbillid");
            mortgageBillids.add(id);
        }

        List<QFilter> startDateMortgageFilters = new ArrayList<>();
        startDateMortgageFilters.add(new QFilter("id","in",mortgageBillids));
        DataSet startDateMortgageDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid3,company.name as company3, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as sgroupc_mortgageamount",
                        startDateMortgageFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});
        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("sgroupc_mortgageamount","sgroupc_mortgage");
        startDateMortgageDataSet = AcceptanceBillDataHelper.exchangeRate(startDateMortgageDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);
        // Suffix 3 keeps this join's key columns apart from the suffix-1 and suffix-2 columns
        // already on the base rows.
        GroupbyDataSet startDateMortgageGroup = startDateMortgageDataSet.groupBy(new String[]{"company3", "companyid3"});
        startDateMortgageDataSet = startDateMortgageGroup.sum("sgroupc_mortgageamount").sum("sgroupc_mortgage").finish();

        dataSetLeftSelector =
                Arrays.stream(baseDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        dataSetRightSelector =
                Arrays.stream(startDateMortgageDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        baseDataSet =
                baseDataSet
                        .join(startDateMortgageDataSet,  JoinType.LEFT)
                        .on("companyid", "companyid3")
                        .select(dataSetLeftSelector, dataSetRightSelector)
                        .finish();

        // 保证
        List<Long> ensureBillIds = new ArrayList<>();
        // What remains after surety, pledge and mortgage is matched against ensure contracts; a
        // guarantee bill matching none of the four appears in no category.
        notDebtPledgeBillIds.removeAll(mortgageBillids);
        ensureBillIds.addAll(notDebtPledgeBillIds);

        QFilter ensureDetailFilter = new QFilter("gsrcbillid","in",ensureBillIds.toArray())
                .and(new QFilter("gcontract.guaranteeway","like","%ensure%"));
        DataSet ensureDetailData =
                QueryServiceHelper.queryDataSet(
                        "gm_guaranteeuse",
                        "gm_guaranteeuse",
                        "gdebtamount"+radixStr+" as totalgdebtamount, gsrcbillid",
                        new QFilter[]{ensureDetailFilter},
                        null);

        DataSet ensureDetailDataSum = ensureDetailData.copy().select(new String[]{"gsrcbillid","totalgdebtamount"}).groupBy(new String[]{"gsrcbillid"}).sum("totalgdebtamount").finish();
        DataSet ensureIdsDataSet = ensureDetailDataSum.copy().select("gsrcbillid").distinct();
        Iterator<Row> itEnsureBillIds = ensureIdsDataSet.iterator();
        List<Long> ensureBillids = new ArrayList<>();
        while (itEnsureBillIds.hasNext()){
            Row data = itEnsureBillIds.next();
            Long id = data.getLong("gsrcbillid");
            ensureBillids.add(id);
        }

        List<QFilter> startDateEnsureFilters = new ArrayList<>();
        startDateEnsureFilters.add(new QFilter("id","in",ensureBillids));
        DataSet startDateEnsureDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid4,company.name as company4, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as sgroupc_guaranteeamount",
                        startDateEnsureFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});
        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("sgroupc_guaranteeamount","sgroupc_guarantee");
        startDateEnsureDataSet = AcceptanceBillDataHelper.exchangeRate(startDateEnsureDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);
        // The ensure total is reported under sgroupc_guarantee, one row per company.
        GroupbyDataSet startDateEnsureGroup = startDateEnsureDataSet.groupBy(new String[]{"company4", "companyid4"});
        startDateEnsureDataSet = startDateEnsureGroup.sum("sgroupc_guaranteeamount").sum("sgroupc_guarantee").finish();

        dataSetLeftSelector =
                Arrays.stream(baseDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        dataSetRightSelector =
                Arrays.stream(startDateEnsureDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        baseDataSet =
                baseDataSet
                        .join(startDateEnsureDataSet,  JoinType.LEFT)
                        .on("companyid", "companyid4")
                        .select(dataSetLeftSelector, dataSetRightSelector)
                        .finish();

        // 信用

        List<QFilter> startDateCreditFilters = new ArrayList<>();
        // Credit covers start-range bills whose paybilltype contains credit but not guarantee, so
        // a bill holding both values is counted only through the guarantee split above.
        startDateCreditFilters.addAll(filters);
        startDateCreditFilters.add(AcceptanceBillFilterParamHelper.getStartDateFilter(paramMap));
        startDateCreditFilters.add(new QFilter("paybilltype","not like","%guarantee%"));
        startDateCreditFilters.add(new QFilter("paybilltype","like","%credit%"));
        DataSet startDateCreditDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid5,company.name as company5, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as sgroupc_creditamount",
                        startDateCreditFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});

        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("sgroupc_creditamount","sgroupc_credit");
        startDateCreditDataSet = AcceptanceBillDataHelper.exchangeRate(startDateCreditDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);
        GroupbyDataSet startDateCreditGroup = startDateCreditDataSet.groupBy(new String[]{"company5", "companyid5"});
        startDateCreditDataSet = startDateCreditGroup.sum("sgroupc_creditamount").sum("sgroupc_credit").finish();

        dataSetLeftSelector =
                Arrays.stream(baseDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        dataSetRightSelector =
                Arrays.stream(startDateCreditDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        baseDataSet =
                baseDataSet
                        .join(startDateCreditDataSet,  JoinType.LEFT)
                        .on("companyid", "companyid5")
                        .select(dataSetLeftSelector, dataSetRightSelector)
                        .finish();

        // 其他

        List<QFilter> startDateOtherFilters = new ArrayList<>();
        startDateOtherFilters.addAll(filters);
        startDateOtherFilters.add(AcceptanceBillFilterParamHelper.getStartDateFilter(paramMap));
        // Other matches only the exact stored value ",other,"; a paybilltype holding other
        // together with another value is not counted here.
        startDateOtherFilters.add(new QFilter("paybilltype","=",",other,"));
        DataSet startDateOtherDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid6,company.name as company6, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as sgroupc_otheramount",
                        startDateOtherFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});

        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("sgroupc_otheramount","sgroupc_other");
        startDateOtherDataSet = AcceptanceBillDataHelper.exchangeRate(startDateOtherDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);
        // Suffix 6 is the last start-range key; the end-range queries below use suffix 1 for the
        // id collection and then continue from 7.
        GroupbyDataSet startDateOtherGroup = startDateOtherDataSet.groupBy(new String[]{"company6", "companyid6"});
        startDateOtherDataSet = startDateOtherGroup.sum("sgroupc_otheramount").sum("sgroupc_other").finish();

        dataSetLeftSelector =
                Arrays.stream(baseDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        dataSetRightSelector =
                Arrays.stream(startDateOtherDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        baseDataSet =
                baseDataSet
                        .join(startDateOtherDataSet,  JoinType.LEFT)
                        .on("companyid", "companyid6")
                        .select(dataSetLeftSelector, dataSetRightSelector)
                        .finish();

        // Start-range total is the sum of the six category columns computed above, a category
        // with no bill counting as 0. If a column name here changes, the matching name in sumAmountFields for "paybilltype" must
        // change too.
        baseDataSet = baseDataSet.addField(
                "case when sgroupc_surety = null then 0 else sgroupc_surety end + case when sgroupc_credit = null then 0 else sgroupc_credit end + case when sgroupc_other = null then 0 else sgroupc_other end + case when sgroupc_mortgage = null then 0 else sgroupc_mortgage end + case when sgroupc_pledge = null then 0 else sgroupc_pledge end + case when sgroupc_guarantee = null then 0 else sgroupc_guarantee end",
                "sgroupc_sum");

        // 统计范围-结束日期 担保类型的特殊处理
        List<QFilter> endDateGuaranteeFilters = new ArrayList<>();
        // The end range repeats the exclusive guarantee split and the credit and other rules with
        // the end-date filter, writing egroupc columns instead.
        endDateGuaranteeFilters.addAll(filters);
        endDateGuaranteeFilters.add(AcceptanceBillFilterParamHelper.getEndDateFilter(paramMap));
        endDateGuaranteeFilters.add(new QFilter("paybilltype","like","%guarantee%"));

        DataSet endDateGuaranteeDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid1,company.name as company1, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as egroupc_amount",
                        endDateGuaranteeFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});

        // These end-range id lists are separate from the start-range ones, so a bill in both
        // ranges is classified once for each range.
        DataSet idsDataSet1 = endDateGuaranteeDataSet.copy().select("id").distinct();
        Iterator<Row> itIds1 = idsDataSet1.iterator();
        List<Long> allGuaranteeIds1 = new ArrayList<>();
        while (itIds1.hasNext()){
            Row data = itIds1.next();
            Long id = data.getLong("id");
            allGuaranteeIds1.add(id);
        }

        QFilter suretyDetailFilter1 = new QFilter("entry.debtbillid","in",allGuaranteeIds1.toArray());
        DataSet suretyDetailData1 =
                QueryServiceHelper.queryDataSet(
                        "fbd_suretybill",
                        "fbd_suretybill",
                        "entry.debtamt"+radixStr+" as totaldebtamt, entry.debtbillid as debtbillid",
                        new QFilter[]{suretyDetailFilter1},
                        null);


        // Summing per debtbillid here again serves only to get distinct surety bill ids for the
        // end range.
        DataSet suretyDetailDataSum1 = suretyDetailData1.copy().select(new String[]{"debtbillid","totaldebtamt"}).groupBy(new String[]{"debtbillid"}).sum("totaldebtamt").finish();
        DataSet debtbillidsDataSet1 = suretyDetailDataSum1.copy().select("debtbillid").distinct();
        Iterator<Row> itDebtbillids1 = debtbillidsDataSet1.iterator();
        List<Long> debtBillIds1 = new ArrayList<>();
        while (itDebtbillids1.hasNext()){
            Row data = itDebtbillids1.next();
            Long id = data.getLong("debtbillid");
            debtBillIds1.add(id);
        }

        List<QFilter> endDateSuretyFilters = new ArrayList<>();
        // Read by id only; conversion writes egroupc_surety, grouped on company7 and companyid7.
        endDateSuretyFilters.add(new QFilter("id","in",debtBillIds1));
        DataSet endDateSuretyDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid7,company.name as company7, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as egroupc_suretyamount",
                        endDateSuretyFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});
        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("egroupc_suretyamount","egroupc_surety");
        endDateSuretyDataSet = AcceptanceBillDataHelper.exchangeRate(endDateSuretyDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);
        GroupbyDataSet endDateSuretyGroup = endDateSuretyDataSet.groupBy(new String[]{"company7", "companyid7"});
        endDateSuretyDataSet = endDateSuretyGroup.sum("egroupc_suretyamount").sum("egroupc_surety").finish();

        dataSetLeftSelector =
                Arrays.stream(baseDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        dataSetRightSelector =
                Arrays.stream(endDateSuretyDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        baseDataSet =
                baseDataSet
                        .join(endDateSuretyDataSet,  JoinType.LEFT)
                        .on("companyid", "companyid7")
                        .select(dataSetLeftSelector, dataSetRightSelector)
                        .finish();
        // 质押

        List<Long> notDebtBillIds1 = new ArrayList<>();
        // removeAll shrinks allGuaranteeIds1 in place, and the remainder becomes the end-range
        // pledge candidates.
        allGuaranteeIds1.removeAll(debtBillIds1);
        notDebtBillIds1.addAll(allGuaranteeIds1);

        QFilter pledgeDetailFilter1 = new QFilter("gsrcbillid","in",notDebtBillIds1.toArray())
                .and(new QFilter("gcontract.guaranteeway","like","%pledge%"));
        DataSet pledgeDetailData1 =
                QueryServiceHelper.queryDataSet(
                        "gm_guaranteeuse",
                        "gm_guaranteeuse",
                        "gdebtamount"+radixStr+" as totalgdebtamount, gsrcbillid",
                        new QFilter[]{pledgeDetailFilter1},
                        null);

        DataSet pledgeDetailDataSum1 = pledgeDetailData1.copy().select(new String[]{"gsrcbillid","totalgdebtamount"}).groupBy(new String[]{"gsrcbillid"}).sum("totalgdebtamount").finish();
        DataSet gsrcbillidsDataSet1 = pledgeDetailDataSum1.copy().select("gsrcbillid").distinct();
        Iterator<Row> itPledgeBillIds1 = gsrcbillidsDataSet1.iterator();
        List<Long> pledgeBillids1 = new ArrayList<>();
        while (itPledgeBillIds1.hasNext()){
            Row data = itPledgeBillIds1.next();
            Long id = data.getLong("gsrcbillid");
            pledgeBillids1.add(id);
        }

        List<QFilter> endDatePledgeFilters = new ArrayList<>();
        endDatePledgeFilters.add(new QFilter("id","in",pledgeBillids1));
        DataSet endDatePledgeDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid8,company.name as company8, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as egroupc_pledgeamount",
                        endDatePledgeFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});
        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("egroupc_pledgeamount","egroupc_pledge");
        endDatePledgeDataSet = AcceptanceBillDataHelper.exchangeRate(endDatePledgeDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);
        GroupbyDataSet endDatePledgeGroup = endDatePledgeDataSet.groupBy(new String[]{"company8", "companyid8"});
        endDatePledgeDataSet = endDatePledgeGroup.sum("egroupc_pledgeamount").sum("egroupc_pledge").finish();

        dataSetLeftSelector =
                Arrays.stream(baseDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        dataSetRightSelector =
                Arrays.stream(endDatePledgeDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        baseDataSet =
                baseDataSet
                        .join(endDatePledgeDataSet,  JoinType.LEFT)
                        .on("companyid", "companyid8")
                        .select(dataSetLeftSelector, dataSetRightSelector)
                        .finish();
        // 抵押

        List<Long> notDebtPledgeBillIds1 = new ArrayList<>();
        // Removing the end-range pledge bills leaves the mortgage candidates in notDebtBillIds1 as
        // well.
        notDebtBillIds1.removeAll(pledgeBillids1);
        notDebtPledgeBillIds1.addAll(notDebtBillIds1);

        QFilter mortgageDetailFilter1 = new QFilter("gsrcbillid","in",notDebtPledgeBillIds1.toArray())
                .and(new QFilter("gcontract.guaranteeway","like","%mortgage%"));

        DataSet mortgageDetailData1 =
                QueryServiceHelper.queryDataSet(
                        "gm_guaranteeuse",
                        "gm_guaranteeuse",
                        "gdebtamount"+radixStr+" as totalgdebtamount, gsrcbillid",
                        new QFilter[]{mortgageDetailFilter1},
                        null);

        DataSet mortgageDetailDataSum1 = mortgageDetailData1.copy().select(new String[]{"gsrcbillid","totalgdebtamount"}).groupBy(new String[]{"gsrcbillid"}).sum("totalgdebtamount").finish();
        DataSet mortgageIdsDataSet1 = mortgageDetailDataSum1.copy().select("gsrcbillid").distinct();
        Iterator<Row> itMortgageBillIds1 = mortgageIdsDataSet1.iterator();
        List<Long> mortgageBillids1 = new ArrayList<>();
        while (itMortgageBillIds1.hasNext()){
            Row data = itMortgageBillIds1.next();
            Long id = data.getLong("gsrcbillid");
            mortgageBillids1.add(id);
        }

        List<QFilter> endDateMortgageFilters = new ArrayList<>();
        endDateMortgageFilters.add(new QFilter("id","in",mortgageBillids1));
        DataSet endDateMortgageDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid9,company.name as company9, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as egroupc_mortgageamount",
                        endDateMortgageFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});
        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("egroupc_mortgageamount","egroupc_mortgage");
        endDateMortgageDataSet = AcceptanceBillDataHelper.exchangeRate(endDateMortgageDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);
        GroupbyDataSet endDateMortgageGroup = endDateMortgageDataSet.groupBy(new String[]{"company9", "companyid9"});
        endDateMortgageDataSet = endDateMortgageGroup.sum("egroupc_mortgageamount").sum("egroupc_mortgage").finish();

        dataSetLeftSelector =
                Arrays.stream(baseDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        dataSetRightSelector =
                Arrays.stream(endDateMortgageDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        baseDataSet =
                baseDataSet
                        .join(endDateMortgageDataSet,  JoinType.LEFT)
                        .on("companyid", "companyid9")
                        .select(dataSetLeftSelector, dataSetRightSelector)
                        .finish();
        // 保证

        List<Long> ensureBillIds1 = new ArrayList<>();
        // The remaining candidates go to the ensure match, reported as egroupc_guarantee.
        notDebtPledgeBillIds1.removeAll(mortgageBillids1);
        ensureBillIds1.addAll(notDebtPledgeBillIds1);

        QFilter ensureDetailFilter1 = new QFilter("gsrcbillid","in",ensureBillIds1.toArray())
                .and(new QFilter("gcontract.guaranteeway","like","%ensure%"));
        DataSet ensureDetailData1 =
                QueryServiceHelper.queryDataSet(
                        "gm_guaranteeuse",
                        "gm_guaranteeuse",
                        "gdebtamount"+radixStr+" as totalgdebtamount, gsrcbillid",
                        new QFilter[]{ensureDetailFilter1},
                        null);

        DataSet ensureDetailDataSum1 = ensureDetailData1.copy().select(new String[]{"gsrcbillid","totalgdebtamount"}).groupBy(new String[]{"gsrcbillid"}).sum("totalgdebtamount").finish();
        DataSet ensureIdsDataSet1 = ensureDetailDataSum1.copy().select("gsrcbillid").distinct();
        Iterator<Row> itEnsureBillIds1 = ensureIdsDataSet1.iterator();
        List<Long> ensureBillids1 = new ArrayList<>();
        while (itEnsureBillIds1.hasNext()){
            Row data = itEnsureBillIds1.next();
            Long id = data.getLong("gsrcbillid");
            ensureBillids1.add(id);
        }
        List<QFilter> endDateEnsureFilters = new ArrayList<>();
        endDateEnsureFilters.add(new QFilter("id","in",ensureBillids1));
        DataSet endDateEnsureDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid10,company.name as company10, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as egroupc_guaranteeamount",
                        endDateEnsureFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});
        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("egroupc_guaranteeamount","egroupc_guarantee");
        endDateEnsureDataSet = AcceptanceBillDataHelper.exchangeRate(endDateEnsureDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);
        GroupbyDataSet endDateEnsureGroup = endDateEnsureDataSet.groupBy(new String[]{"company10", "companyid10"});
        endDateEnsureDataSet = endDateEnsureGroup.sum("egroupc_guaranteeamount").sum("egroupc_guarantee").finish();

        dataSetLeftSelector =
                Arrays.stream(baseDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        dataSetRightSelector =
                Arrays.stream(endDateEnsureDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        baseDataSet =
                baseDataSet
                        .join(endDateEnsureDataSet,  JoinType.LEFT)
                        .on("companyid", "companyid10")
                        .select(dataSetLeftSelector, dataSetRightSelector)
                        .finish();
        // 信用
        List<QFilter> endDateCreditFilters = new ArrayList<>();
        endDateCreditFilters.addAll(filters);
        endDateCreditFilters.add(AcceptanceBillFilterParamHelper.getEndDateFilter(paramMap));
        // Same credit rule as the start range: contains credit and does not contain guarantee.
        endDateCreditFilters.add(new QFilter("paybilltype","not like","%guarantee%"));
        endDateCreditFilters.add(new QFilter("paybilltype","like","%credit%"));
        DataSet endDateCreditDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid11,company.name as company11, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as egroupc_creditamount",
                        endDateCreditFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});

        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("egroupc_creditamount","egroupc_credit");
        endDateCreditDataSet = AcceptanceBillDataHelper.exchangeRate(endDateCreditDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);
        GroupbyDataSet endDateCreditGroup = endDateCreditDataSet.groupBy(new String[]{"company11", "companyid11"});
        endDateCreditDataSet = endDateCreditGroup.sum("egroupc_creditamount").sum("egroupc_credit").finish();

        dataSetLeftSelector =
                Arrays.stream(baseDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        dataSetRightSelector =
                Arrays.stream(endDateCreditDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        baseDataSet =
                baseDataSet
                        .join(endDateCreditDataSet,  JoinType.LEFT)
                        .on("companyid", "companyid11")
                        .select(dataSetLeftSelector, dataSetRightSelector)
                        .finish();
        // 其他
        List<QFilter> endDateOtherFilters = new ArrayList<>();
        endDateOtherFilters.addAll(filters);
        endDateOtherFilters.add(AcceptanceBillFilterParamHelper.getEndDateFilter(paramMap));
        // Exact ",other," value only, as in the start range.
        endDateOtherFilters.add(new QFilter("paybilltype","=",",other,"));
        DataSet endDateOtherDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid12,company.name as company12, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as egroupc_otheramount",
                        endDateOtherFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});
        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("egroupc_otheramount","egroupc_other");
        endDateOtherDataSet = AcceptanceBillDataHelper.exchangeRate(endDateOtherDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);
        GroupbyDataSet endDateOtherGroup = endDateOtherDataSet.groupBy(new String[]{"company12", "companyid12"});
        endDateOtherDataSet = endDateOtherGroup.sum("egroupc_otheramount").sum("egroupc_other").finish();

        dataSetLeftSelector =
                Arrays.stream(baseDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        dataSetRightSelector =
                Arrays.stream(endDateOtherDataSet.getRowMeta().getFields())
                        .map(Field::getAlias)
                        .toArray(String[]::new);
        baseDataSet =
                baseDataSet
                        .join(endDateOtherDataSet,  JoinType.LEFT)
                        .on("companyid", "companyid12")
                        .select(dataSetLeftSelector, dataSetRightSelector)
                        .finish();

        // End-range total across the six categories, a missing one counting as 0. These names must stay in step with the
        // "paybilltype" entry in initFields.
        baseDataSet = baseDataSet.addField(
                "case when egroupc_surety = null then 0 else egroupc_surety end + case when egroupc_credit = null then 0 else egroupc_credit end + case when egroupc_other = null then 0 else egroupc_other end + case when egroupc_mortgage = null then 0 else egroupc_mortgage end + case when egroupc_pledge = null then 0 else egroupc_pledge end + case when egroupc_guarantee = null then 0 else egroupc_guarantee end",
                "egroupc_sum");

        // One row per company from the base set, with up to twelve converted category columns and
        // the two sums, plus the scaled per-category amounts and suffixed key columns carried
        // along by the joins; a category with no bills for a company stays null there.
        return baseDataSet;
    }

    /**
     * 按贴现方式统计
     */
    private DataSet groupByFinance(Map<String, Object> paramMap, List<QFilter> filters) {
        DynamicObjectCollection filterCurrencies;
        if (!EmptyUtil.isEmpty(paramMap.get("filter_currencies"))) {
            filterCurrencies = (DynamicObjectCollection) paramMap.get("filter_currencies");
        }
        else {
            filterCurrencies = QueryServiceHelper.query("bd_currency", "id",null);
        }
        DynamicObject reportCurrency = (DynamicObject) paramMap.get("filter_statcurrency");
        DynamicObject rateTable = (DynamicObject) paramMap.get("filter_exratetable");
        /**
         * 方向：贴现
         * 贴现方式：银行贴现
         */
        // 统计范围-开始日期
        List<QFilter> startDateBankFilters = new ArrayList<>();
        startDateBankFilters.addAll(filters);
        startDateBankFilters.add(AcceptanceBillFilterParamHelper.getStartDateFilter(paramMap));
        // Start-range bills with settlement type "6" feed the sdbank_d columns.
        startDateBankFilters.add(new QFilter("draftbilltype.settlementtype","=","6"));

        DataSet startDateBankDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid1,company.name as company1, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as sdbank_d_amount",
                        startDateBankFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});

        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("sdbank_d_amount","sdbank_d_report");
        startDateBankDataSet = AcceptanceBillDataHelper.exchangeRate(startDateBankDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);
        // Grouped per company on suffix 1; this set is joined onto the start-range total set
        // rather than directly onto the base rows.
        GroupbyDataSet startDateBankGroup = startDateBankDataSet.groupBy(new String[]{"company1", "companyid1"});
        startDateBankDataSet = startDateBankGroup.sum("sdbank_d_amount").sum("sdbank_d_report").finish();

        /**
         * 方向 贴现
         * 贴现方式 业务票据贴现
         */
        // 统计范围-开始日期
        List<QFilter> startDateBusinessFilters = new ArrayList<>();
        startDateBusinessFilters.addAll(filters);
        startDateBusinessFilters.add(AcceptanceBillFilterParamHelper.getStartDateFilter(paramMap));
        // Settlement type "5" feeds the sdbusiness_d columns.
        startDateBusinessFilters.add(new QFilter("draftbilltype.settlementtype","=","5"));

        DataSet startDateBusinessDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid2,company.name as company2, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as sdbusiness_d_amount",
                        startDateBusinessFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});

        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("sdbusiness_d_amount","sdbusiness_d_report");
        startDateBusinessDataSet = AcceptanceBillDataHelper.exchangeRate(startDateBusinessDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);

        GroupbyDataSet startDateBusinessGroup = startDateBusinessDataSet.groupBy(new String[]{"company2", "companyid2"});
        startDateBusinessDataSet = startDateBusinessGroup.sum("sdbusiness_d_amount").sum("sdbusiness_d_report").finish();

        // 统计范围-开始日期 合计
        List<QFilter> startDateSumFilters = new ArrayList<>();
        startDateSumFilters.addAll(filters);
        // The start-range total has no settlement-type condition, so it covers every type the
        // shared filter lets through, not only 5 and 6, and the two ratios below need not add up
        // to 100%.
        startDateSumFilters.add(AcceptanceBillFilterParamHelper.getStartDateFilter(paramMap));

        DataSet startDateSumDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid3,company.name as company3, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as sdbusiness_d_sum",
                        startDateSumFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});

        AMOUNT_MAPPING_MAP.clear();
        // The scaled total is named sdbusiness_d_sum, while its converted value becomes
        // sdsum_d_report, the denominator of both start ratios.
        AMOUNT_MAPPING_MAP.put("sdbusiness_d_sum","sdsum_d_report");
        startDateSumDataSet = AcceptanceBillDataHelper.exchangeRate(startDateSumDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);

        GroupbyDataSet startDateSumGroup = startDateSumDataSet.groupBy(new String[]{"company3", "companyid3"});
        startDateSumDataSet = startDateSumGroup.sum("sdbusiness_d_sum").sum("sdsum_d_report").finish();

        // 关联所有期初字段
        String[] dataSetLeftSelector = Arrays.stream(startDateSumDataSet.getRowMeta().getFields())
                .map(Field::getAlias)
                .toArray(String[]::new);
        String[] dataSetRightSelector = Arrays.stream(startDateBankDataSet.getRowMeta().getFields())
                .map(Field::getAlias)
                .toArray(String[]::new);
        // The total set is on the left, so a company with any start-range bill keeps a row even
        // with no bank or business bills.
        startDateSumDataSet = startDateSumDataSet
                .join(startDateBankDataSet, JoinType.LEFT)
                .on("companyid3", "companyid1")
                .select(dataSetLeftSelector, dataSetRightSelector)
                .finish();

        dataSetLeftSelector = Arrays.stream(startDateSumDataSet.getRowMeta().getFields())
                .map(Field::getAlias)
                .toArray(String[]::new);
        dataSetRightSelector = Arrays.stream(startDateBusinessDataSet.getRowMeta().getFields())
                .map(Field::getAlias)
                .toArray(String[]::new);
        startDateSumDataSet = startDateSumDataSet
                .join(startDateBusinessDataSet, JoinType.LEFT)
                .on("companyid3", "companyid2")
                .select(dataSetLeftSelector, dataSetRightSelector)
                .finish();

        // Percentage text: bank 250 over total 1000 gives 250 * 100 / 1000, which is 25, followed
        // by %. The number of decimals shown depends on the numeric type of the result.
        startDateSumDataSet = startDateSumDataSet.addField(
                "concat( sdbank_d_report * 100  / sdsum_d_report,\"%\")",
                "sdbank_d_ratio");
        startDateSumDataSet = startDateSumDataSet.addField(
                "concat( sdbusiness_d_report * 100  / sdsum_d_report,\"%\")",
                "sdbusiness_d_ratio");
        // The ratio for the total column is the fixed text 100%.
        startDateSumDataSet = startDateSumDataSet.addField(
                "\'100%\'",
                "sdsum_d_ratio");
        // 统计范围-结束日期
        // 方向 贴现
        // 贴现方式 银行贴现
        List<QFilter> endDateBankFilters = new ArrayList<>();
        endDateBankFilters.addAll(filters);
        endDateBankFilters.add(AcceptanceBillFilterParamHelper.getEndDateFilter(paramMap));
        // The end range repeats the same three queries with the end-date filter and suffixes 4, 5
        // and 6.
        endDateBankFilters.add(new QFilter("draftbilltype.settlementtype","=","6"));

        DataSet endDateBankDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid4,company.name as company4, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as edbank_d_amount",
                        endDateBankFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});
        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("edbank_d_amount","edbank_d_report");
        endDateBankDataSet = AcceptanceBillDataHelper.exchangeRate(endDateBankDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);

        GroupbyDataSet endDateBankGroup = endDateBankDataSet.groupBy(new String[]{"company4", "companyid4"});
        endDateBankDataSet = endDateBankGroup.sum("edbank_d_amount").sum("edbank_d_report").finish();

        // 方向 贴现
        // 贴现方式 业务票据
        List<QFilter> endDateBusinessFilters = new ArrayList<>();
        endDateBusinessFilters.addAll(filters);
        endDateBusinessFilters.add(AcceptanceBillFilterParamHelper.getEndDateFilter(paramMap));
        endDateBusinessFilters.add(new QFilter("draftbilltype.settlementtype","=","5"));

        DataSet endDateBusinessDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid5,company.name as company5, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as edbusiness_d_amount",
                        endDateBusinessFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});
        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("edbusiness_d_amount","edbusiness_d_report");
        endDateBusinessDataSet = AcceptanceBillDataHelper.exchangeRate(endDateBusinessDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);

        GroupbyDataSet endDateBusinessGroup = endDateBusinessDataSet.groupBy(new String[]{"company5", "companyid5"});
        endDateBusinessDataSet = endDateBusinessGroup.sum("edbusiness_d_amount").sum("edbusiness_d_report").finish();


        // 统计范围-结束日期 合计
        List<QFilter> endDateSumFilters = new ArrayList<>();
        endDateSumFilters.addAll(filters);
        endDateSumFilters.add(AcceptanceBillFilterParamHelper.getEndDateFilter(paramMap));

        DataSet endDateSumDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid6,company.name as company6, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as edsum_d_sum",
                        endDateSumFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});

        AMOUNT_MAPPING_MAP.clear();
        AMOUNT_MAPPING_MAP.put("edsum_d_sum","edsum_d_report");
        endDateSumDataSet = AcceptanceBillDataHelper.exchangeRate(endDateSumDataSet,filterCurrencies,reportCurrency
                ,rateTable,AMOUNT_MAPPING_MAP);

        GroupbyDataSet endDateSumGroup = endDateSumDataSet.groupBy(new String[]{"company6", "companyid6"});
        endDateSumDataSet = endDateSumGroup.sum("edsum_d_sum").sum("edsum_d_report").finish();

        // 关联所有期末字段
        String[] leftSelector = Arrays.stream(endDateSumDataSet.getRowMeta().getFields())
                .map(Field::getAlias)
                .toArray(String[]::new);
        String[] rightSelector = Arrays.stream(endDateBankDataSet.getRowMeta().getFields())
                .map(Field::getAlias)
                .toArray(String[]::new);
        // End-range total set on the left, then the bank and business totals joined onto it by
        // company id.
        endDateSumDataSet = endDateSumDataSet
                .join(endDateBankDataSet, JoinType.LEFT)
                .on("companyid6", "companyid4")
                .select(leftSelector, rightSelector)
                .finish();

        leftSelector = Arrays.stream(endDateSumDataSet.getRowMeta().getFields())
                .map(Field::getAlias)
                .toArray(String[]::new);
        rightSelector = Arrays.stream(endDateBusinessDataSet.getRowMeta().getFields())
                .map(Field::getAlias)
                .toArray(String[]::new);
        endDateSumDataSet = endDateSumDataSet
                .join(endDateBusinessDataSet, JoinType.LEFT)
                .on("companyid6", "companyid5")
                .select(leftSelector, rightSelector)
                .finish();

        // Same percentage text as for the start range, divided by edsum_d_report.
        endDateSumDataSet = endDateSumDataSet.addField(
                "concat( edbank_d_report * 100  / edsum_d_report,\"%\")",
                "edbank_d_ratio");
        endDateSumDataSet = endDateSumDataSet.addField(
                "concat( edbusiness_d_report * 100  / edsum_d_report,\"%\")",
                "edbusiness_d_ratio");
        endDateSumDataSet = endDateSumDataSet.addField(
                "\'100%\'",
                "edsum_d_ratio");

        // The base has no date condition: every bill passing the shared filter counts toward
        // amountbase, and each company row then receives the start and end column sets.
        List<QFilter> baseFilters = new ArrayList<>();
        baseFilters.addAll(filters);
        DataSet baseDataSet =
                QueryServiceHelper.queryDataSet(
                        "cdm_payablebill",
                        "cdm_payablebill",
                        "id,billno,company.id as companyid,company.name as company, issuedate, draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+radixStr+" as amountbase",
                        baseFilters.toArray(new QFilter[0]),
                        null).orderBy(new String[]{"expiredate DESC"});

        GroupbyDataSet baseGroup = baseDataSet.groupBy(new String[]{"company","companyid"});
        baseDataSet = baseGroup.sum("amountbase").finish();

        // 所有期初字段
        leftSelector = Arrays.stream(baseDataSet.getRowMeta().getFields())
                .map(Field::getAlias)
                .toArray(String[]::new);
        rightSelector = Arrays.stream(startDateSumDataSet.getRowMeta().getFields())
                .map(Field::getAlias)
                .toArray(String[]::new);
        // Left joins keep companies whose bills fall outside both ranges; their start and end
        // columns are then null.
        baseDataSet = baseDataSet
                .join(startDateSumDataSet, JoinType.LEFT)
                .on("companyid", "companyid3")
                .select(leftSelector, rightSelector)
                .finish();

        // 所有期末字段
        leftSelector = Arrays.stream(baseDataSet.getRowMeta().getFields())
                .map(Field::getAlias)
                .toArray(String[]::new);
        rightSelector = Arrays.stream(endDateSumDataSet.getRowMeta().getFields())
                .map(Field::getAlias)
                .toArray(String[]::new);
        baseDataSet = baseDataSet
                .join(endDateSumDataSet, JoinType.LEFT)
                .on("companyid", "companyid6")
                .select(leftSelector, rightSelector)
                .finish();

        // End minus start with null as 0, turned into text by concat with an empty string: end 500
        // and no start-range bank bills give 500.
        baseDataSet = baseDataSet.addField(
                "concat( case when edbank_d_report = null then 0 else edbank_d_report end - case when sdbank_d_report = null then 0 else sdbank_d_report end , \"\")",
                "edbank_d_minus");
        baseDataSet = baseDataSet.addField(
                "concat( case when edbusiness_d_report = null then 0 else edbusiness_d_report end - case when sdbusiness_d_report = null then 0 else sdbusiness_d_report end ,\"\")",
                "edbusiness_d_minus");

        return baseDataSet;
    }
}
