/*
 * Builds indicators per financial-institution type for a report: settlement volume, credit limits,
 * loans, payable bills and trade drafts, each converted to a report currency, summed and ranked.
 * The init*QFilter methods each combine three parts: a half-open date range from getTimeQFilter,
 * an optional currency filter, and an org filter from initOrgFilter. Each get*DataSet method
 * queries its source entity with those filters and inner-joins the result to an account or bank
 * DataSet to pick up finorgtype. It then left-joins per-currency rates from getExchRateDataSet,
 * groups by finorgtype and ranks the rows through addSortToDataSet. All inputs flow through the
 * caller's paramMap; the class holds only a logger and one constant.
 */
package kd.tmc.mon.report.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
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

/**
 * Stateless holder of static helpers; every method reads its options from the same paramMap keys,
 * so a caller builds that map once and passes it to each step.
 */
public class FinOrgEvaService {
    /**
     * View id used by initOrgFilter when widening the chosen orgs to their subordinates in the
     * non-view query mode.
     */
    private static final Long DEFAULTORGVIEWID = 8L;
    private static final Log logger = LogFactory.getLog(FinOrgEvaService.class);

    /**
     * 获取时间过滤器
     *
     * @param paramMap
     */
    public static Map<String, Object> getTimeQFilter(Map<String, Object> paramMap) {
        // Returns two keys, startDate and endDate, forming a half-open range: callers test >=
        // start and < end, so end is the first instant after the period.
        Map<String, Object> timeMap = new HashMap<>(2);
        String filterStaperiod = (String)paramMap.get("filter_staperiod");
        Date startDate = null;
        Date endDate = null;
        Date currDate = DateUtils.getCurrentDate();
        // Each preset yields whole periods; for example THISMONTH on any day of month M gives
        // start on day 1 of M and end on day 1 of M+1, so the whole of M matches.
        if (StringUtils.equals(StatisCycleEnum.LASTYEAR.getCode(),filterStaperiod)) {
            // 去年1月1日
            startDate = DateUtils.getFirstYearDate(DateUtils.getLastYear(currDate,1));
            // 今年1月1日
            endDate = DateUtils.getFirstDayOfCurYear();

        } else if (StringUtils.equals(StatisCycleEnum.THISYEAR.getCode(),filterStaperiod)) {
            // 今年1月1日
            startDate = DateUtils.getFirstDayOfCurYear();
            // 明年1月1日
            endDate = DateUtils.getFirstYearDate(DateUtils.getNextYear(currDate,1));

        } else if (StringUtils.equals(StatisCycleEnum.LASTMONTH.getCode(),filterStaperiod)) {
            // 上月初
            startDate = DateUtils.getFirstDayOfMonth(DateUtils.getLastMonth(currDate,1));
            // 本月初
            endDate = DateUtils.getFirstDayOfCurMonth();

        } else if (StringUtils.equals(StatisCycleEnum.THISMONTH.getCode(),filterStaperiod)) {
            // 本月初
            startDate = DateUtils.getFirstDayOfCurMonth();
            // 下月初
            endDate = DateUtils.getFirstDayOfMonth(DateUtils.getNextMonth(currDate,1));
        } else if (StringUtils.equals(StatisCycleEnum.CONSTOM.getCode(),filterStaperiod)) {
            startDate = (Date) paramMap.get("filter_perioddate_startdate");
            // The chosen end date is inclusive, so one day is added to turn it into the exclusive
            // bound; a range ending on day D then matches records up to the end of D.
            endDate = (Date) paramMap.get("filter_perioddate_enddate");
            // 结束日期 + 1天
            endDate = DateUtils.getNextDay(endDate,1);
        }else {
            // 默认今年
            startDate = DateUtils.getFirstYearDate(currDate);
            // Any null or unrecognised period code falls back to the current calendar year, the
            // same range as THISYEAR.
            endDate = DateUtils.getFirstYearDate(DateUtils.getNextYear(currDate,1));
        }
        timeMap.put("startDate",startDate);
        timeMap.put("endDate",endDate);
        return timeMap;
    }

