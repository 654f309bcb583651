/*
 * Builds the financial-liability cost report: for each ordinary loan, syndicated share, bond
 * investor or finance-lease row in scope, it works out the daily average balance and the interest
 * accrued between the start and cutoff dates, then groups the rows by the chosen statistic
 * dimension and adds averages. queryDataSet stores the dimension in statdim. getBillDataSet loads
 * the bills, nets out repayments made up to the cutoff, computes daily balances in memory and
 * fetches each bill's interest from a remote service. groupByStatdimAndCalSum sums by dimension
 * and stores the grouping columns in groupFields. The overrides read statdim and groupFields, so
 * they depend on queryDataSet having run first. reDealResultDataSet finishes the rows, rebuilding
 * a creditor tree with subtotals for the textcreditor dimension.
 */
package kd.tmc.mon.report.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.report.helper.MonReportHelper;
import kd.tmc.mon.report.helper.costcalbean.LoanCalResult;
import kd.tmc.mon.report.helper.costcalbean.LoanInfo;
import kd.tmc.mon.report.helper.costcalbean.RepayInfo;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 金融负债成本测算--数据插件.
 */
public class FinCostCalDataListPlugin extends AbstractTmcTreeReportDataPlugin {
    private static final Log logger = LogFactory.getLog(FinCostCalDataListPlugin.class);

    private static final String LOANTYPE_CFM = "cfm";  //贷款类型值，字典

    /**
     * Loan-type value that marks a syndicated row; repayAmout and the repayment queries use it to
     * pick repayments that are matched to one bank.
     */
    private static final String LOANTYPE_SL = "sl";
    /**
     * Loan-type value for bond rows; repayAmout matches a bond repayment to the investor when the
     * repayment carries a creditor id.
     */
    private static final String LOANTYPE_BOND = "bond";
    /**
     * Selector looked for in the comma-separated filter_data option; getLoandBillDs checks it
     * together with LOANTYPE_CFM (ordinary plus syndicated loans) and LOANTYPE_FL (finance
     * leases).
     */
    private static final String LOANTYPE_BDIM = "bdim";
    private static final String LOANTYPE_FL = "fl";
    /**
     * 报表资金计算统计维度
     */
    private String statdim;

    /**
     * 贷款单取值
     */
    private static final String LONA_FIELDS =
            "id,org,org.name orgname,currency,currency.name currencyname,loanrate,bizdate,loantype,creditortype,"
                    + "id entryid,case when creditor >0  then creditor else id end as creditor,"
                    + "textcreditor,drawamount, 1 radio";

    /**
     * 银团贷款单取值
     */
    private static final String SL_FIELDS =
            "id,org,org.name orgname,currency,currency.name currencyname,loanrate,bizdate,loantype,creditortype,"
                    + "banksyndicate_entry.id entryid,case when banksyndicate_entry.e_bank >0  then banksyndicate_entry.e_bank else banksyndicate_entry.id end as creditor,"
                    + "banksyndicate_entry.e_bank.name textcreditor,banksyndicate_entry.e_shareamount drawamount,"
                    + "banksyndicate_entry.e_shareamount/drawamount radio";

    /**
     * 债券取值
     */
    private static final String BOND_FIELDS =
            "id,org,org.name orgname,currency,currency.name currencyname,loanrate,bizdate,loantype,"
                    + "investor_entry.e_investortype as creditortype,investor_entry.id entryid,case when investor_entry.e_investorid >0 then investor_entry.e_investorid else investor_entry.id end as creditor,"
                    + "investor_entry.e_investorname textcreditor,investor_entry.e_investamount drawamount,"
                    + "investor_entry.e_investamount/drawamount radio";

    /**
     * 分组字段
     */
    private String[] groupFields;


    /**
     * Reads the statistic dimension into statdim before anything else, because
     * groupByStatdimAndCalSum and the overrides branch on it. When no bill row survives, a
     * one-column empty set holding only orgname is returned instead of a grouped one.
     */
    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        statdim = (String) paramMap.get("filter_statdim");
        DataSet dataSet =  getBillDataSet(paramMap);
        if(EmptyUtil.isEmpty(dataSet)||dataSet.isEmpty()){
            RowMeta rowMeta = new RowMeta(new String[]{"orgname"} , new DataType[]{DataType.StringType});
            return  Algo.create("cfm_loanbill_repay_cal").createDataSetBuilder(rowMeta).build();
        }

