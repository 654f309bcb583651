/*
 * Builds a fund-flow report: income and outflow amounts with their counts, bucketed by period and
 * one statistics dimension (currency, settlement type, receipt/payment type or fund-flow item),
 * converted to a chosen report currency and interleaved with subtotal and total rows. query drives
 * one pipeline: fetch rows from the bank journal, the transaction detail, or both, then format the
 * time column into period buckets, group and sum, attach dimension names, attach exchange rates,
 * and add summary rows. The parameter map is shared state along the way. getQueryDataSet writes
 * groupByStr, stadimensionStr and showStr into it, and the later stages read them back, so that
 * method has to run first. Each stage returns a new DataSet, and its caller closes the input
 * afterwards.
 */
package kd.tmc.mon.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.common.enums.StadimensionEnum;
import kd.tmc.mon.common.enums.StatisCycleEnum;
import kd.tmc.mon.report.helper.ReportCommonHelper;

public class FundFlowDataListPlugin extends AbstractTmcTreeReportDataPlugin{

    private static Log logger = LogFactory.getLog(FundFlowDataListPlugin.class);

    /**
     * Always returns null; this class builds its rows in query instead.
     */
    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        return null;
    }

    /**
     * Runs the stages in a fixed order, because each one reads columns or map entries the previous
     * one produced. The emptiness check iterates a copy, so the original set is still unread when
     * getToCharDataSet selects from it. A null or empty result skips every stage and is returned
     * unchanged.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam) {
        //将查询条件转换为参数Map
        Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(queryParam);
        //数据源
        String datasource = (String)paramMap.get("datasource");

        //数据查询
        DataSet queryDataSet = this.getQueryDataSet(paramMap, datasource);

        //数据处理
        if(null != queryDataSet && queryDataSet.copy().hasNext()){
            //加入计算时间字段
            DataSet toCharDataSet = this.getToCharDataSet(queryDataSet, paramMap);
            queryDataSet.close();

            //分组
            DataSet groupByDataSet = this.getGroupByDataSet(toCharDataSet, paramMap);
            toCharDataSet.close();

            //加入文本名称字段
            DataSet textNameDataSet = this.getTextNameDataSet(groupByDataSet, paramMap);
            groupByDataSet.close();

            //加入汇率
            DataSet exchDataSet = this.addExch(textNameDataSet, paramMap);
            textNameDataSet.close();

            //分组合计
            DataSet lastDataSet = this.addTotol(exchDataSet, paramMap);
            exchDataSet.close();

            // The final set stays open; ownership passes to the caller.
            return lastDataSet;
        }

        // Reached when the query found no rows, or when the data source was unrecognised and
        // getQueryDataSet left the set null.
        return queryDataSet;
    }

    /**
     * Builds the conditions for cas_bankjournal: period, inner-account exclusion, currency,
     * settlement type, receipt/payment types, fund use, direct-connect split, organisation and
     * virtual-account exclusion.
     */
    private QFilter[] initQFilter(Map<String, Object> paramMap) {
        List<QFilter> filter = new ArrayList<>(10);
        //期间
        String filterStaperiod = (String)paramMap.get("filter_staperiod");
        //账户币种
        DynamicObjectCollection filterCurrency = (DynamicObjectCollection)paramMap.get("filter_currency");
        //结算方式
        DynamicObjectCollection filterSettlementtype = (DynamicObjectCollection)paramMap.get("filter_settlementtype");
        //收入类型
        DynamicObjectCollection filterIntype = (DynamicObjectCollection)paramMap.get("filter_intype");
        //支出类型
        DynamicObjectCollection filterOuttype = (DynamicObjectCollection)paramMap.get("filter_outtype");
        //资金用途
        DynamicObjectCollection filterFunduse = (DynamicObjectCollection)paramMap.get("filter_funduse");

        // Every branch produces a half-open range: rows must be at or after the start and strictly
        // before the end, as the >= and < filters below require.
        Date bookStartDate = null, bookEndDate = null;
        //是否今日数据
        Boolean isToDay = Boolean.FALSE;
        Date currDate = DateUtils.getCurrentDate();

        if(StringUtils.equals(StatisCycleEnum.LASTYEAR.getCode(), filterStaperiod)){
            //上一年
            bookStartDate = DateUtils.getFirstYearDate(DateUtils.getLastYear(currDate, 1));
            bookEndDate = DateUtils.getFirstDayOfCurYear();
        }else if(StringUtils.equals(StatisCycleEnum.THISYEAR.getCode(), filterStaperiod)){
            //今年
            bookStartDate = DateUtils.getFirstDayOfCurYear();
            bookEndDate = DateUtils.getFirstYearDate(DateUtils.getNextYear(currDate, 1));
        }else if(StringUtils.equals(StatisCycleEnum.LASTMONTH.getCode(), filterStaperiod)){
            //上一月
            bookStartDate = DateUtils.getFirstDayOfMonth(DateUtils.getLastMonth(currDate, 1));
            bookEndDate = DateUtils.getFirstDayOfCurMonth();
        }else if(StringUtils.equals(StatisCycleEnum.THISMONTH.getCode(), filterStaperiod)){
            //本月
            bookStartDate = DateUtils.getFirstDayOfCurMonth();
            bookEndDate = DateUtils.getFirstDayOfMonth(DateUtils.getNextMonth(currDate, 1));
        }else if(StringUtils.equals(StatisCycleEnum.TODAY.getCode(), filterStaperiod)){
            //今日
            bookStartDate = currDate;
            bookEndDate = DateUtils.getNextDay(currDate, 1);
            // Only the today period sets this flag, which moves the date filter from bookdate to
            // createtime so that the same timestamps can later be bucketed by hour.
            isToDay = Boolean.TRUE;
        }else if(StringUtils.equals(StatisCycleEnum.CONSTOM.getCode(), filterStaperiod)){
            //自定义
            bookStartDate = (Date)paramMap.get("filter_perioddate_startdate");
            bookEndDate = (Date)paramMap.get("filter_perioddate_enddate");
            // The chosen end day is pushed one day forward so that rows dated on that end day
            // still pass the strict < filter. For example, an end day D becomes D+1, so everything
            // on D is kept.
            bookEndDate = DateUtils.getNextDay(bookEndDate, 1);
        }else{
            //默认本年
            bookStartDate = DateUtils.getFirstYearDate(currDate);
            // Reached for a null or unrecognised period code, so the report falls back to the
            // current year.
            bookEndDate = DateUtils.getFirstYearDate(DateUtils.getNextYear(currDate, 1));
        }

        //是否统计内部账户
        boolean statsInnerAcct = (Boolean)paramMap.get("statsinneracct");
        // When inner accounts are excluded, the ids of accounts with inneracct 0 are looked up
        // first, and journal rows are then limited to those ids.
        if(!statsInnerAcct){
            QFilter acctFilter = new QFilter("inneracct", "=", 0L);
            DynamicObjectCollection accts = QueryServiceHelper.query("am_accountbank", "id", new QFilter[]{acctFilter});
            List<Long> acctIds = accts.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            QFilter innerAcctFilter = new QFilter("accountbank", "in", acctIds);
            filter.add(innerAcctFilter);
        }

        // Records the today flag in the shared map for later readers.
        paramMap.put("isToday", isToDay);
        // The today period filters on createtime; every other period filters on bookdate.
        // getQueryDataSet makes the matching choice for the selected column.
        QFilter qFilterBookStartDate = new QFilter(isToDay ? "createtime" : "bookdate", ">=", bookStartDate);
        QFilter qFilterBookEndDate = new QFilter(isToDay ? "createtime" : "bookdate", "<", bookEndDate);
        filter.add(qFilterBookStartDate);
        filter.add(qFilterBookEndDate);

        if (EmptyUtil.isNoEmpty(filterCurrency)) {
            QFilter qFilterCurrency = new QFilter("currency", "in",
                filterCurrency.stream().filter(EmptyUtil::isNoEmpty).map(e -> e.getLong("id")).collect(Collectors.toList()));
            filter.add(qFilterCurrency);
        }

        if (EmptyUtil.isNoEmpty(filterSettlementtype)) {
            QFilter qFilterSettlementtype = new QFilter("settlementtype", "in",
                filterSettlementtype.stream().filter(EmptyUtil::isNoEmpty).map(e -> e.getLong("id")).collect(Collectors.toList()));
            filter.add(qFilterSettlementtype);
        }

        // Receipt and payment type ids live in separate type tables. Each id list is therefore
        // paired with the recpaytype value naming its table, so an id from one table can't match a
        // row of the other kind.
        if (EmptyUtil.isNoEmpty(filterIntype) || EmptyUtil.isNoEmpty(filterOuttype)) {
            QFilter qFilterRecpaytype = null;

            List<Long> recpaytypeList = null;

            if (EmptyUtil.isNoEmpty(filterIntype)) {
                recpaytypeList = filterIntype.stream().filter(EmptyUtil::isNoEmpty).map(e -> e.getLong("id")).collect(Collectors.toList());
                // Receipt-type condition: the row's type id must be in the selected list and its
                // type must be the receiving bill type.
                qFilterRecpaytype = new QFilter("recpaytypeid", "in", recpaytypeList)
                    .and(new QFilter("recpaytype", "=", "cas_receivingbilltype"));
            }

            if (EmptyUtil.isNoEmpty(filterOuttype)) {
                recpaytypeList = filterOuttype.stream().filter(EmptyUtil::isNoEmpty).map(e -> e.getLong("id")).collect(Collectors.toList());
                QFilter qFilterPaymenttype = new QFilter("recpaytypeid", "in", recpaytypeList)
                    .and(new QFilter("recpaytype", "=", "cas_paymentbilltype"));

                // When both lists are present, the payment condition is or-ed onto the receipt
                // filter object, so a row of either kind can match.
                if(qFilterRecpaytype != null){
                    qFilterRecpaytype.or(qFilterPaymenttype);
                }else{
                    qFilterRecpaytype = qFilterPaymenttype;
                }
            }

            // Added once, whether it holds the receipt condition, the payment condition or both.
            filter.add(qFilterRecpaytype);
        }

        // Fund use is matched on the entry-level field e_fundflowitem rather than on a header
        // field.
        if (EmptyUtil.isNoEmpty(filterFunduse)) {
            QFilter qFilterFundflowitem = new QFilter("entry.e_fundflowitem", "in",
                filterFunduse.stream().filter(EmptyUtil::isNoEmpty).map(e -> e.getLong("id")).collect(Collectors.toList()));
            filter.add(qFilterFundflowitem);
        }

        String datasource = (String)paramMap.get("datasource");
        //直联账户数据源：日记账只取非直联账户
        if("directconnacct".equals(datasource)){
            List<String> typeList = new ArrayList<>(2);

            QFilter qFilter = new QFilter("accountbank.issetbankinterface", "=", "0");
            typeList.add("1");
            typeList.add("3");
            QFilter qFilter1 = new QFilter("accountbank.finorgtype", "not in", typeList);

            filter.add(qFilter.and(qFilter1));
        }

        //组织
        QFilter qFilterOrg = new QFilter("org", "in", getQueryOrgIds(getQueryParam()));
        filter.add(qFilterOrg);

        // Virtual accounts are excluded in two ways: through the helper's filter and through the
        // account's own isvirtual flag.
        filter.add(VisibleVirtualAcctHelper.notVirtualAcctQfTOBankJournal());
        //筛选逻辑虚拟户
        filter.add(new QFilter("accountbank.isvirtual", "=", "0"));

        // The array entries are applied together when the query runs, so a row has to satisfy
        // every condition.
        return filter.toArray(new QFilter[filter.size()]);
    }

    /**
     * 过滤条件
     * @param paramMap
     * @return
     */
    private QFilter[] initTransDetailFilters(Map<String, Object> paramMap){
        // Builds the conditions for bei_transdetail. It uses the same period rules as initQFilter,
        // but filters on bizdate and company, and it resolves every account-level condition
        // through a single lookup on am_accountbank.
        List<QFilter> filter = new ArrayList<>(10);
        //期间
        String filterStaperiod = (String)paramMap.get("filter_staperiod");
        //账户币种
        DynamicObjectCollection filterCurrency = (DynamicObjectCollection)paramMap.get("filter_currency");

        // The period branches mirror initQFilter. Here, though, the today flag doesn't change the
        // filtered column: bizdate is always used.
        Date bookStartDate = null, bookEndDate = null;
        //是否今日数据
        Boolean isToDay = Boolean.FALSE;
        Date currDate = DateUtils.getCurrentDate();

        if(StringUtils.equals(StatisCycleEnum.LASTYEAR.getCode(), filterStaperiod)){
            //上一年
            bookStartDate = DateUtils.getFirstYearDate(DateUtils.getLastYear(currDate, 1));
            bookEndDate = DateUtils.getFirstDayOfCurYear();
        }else if(StringUtils.equals(StatisCycleEnum.THISYEAR.getCode(), filterStaperiod)){
            //今年
            bookStartDate = DateUtils.getFirstDayOfCurYear();
            bookEndDate = DateUtils.getFirstYearDate(DateUtils.getNextYear(currDate, 1));
        }else if(StringUtils.equals(StatisCycleEnum.LASTMONTH.getCode(), filterStaperiod)){
            //上一月
            bookStartDate = DateUtils.getFirstDayOfMonth(DateUtils.getLastMonth(currDate, 1));
            bookEndDate = DateUtils.getFirstDayOfCurMonth();
        }else if(StringUtils.equals(StatisCycleEnum.THISMONTH.getCode(), filterStaperiod)){
            //本月
            bookStartDate = DateUtils.getFirstDayOfCurMonth();
            bookEndDate = DateUtils.getFirstDayOfMonth(DateUtils.getNextMonth(currDate, 1));
        }else if(StringUtils.equals(StatisCycleEnum.TODAY.getCode(), filterStaperiod)){
            //今日
            bookStartDate = currDate;
            bookEndDate = DateUtils.getNextDay(currDate, 1);
            isToDay = Boolean.TRUE;
        }else if(StringUtils.equals(StatisCycleEnum.CONSTOM.getCode(), filterStaperiod)){
            //自定义
            bookStartDate = (Date)paramMap.get("filter_perioddate_startdate");
            bookEndDate = (Date)paramMap.get("filter_perioddate_enddate");
            bookEndDate = DateUtils.getNextDay(bookEndDate, 1);
        }else{
            //默认本年
            bookStartDate = DateUtils.getFirstYearDate(currDate);
            bookEndDate = DateUtils.getFirstYearDate(DateUtils.getNextYear(currDate, 1));
        }

        // Conditions on bank accounts are collected here and then resolved into one list of
        // account ids.
        List<QFilter> acctBankFilter = new ArrayList<>(2);
        String datasource = (String)paramMap.get("datasource");
        //取直联账户
        if("directconnacct".equals(datasource)){
            List<String> typeList = new ArrayList<>(2);

            typeList.add("1");
            typeList.add("3");
            QFilter qFilter = new QFilter("issetbankinterface", "=", "1");
            QFilter qFilter1 = new QFilter("finorgtype", "in", typeList);

            acctBankFilter.add(qFilter.or(qFilter1));
        }

        //是否统计内部账户
        boolean statsInnerAcct = (Boolean)paramMap.get("statsinneracct");
        // Added to the same account lookup, so with both options active an account must be
        // direct-connect and also not inner.
        if(!statsInnerAcct){
            QFilter acctFilter = new QFilter("inneracct", "=", 0L);
            acctBankFilter.add(acctFilter);
        }

        // With neither condition, there is no account lookup, and rows from all accounts pass this
        // step.
        if(acctBankFilter.size() > 0){
            DynamicObjectCollection accts = QueryServiceHelper.query("am_accountbank", "id", acctBankFilter.toArray(new QFilter[acctBankFilter.size()]));
            List<Long> acctIds = accts.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            QFilter acctFilter = new QFilter("accountbank.id", "in", acctIds);
            filter.add(acctFilter);
        }

        // Stored for consistency with the journal path, even though the filter below always uses
        // bizdate.
        paramMap.put("isToday", isToDay);
        QFilter qFilterStartDate = new QFilter("bizdate", ">=", bookStartDate);
        QFilter qFilterEndDate = new QFilter("bizdate", "<", bookEndDate);
        filter.add(qFilterStartDate);
        filter.add(qFilterEndDate);

        if (EmptyUtil.isNoEmpty(filterCurrency)) {
            QFilter qFilterCurrency = new QFilter("currency", "in",
                filterCurrency.stream().filter(EmptyUtil::isNoEmpty).map(e -> e.getLong("id")).collect(Collectors.toList()));
            filter.add(qFilterCurrency);
        }

        //组织
        QFilter qFilterOrg = new QFilter("company", "in", getQueryOrgIds(getQueryParam()));
        // Transaction details are matched to the organisation list through company, where the
        // journal uses org.
        filter.add(qFilterOrg);

        //筛选掉虚拟户
        filter.add(VisibleVirtualAcctHelper.notVirtualAcctQfTOBankJournal());
        //筛选逻辑虚拟户
        filter.add(new QFilter("accountbank.isvirtual", "=", "0"));

        return filter.toArray(new QFilter[filter.size()]);
    }

    /**
     * 数据查询
     * @param paramMap
     * @param dataSource
     * @return
     */
    private DataSet getQueryDataSet(Map<String, Object> paramMap, String dataSource){
        //统计维度
        String filterStadimensionCode = (String)paramMap.get("filter_stadimension");
        //期间
        String filterStaperiod = (String)paramMap.get("filter_staperiod");
        //是否今日数据
        Boolean isToday = StringUtils.equals(StatisCycleEnum.TODAY.getCode(), filterStaperiod);

        // Builds one select list for the journal and one for the transaction detail. Both have the
        // same columns in the same order, so the two sets can be unioned; that depends on the
        // statistics dimension. The method also records grouping keys and display-column names in
        // the map.
        StringBuilder selectFileds = new StringBuilder();

        String groupByStr = "";
        //资金流水使用
        String[] stadimensionStr = null;
        String showStr = "";

        //交易明细使用
        String transDetailGroupBy = "";

        // Currency dimension: grouping is by period and currency only. Transaction detail aliases
        // bizdate to createtime so its columns line up with the journal's.
        if(StringUtils.equals(StadimensionEnum.CURRENCY.getCode(), filterStadimensionCode)){
            groupByStr = "createtime,currency";
            transDetailGroupBy = "bizdate as createtime,currency";

            stadimensionStr = new String[]{"currency"};
            showStr = "currency";
        }else if(StringUtils.equals(StadimensionEnum.SETTLEMENTTYPE.getCode(), filterStadimensionCode)){
            // The transaction detail has no settlement type, so it supplies 0. Those rows later
            // fail to join to any settlement type name.
            groupByStr = "createtime,settlementtype,currency";
            transDetailGroupBy = "bizdate as createtime,0 as settlementtype,currency";

            stadimensionStr = new String[]{"settlementtype"};
            showStr = "settlementtypename";
        }else if(StringUtils.equals(StadimensionEnum.RECPAYTYPEID.getCode(), filterStadimensionCode)){
            // Receipt/payment dimension: the key is the pair of type table name and type id. The
            // transaction detail supplies '' and 0, so its rows end up in the "other" branch of
            // getTextNameDataSet.
            groupByStr = "createtime,recpaytype,recpaytypeid,currency";
            transDetailGroupBy = "bizdate as createtime,'' as recpaytype,0 as recpaytypeid,currency";

            stadimensionStr = new String[]{"recpaytype", "recpaytypeid"};
            showStr = "description";
        }else if(StringUtils.equals(StadimensionEnum.FUNDFLOWITEM.getCode(), filterStadimensionCode)){
            // Fund-flow item dimension: the entry item, entry amount and entry currency are
            // selected under flat aliases. The transaction detail supplies 0 for all three, and
            // the reshaping below depends on that.
            groupByStr = "createtime,entry.e_fundflowitem as entrye_fundflowitem,entry.e_amount as entrye_amount,entry.e_currency entrye_currency,currency";
            transDetailGroupBy = "bizdate as createtime,0 as entrye_fundflowitem,0 as entrye_amount,0 as entrye_currency,currency";

            stadimensionStr = new String[]{"entrye_fundflowitem"};
            showStr = "fundflowitemname";
        }

        // For today the real createtime is kept, because its hour is needed; otherwise bookdate is
        // renamed createtime, so later stages can treat one column name.
        if(isToday){
            selectFileds.append(groupByStr);
        }else{
            selectFileds.append(groupByStr.replace("createtime", "bookdate as createtime"));
        }
        //收入、支出金额
        selectFileds.append(",debitamount,creditamount");

        DataSet queryDataSet = null;

        // A missing dataSource reads the bank journal, as the form's charts do. An unknown value
        // leaves the set null.
        switch (dataSource == null ? "bankjournal" : dataSource) {
            // Bank journal only, using initQFilter.
            case "bankjournal":
                queryDataSet = this.queryBankJournal(paramMap, selectFileds.toString());
                break;
            // Transaction detail only. The select list is rebuilt from the detail-side grouping
            // string.
            case "bankbalance":
                selectFileds = new StringBuilder();
                // Credit and debit are swapped by alias, so a detail row's creditamount lands in
                // debitamount, which later stages count as income, and its debitamount lands in
                // creditamount.
                selectFileds.append(transDetailGroupBy).append(",creditamount debitamount,debitamount creditamount");
                queryDataSet = this.queryTransDetail(paramMap, selectFileds.toString());
                break;
            // Journal rows for accounts without direct connection, unioned with detail rows for
            // direct-connect accounts. The two select lists produce matching columns, which the
            // union needs.
            case "directconnacct":
                DataSet queryJournal = this.queryBankJournal(paramMap, selectFileds.toString());
                selectFileds = new StringBuilder();
                selectFileds.append(transDetailGroupBy).append(",creditamount debitamount,debitamount creditamount");
                DataSet queryTransDetail = this.queryTransDetail(paramMap, selectFileds.toString());
                queryDataSet = queryJournal.union(queryTransDetail);
                break;
            // An unrecognised source leaves queryDataSet null, which query returns unchanged.
            default:
                break;
        }

        // Reshapes fund-flow rows so the amounts reflect the entry when there is one. For example,
        // a journal row with debit 100 and an entry of item 5 with e_amount 40 becomes item 5,
        // debit 40. A detail row with item 0 and debit 100 keeps 100 and its header currency.
        if(StringUtils.equals(StadimensionEnum.FUNDFLOWITEM.getCode(), filterStadimensionCode)){
            // Replaced with plain column names because the earlier string holds "as" aliases, and
            // getGroupByDataSet splits it on commas into group keys.
            groupByStr = "createtime,entrye_fundflowitem,currency";
            selectFileds.setLength(0);
            selectFileds.append("createtime");
            selectFileds.append(",entrye_fundflowitem");
            selectFileds.append(",case when debitamount > 0 then case when entrye_fundflowitem = 0 then debitamount else entrye_amount end else 0 end debitamount");
            selectFileds.append(",case when creditamount > 0 then case when entrye_fundflowitem = 0 then creditamount else entrye_amount end else 0 end creditamount");
            selectFileds.append(",case when entrye_fundflowitem = 0 then currency else entrye_currency end currency");

            // A null set from an unknown source is left null.
            if(null != queryDataSet){
                queryDataSet = queryDataSet.select(selectFileds.toString());
            }
        }

        // These three entries are what getToCharDataSet, getGroupByDataSet, getTextNameDataSet and
        // addTotol read back.
        paramMap.put("groupByStr", groupByStr);
        paramMap.put("stadimensionStr", stadimensionStr);
        paramMap.put("showStr", showStr);

        return queryDataSet;
    }

    /**
     * 查询交易明细数据
     * @param paramMap
     * @return
     */
    private DataSet queryTransDetail(Map<String, Object> paramMap, String selectFileds){
        // Filters are built on every call, so the today flag in the map is rewritten each time.
        QFilter[] transDetailFilters = initTransDetailFilters(paramMap);

        DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bei_transdetail", selectFileds, transDetailFilters, null);

        return queryDataSet;
    }

    /**
     * 查询银行日记账数据
     * @param paramMap
     * @param selectFileds
     * @return
     */
    private DataSet queryBankJournal(Map<String, Object> paramMap, String selectFileds){
        DataSet queryDataSet = null;

        // The journal filters depend on the data source stored in the map, which decides whether
        // the direct-connect restriction applies.
        QFilter[] qFilters = initQFilter(paramMap);
        queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_bankjournal", selectFileds, qFilters, null);

        return queryDataSet;
    }

    /**
     * 按统计期间格式化创建时间
     * @param queryDataSet
     */
    private DataSet getToCharDataSet(DataSet queryDataSet, Map<String, Object> paramMap){
        //期间
        String filterStaperiod = (String)paramMap.get("filter_staperiod");
        // groupByStr always starts with createtime, and the select below relies on that.
        String groupByStr = (String)paramMap.get("groupByStr");

        String dataFmt = null;
        StringBuilder selectFileds = new StringBuilder();

        // A localised hour suffix, appended to the hour labels in today mode.
        String hourStr = ResManager.loadKDString("时", "FundFlowFormListPlugin_24", "tmc-mon-report");

        // Picks the bucket size: monthly buckets for year periods and the default, daily buckets
        // for month and custom periods, and hourly buckets for today.
        if(StringUtils.equals(StatisCycleEnum.LASTYEAR.getCode(), filterStaperiod)){
            //上一年、今年
            dataFmt = "YYYY-MM";
        }else if(StringUtils.equals(StatisCycleEnum.THISYEAR.getCode(), filterStaperiod)){
            //上一年、今年
            dataFmt = "YYYY-MM";
        }else if(StringUtils.equals(StatisCycleEnum.LASTMONTH.getCode(), filterStaperiod)){
            //上一月、本月
            dataFmt = "YYYY-MM-dd";
        }else if(StringUtils.equals(StatisCycleEnum.THISMONTH.getCode(), filterStaperiod)){
            //上一月、本月
            dataFmt = "YYYY-MM-dd";
        }else if(StringUtils.equals(StatisCycleEnum.TODAY.getCode(), filterStaperiod)){
            //今日
            dataFmt = "HH";
        }else if(StringUtils.equals(StatisCycleEnum.CONSTOM.getCode(), filterStaperiod)){
            //自定义
            dataFmt = "YYYY-MM-dd";
        }else{
            //默认本年
            dataFmt = "YYYY-MM";
        }

        DataSet toCharDataSet = null;
        //加入创建时间计算字段
        selectFileds.setLength(0);
        // The format expression takes its alias from the first item in groupByStr. For example,
        // with the settlement type dimension and a year period this reads "to_char(createtime,
        // 'YYYY-MM') createtime,settlementtype,currency,debitamount,creditamount".
        selectFileds.append("to_char(createtime, '").append(dataFmt).append("') ").append(groupByStr).append(",debitamount,creditamount");

        toCharDataSet = queryDataSet.select(selectFileds.toString());
        // The source set is closed here once the select has been built from it.
        queryDataSet.close();

        // Today mode turns each two-digit hour into a label and folds every hour before 8 into the
        // 8 o'clock bucket. For example, "06" becomes "08:00" plus the suffix, and "14" becomes
        // "14:00" plus the suffix.
        if(StringUtils.equals(StatisCycleEnum.TODAY.getCode(), filterStaperiod)){
            //当日查询（若小于8点的数据合并为8点）
            selectFileds.setLength(0);
            selectFileds.append(
                groupByStr.replace("createtime", "case when Cast(createtime as Integer) < 8 "
                    + "then '08:00" + hourStr + "' else createtime + ':00"+ hourStr +"' end createtime")
                )
                .append(",debitamount,creditamount");

            toCharDataSet = toCharDataSet.select(selectFileds.toString());
        }

        return toCharDataSet;
    }

    /**
     * 分组汇总金额与笔数
     * @param toCharDataSet
     * @param paramMap
     */
    private DataSet getGroupByDataSet(DataSet toCharDataSet, Map<String, Object> paramMap){
        StringBuilder selectFileds = new StringBuilder();

        String groupByStr = (String)paramMap.get("groupByStr");
        // The split keys match the column names in the select, e.g.
        // "createtime,settlementtype,currency" gives three group keys.
        String[] groupByArr = groupByStr.split(",");

        //统计收入、支出笔数，计算金额
        selectFileds.append(groupByStr).append(",debitamount/10000 debitamount,creditamount/10000 creditamount,"
            + "case when creditamount != 0  then 1  else 0 end outamountcount,"
            + "case when debitamount != 0 then 1  else 0 end inamountcount");

        // Amounts are scaled to units of ten thousand, and each row adds a 0/1 flag for income and
        // for outflow before summing. For example, a row with debit 25000 and credit 0 gives
        // debitamount 2.5, inamountcount 1 and outamountcount 0. A row with both amounts non-zero
        // counts once on each side.
        DataSet groupByDataSet = toCharDataSet.select(selectFileds.toString())
                .groupBy(groupByArr)
                .sum("debitamount")
                .sum("creditamount")
                .sum("outamountcount")
                .sum("inamountcount")
                .finish();

        // amount is total income plus total outflow in the row's original currency, and
        // amountcount is the number of inflow and outflow flags together.
        groupByDataSet = groupByDataSet.addField(" debitamount + creditamount ", "amount");
        groupByDataSet = groupByDataSet.addField(" outamountcount + inamountcount", "amountcount");

        return groupByDataSet;
    }

    /**
     * 关联维度名称字段
     * @param groupByDataSet
     * @param paramMap
     * @return
     */
    private DataSet getTextNameDataSet(DataSet groupByDataSet, Map<String, Object> paramMap){
        DataSet textNameDataSet = null;
        //统计维度
        String filterStadimensionCode = (String)paramMap.get("filter_stadimension");

        // Every grouped column is kept from the left side, and only the display-name column is
        // taken from the lookup.
        String[] leftFiled  = groupByDataSet.getRowMeta().getFieldNames();
        String showStr = (String)paramMap.get("showStr");
        String rigthFiled[] = new String[]{showStr};

        // The left join keeps groups with no matching settlement type. Their name is null, as with
        // the 0 supplied by transaction details.
        if(StringUtils.equals(StadimensionEnum.SETTLEMENTTYPE.getCode(), filterStadimensionCode)){//结算方式
            DataSet settlementTypeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_settlementtype", "id,name as " + showStr, new QFilter[0], null
                );

            textNameDataSet = groupByDataSet
                .join(settlementTypeDataSet, JoinType.LEFT).on("settlementtype", "id")
                .select(leftFiled, rigthFiled)
                .finish();

            settlementTypeDataSet.close();
        }else if(StringUtils.equals(StadimensionEnum.RECPAYTYPEID.getCode(), filterStadimensionCode)){//收支类型
            //分别查询收款与付款单收支类型，关联并合并
            DataSet receivingDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cas_receivingbilltype", "id," + showStr, new QFilter[0], null
            );

            // Receipt rows are joined only to the receiving type table, and payment rows below
            // only to the payment type table, because the two tables can share id values.
            receivingDataSet = groupByDataSet.where(" recpaytype = 'cas_receivingbilltype' ")
                .join(receivingDataSet, JoinType.LEFT).on("recpaytypeid", "id")
                .select(leftFiled, rigthFiled)
                .finish();

            DataSet paymentDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cas_paymentbilltype", "id," + showStr, new QFilter[0], null
            );

            paymentDataSet = groupByDataSet.where(" recpaytype = 'cas_paymentbilltype' ")
                .join(paymentDataSet, JoinType.LEFT).on("recpaytypeid", "id")
                .select(leftFiled, rigthFiled)
                .finish();

            // Rows of neither type, including transaction detail rows with an empty recpaytype,
            // get an empty name so they have the same columns as the joined sets.
            DataSet otherDataSet = groupByDataSet.where(" recpaytype not in ('cas_receivingbilltype' , 'cas_paymentbilltype') ");
            otherDataSet = otherDataSet.addField(" '' ", showStr);

            // The union appends the named receipt and payment rows after the unnamed ones.
            textNameDataSet = otherDataSet.union(new DataSet[]{receivingDataSet, paymentDataSet});

            otherDataSet.close();
            paymentDataSet.close();
            receivingDataSet.close();
        }else if(StringUtils.equals(StadimensionEnum.FUNDFLOWITEM.getCode(), filterStadimensionCode)){//资金用途
            DataSet fundFlowItemDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cas_fundflowitem", "id,name as " + showStr, new QFilter[0], null
            );

            // Detail rows carry item 0, so after this left join their name is null.
            textNameDataSet = groupByDataSet
                .join(fundFlowItemDataSet, JoinType.LEFT).on("entrye_fundflowitem", "id")
                .select(leftFiled, rigthFiled)
                .finish();

            fundFlowItemDataSet.close();

        }else{
            //币种不用关联
            textNameDataSet = groupByDataSet.copy();
        }

        // For the currency dimension the set is a plain copy with no name column; showStr is then
        // the currency column itself.
        return textNameDataSet;
    }

    /**
     * 将各币种金额转换为报告币种
     * @param textNameDataSet
     * @param paramMap
     * @return
     */
    private DataSet addExch(DataSet textNameDataSet, Map<String, Object> paramMap){
        // Grouping by currency gives one row per distinct currency. The sum, named exchrate,
        // serves only to give the builder a two-column layout (currency, exchrate); its summed
        // values are never read.
        DataSet currencySet = textNameDataSet.copy().groupBy(new String[]{"currency"})
            .sum("debitamount", "exchrate")
            .finish();

        Long currentOrgId = TmcOrgDataHelper.getCurrentOrgId();
        //汇率日期
        Date today = new Date();

        //币种汇率获取
        Algo algo = Algo.create(this.getClass().getName());
        // The builder reuses that two-column layout to hold one rate per currency.
        DataSetBuilder datasetBuilder = algo.createDataSetBuilder(currencySet.getRowMeta());
        //报告币种、汇率表
        Long reportCurrencyId = ((DynamicObject) paramMap.get("filter_statcurrency")).getLong("id");
        // Both the report currency and the rate table must be present in the map, or these lines
        // fail.
        Long exchangeRateTableId = ((DynamicObject) paramMap.get("exratetable")).getLong("id");

        BigDecimal tempRate = null;
        Object[] rowData = null;
        Row row = null;
        Long currency = null;

        // Looks up each currency once rather than once per data row.
        while (currencySet.hasNext()) {
            rowData = new Object[2];
            row = currencySet.next();
            currency = row.getLong("currency"); // 币种

            // The report currency converts at a rate of exactly one, without a table lookup.
            if (reportCurrencyId.equals(currency)) {//相同币种直接放入，汇率为1
                rowData[1] = BigDecimal.ONE;
            } else {
                // Rate from the row's currency to the report currency, from the selected rate
                // table, as of now.
                tempRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, currency, reportCurrencyId, today);

                if (EmptyUtil.isNoEmpty(tempRate)) {
                    rowData[1] = tempRate;
                } else {
                    // A missing rate becomes zero, so that currency's converted amounts come out
                    // as 0 instead of null.
                    rowData[1] = BigDecimal.ZERO;
                }
            }
            // The slot order must match the layout: currency first, then the rate.
            rowData[0] = currency;

            datasetBuilder.append(rowData);
        }
        DataSet exchDataSet = datasetBuilder.build();

        // The left join adds exchrate to every row and keeps all the original columns.
        exchDataSet = textNameDataSet.copy().join(exchDataSet, JoinType.LEFT).on("currency", "currency")
                .select(textNameDataSet.getRowMeta().getFieldNames(), new String[] { "exchrate" })
                .finish();

        // Converted columns sit beside the originals. For example, debitamount 2.5 at exchrate 7
        // gives exchdebitamount 17.5.
        exchDataSet = exchDataSet.addField("debitamount * exchrate", "exchdebitamount")
                                    .addField("creditamount * exchrate", "exchcreditamount")
                                    .addField("amount * exchrate", "exchamount");

        return exchDataSet;
    }

    /**
     * 添加分组合计、总计统计字段
     * @param exchDataSet
     * @param paramMap
     * @return
     */
    private DataSet addTotol(DataSet exchDataSet, Map<String, Object> paramMap){
        // Rebuilds the output as ordered rows: per period, the detail rows, then for non-currency
        // dimensions a subtotal per dimension value, then a period total, and a grand total at the
        // end. Summary rows hold converted amounts; detail rows keep their original-currency
        // amounts.
        DynamicObject filterRepcurrency = (DynamicObject)paramMap.get("filter_statcurrency");
        String[] stadimensionStr = (String[]) paramMap.get("stadimensionStr");
        String showStr = (String)paramMap.get("showStr");
        // Name of the column that shows the dimension name once per group, e.g. settlementtypename
        // becomes settlementtypenameshow.
        String showStrName = showStr + "show";

        // Row-kind marker stored in each row: "0" detail, "1" dimension subtotal, "2" period
        // total, "3" grand total.
        String totolField = "totolField";
        // Currency id of the amounts on a row: the original currency for detail rows and the
        // report currency for every summary row.
        String amtcurrency = "amtcurrency";

        // Per-period sums of the converted amounts and the counts, used for the period total rows.
        DataSet createTimeGroupDataSet = exchDataSet.copy().groupBy(new String[]{"createtime"})
                .sum("exchdebitamount", "exchdebittotol")
                .sum("exchcreditamount", "exchcredittotol")
                .sum("outamountcount", "outamountcounttotol")
                .sum("inamountcount", "inamountcounttotol")
                .sum("exchamount", "exchamounttotol")
                .sum("amountcount", "amountcounttotol")
                .finish();

        String createtime = null;

        DataSet createTimeGroupRowDataSet = null;
        DataSet stadimensionDataSet = null;
        StringBuilder conditionStr =  new StringBuilder();
        DataSet stadimensionRowDataSet = null;
        Algo algo = Algo.create(this.getClass().getName());
        RowMeta rowMeta = exchDataSet.getRowMeta();
        DataSetBuilder datasetBuilder = algo.createDataSetBuilder(rowMeta);

        //最终汇总数据
        DataSet lastDataSet = datasetBuilder.build();

        // The extra columns are added in this order: createdate, the show column, totolField,
        // amtcurrency. Every set unioned below adds its fields in the same order so the columns
        // line up. The show column is left out for the currency dimension, where the currency
        // branch adds none either.
        lastDataSet = lastDataSet.addNullField("createdate");

        if(!StringUtils.equals("currency", showStr)){
            lastDataSet = lastDataSet.addNullField(showStrName);
        }

        lastDataSet = lastDataSet.addNullField(totolField);
        lastDataSet = lastDataSet.addNullField(amtcurrency);

        Row createTimeGroupRow = null, stadimensionRow = null;
        Object stadimension = null;

        //总计统计
        int createTimeDataCount = 0;
        // Makes sure that, within a period, only the first row of the first dimension group shows
        // the period label.
        boolean addCreateDateFlag = false;
        BigDecimal totolexchdebitamount = BigDecimal.ZERO, totolexchcreditamount = BigDecimal.ZERO;
        BigDecimal totolexchamount = BigDecimal.ZERO;
        // Grand-total accumulators, filled from each period total row as it is built.
        Integer totoloutcount = 0, totolincount = 0, totolcount = 0;
        Field[] f = null;
        Object[] oArr = null;
        Object o = null;

        //报告币种名称
        String reportCurrencyName = filterRepcurrency.getString("name");

        String subTotolAmountStr = ResManager.loadKDString("小计", "FundFlowDataListPlugin_0", "tmc-mon-report");
        String totolAmountStr = ResManager.loadKDString("合计", "FundFlowDataListPlugin_1", "tmc-mon-report");
        String allAmountStr = ResManager.loadKDString("报告币别总计", "FundFlowDataListPlugin_7", "tmc-mon-report");

        // createTimeGroupDataSet yields one row per period bucket; each pass emits that period's
        // rows in output order.
        while(createTimeGroupDataSet.hasNext()){
            createTimeGroupRow = createTimeGroupDataSet.next();
            createtime = createTimeGroupRow.getString("createtime");

            // The period value is quoted into the condition, so it matches the string produced by
            // to_char or the today labels.
            createTimeGroupRowDataSet = exchDataSet.where(" createtime =  '" + createtime + "'");

            // Subtotals are produced only for dimensions other than currency. The currency
            // dimension has no display-name column to label them with.
            if(!StringUtils.equals("currency", showStr)){
                //按统计维度分组
                stadimensionDataSet = createTimeGroupRowDataSet.copy().groupBy(stadimensionStr)
                    .sum("exchdebitamount", "exchdebitsubtotol")
                    .sum("exchcreditamount", "exchcreditsubtotol")
                    .sum("outamountcount", "outamountcountsubtotol")
                    .sum("inamountcount", "inamountcountsubtotol")
                    .sum("exchamount", "exchamountsubtotol")
                    .sum("amountcount", "amountcountsubtotol")
                    .finish();

                addCreateDateFlag = true;

                //维度统计
                while(stadimensionDataSet.hasNext()){
                    stadimensionRow = stadimensionDataSet.next();
                    //维度条件
                    conditionStr.setLength(0);

                    // Builds an equality condition from the group's key values, quoting the
                    // strings. For example, "recpaytype = 'cas_paymentbilltype' and recpaytypeid =
                    // 12".
                    for(int i= 0; i < stadimensionStr.length; i++){
                        stadimension = stadimensionRow.get(stadimensionStr[i]);

                        if(stadimension instanceof String){
                            stadimension = "'" + stadimension + "'";
                        }

                        conditionStr.append(stadimensionStr[i]).append(" = ").append(stadimension);

                        if(stadimensionStr.length > (i+1)){
                            conditionStr.append(" and ");
                        }
                    }

                    stadimensionRowDataSet = createTimeGroupRowDataSet.where(conditionStr.toString());

                    if(addCreateDateFlag){
                        // The first row takes the period value as createdate; the rest get null,
                        // so the label appears once per period.
                        createTimeDataCount = stadimensionRowDataSet.copy().count("createtime", false);
                        stadimensionRowDataSet = stadimensionRowDataSet.top(1).addField("createtime", "createdate")
                             .union(stadimensionRowDataSet.range(1, createTimeDataCount).addNullField("createdate"));

                        addCreateDateFlag = false;
                    }else{
                        stadimensionRowDataSet = stadimensionRowDataSet.addNullField("createdate");
                    }

                    // Counts again after the union above; then only the first row of the group
                    // shows the dimension name in the show column. Detail rows get marker "0", and
                    // amtcurrency is their own currency.
                    createTimeDataCount = stadimensionRowDataSet.copy().count("createtime", false);
                    stadimensionRowDataSet = stadimensionRowDataSet.top(1).addField(showStr, showStrName)
                        .union(stadimensionRowDataSet.range(1, createTimeDataCount).addNullField(showStrName))
                        .addField("0", totolField)
                        .addField("currency", amtcurrency);

                    lastDataSet = lastDataSet.union(stadimensionRowDataSet);

                    // The layout is read from lastDataSet after the union, so the subtotal array
                    // has the right length and column order.
                    rowMeta = lastDataSet.getRowMeta();
                    f = rowMeta.getFields();

                    oArr = new Object[f.length];

                    // The group's display name is read from its first row. Null or empty becomes
                    // "" so the label doesn't contain a null string.
                    String showFiled = stadimensionRowDataSet.top(1).next().getString(showStr);
                    if(StringUtils.isEmpty(showFiled)){
                        showFiled = "";
                    }

                    // Columns not matched below, such as createtime and createdate, stay null in
                    // the subtotal row.
                    for(int i = 0; i< f.length; i++){
                        o = null;

                        if("debitamount".equals(f[i].getAlias())){
                            o = stadimensionRow.get("exchdebitsubtotol");
                        }else if("creditamount".equals(f[i].getAlias())){
                            o = stadimensionRow.get("exchcreditsubtotol");
                        }else if("outamountcount".equals(f[i].getAlias())){
                            o = stadimensionRow.get("outamountcountsubtotol");
                        }else if("inamountcount".equals(f[i].getAlias())){
                            o = stadimensionRow.get("inamountcountsubtotol");
                        }else if("amount".equals(f[i].getAlias())){
                            o = stadimensionRow.get("exchamountsubtotol");
                        }else if("amountcount".equals(f[i].getAlias())){
                            o = stadimensionRow.get("amountcountsubtotol");
                        }else if(showStrName.equals(f[i].getAlias())) {
                            // The label is the dimension name, then the report currency name, then
                            // the localised subtotal word.
                            o = showFiled + reportCurrencyName + subTotolAmountStr;
                        }else if(totolField.equals(f[i].getAlias())){
                            o = "1";
                        }else if(amtcurrency.equals(f[i].getAlias())){
                            o = filterRepcurrency.getLong("id");
                        }

                        oArr[i] = o;
                    }

                    // A new one-row builder for each subtotal, so each union appends exactly that
                    // row.
                    datasetBuilder = algo.createDataSetBuilder(rowMeta);
                    datasetBuilder.append(oArr);
                    lastDataSet = lastDataSet.union(datasetBuilder.build());
                }
            }else{
                //按币种
                createTimeDataCount = createTimeGroupRowDataSet.copy().count("createtime", false);
                // Currency dimension: the period's rows are appended as detail rows. Only the
                // first row gets the period as createdate, and there are no subtotals.
                lastDataSet = lastDataSet.union(createTimeGroupRowDataSet.top(1).addField("createtime", "createdate")
                        .union(createTimeGroupRowDataSet.range(1, createTimeDataCount).addNullField("createdate"))
                        .addField("0", totolField).addField("currency", amtcurrency)
                    );
            }

            // Period total row, built against the current layout after this period's unions.
            rowMeta = lastDataSet.getRowMeta();
            f = rowMeta.getFields();
            oArr = new Object[f.length];

            for(int i = 0; i< f.length; i++){
                o = null;

                if("debitamount".equals(f[i].getAlias())){
                    o = createTimeGroupRow.get("exchdebittotol");

                    // The casts assume the grouped sums come back as BigDecimal for amounts and
                    // Integer for counts; each value is also added into the grand totals.
                    totolexchdebitamount = totolexchdebitamount.add((BigDecimal)o);
                }else if("creditamount".equals(f[i].getAlias())){
                    o = createTimeGroupRow.get("exchcredittotol");
                    totolexchcreditamount = totolexchcreditamount.add((BigDecimal)o);
                }else if("outamountcount".equals(f[i].getAlias())){
                    o = createTimeGroupRow.get("outamountcounttotol");
                    totoloutcount = totoloutcount.intValue() + ((Integer)o).intValue();
                }else if("inamountcount".equals(f[i].getAlias())){
                    o = createTimeGroupRow.get("inamountcounttotol");
                    totolincount =  totolincount.intValue() + ((Integer)o).intValue();
                }else if("amount".equals(f[i].getAlias())){
                    o = createTimeGroupRow.get("exchamounttotol");
                    totolexchamount = totolexchamount.add((BigDecimal)o);
                }else if("amountcount".equals(f[i].getAlias())){
                    o = createTimeGroupRow.get("amountcounttotol");
                    totolcount = totolcount.intValue() + ((Integer)o).intValue();
                }else if("createdate".equals(f[i].getAlias())) {
                    // The period total label is the period value, then the currency name, then the
                    // localised total word.
                    o = createtime + reportCurrencyName + totolAmountStr;
                }else if(totolField.equals(f[i].getAlias())){
                    // Marks this row as a period total.
                    o = "2";
                }else if(amtcurrency.equals(f[i].getAlias())){
                    o = filterRepcurrency.getLong("id");
                }

                oArr[i] = o;
            }

            datasetBuilder = algo.createDataSetBuilder(rowMeta);
            datasetBuilder.append(oArr);
            lastDataSet = lastDataSet.union(datasetBuilder.build());
        }

        // The grand total row is appended once after all periods and holds the sums of the period
        // totals.
        rowMeta = lastDataSet.getRowMeta();
        f = rowMeta.getFields();
        oArr = new Object[f.length];

        for(int i = 0; i< f.length; i++){
            o = null;

            if("debitamount".equals(f[i].getAlias())){
                o = totolexchdebitamount;
            }else if("creditamount".equals(f[i].getAlias())){
                o = totolexchcreditamount;
            }else if("outamountcount".equals(f[i].getAlias())){
                o = totoloutcount;
            }else if("inamountcount".equals(f[i].getAlias())){
                o = totolincount;
            }else if("amount".equals(f[i].getAlias())){
                o = totolexchamount;
            }else if("amountcount".equals(f[i].getAlias())){
                o = totolcount;
            }else if("createdate".equals(f[i].getAlias())){
                // The grand total is labelled in createdate, the same column the period totals
                // use.
                o = allAmountStr;
            }else if(totolField.equals(f[i].getAlias())){
                // Marks the single grand total row.
                o = "3";
            }else if(amtcurrency.equals(f[i].getAlias())){
                o = filterRepcurrency.getLong("id");
            }

            oArr[i] = o;
        }

        datasetBuilder = algo.createDataSetBuilder(rowMeta);
        datasetBuilder.append(oArr);
        lastDataSet = lastDataSet.union(datasetBuilder.build());

        // Only the per-period summary source is closed here. The returned set is still built on
        // the sets it was unioned from.
        createTimeGroupDataSet.close();

        if(EmptyUtil.isNoEmpty(createTimeGroupRowDataSet)) {createTimeGroupRowDataSet.close();}
        if(EmptyUtil.isNoEmpty(stadimensionDataSet)){stadimensionDataSet.close();}
        if(EmptyUtil.isNoEmpty(stadimensionRowDataSet)){stadimensionRowDataSet.close();}

        return lastDataSet;
    }
}