    /**
     * 获取币种过滤器
     *
     * @param paramMap
     */
    public static QFilter initCurrencyQFilter(Map<String, Object> paramMap){
        // Stays null when the map has no currency collection, so in that case the caller's and()
        // receives null.
        QFilter qFilter = null;
        DynamicObjectCollection filterCurrency = (DynamicObjectCollection) paramMap.get("filter_currency");
        if (filterCurrency != null){
            // Empty entries are dropped before the ids are collected; a collection that is present
            // but empty still yields an in-filter over an empty list.
            qFilter = new QFilter("currency", "in", filterCurrency.stream().filter(EmptyUtil::isNoEmpty).map(e-> e.getLong("id")).collect(Collectors.toList()));
        }
        return qFilter;
    }

    /**
     * 获取账户集合
     *
     * @param paramMap
     */
    public static DataSet getAcctBankDataSet(Map<String, Object> paramMap) {
        // Because of unboxing, the map must hold statsinneracct; a null value throws
        // NullPointerException here.
        boolean statsInnerAcct = (Boolean) paramMap.get("statsinneracct");

        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);

        // When inner accounts are excluded, only rows with inneracct 0 are kept.
        if (!statsInnerAcct) {
            qFilter.and(new QFilter("inneracct", "=", 0L));
        }

        // bank shows the bank category name when one is set, otherwise the bank's own name.
        // bankaccountnumber is the join key read by getBankJournalDataSet, getPayableBillDataSet
        // and getDrafttradeBillDataSet.
        String acctBankFiled = "id, bankaccountnumber,finorgtype as finorgtype, "
                + "issetbankinterface,bank.id bankid, case when bank.bank_cate.name is null"
                + " then bank.name else bank.bank_cate.name end as bank";

        DataSet acctBankDS = QueryServiceHelper.queryDataSet("bd_accountbanks", "bd_accountbanks",
                acctBankFiled, new QFilter[]{qFilter},null);

        //---------- Test ----------
        //打印出数据
        Iterator<Row> iter0 = acctBankDS.copy().iterator();
        // Rows are printed from a copy, so acctBankDS itself is not consumed before it is
        // returned.
        while (iter0.hasNext()){
            Row row = iter0.next();
            System.out.println(row);
        }//---------- Test ----------