        return groupByStatdimAndCalSum(dataSet);
    }

    /**
     * 添加折算汇率
     */
    @Override
    protected DataSet addExchangeRateAndCurrencyUnit(DataSet bizDataSet, Map<String, Object> paramMap) {
        // Lets the superclass add the converted _report amounts. In tile display mode it then
        // regroups on the stored grouping columns, so rows that differed only in original currency
        // merge into one and their converted balance and interest are summed. Currency stays in
        // the key only for the currency dimension; with statdim orgname, a CNY row and a USD row
        // for the same org collapse into one.
        DataSet dataSet =  super.addExchangeRateAndCurrencyUnit(bizDataSet,paramMap);
        String showType = (String) paramMap.get("filter_showttype");
        if("tile".equals(showType)){
            // A local variable shadows the field, so the stored groupFields array is left intact
            // for groupFields().
            String [] groupFields = this.groupFields;
            if(!"currency".equals(statdim)){
                groupFields = Arrays.stream(this.groupFields).filter(e->!"currency".equals(e)).toArray(String[]::new);
            }
            dataSet = dataSet.groupBy(groupFields)
                    .sum("daybalance_report")
                    .sum("totalinstamt_report")
                    .finish();
        }

        return dataSet;
    }


    /**
     * 将合计行信息添加到报表Df中
     *
     * @param bizDs 业务数据集
     * @return 最终数据集
     */
    @Override
    protected DataSet addSumRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        // Reads the dimension from paramMap rather than the field. For textcreditor the superclass
        // sum row is skipped, because dealCreditDataSet adds its own per-type subtotals and grand
        // total.
        String statdim = (String) paramMap.get("filter_statdim");
        if("textcreditor".equals(statdim)){
           return bizDs;
        }
        return super.addSumRowDataSet(bizDs,paramMap);
    }

    /**
     * 补充平均信息，并将折算后的金额字段转为报表字段
     *
     * @param dataSet
     * @param queryParam
     */
    @Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        // Empty input is passed through unchanged, with no average columns added.
        if(EmptyUtil.isEmpty(dataSet)||dataSet.isEmpty()){
            return dataSet;
        }
        Map<String, Object> paramMap = transQueryParam(queryParam);
        if("textcreditor".equals(statdim)){
            // The superclass tree and sum columns are dropped so dealCreditDataSet can rebuild
            // them as a creditor hierarchy with its own rowid, pid, sumlevel and statcurrency
            // values.
            dataSet = dealCreditDataSet(dataSet.removeFields("sumlevel","statcurrency","rowid","pid","level"),paramMap);
        }
        // 计算其余信息
        dataSet = calOtherAveInfo(dataSet,paramMap);
        // Converted fields are renamed back to the names the report columns use: daybalance_report
        // becomes daybalance, totalinstamt_report becomes totalinstamt and statcurrency becomes
        // tarcurrency. Every other column, including the averages, passes through unchanged.
        List<String>fieldList = Arrays.stream(dataSet.getRowMeta().getFieldNames())
                .filter(e->!"daybalance_report".equals(e)&&!"totalinstamt_report".equals(e)&&!"statcurrency".equals(e)).collect(Collectors.toList());
        fieldList.add("daybalance_report as daybalance");
        fieldList.add("totalinstamt_report as totalinstamt");
        fieldList.add("statcurrency as tarcurrency");

        return dataSet.select(fieldList.toArray(new String[0]));

    }

    @Override
    protected List<String> orinalAmountField(){
        // Original-currency amounts summed in groupByStatdimAndCalSum; sumAmountFields lists their
        // converted _report counterparts.
        return Arrays.asList("daybalance","totalinstamt");
    }

    @Override
    protected boolean isNeedOrgTree() {
        // An organisation tree is built only when the report is grouped by organisation name.
        return "orgname".equals(statdim);
    }

    /**
     * 计算合计字段集合
     *
     * @return
     */
    @Override
    public List<String> sumAmountFields() {
        // Converted amounts that are summed in tile regrouping and in sum rows.
        return Arrays.asList("daybalance_report", "totalinstamt_report");
    }

    /**
     * 取合计行 名称字段
     *
     * @return
     */
    @Override
    public String sumNameField() {
        // Maps the dimension to the column that carries the sum-row label. textcreditor and any
        // other value fall through to an empty string; statdim must already have been set by
        // queryDataSet.
        String sumNameField = "";
        switch (statdim) {
            case "orgname":
                sumNameField = "orgname";
                break;
            case "currency":
                sumNameField = "currencyname";
                break;
            case "creditororg":
                sumNameField = "textcreditor";
                break;
            default: break;
        }
        return sumNameField;
    }

    /**
     * 取业务 数据集中的组织属性
     *
     * @return
     */
    @Override
    public Pair<String, String> getBizAndReportOrgProp() {
        // org is the organisation column in the business rows, and orgname is its label column in
        // the report.
        return Pair.of("org", "orgname");
    }

    /**
     * 获取全部的分组字段
     *
     * @return
     */
    @Override
    public List<String> groupFields() {
        // Copies the stored grouping columns into a mutable list and drops currency unless the
        // dimension is currency, the same rule addExchangeRateAndCurrencyUnit applies in tile
        // mode.
        List<String> groupFields = Arrays.stream(this.groupFields).collect(Collectors.toList());
        if (!"currency".equals(statdim)){
            groupFields.remove("currency");
        }
        return groupFields;
    }

    /**
     * 调整列隐藏状态
     *
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // Every column is cast to ReportColumn, so each entry in the list must be one.
        for (AbstractReportColumn column : columns) {
            ReportColumn rColumn = (ReportColumn) column;
            String fieldKey = rColumn.getFieldKey();
            // orgname and textcreditor stay visible under creditororg, which shows both, or when
            // they are the dimension itself. currencyname shows only for the currency dimension.
            // The currency id column is hidden under creditororg and under every dimension other
            // than currency.
            switch(fieldKey){
                case "orgname":
                case "textcreditor":
                    if (!"creditororg".equals(statdim)&&!fieldKey.equals(statdim)){
                        rColumn.setHide(true);
                    }
                    break;
                case "currencyname":
                    if (!"currency".equals(statdim)){ rColumn.setHide(true); }break;
                case "currency":
                    if ("creditororg".equals(statdim)||!fieldKey.equals(statdim)){rColumn.setHide(true);}
            }
        }
        return columns;
    }

    /**
     * 获取指定范围内的单据按币种、组织等计算综合成本的原始数据集
     *
     * @param paramMap 查询参数
     * @return 数据结果集
     */

    private DataSet getBillDataSet(Map<String, Object> paramMap) {
        // The order of steps matters. Bills are loaded, notrepayamount is seeded from drawamount,
        // and repayments up to the cutoff are subtracted to give the amount still owed at the
        // cutoff. Only then are repayments narrowed for the daily-balance step. Daily balances are
        // computed before the interest call, both are merged back per entry row, and rows without
        // a positive daily balance are dropped.
        Date startDate = (Date) paramMap.get("filter_startdate");
        Date endDate = (Date) paramMap.get("filter_cutoffdate");
        //先获取单据,银团的综合成本算法：单据partion 占比，  针对银团型贷款公式中的“融资金额” = 给全部的银行的额度
        QFilter loanFilter = getLoanBillFilter(paramMap);
        String filterData = (String) paramMap.get("filter_data");
        DataSet loanBillDs = getLoandBillDs(loanFilter, filterData, paramMap);
        // No bill rows, or no loan kind selected in filter_data, gives the helper's empty data
        // set.
        if (loanBillDs == null||loanBillDs.isEmpty()) {
            return  MonReportHelper.createEmptyDs();
        }
        // Adds notrepayamount as a copy of drawamount; getloanBillBalanceDs then lowers it by the
        // repayments.
        loanBillDs = loanBillDs.copy().addField("drawamount","notrepayamount");
        DataSet repaymentDs = getRepaymentDs(loanBillDs, startDate);// 还款单
        loanBillDs = getloanBillBalanceDs(loanBillDs, repaymentDs, endDate);
        // After the balance step has used every repayment up to the cutoff, repayments dated
        // before the start date are removed. An earlier repayment only lowers the amount owed,
        // while a repayment inside the period is added back in getbAmt, weighted by the days it
        // was still owed.
        repaymentDs =repaymentDs!=null?repaymentDs.filter("to_char(repaydate, 'yyyyMMdd')>=" + DateUtils.formatString(startDate, "yyyyMMdd")):repaymentDs;
        List<LoanInfo> loanInfos = getLoanInfos(loanBillDs, startDate, endDate);
        List<RepayInfo> repayInfos = getRepayInfos(repaymentDs);
        // calInstTotalAmt fills this list in place.
        List<LoanCalResult> loanCalResults = new ArrayList<>();
        //计算日均余额
        calDayBalanceAmt(loanInfos, repayInfos);
        //计算本期计息总额
        calInstTotalAmt(startDate, endDate, loanCalResults,loanInfos);
        return resultReCombine2DateSet(loanBillDs,loanCalResults).filter("daybalance>0");

    }

    /**
     * 剩余未还金额
     *
     * @param loanBillDs
     * @return
     */
    private DataSet getloanBillBalanceDs(DataSet loanBillDs, DataSet repaymentDs, Date endDate) {
        // Without any repayments, the drawn amount stays as notrepayamount.
        if(repaymentDs==null){
            return  loanBillDs;
        }
        // Only repayments dated on or before the cutoff reduce the balance; dates are compared as
        // yyyyMMdd text, which sorts in the same order as the dates.
        DataSet beforeEndRepayDs = repaymentDs.copy().filter("to_char(repaydate, 'yyyyMMdd')<=" +
                DateUtils.formatString(endDate, "yyyyMMdd"));
        // If nothing was repaid by the cutoff, the bills come back unchanged.
        if(beforeEndRepayDs.isEmpty()){
            return  loanBillDs;
        }
        //只取s_确定还款银行，共享的还款
        DataSet repayGroupDs = beforeEndRepayDs.copy().filter("loantype='sl' or isbuyback")
                .groupBy(new String[]{"loanid", "creditorid"})
                .sum("repayamt").finish();

        // Syndicated and buyback repayments name a creditor. They are summed per loan and creditor
        // and subtracted only from the row whose id and creditor key match.
        if(!repayGroupDs.isEmpty()){
            loanBillDs =  loanBillDs.leftJoin(repayGroupDs).on("id","loanid").on("creditor","creditorid")
                    .select(loanBillDs.getRowMeta().getFieldNames(), new String[]{"repayamt"}).finish()
                    .updateField("notrepayamount", "case when repayamt!=null then notrepayamount-repayamt else notrepayamount end")
                    .removeFields("repayamt");
        }
        // 专项只取非s_
        DataSet repayamtGroupDs =   beforeEndRepayDs.filter("loantype!='sl' and !isbuyback")
                .groupBy(new String[]{"loanid"}).sum("repayamt").finish();

        // Other repayments name no creditor, so they are spread over the loan's rows by each row's
        // share of the loan's remaining amount. Example: rows still owing 600 and 400 and a
        // repayment of 500 give radio 0.6 and 0.4 and end at 300 and 200. This step overwrites
        // radio on every row with that share, and calDayBalanceAmt and repayAmout later use it.
        if(!repayamtGroupDs.isEmpty()){
            // Each loan's total remaining amount across its rows, attached to every row as
            // sumamount.
            DataSet notrepayAmountDs  = loanBillDs.groupBy(new String[]{"id"}).sum("notrepayamount").finish();
            loanBillDs = loanBillDs.leftJoin(notrepayAmountDs).on("id","id")
                    .select(loanBillDs.getRowMeta().getFieldNames(), new String[]{"notrepayamount sumamount"}).finish();
            loanBillDs =   loanBillDs.leftJoin(repayamtGroupDs).on("id","loanid")
                    .select(loanBillDs.getRowMeta().getFieldNames(), new String[]{"repayamt"}).finish()
                    .updateField("radio", "case when sumamount>0 then notrepayamount/sumamount else 0 end")
                    .updateField("notrepayamount", "case when repayamt!=null then notrepayamount-repayamt*radio else notrepayamount end")
                    .removeFields("repayamt","sumamount");
        }
        // Balances pushed below zero by the deductions are clamped to zero.
        return loanBillDs.updateField("notrepayamount", "case when notrepayamount>0 then notrepayamount else 0 end");
    }

    /**
     * Unions the bill sources selected in filter_data, each with its own creditor-type and
     * creditor filter from MonReportHelper, so every branch yields the same columns, including id,
     * entryid, creditor, drawamount and radio. Returns null when none of the three selectors is
     * present; otherwise rows without a positive drawamount are dropped.
     */
    private DataSet getLoandBillDs(QFilter loanFilter, String filterData, Map<String, Object> paramMap) {
        String creditorTypes = (String) paramMap.get("filter_creditortype");
        // filter_data must not be null; empty items produced by doubled commas are ignored.
        Set<String> datas = Arrays.stream(filterData.split(",")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        DataSet loanBillAllDs = null;
        // 融资型贷款
        if(datas.contains(LOANTYPE_CFM)){
            QFilter loan_filter = MonReportHelper.getCreditortypeFilter(loanFilter.copy(),creditorTypes,"");
            QFilter creditorFilter = MonReportHelper.getCreditorFilter(paramMap,"");
            // Ordinary loans give one row per bill with radio 1, and a bill without a creditor
            // uses its own id as the creditor key.
            DataSet loanBillDs = QueryServiceHelper.queryDataSet("cfm_loanbill_costcal_loan", "cfm_loanbill",
                    LONA_FIELDS,
                    new QFilter[]{loan_filter,creditorFilter},null);
            // 银团型贷款
            QFilter sl_Filter = MonReportHelper.getCreditortypeFilter(loanFilter.copy(),creditorTypes,"sl");
            QFilter slCreditorFilter = MonReportHelper.getCreditorFilter(paramMap,"sl");
            // Syndicated loans give one row per participating bank, with that bank's share amount
            // as drawamount and the share divided by the bill's drawamount as radio.
            DataSet slLoanBillDs = QueryServiceHelper.queryDataSet("cfm_loanbill_costcal_sl", "cfm_loanbill",
                    SL_FIELDS,
                    new QFilter[]{sl_Filter,slCreditorFilter  },null);
            loanBillAllDs = loanBillDs.union(slLoanBillDs);
        }
        // 债券型贷款
        if(datas.contains(LOANTYPE_BDIM)){
            QFilter bondFilter = MonReportHelper.getCreditortypeFilter(loanFilter.copy(),creditorTypes,"bond");
            QFilter bondCreditorFilter = MonReportHelper.getCreditorFilter(paramMap,"bond");
            // Bonds come from a separate entity and give one row per investor, with the investor
            // type as creditortype.
            DataSet bondLoanBillDs = QueryServiceHelper.queryDataSet("cfm_loanbill_costcal_bond", "cfm_loanbill_bond",
                    BOND_FIELDS,
                    new QFilter[]{bondFilter , bondCreditorFilter},null);

            loanBillAllDs = loanBillAllDs!=null?loanBillAllDs.union(bondLoanBillDs):bondLoanBillDs;
        }
        // 融资租赁型贷款
        if(datas.contains(LOANTYPE_FL)){
            QFilter fl_filter = MonReportHelper.getCreditortypeFilter(loanFilter.copy(),creditorTypes,"finlease");
            QFilter finleaseCreditorFilter = MonReportHelper.getCreditorFilter(paramMap,"finlease");
            // Finance leases use the loan bill entity and the ordinary loan columns, filtered
            // under the finlease creditor key.
            DataSet flBillDs = QueryServiceHelper.queryDataSet("cfm_loanbill_costcal_fl", "cfm_loanbill",
                    LONA_FIELDS,
                    new QFilter[]{fl_filter , finleaseCreditorFilter},null);
            loanBillAllDs = loanBillAllDs!=null?loanBillAllDs.union(flBillDs):flBillDs;
        }
        return loanBillAllDs !=null?loanBillAllDs.filter("drawamount>0"):loanBillAllDs;
    }

    /**
     * 按统计维度+币种分组,统计
     */
    private DataSet groupByStatdimAndCalSum(DataSet dataSet) {
        // Picks the grouping columns for the dimension and stores them in groupFields for the
        // later overrides; orgname and any unlisted value use the organisation columns. Daily
        // balance and interest are summed per group, and the rows are sorted by the same columns.
        groupFields = new String[]{"org","orgname","currency"};
        if ("textcreditor".equals(statdim)) {
            groupFields = new String[]{"creditortype","creditor","textcreditor","currency"};
        } else if ("currency".equals(statdim)) {
            groupFields = new String[]{"currency","currencyname"};
        }else if("creditororg".equals(statdim)){
            groupFields =  new String[]{"creditortype","textcreditor","creditor","org","orgname","currency"};

        }
        return dataSet.groupBy(groupFields).sum("daybalance").sum("totalinstamt").finish().orderBy(groupFields);
    }


    /**
     * Returns the statistic currency's id as text so it can be added as a constant column;
     * filter_statcurrency must be present.
     */
    private String getTarCurrencyId(Map<String, Object> paramMap){
        DynamicObject currency = (DynamicObject) paramMap.get("filter_statcurrency");
        return String.valueOf(currency.getLong("id"));
    }

    /**
     * Builds the creditor hierarchy for the textcreditor dimension. Bank rows are hung under their
     * bank category, and non-bank and settlement-centre rows under their institution type, with
     * each parent summing its children. Per-type subtotal rows and a grand total row are then
     * added, and the rows are ordered by type.
     */
    private DataSet dealCreditDataSet(DataSet oriDataSet,Map<String, Object> paramMap) {
        // rowid starts as the creditor id and pid as 0, so every row is top-level until a parent
        // is found.
        oriDataSet = oriDataSet.addFields(new String[]{"0", "creditor","0"},new String[]{"isgroupnode", "rowid" ,"pid"});
        DataSet bankDs = oriDataSet.filter("creditortype='bank'");
        DataSet finorgDs = oriDataSet.filter("creditortype='finorg'");
        DataSet settleCenterDs = oriDataSet.filter("creditortype='settlecenter'");
        // Inner-unit, customer and any other creditor types get no parent nodes; they only receive
        // fresh rowids.
        DataSet otherDs = oriDataSet.filter("creditortype !='bank' and creditortype !='finorg' and creditortype !='settlecenter' ");
        Set<Object> banks = new HashSet<>(16);
        Set<Object> settlecenters = new HashSet<>(16);
        Set<Object> finorgs = new HashSet<>(16);
        // Collects the distinct creditor ids for each financial creditor type; rows with an empty
        // creditor are left out of the lookup.
        for (Row row : oriDataSet.copy()) {
            Long creditor = row.getLong("creditor");
            if (EmptyUtil.isNoEmpty(creditor)) {
                if (CreditorTypeEnum.BANK.getValue().equals (row.get("creditortype"))) {
                    banks.add(creditor);
                } else if (CreditorTypeEnum.FINORG.getValue().equals(row.get("creditortype"))) {
                    finorgs.add(creditor);
                } else if (CreditorTypeEnum.SETTLECENTER.getValue().equals (row.get("creditortype"))) {
                    settlecenters.add(creditor);
                }
            }
        }
        Set<Object> bankTypes = new HashSet<>(16);
        bankTypes.addAll(banks);
        bankTypes.addAll(settlecenters);
        bankTypes.addAll(finorgs);
        // The institution lookup runs only when at least one bank, non-bank or settlement-centre
        // creditor exists.
        if (EmptyUtil.isNoEmpty(bankTypes)) {
            String[] finFileds = new String[]{"creditortype", "creditor", "textcreditor", "daybalance_report", "totalinstamt_report", "isgroupnode", "rowid"};
            DataSet allFinDataSets = QueryServiceHelper.queryDataSet("bd_finorginfo_tree", "bd_finorginfo",
                    "id,name textcreditor,bank_cate,bank_cate.name pcatename ,finorgtype,finorgtype.name ptypename",
                    new QFilter("id", QCP.in, bankTypes).toArray(),"createtime");

            if (EmptyUtil.isNoEmpty(banks)) {
                // Bank rows are left-joined to their institution record and take the bank category
                // as pid and the category name as pname.
                DataSet bankFinDataSet = allFinDataSets.copy().filter(String.format("id in (%s)", getInSqlStr(banks)));
                // 取类别Id
                bankDs = bankDs.join(bankFinDataSet.copy(), JoinType.LEFT).on("creditor", "id")
                        .select(finFileds, new String[]{"bank_cate as pid","pcatename pname"}).finish();
                // Each leaf gets a new global id as rowid, so it cannot clash with a parent node
                // whose rowid is the category id.
                bankDs = updateRowId(bankDs);
                // pname is needed only to label the parent nodes, so it is dropped from the leaves
                // before the parents from getParentSumDs are appended.
                bankDs = bankDs.removeFields("pname").union(getParentSumDs(bankDs));
            }

            if(EmptyUtil.isNoEmpty(finorgs)) {
                DataSet noBankFinDataSet = allFinDataSets.copy().filter(String.format("id in (%s)", getInSqlStr(finorgs)));
                // Non-bank institutions are grouped by institution type instead of bank category.
                finorgDs = finorgDs.join(noBankFinDataSet.copy(), JoinType.LEFT).on("creditor", "id")
                        .select(finFileds, new String[]{"finorgtype as pid", "ptypename as pname"}).finish();
                finorgDs = updateRowId(finorgDs);
                finorgDs =finorgDs.removeFields("pname").union(getParentSumDs(finorgDs));
            }
            if(EmptyUtil.isNoEmpty(settlecenters)){
                DataSet centerFinDataSet = allFinDataSets.copy().filter(String.format("id in (%s)", getInSqlStr(settlecenters)));
                // Settlement centres use the same institution-type parent as non-bank
                // institutions.
                settleCenterDs = settleCenterDs.join(centerFinDataSet.copy(), JoinType.LEFT).on("creditor", "id")
                        .select(finFileds, new String[]{"finorgtype as pid", "ptypename as pname"}).finish();
                settleCenterDs = updateRowId(settleCenterDs);
                settleCenterDs = settleCenterDs.removeFields("pname").union(getParentSumDs(settleCenterDs));
            }

        }
        // Other creditor types also get fresh rowids. The same creditor can appear in several
        // rows, for example once per currency, so rowid cannot stay equal to the creditor id.
        otherDs = updateRowId(otherDs);
        DataSet resultDateSet = bankDs.union(finorgDs).union(settleCenterDs).union(otherDs);
        // Every row gets sumlevel 0, a rank for its type and the statistic currency.
        // getOrderFieldSql is called once here, so all rows share one random base.
        resultDateSet = resultDateSet.addFields(new String []{"0",getOrderFieldSql(),getTarCurrencyId(paramMap)},
                new String []{"sumlevel" ,"orderfield","statcurrency"});

        // Subtotals are taken only from rows with pid 0. These include the category parents but
        // not the leaves under them, so amounts already summed into a parent are not counted
        // twice. Each subtotal row is labelled by type through getCaseSql and uses orderfield as
        // its creditor and rowid.
        DataSet subTotalDs = addSubTotalDataSet(resultDateSet.copy().filter("pid=0"),
                Arrays.asList("creditortype","orderfield","statcurrency"),getSumFields(),"textcreditor")
                .select(
                        new String[]
                                { "creditortype",
                                  "orderfield creditor",
                                        getCaseSql(),
                                        "daybalance_report",
                                        "totalinstamt_report",
                                        "0 isgroupnode",
                                        "orderfield  rowid",
                                        "0 pid",
                                        "sumlevel",
                                        "orderfield",
                                        "statcurrency"});

        // Subtotal rows flagged 1 in the inherited sumField column are copied, reset to 0 and
        // given a constant groupFields value of 1. addAllTotalDataSet then folds them all into one
        // grand-total row, which gets a fresh global rowid.
        DataSet temSubTotalDs =  subTotalDs.copy().filter(sumField+ " = 1").updateField(sumField,"0").addField("1","groupFields");
        DataSet allTotalDs = addAllTotalDataSet(temSubTotalDs,getSumFields(),Arrays.asList("groupFields","statcurrency") ,"textcreditor")
                .removeFields("groupFields").updateFields(new String[]{"isgroupnode", "rowid" ,"pid"},
                        new String[]{"0",String.valueOf(DBServiceHelper.genGlobalLongId()),"0"});
        // Sorting on orderfield and then sumlevel keeps each type's rows next to its subtotal,
        // with the types in the order set by getOrderFieldSql. The grand total is appended after
        // the sort, so it stays last.
        return resultDateSet.union(subTotalDs).orderBy(new String[]{"orderfield asc" ,"sumlevel"}).union(allTotalDs);
    }

    /**
     * Sums the leaves that have a parent by pid, name and type, giving one node per parent with
     * the parent id as creditor and rowid, isgroupnode 1 and pid 0. Example: two bank rows under
     * category 7 with balances 300 and 200 give one node 7 with 500.
     */
    private DataSet getParentSumDs(DataSet bankDs) {
        DataSet pidGroupDataSet =  bankDs.copy().filter("pid > 0").
                groupBy(new String[]{"pid","pname","creditortype"}).sum("daybalance_report").sum("totalinstamt_report").finish();
        return pidGroupDataSet.select("creditortype,pid as creditor,pname textcreditor,daybalance_report,totalinstamt_report,1 as isgroupnode,pid rowid,0 pid");
    }

    private DataSet calOtherAveInfo(DataSet dataSet,Map<String, Object> paramMap) {
        Date startDate = (Date) paramMap.get("filter_startdate");
        Date endDate = (Date) paramMap.get("filter_cutoffdate");
        // Uses the same day count as calInstTotalAmt, so the averages match the period passed to
        // the interest call; it is the divisor of every average.
        int diffDays = DateUtils.getDiffDays(startDate, endDate) - 1;
        String []fieldNames = dataSet.copy().getRowMeta().getFieldNames();
        List<String> selectFileds = Arrays.stream(fieldNames).collect(Collectors.toList());
        // 平均每天的计息 = 计息总额 / 计息天数
        selectFileds.add(String.format("totalinstamt_report/%s as  avedayinst",diffDays));
        // averate is interest per thousand of daily balance per day, and aveyaerrate scales it to
        // a yearly percentage over 360 days. Example: interest 9000 on a daily balance of
        // 1,000,000 over 90 days gives averate 9000×1000/(1,000,000×90) = 0.1 and aveyaerrate
        // 0.1/10×360 = 3.6. A zero balance gives 0 for both.
        selectFileds.add(String.format("case when daybalance_report=0 then 0 else totalinstamt_report*1000/(daybalance_report*(%s)) end as averate",diffDays));
        selectFileds.add(String.format("case when daybalance_report=0 then 0 else totalinstamt_report*1000/(daybalance_report*(%s))/10*360 end as aveyaerrate",diffDays));

        // The day count is also added as the days column.
        return dataSet.select(selectFileds.toArray(new String[0])).addField( diffDays+"","days");
    }

    /**
     * 计算每笔融资单本期计息总额
     *
     * @param startDate
     * @param endDate
     * @param loanCalResults
     * @param loanInfoList
     */
    private void calInstTotalAmt(Date startDate, Date endDate, List<LoanCalResult> loanCalResults,List<LoanInfo> loanInfoList) {
        // Appends to the caller's list instead of returning one, so the list from getBillDataSet
        // receives one result per LoanInfo.
        BigDecimal diffDays = new BigDecimal(DateUtils.getDiffDays(startDate,endDate)-1);
        loanCalResults.addAll(batchCalcLoanBillInt(startDate, endDate, diffDays, loanInfoList));
    }

    private List<LoanCalResult> batchCalcLoanBillInt(Date startDate,
                                                     Date endDate,
                                                     BigDecimal diffDays,
                                                     List<LoanInfo> loanInfos) {
        List<LoanCalResult> results = new ArrayList<>(16);
        List<Long> loanBillIds = loanInfos.stream().map(LoanInfo::getId).collect(Collectors.toList());
        // One remote call fetches the period's interest for all bills at once; the map is keyed by
        // bill id.
        Map<Long, IntBillInfo> intBillInfoMap = batchCallInt(loanBillIds,
                startDate,
                endDate);
        for (LoanInfo loanInfo : loanInfos) {
            // Values in the returned map may not arrive as IntBillInfo, so any other non-null
            // object is turned into one by a JSON round trip; a missing entry stays null.
            Object billInfo = intBillInfoMap.get(loanInfo.getId());
            IntBillInfo intBillInfo;
            if(billInfo!=null&&!(billInfo instanceof IntBillInfo)){
                intBillInfo =  SerializationUtils.fromJsonString(SerializationUtils.toJsonString(billInfo),IntBillInfo.class);
            }else{
                intBillInfo =   (IntBillInfo)billInfo;
            }
            results.add(getLoanCalResult(loanInfo,intBillInfo,diffDays));
        }
        return results;
    }


    private LoanCalResult getLoanCalResult(LoanInfo loanInfo, IntBillInfo intBillInfo, BigDecimal diffDays){

        // A bill with no interest information gets zero interest. The amount is written onto the
        // LoanInfo, and the result is then built from it, keyed by entry id so that rows sharing
        // one bill stay separate.
        if (intBillInfo != null) {
            loanInfo.setTotalInstAmt(intBillInfo.getAmount());
        }else {
            loanInfo.setTotalInstAmt(BigDecimal.ZERO);
        }
        return
                new LoanCalResult(loanInfo.getId(),loanInfo.getEntryId(),diffDays,loanInfo.getDayBalance(),loanInfo.getTotalInstAmt());
    }


    private DataSet resultReCombine2DateSet(DataSet loanBillDs, List<LoanCalResult> loanCalResults) {
        // Results are keyed by entry id; toMap throws IllegalStateException if two results share
        // one entry id.
        Map<Long,LoanCalResult> idLoanCalResultMap =   loanCalResults.stream().collect(Collectors.toMap(LoanCalResult::getEntryId, o -> o));
        // Placeholder columns make the row meta include daybalance and totalinstamt, which the map
        // function then fills.
        loanBillDs = loanBillDs.addField(String.valueOf(0.00), "daybalance")
                .addField(String.valueOf(0.00),"totalinstamt");
        RowMeta newRowMetas = loanBillDs.copy().getRowMeta();
        loanBillDs =  loanBillDs.map(new MapFunction(){
            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>();
                // Each output row follows the field order of newRowMetas, taking the two computed
                // fields from the entry's result and every other field from the source row.
                for (String fieldName : newRowMetas.getFieldNames()) {
                    Long id = row.getLong("entryid");
                    LoanCalResult loanCalResult = idLoanCalResultMap.get(id);
                    if ("daybalance".equals(fieldName)) {
                        rowInfo.add(loanCalResult.getDayBalance());
                    }else if ("totalinstamt".equals(fieldName)) {
                        rowInfo.add(loanCalResult.getTotalInstAmt());
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }

            @Override
            public RowMeta getResultRowMeta() {
                return newRowMetas;
            }
        });
        ORM.create().toPlainDynamicObjectCollection(loanBillDs.copy());
        // The service's interest is per bill, yet every row of the bill received the full amount,
        // so it is scaled by the row's share of the bill's drawamount. Example: bill interest 1000
        // over syndicate rows drawing 600 and 400 gives 600 and 400; a single-row bill keeps the
        // whole amount.
        DataSet billGroupAmountDs = loanBillDs.copy().groupBy(new String[]{"id"}).sum("drawamount").finish();
        // 获取融资单总额，挖掘共享银团中各银行的利息额
        loanBillDs = loanBillDs.leftJoin(billGroupAmountDs).on("id","id")
                .select(loanBillDs.getRowMeta().getFieldNames(), new String[]{"drawamount sumamount"}).finish()
                .updateField("totalinstamt", "case when sumamount>0 then totalinstamt*drawamount/sumamount else drawamount end")
                .removeFields("sumamount");
        return loanBillDs;
    }

    /**
     * Fills the daily balance of each LoanInfo in place, using the loan's repayments looked up by
     * bill id. Rows whose radio is null or zero are skipped and keep whatever daily balance they
     * already had.
     */
    private void calDayBalanceAmt(List<LoanInfo> loanInfos,  List<RepayInfo> repayInfos) {
        //比较实际在跨期中放款还款的天数，取本次统计的计息天数
        Map<Long, List<RepayInfo>> loanIdRepayMap = repayInfos.stream().collect(Collectors.groupingBy(RepayInfo::getLoanId));
        for (LoanInfo loanInfo :  loanInfos){
            Long loanId = loanInfo.getId();
            if(EmptyUtil.isEmpty(loanInfo.getRadio())){
                continue;
            }
            // radio arrives as a double, and new BigDecimal(double) keeps its exact binary value,
            // so the share may carry many fraction digits.
            BigDecimal radio = new BigDecimal(loanInfo.getRadio().doubleValue());
            if(EmptyUtil.isEmpty(radio)){
                continue;
            }
            BigDecimal noRepayAmt = loanInfo.getNoRepayAmt();
            Date searchStartDate = loanInfo.getSearchStartDate();
            Date searchEndDate = loanInfo.getSearchEndDate();
            Date effectLoanDate = loanInfo.getLoanDate();
            List<RepayInfo> repayInfoList = loanIdRepayMap.get(loanId) == null? new ArrayList<>(10): loanIdRepayMap.get(loanId);
            // totalDays covers the whole period; effectDays and the repayment days in getbAmt use
            // the same getDiffDays-minus-one rule, so the three counts agree.
            BigDecimal totalDays = new BigDecimal(DateUtils.getDiffDays(searchStartDate, searchEndDate) - 1);
            // A loan drawn before the start date counts its days from the start date; a loan drawn
            // later counts from its draw date.
            if (searchStartDate.compareTo(effectLoanDate) >= 0) {
                effectLoanDate = searchStartDate;
            }
            BigDecimal effectDays = new BigDecimal(DateUtils.getDiffDays(effectLoanDate, searchEndDate)-1);
            // aAmt weights the amount still owed at the cutoff by the days it was outstanding
            // within the period.
            BigDecimal aAmt = noRepayAmt.multiply(effectDays);
            BigDecimal bAmt = getbAmt(repayInfoList, loanInfo,radio);
            // Daily balance = (amount still owed at cutoff × days it was held + each repayment ×
            // days it was held before repayment) / days in the period. Example: 800 owed at cutoff
            // over a 90-day period, with 200 repaid after 30 days, gives (800×90 + 200×30)/90 =
            // 866.67. The result uses scale 10, rounded half up. totalDays must not
            // be zero, or divide throws ArithmeticException.
            BigDecimal balanceAmt = aAmt.add(bAmt).divide(totalDays,10,RoundingMode.HALF_UP);
            loanInfo.setDayBalance(balanceAmt);
        }
    }

    /**
     * Sums each repayment's amount multiplied by the days from the later of the draw date and the
     * start date up to the repayment, counting only repayments on or before the cutoff. Example:
     * 200 repaid with sDays of 30 adds 200×30 = 6000.
     */
    private BigDecimal getbAmt(List<RepayInfo> repayInfoList, LoanInfo loanInfo,BigDecimal radio) {
        Date searchStartDate = loanInfo.getSearchStartDate();
        Date searchEndDate = loanInfo.getSearchEndDate();
        BigDecimal bAmt = BigDecimal.ZERO;
        for (RepayInfo repayInfo : repayInfoList) {
            Date repayDate = repayInfo.getRepayDate();
            if(repayDate.compareTo(searchEndDate)<=0){
                Date loanDate = loanInfo.getLoanDate();
                // repayAmout decides how much of the repayment belongs to this row.
                BigDecimal repayAmt=  repayAmout(repayInfo,loanInfo,radio);
                Date calStartDate ;
                if(loanDate.compareTo(searchStartDate)>=0){
                    calStartDate = loanDate;
                }else{
                    calStartDate = searchStartDate;
                }
                BigDecimal sDays = new BigDecimal(DateUtils.getDiffDays(calStartDate, repayDate)-1);
                bAmt = bAmt.add(repayAmt.multiply(sDays));
            }
        }
        return bAmt;

    }

    /**
     * Syndicated rows count only repayments to their own bank. Bond rows count a repayment that
     * names a creditor only when it matches the row's investor; otherwise they take their radio
     * share. Every other type takes its radio share; for example, radio 0.4 of a 500 repayment
     * gives 200.
     */
    private BigDecimal repayAmout(RepayInfo repayInfo, LoanInfo loanInfo,BigDecimal radio ) {
        String loanType = loanInfo.getLoanType();
        if(LOANTYPE_SL.equals(loanType)){
            // 银团贷款，说明是s_的
            if(EmptyUtil.isNoEmpty(repayInfo.getCreditorId())&&repayInfo.getCreditorId().equals(loanInfo.getCreditorId())){
                return repayInfo.getRepayAmt() ;
            }
            return BigDecimal.ZERO;
        }else if(LOANTYPE_BOND.equals(loanType)){
            if(EmptyUtil.isNoEmpty(repayInfo.getCreditorId())){
                return repayInfo.getCreditorId().equals(loanInfo.getCreditorId())?repayInfo.getRepayAmt():BigDecimal.ZERO;
            }
            // 债券无s_
            return  repayInfo.getRepayAmt().multiply(radio);
        }
        return repayInfo.getRepayAmt().multiply(radio);
    }



    /**
     * Syndicated repayments are read from the syndicate entries, which name the bank; other
     * repayments come from the loan entries, and the two queries are unioned. Returns null when
     * there are no bills of either kind, which getloanBillBalanceDs and getRepayInfos both accept.
     */
    private DataSet getRepaymentDs(DataSet loanBillDs,Date startDate) {
        //银团贷款的还款，都带了s字段的,其他类型的贷款还款不全带
        Set<Long> slloanBillIds = getDataSetFieldIds(loanBillDs.copy().filter("loantype='sl'"),"id");
        Set<Long> notSlLoanBillIds = getDataSetFieldIds(loanBillDs.filter("loantype!='sl'"),"id");

        QFilter filter = getBaseFilter();

        DataSet repaymentDs = null;
        if(EmptyUtil.isNoEmpty(notSlLoanBillIds)){
            QFilter notSlFilter = filter.copy().and("loans.e_loanbill",QCP.in,notSlLoanBillIds);
            // For buyback entries, the investor id (or else the investment entry id) becomes
            // creditorid, and the buyback amount replaces the entry's repayment amount; rows
            // without such an id keep the entry amount.
            repaymentDs = QueryServiceHelper.queryDataSet("getRepaymentDs_notsl", "cfm_repaymentbill",
                    "id,bizdate repaydate,loantype,isbuyback,loans.e_loanbill loanid,loans.e_repayamount repayamt," +
                            "case when loans.buyback_entry.e_investorid>0 then loans.buyback_entry.e_investorid else loans.buyback_entry.e_investentryid end creditorid," +
                            "loans.buyback_entry.e_buybackamt buybackamt",
                    new QFilter[]{notSlFilter},null).updateField("repayamt","case when creditorid>0 then buybackamt else repayamt end")
                    .select("id,repaydate,loantype,isbuyback,loanid,repayamt,creditorid");
        }
        if(EmptyUtil.isNoEmpty(slloanBillIds)){
            // filter is extended in place here. The non-syndicated branch above worked on a copy,
            // so its query carried only the base conditions plus its own.
            QFilter slFilter = filter.and("loans.e_loanbill",QCP.in,slloanBillIds);
            DataSet slLoandDs = QueryServiceHelper.queryDataSet("getRepaymentDs_sl", "cfm_repaymentbill",
                    "id,bizdate repaydate,loantype,isbuyback,slentryentity.s_loanbillno loanid,slentryentity.s_repayamount repayamt,slentryentity.s_bank creditorid",
                    new QFilter[]{ slFilter},null);
            repaymentDs = repaymentDs!=null?repaymentDs.union(slLoandDs):slLoandDs;
        }
        return repaymentDs;
    }

    /**
     * Combines the base status filter with the cutoff date, the orgs the user may see, optional
     * currency and product lists, region, positive draw amount, rate and currency, and the
     * lender-nature options. Bills fully repaid on or before the start date are first looked up
     * with a copy of that filter and then excluded by id.
     */
    private QFilter getLoanBillFilter(Map<String, Object> paramMap) {
        QFilter loanFilter = getBaseFilter();
        loanFilter.and(new QFilter("bizdate", QCP.less_equals, paramMap.get("filter_cutoffdate")));
        List<Long> orgIds = getQueryOrgIds(getQueryParam());
        logger.info("有权限的组织id：" + orgIds);
        loanFilter.and(new QFilter("org", QCP.in, orgIds));

        DynamicObjectCollection currencys = (DynamicObjectCollection) paramMap.get("filter_currency");
        if (currencys != null && currencys.size() > 0) {
            List<Object> currencyIds = currencys.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            loanFilter.and("currency", QCP.in, currencyIds);
        }
        DynamicObjectCollection finProducts = (DynamicObjectCollection) paramMap.get("filter_finproduct");
        if (finProducts != null && finProducts.size() > 0) {
            List<Object> finProductIds = finProducts.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            loanFilter.and("finproduct", QCP.in, finProductIds);
        }
        String regionsStr = (String) paramMap.get("filter_region");
        // filter_region must be non-null, because it is split before the emptiness check. The
        // region condition is added only when the string is non-empty and the number of its
        // distinct values is not three.
        Set<String> regions = Arrays.stream(regionsStr.split(",")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(regionsStr) && regions.size() != 3) {

            loanFilter.and(new QFilter("region", QCP.in, regions));
        }
        loanFilter.and(new QFilter("drawamount", QCP.large_than, BigDecimal.ZERO))
                .and(new QFilter("loanrate", QCP.large_than, BigDecimal.ZERO))
                .and(new QFilter("currency", QCP.large_than, BigDecimal.ZERO));
        // 排除掉：统计开始日期之前已还清的融资单，
        QFilter excluLoanFilter = loanFilter.copy();
        Date startDate = (Date) paramMap.get("filter_startdate");
        excluLoanFilter.and(new QFilter("notrepayamount", QCP.equals, BigDecimal.ZERO))
                .and(new QFilter("lastrepaydate",QCP.less_equals,startDate));
        // The exclusion query reuses every condition gathered so far, so only bills otherwise in
        // scope are excluded; its ids feed a not-in condition.
        List<Object> excludeLoanIds = QueryServiceHelper.queryPrimaryKeys(
                "cfm_loanbill",
                new QFilter[]{excluLoanFilter  },
                "billno", 0);
        loanFilter.and(new QFilter("id",QCP.not_in,excludeLoanIds));
        // Lender nature is added after the exclusion query, so it narrows only the main filter.
        loanFilter = initLenderNatureFilter(paramMap,loanFilter);
        return loanFilter;
    }

    private QFilter getBaseFilter() {
        // Audited, confirmed bills with an org set; the same base conditions are used for both the
        // bill queries and the repayment queries.
        return new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("confirmstatus", QCP.equals, "yetconfirm"))
                .and(new QFilter("org", QCP.large_than, 0));
    }

    /**
     * 批量计算融资单计息数据
     *
     * @param billIds
     * @param startDate
     * @param endDate
     * @return key：billid；value：计息信息
     */
    private static Map<Long, IntBillInfo> batchCallInt(List<Long> billIds, Date startDate, Date endDate) {
        // The service result is cast without a check; batchCalcLoanBillInt converts any values
        // that are not IntBillInfo.
        return (Map<Long, IntBillInfo>) DispatchServiceHelper.invokeBizService(TmcAppEnum.TMC.getValue(), TmcAppEnum.CFM.getValue(),
                "intCalcService", "batchCallLoanInt", new Object[]{billIds, startDate, endDate, true});
    }

    private Set<Long> getDataSetFieldIds(DataSet billDataSet,String field){
        Set<Long> billIds = new HashSet<>();
        // Reads the field as Long from a copy; duplicate ids collapse into one entry.
        billDataSet.copy().forEach(o -> billIds.add(o.getLong(field)));
        return billIds;
    }

    private  String getInSqlStr( Set<Object> banks){
        // Joins ids with commas for an in (...) expression, for example {11, 12} gives 11,12;
        // callers use it only with non-empty sets.
        StringJoiner stringJoiner = new StringJoiner(",");
        banks.stream().map(o-> String.valueOf(o)).forEach(stringJoiner::add);
        return stringJoiner.toString();

    }

    private String getCaseSql(){
        // Builds the label expression for the per-type subtotal rows, loading each label from the
        // tmc-mon-report resources; unknown creditor types get the last label.
        return String.format("case when creditortype ='bank' then '%1$s'  when creditortype ='finorg' then  '%2$s' when creditortype ='settlecenter' then '%3$s' " +
                        " when creditortype ='innerunit' then '%4$s' when creditortype ='custom' then '%5$s' else '%6$s'end as textcreditor"
                ,ResManager.loadKDString("银行小计","FinCostCalDataListPlugin_02", "tmc-mon-report", new Object[0])
                ,ResManager.loadKDString("非银行小计","FinCostCalDataListPlugin_04", "tmc-mon-report", new Object[0])
                ,ResManager.loadKDString("结算中心小计","FinCostCalDataListPlugin_03", "tmc-mon-report", new Object[0])
                ,ResManager.loadKDString("内部单位小计","FinCostCalDataListPlugin_05", "tmc-mon-report", new Object[0])
                ,ResManager.loadKDString("客商小计","FinCostCalDataListPlugin_06", "tmc-mon-report", new Object[0])
                ,ResManager.loadKDString("其他小计","FinCostCalDataListPlugin_07", "tmc-mon-report", new Object[0])
        );
    }

    private String getOrderFieldSql(){
        // Gives each creditor type a fixed rank, bank first and other types last, all offset by
        // one random base. The same numbers also become the rowid and creditor of the subtotal
        // rows.
        int i = RandomUtils.nextInt();
        return String.format("case when creditortype ='bank' then %1$s  when creditortype ='finorg' then  %2$s " +
                        "when creditortype ='settlecenter' then %3$s " +
                        " when creditortype ='innerunit' then %4$s " +
                        "when creditortype ='custom' then %5$s " +
                        "else %6$s end",i+101,i+102,i+103,i+104,i+105,i+106);
    }
    private List<String> getSumFields(){
        // Sum columns for the creditor subtotals and the grand total; each call builds a new list.
        List<String> fields = new ArrayList<>();
        fields.add("daybalance_report");
        fields.add("totalinstamt_report");
        return fields;
    }

    private  QFilter initLenderNatureFilter(Map<String, Object> paramMap,QFilter filter) {

        // Adds one condition that ORs an equality test for each non-empty item, so a,b becomes
        // lendernature = a or lendernature = b. An empty option leaves the filter unchanged, and
        // the passed filter is changed in place and returned.
        String lendernature = (String) paramMap.get("filter_lendernature");
        if(!EmptyUtil.isEmpty(lendernature)) {
            String []split = lendernature.split(",");
            List<QFilter> qfilters = new ArrayList<>();
            for(int i=0; i<split.length; i++) {
                String item = split[i];
                if(EmptyUtil.isNotEmpty(item)) {
                    qfilters.add(new QFilter("lendernature", "=", item));
                }
            }
            if(qfilters.size()>0) {
                QFilter qf = qfilters.get(0);
                int len = qfilters.size();
                for(int i= 1; i < len ; i++) {
                    qf.or(qfilters.get(i));
                }
                filter.and(qf);
            }
        }
        return filter;
    }

    private List<RepayInfo> getRepayInfos(DataSet repaymentDs) {
        List<RepayInfo> repayInfos = new ArrayList<>(16);
        // A null repayment set gives an empty list, so calDayBalanceAmt sees no repayments.
        if(repaymentDs==null){
            return repayInfos;
        }
        for (Row repayBill : repaymentDs.copy()) {
            repayInfos.add(new RepayInfo(repayBill.getLong("loanid"), repayBill.getBigDecimal("repayamt"), repayBill.getDate("repaydate"),
                    repayBill.getLong("creditorid")));
        }
        return repayInfos;
    }

    private List<LoanInfo> getLoanInfos(DataSet loanBillDs, Date startDate, Date endDate) {
        List<LoanInfo> loanInfos = new ArrayList<>(16);
        // One LoanInfo per bill row, with the report's start and cutoff dates as its search window
        // and bizdate as its draw date.
        for (Row loanBill : loanBillDs.copy()) {
            loanInfos.add(
                    new LoanInfo(loanBill.getLong("id"),
                            loanBill.getLong("entryid"), loanBill.getBigDecimal("notrepayamount"),
                            loanBill.getBigDecimal("drawamount"),loanBill.getDouble("radio"),loanBill.getBigDecimal("loanrate"),
                            loanBill.getDate("bizdate"),
                            startDate, endDate,loanBill.getString("loantype"),loanBill.getLong("creditor"))
            );
        }
        return loanInfos;
    }

    private DataSet updateRowId(DataSet oriDataSet){
        RowMeta rowMeta = oriDataSet.getRowMeta();
        // 数据集字段名称列表
        List<String> rowFieldList = Arrays.stream(rowMeta.getFields()).map(Field::getName).collect(Collectors.toList());
        // Rebuilds the set row by row with the same row meta, replacing rowid with a new global id
        // as text and copying every other field.
        DataSetBuilder bizDsBuilder = Algo.create(FinCostCalDataListPlugin.class.getSimpleName()).createDataSetBuilder(oriDataSet.getRowMeta());
        for (Row row : oriDataSet) {
            List<Object> updateRow = new ArrayList<>(rowFieldList.size());
            rowFieldList.forEach(rowField -> {
                if (rowField.equals("rowid")) {
                    updateRow.add(String.valueOf(DBServiceHelper.genGlobalLongId()));
                } else {
                    updateRow.add(row.get(rowField));
                }
            });
            bizDsBuilder.append(updateRow.toArray());
        }
        return bizDsBuilder.build();
    }
}
