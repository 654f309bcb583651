/*
 * Builds the counterparty distribution report from bank journals, bank transaction details, or
 * both, chosen by the "datasource" parameter. getInitDataSet returns rows of amount, currency and
 * counterparty name, restricted by initQfilter. That filter combines the date window from
 * getStartEndDate, the chosen currencies, the inner-account exclusion and the organisation scope
 * from initOrgFilter. getDataByParam then totals per name and currency and converts each total
 * into the report currency at today's rate, in units of ten thousand. It merges the totals per
 * name and sorts them descending. getCurrentSet reuses the journal filters to list the distinct
 * currencies that occur.
 */
package kd.tmc.mon.report.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.common.enums.StatisCycleEnum;
import kd.tmc.mon.report.helper.ReportCommonHelper;

/**
 * @Description 对手单位分布-公共service
 */
public class CPevalutionService {

    /**
     * Grouping by name and currency first means each currency's total can be converted at its own
     * rate before GROUPBY_FIELD1 merges them per counterparty.
     */
    private static final String[] GROUPBY_FIELD = {"name","currency"};

    private static final String[] GROUPBY_FIELD1 = {"name"};
    /**
     * "amout" is the alias given in the query field strings, so every grouping, sum, sort and
     * select must use this exact spelling.
     */
    private static final String[] ORDERBY_FIELD = {"amout desc"};
    /**
     * SELECT_FIELD and SELECT_FIELD2 are used together in journal joins: amount and currency come
     * from the journal side, and the name comes from the counterparty type side matched by id.
     */
    private static final String[] SELECT_FIELD = {"amout","currency"};
    private static final String[] SELECT_FIELD2 = {"name"};
    /**
     * Transaction details already carry the name as oppunit, so all three columns are taken from
     * the left side of their join.
     */
    private static final String[] SELECT_FIELDALL = {"amout","currency","name"};
    /**
     * View id used to expand subordinate organisations when querying by organisation with "include
     * lower" ticked.
     */
    private static final Long DEFAULTORGVIEWID = 8L;

    private static final Log logger = LogFactory.getLog(CPevalutionService.class);

    /**
     * With isDataList true the result is cut to the top "topnum" counterparties and reshaped into
     * recpayer, sortnum, amout and currencyfield columns; otherwise it keeps only name and amout.
     */
    public static DataSet getDataByParam(ReportQueryParam reportQueryParam, boolean isDataList) {

        Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(reportQueryParam);

        // Custom parameters are merged last, so they override any transformed query parameter with
        // the same key.
        paramMap.putAll(reportQueryParam.getCustomParam());

        //报表币别id
        Long reportCurrencyId = ((DynamicObject) paramMap.get("filter_statcurrency")).getLong("id");

        // topnum is parsed even when isDataList is false, and a missing or non-numeric value
        // throws NumberFormatException.
        int topnum = Integer.parseInt((String)paramMap.get("topnum"));

        //查询数据
        DataSet dataSet = getInitDataSet(paramMap);

        //去除重复对手单位，并按币种分组
        DataSet currencySet = dataSet.groupBy(GROUPBY_FIELD).sum("amout").finish();

        Long org = TmcOrgDataHelper.getCurrentOrgId();
        // Rates are looked up for the current date, not the date of each transaction.
        Date today = new Date();

        Algo algo = Algo.create(CPevalutionService.class.getName());
        // The builder reuses currencySet's row meta, so each appended array must hold name,
        // currency and amount in that order.
        DataSetBuilder datasetBuilder = algo.createDataSetBuilder(currencySet.getRowMeta());
        Long exRateTableId = ((DynamicObject)paramMap.get("exratetable")).getLong("id");

        while (currencySet.hasNext()) {
            Object[] rowData = new Object[3];
            Row row = currencySet.next();
            // Converts from the row's currency to the report currency using the exchange rate
            // table chosen in the query.
            BigDecimal tempRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, row.getLong("currency"), reportCurrencyId, today);

            BigDecimal rate;
            // When no rate is found, the amount is kept at rate 1 instead of being dropped, so it
            // stays in its original currency.
            if(EmptyUtil.isEmpty(tempRate)){
                rate = BigDecimal.ONE;
            }else {
                rate = tempRate;
            }

            rowData[0] = row.getString(0);
            rowData[1] = row.getLong(1);
            // Example: a total of 25000 at rate 7.1 gives 177500, divided by 10000 is 17.7500,
            // rounded half up to four decimals.
            rowData[2] = row.getBigDecimal(2).multiply(rate).divide(BigDecimal.valueOf(10000),4,BigDecimal.ROUND_HALF_UP);

            datasetBuilder.append(rowData);
        }