        return acctBankDS;
    }

    /**
     * 获取银行集合
     *
     */
    public static DataSet getAllBankDataSet(){

        // Reads enabled financial institutions with their type and display name; the name column
        // is dropped by the groupBy below.
        String acctBankFiled = "id bankid,finorgtype.type as finorgtype,"
                + " case when bank_cate.name is null"
                + " then name else bank_cate.name end bankCateName";

        DataSet allBankDS = QueryServiceHelper.queryDataSet("bd_finorginfo", "bd_finorginfo",
                acctBankFiled, new QFilter[]{new QFilter("enable","=",Boolean.TRUE)},null);

        //---------- Test ----------
        //打印出数据
        Iterator<Row> iter0 = allBankDS.copy().iterator();
        while (iter0.hasNext()){
            Row row = iter0.next();
            System.out.println(row);
        }//---------- Test ----------

        // Grouping on bankid and finorgtype removes duplicates and keeps only those two columns,
        // which is all the credit-limit and loan joins read.
        allBankDS = allBankDS.groupBy(new String[]{"bankid","finorgtype"}).finish();
        return allBankDS;
    }

    /**
     * 初始化银行企业日记帐过滤器
     * @param paramMap
     * @return
     */
    public static QFilter[] initBankJournalQFilter(Map<String, Object> paramMap) {
        // 获取时间过滤器
        Map<String, Object> timeMap = getTimeQFilter(paramMap);
        // Journal entries are filtered on bookdate inside the half-open range, and on the org
        // field named org.
        QFilter qFilterBookStartDate = new QFilter("bookdate", ">=", (Date) timeMap.get("startDate"));
        QFilter qFilterBookEndDate = new QFilter("bookdate", "<", (Date) timeMap.get("endDate"));
        QFilter qFilter = qFilterBookStartDate.and(qFilterBookEndDate);
        // 获取币种过滤器
        qFilter = qFilter.and(initCurrencyQFilter(paramMap));
        // 组织过滤器
        qFilter = qFilter.and(initOrgFilter(paramMap, "org"));
        // All conditions are chained into one QFilter, so the array has a single element.
        return new QFilter[]{qFilter};
    }

    /**
     * 初始化账户流水过滤器
     * @param paramMap
     * @return
     */
    public static QFilter[] initTransDetailQFilter(Map<String, Object> paramMap) {
        // 获取时间过滤器
        Map<String, Object> timeMap = getTimeQFilter(paramMap);
        // Same as the journal filter, but on bizdate and with the org field named company,
        // matching the transaction detail entity.
        QFilter qFilterBookStartDate = new QFilter("bizdate", ">=", (Date) timeMap.get("startDate"));
        QFilter qFilterBookEndDate = new QFilter("bizdate", "<", (Date) timeMap.get("endDate"));
        QFilter qFilter = qFilterBookStartDate.and(qFilterBookEndDate);
        // 获取币种过滤器
        qFilter = qFilter.and(initCurrencyQFilter(paramMap));
        // 组织过滤器
        qFilter = qFilter.and(initOrgFilter(paramMap, "company"));
        return new QFilter[]{qFilter};
    }

    /**
     * 初始化授信额度过滤器
     * @param paramMap
     * @return
     */
    public static QFilter[] initCreditLimitQFilter(Map<String, Object> paramMap) {
        // 获取时间过滤器
        Map<String, Object> timeMap = getTimeQFilter(paramMap);
        // Matches when startdate or enddate falls inside the range; a line that begins before the
        // range and ends after it matches neither branch.
        QFilter qFilterStartDate = new QFilter("startdate", ">=", (Date) timeMap.get("startDate")).and(new QFilter("startdate", "<", (Date) timeMap.get("endDate")));
        QFilter qFilterEndDate = new QFilter("enddate", ">=", (Date) timeMap.get("startDate")).and(new QFilter("enddate", "<", (Date) timeMap.get("endDate")));
        QFilter qFilter = qFilterStartDate.or(qFilterEndDate); // 起始日期、有效期至在该段时间内
        // 获取币种过滤器
        qFilter = qFilter.and(initCurrencyQFilter(paramMap));
        // 组织过滤器
        qFilter = qFilter.and(initOrgFilter(paramMap, "org"));
        // 银行过滤器
        qFilter = qFilter.and(new QFilter("banktype","=","bd_finorginfo"));

        // The banktype condition keeps only lines whose bank type is bd_finorginfo, the entity
        // getAllBankDataSet reads, so the later join on bankid compares ids of the same entity.
        return new QFilter[]{qFilter};
    }

    /**
     * 初始化贷款过滤器
     * @param paramMap
     * @return
     */
    public static QFilter[] initLoanQFilter(Map<String, Object> paramMap) {
        // 获取时间过滤器
        Map<String, Object> timeMap = getTimeQFilter(paramMap);
        // Same start-or-end overlap rule as for credit limits, but with no bank-type condition;
        // out-of-group lenders are selected later, in getLoanDataSet.
        QFilter qFilterStartDate = new QFilter("startdate", ">=", (Date) timeMap.get("startDate")).and(new QFilter("startdate", "<", (Date) timeMap.get("endDate")));
        QFilter qFilterEndDate = new QFilter("enddate", ">=", (Date) timeMap.get("startDate")).and(new QFilter("enddate", "<", (Date) timeMap.get("endDate")));
        QFilter qFilter = qFilterStartDate.or(qFilterEndDate); // 起始日期、有效期至在该段时间内
        // 获取币种过滤器
        qFilter = qFilter.and(initCurrencyQFilter(paramMap));
        // 组织过滤器
        qFilter = qFilter.and(initOrgFilter(paramMap, "org"));

        return new QFilter[]{qFilter};
    }

    /**
     * 初始化应付票据过滤器
     * @param paramMap
     * @return
     */
    public static QFilter[] initPayableBillQFilter(Map<String, Object> paramMap) {
        // 获取时间过滤器
        Map<String, Object> timeMap = getTimeQFilter(paramMap);
        // A bill matches if its issue date or its expiry date falls inside the range.
        QFilter qFilterStartDate = new QFilter("issuedate", ">=", (Date) timeMap.get("startDate")).and(new QFilter("issuedate", "<", (Date) timeMap.get("endDate")));
        QFilter qFilterEndDate = new QFilter("draftbillexpiredate", ">=", (Date) timeMap.get("startDate")).and(new QFilter("draftbillexpiredate", "<", (Date) timeMap.get("endDate")));
        QFilter qFilter = qFilterStartDate.or(qFilterEndDate); // 出票日期、到期日期在该段时间内
        // 获取币种过滤器
        qFilter = qFilter.and(initCurrencyQFilter(paramMap));
        // 组织过滤器
        qFilter = qFilter.and(initOrgFilter(paramMap, "company"));
        return new QFilter[]{qFilter};
    }

    /**
     * 初始化应付承兑汇票过滤器
     * @param paramMap
     * @return
     */
    public static QFilter[] initDrafttradeBillQFilter(Map<String, Object> paramMap) {
        // 获取时间过滤器 - 业务日期在该段时间内
        Map<String, Object> timeMap = getTimeQFilter(paramMap);
        // Only the business date is tested here, unlike the payable bill filter, which tests issue
        // and expiry dates.
        QFilter qFilterStartDate = new QFilter("bizdate", ">=", (Date) timeMap.get("startDate"));
        QFilter qFilterEndDate = new QFilter("bizdate", "<", (Date) timeMap.get("endDate"));
        QFilter qFilter = qFilterStartDate.and(qFilterEndDate); // 业务日期在该段时间内
        // 获取币种过滤器
        qFilter = qFilter.and(initCurrencyQFilter(paramMap));
        // 组织过滤器
        qFilter = qFilter.and(initOrgFilter(paramMap, "company"));
        return new QFilter[]{qFilter};
    }


    /**
     * 获取收支交易额DS(header + entry)
     */
    public static DataSet getBankJournalDataSet(Map<String, Object> paramMap, DataSet acctBankDS) {

        // 收支交易额 - 按数据来源取
        DataSet bankJournalDS = getSettlementVolume(paramMap,acctBankDS);

        //---------- Test ----------
        //打印出数据
        Iterator<Row> iter1 = bankJournalDS.copy().iterator();
        // Prints a copy so bankJournalDS stays readable. The inner join that follows keeps only
        // entries whose account number appears in acctBankDS, which drops disabled accounts and,
        // when they are excluded, inner accounts.
        while (iter1.hasNext()){
            Row row = iter1.next();
            System.out.println(row);
        }//---------- Test ----------

        // 合并 账户表
        DataSet joinDataSet = bankJournalDS.copy().join(acctBankDS, JoinType.INNER)
                .on("bankaccountnumber","bankaccountnumber")
                .select(new String[]{"id", "bankaccountnumber", "createtime", "currency"
                        , "debitamount", "creditamount"}, new String[]{ "bankid", "bank", "finorgtype"})
                .finish();

        //---------- Test ----------
        //打印出数据
        Iterator<Row> iter3 = joinDataSet.copy().iterator();
        while (iter3.hasNext()){
            Row row = iter3.next();
            System.out.println(row);
        }//---------- Test ----------

        // join汇率
        DataSet exchRateDataSet = getExchRateDataSet(joinDataSet,paramMap,"debitamount");

        // The LEFT join keeps every transaction, and because the rate set was built from this same
        // joinDataSet, each currency here has a rate row. Amounts are then scaled: debitamount
        // 20000 with exchrate 0.5 gives 20000 × 0.5 / 10000 = 1, so totals are in units of ten
        // thousand.
        DataSet dataSet = joinDataSet.copy().join(exchRateDataSet,JoinType.LEFT)
                .on("currency", "currency")
                .select(joinDataSet.getRowMeta().getFieldNames(), new String[] {"exchrate"})
                .finish();

        // 换本位币金额
        dataSet = dataSet.addField("debitamount * exchrate/10000","exchdebitamount")
                .addField("creditamount * exchrate/10000","exchcreditamount");

        // 两个金额相加
        dataSet = dataSet.addField("exchdebitamount + exchcreditamount","amount_set")
                .groupBy(new String[]{"finorgtype"})
                .sum("amount_set")
                .finish();

        // Rows are sorted by total, largest first. sort_set is then added as a third column, so
        // the layout is finorgtype, amount, sort, as addSortToDataSet expects before it overwrites
        // that column with the rank.
        dataSet = dataSet.orderBy(new String[]{"amount_set desc"})
                .addField("amount_set","sort_set");

        dataSet = addSortToDataSet(dataSet);

        return dataSet;
    }


    /**
     * 按数据来源（银行日记帐/账户流水/直联账户）取收支交易额数据
     *
     */
    public static DataSet getSettlementVolume(Map<String, Object> paramMap, DataSet acctBankDS) {
        // datasource picks the source: bankjournal reads cas_bankjournal, bankbalance reads
        // bei_transdetail, and directconnacct mixes both.
        String datasource = (String) paramMap.get("datasource");
        // 从银行日记帐取
        String bankJournalFiled = "id, accountbank.bankaccountnumber bankaccountnumber, createtime"
                + ", currency, debitamount, creditamount";
        // 从流水表取
        String transDetailFiled = "id, accountbank.bankaccountnumber bankaccountnumber, biztime as createtime"
                + ", currency, debitamount, creditamount";

        // Both field lists give the same columns in the same order, with biztime aliased to
        // createtime, so the union in the directconnacct case lines up.
        DataSet dataset = null;
        // A missing or unknown "datasource" falls to the journal default.
        switch (datasource == null ? "" : datasource) {
            case "bankjournal":
                // 获取过滤器
                QFilter[] bankJournalFilter = initBankJournalQFilter(paramMap);
                // 查询数据
                dataset = QueryServiceHelper.queryDataSet("cas_bankjournal", "cas_bankjournal",
                        bankJournalFiled, bankJournalFilter, null);
                break;
            case "bankbalance":
                // 获取过滤器
                QFilter[] transDetailQFilter = initTransDetailQFilter(paramMap);
                // 查询数据
                dataset = QueryServiceHelper.queryDataSet("bei_transdetail", "bei_transdetail",
                        transDetailFiled, transDetailQFilter, null);
                break;
            case "directconnacct":
                // Accounts come from am_accountbank under the same enable and inneracct conditions
                // as getAcctBankDataSet, and statsinneracct must be present for the unboxing.
                boolean statsInnerAcct = (Boolean) paramMap.get("statsinneracct");

                QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);

                if (!statsInnerAcct) {
                    qFilter.and(new QFilter("inneracct", "=", 0L));
                }

                // 从账户表中筛选出来银行是直联的 , 装ID
                DynamicObjectCollection acctColls = QueryServiceHelper.query("am_accountbank","id,finorgtype,issetbankinterface",new QFilter[]{qFilter});
                List<Long> directIds = new ArrayList();
                List<Long> noDirectIds = new ArrayList();
                for (DynamicObject acct : acctColls) {
                    Long id = acct.getLong("id");
                    String finorgtype = acct.getString("finorgtype");
                    boolean issetbankinterface = acct.getBoolean("issetbankinterface");
                    // An account counts as direct when finorgtype is "1" or "3" or
                    // issetbankinterface is set. Direct accounts are read from transaction details
                    // and the rest from the journal, so each account lands in exactly one list.
                    if ("1".equals(finorgtype) || "3".equals(finorgtype) || issetbankinterface ) {
                        directIds.add(id);
                    }else {
                        noDirectIds.add(id);
                    }
                }
                // The journal filters gain an accountbank in noDirectIds condition, added as
                // another array element alongside the date, currency and org filter.
                QFilter[] normalFilter = initBankJournalQFilter(paramMap);
                List<QFilter> normalFilterList = new ArrayList<>();
                normalFilterList.addAll(Arrays.asList(normalFilter));
                normalFilterList.add(new QFilter("accountbank","in",noDirectIds));
                DataSet journalDS = QueryServiceHelper.queryDataSet("cas_bankjournal", "cas_bankjournal",
                        bankJournalFiled, normalFilterList.toArray(new QFilter[0]), null);

                // The transaction detail filters likewise gain an accountbank in directIds
                // condition.
                QFilter[] transDetailFilter = initTransDetailQFilter(paramMap);
                List<QFilter> transDetailFilterList = new ArrayList<>();
                transDetailFilterList.addAll(Arrays.asList(transDetailFilter));
                transDetailFilterList.add(new QFilter("accountbank","in",directIds));
                DataSet transDetailDS = QueryServiceHelper.queryDataSet("bei_transdetail", "bei_transdetail",
                        transDetailFiled, transDetailFilterList.toArray(new QFilter[0]), null);

                // union appends the transaction detail rows after the journal rows.
                dataset = journalDS.union(transDetailDS);

                break;
            // Covers null, empty and unknown datasource values and behaves like bankjournal.
            default:
                // 默认从银行日记帐取
                QFilter[] bankJournalFilter2 = initBankJournalQFilter(paramMap);
                // 查询数据
                dataset = QueryServiceHelper.queryDataSet("cas_bankjournal", "cas_bankjournal",
                        bankJournalFiled, bankJournalFilter2, null);
        }

        return dataset;
    }

    /**
     * 获取授信额度按金融机构类别维度算指标DS（header + entry）
     */
    public static DataSet getCreditLimitDataSet(QFilter[] qFilters,Map<String, Object> paramMap, DataSet allBankDS) {

        // Credit lines carry their bank; the bank column uses the same category-or-name rule as
        // the account query.
        String creditLimitFiled = "id, totalamt, currency, bank.id bankid, case when bank.bank_cate.name is null"
                + " then bank.name else bank.bank_cate.name end as bank";

        // 查询数据
        DataSet creditLimitDS = QueryServiceHelper.queryDataSet("creditlimit", "cfm_creditlimit",
                creditLimitFiled, qFilters, null);

        //---------- Test ----------
        //打印出数据
        Iterator<Row> iter11 = creditLimitDS.copy().iterator();
        while (iter11.hasNext()){
            Row row = iter11.next();
            System.out.println(row);
        }//---------- Test ----------

        // The inner join with allBankDS drops lines whose bank is not an enabled institution, and
        // adds finorgtype.
        DataSet creditLimitJoinBankDS = creditLimitDS.copy().join(allBankDS, JoinType.INNER).on("bankid", "bankid")
                .select(creditLimitDS.getRowMeta().getFieldNames(),new String[]{"finorgtype"}).finish();

        // Rates are looked up for the currencies of the unjoined credit lines, a superset of those
        // left after the join, so the LEFT join below finds a rate for each row.
        DataSet exchangeRateDataSet  = getExchRateDataSet(creditLimitDS,paramMap,"totalamt");

        DataSet dataSet = creditLimitJoinBankDS.copy().join(exchangeRateDataSet,JoinType.LEFT)
                .on("currency", "currency")
                .select(creditLimitJoinBankDS.getRowMeta().getFieldNames(), new String[] {"exchrate"})
                .finish();
        // totalamt is converted and scaled to ten thousands like the other indicators, then summed
        // per finorgtype.
        dataSet = dataSet.addField("totalamt * exchrate/10000","amount_credit")
                .groupBy(new String[]{"finorgtype"})
                .sum("amount_credit")
                .finish();

        // Same ranking layout as the other indicators: finorgtype, amount_credit, then
        // sort_credit, which will hold the rank.
        dataSet = dataSet.orderBy(new String[]{"amount_credit desc"})
                .addField("amount_credit","sort_credit");

        dataSet = addSortToDataSet(dataSet);

        return dataSet;

    }

    /**
     * 获取贷款按金融机构类别维度算指标DS（header + entry）
     */
    public static DataSet getLoanDataSet(QFilter[] qFilters,Map<String, Object> paramMap, DataSet allBankDS) {

        // creditor supplies both bankid and bank; lendernature is read so that rows can be
        // filtered below.
        String loanFiled = "id, amount, currency, creditor bankid, creditor bank, lendernature";

        // 查询数据
        DataSet loanDS = QueryServiceHelper.queryDataSet("loancontractbill", "cfm_loancontractbill",
                loanFiled, qFilters, null);
        // Keeps only loans whose lender nature is outgroup.
        loanDS = loanDS.where("lendernature = 'outgroup'");

        //---------- Test ----------
        //打印出数据
        Iterator<Row> iter11 = loanDS.copy().iterator();
        while (iter11.hasNext()){
            Row row = iter11.next();
            System.out.println(row);
        }//---------- Test ----------

        // Rates are taken before the bank join, from all the remaining loans.
        DataSet exchRateDataSet = getExchRateDataSet(loanDS,paramMap,"amount");

        // The inner join drops loans whose creditor is not in allBankDS.
        DataSet loanDsBank = loanDS.copy().join(allBankDS, JoinType.INNER).on("bankid", "bankid")
                .select(loanDS.getRowMeta().getFieldNames(),new String[]{"finorgtype"}).finish();

        DataSet dataSet = loanDsBank.copy().join(exchRateDataSet,JoinType.LEFT)
                .on("currency", "currency")
                .select(loanDsBank.getRowMeta().getFieldNames(), new String[] {"exchrate"})
                .finish();
        dataSet = dataSet.addField("amount * exchrate/10000","amount_loan")
                .groupBy(new String[]{"finorgtype"})
                .sum("amount_loan")
                .finish();

        dataSet = dataSet.orderBy(new String[]{"amount_loan desc"})
                .addField("amount_loan","sort_loan");

        dataSet = addSortToDataSet(dataSet);

        return dataSet;

    }

    /**
     * 获取应付票据按金融机构类别维度算指标DS（header + entry）
     */
    public static DataSet getPayableBillDataSet(QFilter[] qFilters,Map<String, Object> paramMap, DataSet acctBankDS) {

        // The drawer account's number is the key for joining to acctBankDS.
        String payableBillFiled = "id, draweraccount.bankaccountnumber bankaccountnumber, createtime, currency"
                + ", amount";

        // 查询数据
        DataSet payableBillDS = QueryServiceHelper.queryDataSet("payablebill", "cdm_payablebill",
                payableBillFiled, qFilters, null);

        //---------- Test ----------
        //打印出数据
        Iterator<Row> iter1 = payableBillDS.copy().iterator();
        while (iter1.hasNext()){
            Row row = iter1.next();
            System.out.println(row);
        }//---------- Test ----------

        // The inner join keeps bills drawn on an account present in acctBankDS, and adds
        // finorgtype.
        DataSet joinDataSet = payableBillDS.copy().join(acctBankDS,JoinType.INNER).on("bankaccountnumber", "bankaccountnumber")
                .select(payableBillDS.getRowMeta().getFieldNames(),new String[]{"finorgtype"}).finish();

        DataSet exchRateDataSet = getExchRateDataSet(joinDataSet,paramMap,"amount");

        DataSet dataSet = joinDataSet.copy().join(exchRateDataSet,JoinType.LEFT)
                .on("currency", "currency")
                .select(joinDataSet.getRowMeta().getFieldNames(), new String[] {"exchrate"})
                .finish();

        // Each bill's amount is converted, divided by 10000 and summed per finorgtype into
        // amount_acc.
        dataSet = dataSet.addField("amount * exchrate/10000","amount_acc")
                .groupBy(new String[]{"finorgtype"})
                .sum("amount_acc")
                .finish();

        dataSet = dataSet.orderBy(new String[]{"amount_acc desc"})
                .addField("amount_acc","sort_acc");

        dataSet = addSortToDataSet(dataSet);

        return dataSet;

    }

    /**
     * 获取应付承兑汇票按金融机构类别维度算指标DS（header + entry）
     */
    public static DataSet getDrafttradeBillDataSet(QFilter[] qFilters,Map<String, Object> paramMap, DataSet acctBankDS) {

        // The draft's bank account number links it to acctBankDS for finorgtype.
        String drafttradeBillFiled = "id, amount, currency"
                + ", bankaccount.bankaccountnumber bankaccountnumber";
        // 查询数据
        DataSet drafttradeBillDS = QueryServiceHelper.queryDataSet("drafttradebill", "cdm_drafttradebill",
                drafttradeBillFiled, qFilters, null);

        DataSet joinDataSet = drafttradeBillDS.copy().join(acctBankDS,JoinType.INNER).on("bankaccountnumber", "bankaccountnumber")
                .select(drafttradeBillDS.getRowMeta().getFieldNames(),new String[]{"finorgtype"}).finish();

        DataSet exchRateDataSet = getExchRateDataSet(joinDataSet,paramMap,"amount");

        DataSet dataSet = joinDataSet.copy().join(exchRateDataSet,JoinType.LEFT)
                .on("currency", "currency")
                .select(joinDataSet.getRowMeta().getFieldNames(), new String[] {"exchrate"})
                .finish();

        // Drafts are converted and scaled the same way, then totalled per finorgtype into
        // amount_dis.
        dataSet = dataSet.addField("amount * exchrate/10000","amount_dis")
                .groupBy(new String[]{"finorgtype"})
                .sum("amount_dis")
                .finish();

        dataSet = dataSet.orderBy(new String[]{"amount_dis desc"})
                .addField("amount_dis","sort_dis");
        dataSet = addSortToDataSet(dataSet);

        return dataSet;

    }


    /**
     * 给ds添加rank字段
     */
    public static DataSet addSortToDataSet(DataSet dataSet){
        // Iterating consumes the incoming DataSet, so the caller must not read it again; the built
        // set reuses its row meta.
        Algo algo = Algo.create("addSort");
        DataSetBuilder datasetBuilder = algo.createDataSetBuilder(dataSet.getRowMeta());
        int i = 1;
        // Assumes exactly three columns in the order finorgtype, amount, sort placeholder. With
        // input already sorted descending, totals 300, 200 and 100 get ranks 1, 2 and 3.
        while (dataSet.hasNext()) {
            Object[] rowData = new Object[3];
            Row row = dataSet.next();
            // The type is copied as a string and the amount as it is. The third is replaced by the rank.
            rowData[0] = row.getString(0);
            rowData[1] = row.get(1);
            // i starts at 1 and rises once per row, so tied totals still get distinct ranks, in
            // the order orderBy left them.
            rowData[2] = i;
            i++;
            datasetBuilder.append(rowData);
        }
        dataSet = datasetBuilder.build();
        return dataSet;
    }

    /**
     * Builds a two-column set of currency and exchrate, one row per distinct currency in dataSet,
     * holding the rate into the report currency from the chosen rate table.
     */
    public static DataSet getExchRateDataSet(DataSet dataSet,Map<String, Object> paramMap ,String exFiled) {

        // Grouping on currency and summing exFiled into a column named exchrate serves only to get
        // the distinct currencies with a two-column meta; those sums are replaced by rates below.
        DataSet currencySet = dataSet.copy()
                .groupBy(new String[]{"currency"})
                .sum(exFiled,"exchrate")
                .finish();

        TmcOrgDataHelper.getCurrentOrgId();
        // Rates are taken as of the current moment, not as of the report period.
        Date today = new Date();

        Algo algo = Algo.create("getExchRate");
        DataSetBuilder datasetBuilder = algo.createDataSetBuilder(currencySet.getRowMeta());

        //获取折算币
        Long reportCurrencyId = ((DynamicObject)paramMap.get("filter_statcurrency")).getLong("id");

        // filter_statcurrency and exratetable must both be present in paramMap; each is read as a
        // DynamicObject for its id.
        Long exRateTableId = ((DynamicObject) paramMap.get("exratetable")).getLong("id");

        //查询DS里面币种 对折算币的汇率
        BigDecimal tempRate = null;
        Object[] rowData = null;
        Row row = null;
        Long currency = null;

        while (currencySet.hasNext()) {
            rowData = new Object[2];
            row = currencySet.next();

            currency = row.getLong("currency");

            // Looks up the rate from this currency to the report currency in the given table.
            tempRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, currency, reportCurrencyId, today);

            rowData[0] = currency;
            // When no rate comes back, 1 is used, so that currency's amounts are summed
            // unconverted.
            if(!EmptyUtil.isEmpty(tempRate)) {
                rowData[1] = tempRate;
            }else {
                rowData[1] = BigDecimal.ONE;
            }
            datasetBuilder.append(rowData);
        }
        DataSet exchRateDataSet = datasetBuilder.build();
        return exchRateDataSet;
    }


    /**
     * 组织过滤器，按照查询方式（指定组织/组织视图）构建过滤条件
     *
     */
    public static QFilter initOrgFilter(Map<String, Object> paramMap,String orgProp) {
        // Starts as an empty list, and is returned that way in org-view mode when no view is
        // chosen.
        List<Long> orgIds = new ArrayList(10);
        Long userId = RequestContext.get().getCurrUserId();
        String formId = (String)paramMap.get("formid");
        String appId = (String)paramMap.get("appid");
        String queryWay = (String)paramMap.get("filter_queryway");
        // Org-view mode: with no orgs picked, every org the user may see under the view is used;
        // with orgs picked, those orgs plus their subordinates in the view are used.
        if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
            DynamicObject orgView = (DynamicObject)paramMap.get("filter_orgview");
            if (EmptyUtil.isNoEmpty(orgView)) {
                orgIds = (List)paramMap.get("filter_org");
                if (EmptyUtil.isEmpty(orgIds)) {
                    orgIds = TmcOrgDataHelper.getAuthorizedAndSubordinateOrgByView(orgView.getLong("id"), userId, appId, formId, "47150e89000000ac", true, true);
                } else {
                    orgIds = TmcOrgDataHelper.getAllSubordinateOrgs(orgView.getLong("id"), orgIds, true, true);
                }
            }
        } else {
            // Direct mode: the picked orgs are used, or, when none are picked, the user's
            // authorized bank orgs.
            orgIds = (List)paramMap.get("filter_org");
            if (EmptyUtil.isEmpty(orgIds)) {
                orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, formId, "47150e89000000ac");
            }

            // When filter_isincludelower is true, the list is widened to its subordinates under
            // the view whose id is DEFAULTORGVIEWID.
            if (paramMap.containsKey("filter_isincludelower") && (Boolean)paramMap.get("filter_isincludelower")) {
                orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(DEFAULTORGVIEWID, orgIds, true);
            }
        }

        logger.info("有权限的组织id：" + orgIds);
        // orgProp names the entity's org field, org or company depending on the caller.
        return new QFilter(orgProp, "in", orgIds);
    }


}