        // The second grouping adds together one counterparty's already converted currency totals;
        // the descending order lets top() below pick the largest.
        DataSet resultSet = datasetBuilder.build()
                .groupBy(GROUPBY_FIELD1)
                .sum("amout")
                .finish()
                .orderBy(ORDERBY_FIELD);

        if(isDataList){
            // sortnum is an empty string placeholder, and currencyfield repeats the report
            // currency id as text on every row.
            resultSet = resultSet.top(topnum).select("name as recpayer,'' as sortnum,amout").addField(reportCurrencyId + "","currencyfield");
        }

        // currencySet has been fully read by the loop above and is closed here.
        currencySet.close();

        return resultSet;

    }

    /**
     * Maps the statistics cycle to an inclusive start and end date. CONSTOM takes both dates from
     * the date range field, and any other value falls back to the current year. A null cycle makes
     * the switch throw NullPointerException.
     */
    public static Map<String,Date> getStartEndDate(StatisCycleEnum statTypeEnum,Map<String, Object> paramMap){

        Date today = new Date();
        Date startdate;
        Date enddate;
        switch (statTypeEnum) {
            case LASTYEAR :
                // getLastYear(today, 1) steps back one year, so the window covers the whole
                // previous calendar year.
                startdate =  DateUtils.getFirstYearDate(DateUtils.getLastYear(today,1));
                enddate = DateUtils.getLastYearDate(DateUtils.getLastYear(today,1));
                break;
            case THISYEAR:
                startdate =  DateUtils.getFirstDayOfCurYear();
                enddate = DateUtils.getLastDayOfCurYear();
                break;
            case LASTMONTH:
                startdate = DateUtils.getMinMonthDate(DateUtils.getLastMonth(today,1));
                enddate = DateUtils.getMaxMonthDate(DateUtils.getLastMonth(today,1));
                break;
            case THISMONTH:
                startdate = DateUtils.getFirstDayOfCurMonth();
                enddate = DateUtils.getLastDayOfCurMonth();
                break;
            case CONSTOM:
                startdate = (Date) paramMap.get("daterangefield_startdate");
                enddate = (Date) paramMap.get("daterangefield_enddate");
                break;
            default:
                startdate = DateUtils.getFirstDayOfCurYear();
                enddate = DateUtils.getLastDayOfCurYear();
                break;
        }

        // The keys "start_date" and "end_date" are the ones initQfilter reads back.
        Map<String,Date> resultMap = new HashMap<>(5);
        resultMap.put("start_date",startdate);
        resultMap.put("end_date",DateUtils.getDataFormat(enddate,false));

        return resultMap;

    }

    /**
     * Returns one row per currency found in bank journals that match the report filters; grouping
     * without an aggregate only removes duplicate currencies.
     */
    public static DataSet getCurrentSet(ReportQueryParam reportQueryParam){

        Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(reportQueryParam);

        paramMap.putAll(reportQueryParam.getCustomParam());

        // 过滤条件
        QFilter[] filters = initQfilter(paramMap,"cas_bankjournal");

        // 查询数据，并按币种分组
        DataSet currDataSet = QueryServiceHelper.queryDataSet(CPevalutionService.class.getName(),
                "cas_bankjournal", "currency", filters, "")
                .groupBy(new String[]{"currency"})
                .finish();

        return currDataSet;

    }

    /**
     * Builds the filters shared by both entities, then adds entity-specific ones. For
     * "bei_transdetail" it filters by bizdate and company; for "cas_bankjournal" it filters by
     * bookdate and org. Any other entity name gets only the shared filters.
     */
    private static QFilter[] initQfilter(Map<String, Object> paramMap, String entityName) {

        // 过滤条件
        List<QFilter> filters = new ArrayList<>(10);

        String statType = (String) paramMap.get("stattype");
        StatisCycleEnum statTypeEnum = StatisCycleEnum.getByCode(statType);
        Map<String,Date> dateMap = getStartEndDate(statTypeEnum,paramMap);
        Date startdate = dateMap.get("start_date");
        Date enddate = dateMap.get("end_date");
        String propertyName = "bookdate";

        if("bei_transdetail".equals(entityName)){
            propertyName = "bizdate";
            filters.add(initOrgFilter(paramMap,"company"));
        }

        // 查询时间
        QFilter startDateFilter = new QFilter(propertyName, ">=", startdate);
        // Both bounds are inclusive, so rows dated exactly on the start or end date are counted.
        QFilter endDateFilter = new QFilter(propertyName, "<=", enddate);
        filters.add(startDateFilter);
        filters.add(endDateFilter);

        // 查询币种范围
        Object statcurrency = paramMap.get("statcurrency");
        // The currency filter is applied only when currencies were chosen; empty entries in the
        // collection are skipped before their ids are collected.
        if(EmptyUtil.isNoEmpty(statcurrency)){

            DynamicObjectCollection currencyid = (DynamicObjectCollection)statcurrency;

            QFilter currencyFilter = new QFilter("currency","in",
                    currencyid.stream().filter(EmptyUtil::isNoEmpty)
                            .map(e->e.getLong("id"))
                            .collect(Collectors.toList()));
            filters.add(currencyFilter);
        }

        // Unboxing requires "statsinneracct" to be present; a null value throws
        // NullPointerException.
        boolean statsInnerAcct = (boolean)paramMap.get("statsinneracct");
        if(!statsInnerAcct){
            //统计范围是否包含内部账户

            QFilter acctFilter = new QFilter("inneracct","=",0L);
            // Loads every bank account flagged as not inner, so restricting accountbank to these
            // ids leaves out inner-account rows.
            DynamicObjectCollection accts = QueryServiceHelper.query("am_accountbank",
                    "id", new QFilter[]{acctFilter});

            List<Long> acctIds = accts.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

            QFilter innerAcctFilter = new QFilter("accountbank","in",acctIds);
            filters.add(innerAcctFilter);
        }

        //不同对象追加不同查询条件
        if("cas_bankjournal".equals(entityName)){

            // 用户类型
            QFilter recpayertypeFilter = new QFilter("recpayertype", "=", paramMap.get("recpayertype"));
            filters.add(recpayertypeFilter);
            // 过滤内部往来
            QFilter isinternal = new QFilter("isinternal","=","0");
            filters.add(isinternal);
            //按组织范围过滤
            filters.add(initOrgFilter(paramMap,"org"));
        }else if("bei_transdetail".equals(entityName)){
            // 过滤出对方单位不为空的数据
            QFilter oppUnitFilter0 = new QFilter("oppunit", "!=", " ");
            QFilter oppUnitFilter1 = new QFilter("oppunit", "is not null", null);
            QFilter oppUnitFilter2 = new QFilter("oppunit", "!=", "");
            // The result of and is not reassigned. oppUnitFilter0 itself is the condition added
            // below, so the chain must stay on that object.
            oppUnitFilter0.and(oppUnitFilter1).and(oppUnitFilter2);
            filters.add(oppUnitFilter0);
        }

        QFilter[] qFilters = new QFilter[filters.size()];
        filters.toArray(qFilters);

        return qFilters;
    }

    public static QFilter initOrgFilter(Map<String, Object> paramMap , String orgProp){
        List<Long> orgIds = new ArrayList<>(10);
        Long userId = RequestContext.get().getCurrUserId();
        String formId = (String)paramMap.get("formid");
        String appId = (String)paramMap.get("appid");
        String queryWay = (String)paramMap.get("filter_queryway");

        //查询组织权限,统计方式 是否包含下级
        if(ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)){
            //按组织视图查询
            DynamicObject orgView = (DynamicObject) paramMap.get("filter_orgview");
            if (EmptyUtil.isNoEmpty(orgView)) {
                orgIds = (List<Long>) paramMap.get("filter_org");
                if(EmptyUtil.isEmpty(orgIds)){
                    orgIds = TmcOrgDataHelper.getAuthorizedAndSubordinateOrgByView(orgView.getLong("id"), userId, appId, formId, "47150e89000000ac", true, true);
                }else{
                    orgIds = TmcOrgDataHelper.getAllSubordinateOrgs(orgView.getLong("id"),orgIds, true, true);
                }

            }
        }else{
            //按组织查询
            orgIds = (List<Long>) paramMap.get("filter_org");
            if (EmptyUtil.isEmpty(orgIds)) {
                orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId,appId,formId,"47150e89000000ac");
            }
            // containsKey only guards a missing key; a key mapped to null would still throw on
            // unboxing.
            if(paramMap.containsKey("filter_isincludelower") && (Boolean)paramMap.get("filter_isincludelower")){
                orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(DEFAULTORGVIEWID, orgIds, true);
            }
        }

        logger.info("有权限的组织id：" + orgIds);

        // orgProp is the organisation field of the queried entity: "company" for transaction
        // details, "org" for journals.
        QFilter orgFilter = new QFilter(orgProp, "in", orgIds);

        return orgFilter;
    }

    /**
     * Chooses the source by "datasource": "bankbalance" reads transaction details, and
     * "directconnacct" combines both sources. Anything else, including null, reads bank journals.
     * Every branch yields amount, currency and name columns.
     */
    public static DataSet getInitDataSet (Map<String, Object> paramMap) {

        String datasource = (String)paramMap.get("datasource");

        // Debit and credit are added, so the direction of the flow is ignored and receipts and
        // payments both count toward the amount.
        String bankJournalFiled = "currency,recpayer,(debitamount+creditamount) as amout";
        String transDetailFiled = "(debitamount+creditamount) as amout,currency,oppunit as name";

        // 收款方/付款方类型
        String recpayertype = (String)paramMap.get("recpayertype");

        // Loads id and name for every record of the counterparty type entity, with no filter.
        DataSet typeSet = QueryServiceHelper.queryDataSet(CPevalutionService.class.getName(),
                recpayertype, "id,name", null, "");

        DataSet dataset = null;

        switch (datasource == null ? "" : datasource){
            case "bankbalance":
                //-------------------------银行流水查询-------------------------

                // 查询“银行交易明细”--------------------
                QFilter[] transDetailQFilter = initQfilter(paramMap,"bei_transdetail");

                // 查询数据
                dataset = QueryServiceHelper.queryDataSet("bei_transdetail",
                        "bei_transdetail", transDetailFiled, transDetailQFilter, null);

                // 关联供应商或客户类型：“准备数据，名字相同则关联上”
                dataset = dataset.join(typeSet).on("name","name").select(SELECT_FIELDALL).finish();

                // 去掉名称为空的数据
                dataset = dataset.copy().filter("name != ' ' and name != null and name != ''").select(SELECT_FIELDALL);
                break;
            case "directconnacct":

                // ----查询:“银行日记账”----------------

                boolean statsInnerAcct = (boolean)paramMap.get("statsinneracct");

                // Only enabled accounts are considered; when inner accounts are excluded they are
                // also dropped here.
                QFilter qFilter = new QFilter("enable", "=", true);

                if(!statsInnerAcct){
                    //统计范围是否包含内部账户

                    qFilter.and(new QFilter("inneracct", "=", 0L));
                }

                DynamicObjectCollection acctColls = QueryServiceHelper.query("am_accountbank", "id,finorgtype,issetbankinterface"
                        , new QFilter[]{qFilter});

                List<Long> directIds = new ArrayList<>();
                List<Long> noDirectIds = new ArrayList<>();
                for (DynamicObject acct : acctColls) {

                    Long id = acct.getLong("id");
                    String finorgtype = acct.getString("finorgtype");
                    boolean issetbankinterface = acct.getBoolean("issetbankinterface");

                    // 直连账户（金融机构类型为“1”或“3”，或设置了银行接口的银行账户）
                    if("1".equals(finorgtype) || "3".equals(finorgtype) || issetbankinterface) {
                        directIds.add(id);
                    }else {
                        // 非直连账户
                        noDirectIds.add(id);
                    }
                }

                // 查询“银行日记账”---对非直连账户，根据银行日记账取数
                QFilter[] normalFilter = initQfilter(paramMap,"cas_bankjournal");
                List<QFilter> normalFilterList = new ArrayList<>();
                normalFilterList.addAll(Arrays.asList(normalFilter));
                normalFilterList.add(new QFilter("accountbank", "in", noDirectIds));

                DataSet baseJournalDS = QueryServiceHelper.queryDataSet("cas_bankjournal",
                        "cas_bankjournal", bankJournalFiled, normalFilterList.toArray(new QFilter[0]), null);

                // typeSet is joined again below, so this join gets its own copy.
                DataSet journalDS = baseJournalDS.join(typeSet.copy()).on("recpayer","id").select(SELECT_FIELD,SELECT_FIELD2).finish();

                // 查询“银行交易明细”
                QFilter[] transDetailFilter = initQfilter(paramMap,"bei_transdetail");
                List<QFilter> transDetailFilterList = new ArrayList<>();
                transDetailFilterList.addAll(Arrays.asList(transDetailFilter));
                transDetailFilterList.add(new QFilter("accountbank", "in", directIds));

                DataSet transDetailDS = QueryServiceHelper.queryDataSet("bei_transdetail", "bei_transdetail",
                        transDetailFiled, transDetailFilterList.toArray(new QFilter[0]), null);

                DataSet transDS = transDetailDS.join(typeSet).on("name","name").select(SELECT_FIELDALL).finish();

                transDS = transDS.copy().filter("name != ' ' and name != null and name != ''").select(SELECT_FIELDALL);

                // 合并DataSet
                dataset = journalDS.union(transDS);

                break;
            case "bankjournal":
            default:
                //-------------------------银行日记账查询-------------------------

                // 根据条件查询基础数据--------------------
                QFilter[] filters = initQfilter(paramMap,"cas_bankjournal");

                // 查询数据
                DataSet baseDataSet = QueryServiceHelper.queryDataSet("cas_bankjournal", "cas_bankjournal", bankJournalFiled, filters, null);

                // The journal's recpayer id is matched to the type record's id to obtain the
                // counterparty name; rows without a match are dropped.
                dataset = baseDataSet.join(typeSet).on("recpayer","id").select(SELECT_FIELD,SELECT_FIELD2).
                        finish();
        }

        return dataset;
    }

    /**
     * 匹配客户或供应商
     */
    private static DataSet matchCustomerOrSupplier (DataSet dataSet){

        // 先取得所有客户和供应商名称
        DynamicObjectCollection customerDs = QueryServiceHelper.query("bd_customer", "name", null, null);
        // Loads every customer name with no filter; the supplier names below are loaded the same
        // way.
        List<String> customerNameList = customerDs.stream().map(e->e.getString("name")).collect(Collectors.toList());

        DynamicObjectCollection supplierDs = QueryServiceHelper.query("bd_supplier", "name", null, null);
        List<String> supplierNameList = supplierDs.stream().map(e->e.getString("name")).collect(Collectors.toList());

         // Keeps only rows whose name equals a customer or supplier name. Each check scans both
         // lists, so the cost grows with rows times names.
         dataSet= dataSet.copy().filter(new FilterFunction() {
            @Override
            public boolean test(Row row) {

                String name = row.getString("name");

                if( customerNameList.contains(name) || supplierNameList.contains(name)) {
                    return true;
                }
                return false;
            }
        });
        return dataSet;
    }

}
