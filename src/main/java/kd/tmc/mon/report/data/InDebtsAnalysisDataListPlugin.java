/*
 * Builds a creditor-level debt analysis report from up to four source kinds: payable drafts,
 * letter-of-credit arrivals, loan bills (including syndicated-loan participants) and bond loan
 * bills. The kinds included depend on filter_biztype. query gathers each kind's outstanding
 * balance as of the selected date and converts it to the statistics currency. It then turns each
 * bill type into its own amount column, optionally folds a kind's columns into one merged column,
 * joins credit limits and adds totals and percentages. Finally it arranges the rows under
 * bank-category parent rows. The column lists, name maps and merge flags are instance state filled
 * during query, so getColumns only shows dynamic columns and correct hiding after query has run on
 * the same instance.
 */
package kd.tmc.mon.report.data;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.common.enums.DebtsBizTypeEnum;

public class InDebtsAnalysisDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    private static final Log logger = LogFactory.getLog(InDebtsAnalysisDataListPlugin.class);

    /**
     * Column keys that stay as separate report columns because their kind is not merged;
     * getColumns turns each one into a visible amount column.
     */
    private List<String> dynamicColList = new ArrayList<>(10);

    /**
     * Every amount column that feeds the total: either a kind's merged column such as cdmamt, or
     * each of its unmerged bill-type keys. It also fixes the amount part of every select list
     * built by getResultColList.
     */
    private List<String> bizAmtColList = new ArrayList<>(10);

    // 单据类型名称与列key（摘要前16位+后缀）的映射
    private Map<String, String> billtypeNameToKeyMap = new HashMap<>(16);
    /**
     * Reverse of the map above; its values still carry the "p_" prefix added in nameTransSeri,
     * which getColumns strips with substring(2) to get the caption.
     */
    private Map<String, String> billtypeKeyToNameMap = new HashMap<>(16);

    /**
     * Pivot column keys split by kind suffix in dealIsMergeData; setColIsHide also reads them to
     * decide whether a merged column has anything to show.
     */
    private List<String> cdmDynCols = new ArrayList<>(10);
    private List<String> lcDynCols = new ArrayList<>(10);
    private List<String> cfmRepayDynCols = new ArrayList<>(10);
    private List<String> bondRepayDynCols = new ArrayList<>(10);

    // 是否合并列
    private Boolean isCdmMerge = Boolean.FALSE;
    /**
     * Each of these flags is overwritten with the matching filter value in dealIsMergeData, so the
     * defaults only matter before query runs.
     */
    private Boolean isLcMerge = Boolean.FALSE;
    private Boolean isCfmRepayMerge = Boolean.FALSE;
    private Boolean isBondRepayMerge = Boolean.FALSE;

    // 行转列分组字段
    private final List<String> dynRow2ColGroupFields = Arrays.asList("creditor", "creditortext");

    /**
     * The common five columns every source set is cut down to, so that sets carrying extra id and
     * radio columns line up with the others before union.
     */
    private static final String SELECT_FIELDS = "creditor,creditortext,countbilltype,currency,amount";

    /**
     * Plain loans count the whole draw amount for the single creditor, so radio is fixed at 1 and
     * the full repayment is later deducted.
     */
    private static final String LONA_FIELDS = "id, creditor, textcreditor as creditortext, finproduct.name as countbilltype,currency,drawamount amount,1 radio";

    /**
     * Produces one row per syndicate entry. creditor is the participating bank when one is set,
     * otherwise the entry id. radio is the bank's share of the draw, so a repayment on the whole
     * loan is split pro rata: a 300 share of a 1000 draw gives 0.3, and a 200 repayment deducts
     * 60, leaving 240.
     */
    private static final String SL_FIELDS = "id,case when banksyndicate_entry.e_bank >0  then banksyndicate_entry.e_bank else banksyndicate_entry.id end as creditor,"
            + "banksyndicate_entry.e_bank.name creditortext, finproduct.name as countbilltype, currency," +
            "banksyndicate_entry.e_shareamount amount, banksyndicate_entry.e_shareamount/drawamount radio";

    /**
     * One row per bond investor entry, with radio as that investor's share of the draw amount,
     * used the same way as for syndicated loans.
     */
    private static final String BOND_FIELDS = "id, investor_entry.e_investorid as creditor,"+
    "investor_entry.e_investorname as creditortext, finproduct.name as countbilltype,"+
            "currency, investor_entry.e_investamount amount, investor_entry.e_investamount/drawamount  radio";

    /**
     * Rows get their hierarchy from the rowid and pid columns built in addFinTreeStructure rather
     * than from an organisation tree.
     */
    @Override
    protected boolean isNeedOrgTree() {
        return false;
    }

    @Override
    protected boolean isOrgNeedAddRootNode() {
        return false;
    }

    /**
     * Returns no data set; all report rows come from query below.
     */
    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        return null;
    }

    @Override
    public DataSet query(ReportQueryParam queryParam) {

        // The converted map supplies every filter_* value read in this class: business kinds,
        // selected date, due-date range, banks, orgs, merge flags and statistics currency.
        Map<String, Object> paramMap = transQueryParam(queryParam);

        DataSet data = getDataSet(queryParam, paramMap);

        // With no source rows, a one-column data set is returned so the report still receives a
        // valid, empty result.
        if (null == data || data.isEmpty()) {
            RowMeta rowMeta = new RowMeta(new String[]{"empty"}, new DataType[]{DataType.StringType});
            return Algo.create("creditor").createDataSetBuilder(rowMeta).build();
        }
        // 计算汇率
        DataSet resultDataSet = addExchangeRateAndCurrencyUnit(data, paramMap);
        // 按银行、业务类型汇总
        List<String> groupFileds = new ArrayList<>(dynRow2ColGroupFields);
        groupFileds.add("countbilltype");
        // amount_report is the amount converted to the statistics currency and is summed back into
        // amount. The result has one row per creditor, creditor text and bill-type key; for
        // example, two drafts of 100 and 50 of the same type at one bank become one row of 150.
        resultDataSet = resultDataSet.groupBy(groupFileds.toArray(new String[0])).sum("amount_report", "amount").finish();
        //行转列
        resultDataSet = dealRow2Col(resultDataSet);
        //处理合并列
        resultDataSet = dealIsMergeData(resultDataSet, paramMap);
        // 计算银行授信额度信息
        resultDataSet = unionCreditmLimitDaSet(resultDataSet, paramMap);
        // 计算总额、各单据类型在合计中占比、授信额度占比
        Long tarCurrencyId = (Long) ((DynamicObject) paramMap.get("filter_statcurrency")).getPkValue();
        // Builds a plain sum expression over all amount columns, such as cdmamt plus each unmerged
        // key, which becomes each row's total.
        String totalJoinExp = String.join("+", bizAmtColList);

        // tarcurrency is the currency field referenced by every amount column; the inherited
        // sumField column is set to 0 here before the totals are built.
        resultDataSet = resultDataSet.addField(tarCurrencyId.toString(), "tarcurrency")
                .addField(totalJoinExp, "total")
                // 用于合计
                .addField("0", sumField);

        List<String> sumAmtFields = new ArrayList<>(bizAmtColList);
        sumAmtFields.add("total");
        sumAmtFields.add("limitamt");
        // The first row of the returned set is read below as the grand total of every amount
        // column, the total and the credit limit.
        DataSet totalDateSet = addAllTotalDataSet(resultDataSet, sumAmtFields, Collections.singletonList("tarcurrency"), "creditortext");
        // 合计
        Row row = totalDateSet.copy().iterator().next();
        BigDecimal total = row.getBigDecimal("total");
        BigDecimal limitTotalAmt = row.getBigDecimal("limitamt");

        // The grand totals are written into the expression as literal numbers. For a row total of
        // 250 and a grand total of 1000, debtspercent is 250*100/1000 = 25. A zero grand total
        // yields 0 instead of a division.
        resultDataSet = resultDataSet.addField(String.format("case when %s =0 then 0 else total*100/%s end", total, total), "debtspercent")
                .addField(String.format("case when %s =0 then 0 else  limitamt*100/%s end", limitTotalAmt,limitTotalAmt), "limitpercent");

        // 合计行数据
        totalDateSet = totalDateSet.addField("0", "debtspercent").addField("0", "limitpercent");

        // 增加fin组织分类信息
        resultDataSet = addFinTreeStructure(resultDataSet).orderBy(new String[]{"sumlevel desc"});
        // The total row gets a fresh global id as rowid, sits at the top level with pid '0', and
        // uses sumlevel 2. Because the union follows the sort, the total row comes after the
        // sorted bank and category rows.
        List<String> totalColList = getResultColList(String.format("'%s' as rowid", DB.genGlobalLongId()), "'0' as pid", "'0' isgroupnode", "creditortext"
                , "''  as pname", "2  sumlevel");

        // tarcurrency is added again because the select lists from getResultColList do not carry
        // it, and amount columns need their currency field.
        resultDataSet = resultDataSet.union(totalDateSet.select(totalColList.toArray(new String[0])))
                .addField(tarCurrencyId.toString(), "tarcurrency");

        // pname was only needed to decide each row's pid in addFinTreeStructure and is not shown.
        return resultDataSet.removeFields(new String[]{"pname"});

    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // Hides the merged-kind columns that have nothing to show; every other configured column
        // is left as it is.
        for (AbstractReportColumn column : columns) {
            setColIsHide((ReportColumn) column);
        }
        for (String colStr : dynamicColList) {
            ReportColumn cols = new ReportColumn();
            cols.setFieldKey(colStr);
            cols.setFieldType("amount");
            cols.setZeroShow(false);
            cols.setCurrencyField("tarcurrency");
            cols.setHyperlink(false);
            cols.setCaption(new LocaleString(billtypeKeyToNameMap.get(colStr).substring(2)));
            // Each insert goes to position 1 and pushes earlier inserts right, so the dynamic
            // columns appear after the first column in reverse order of dynamicColList.
            columns.add(1, cols);
        }
        return columns;
    }


    /**
     * Looks up which creditors are banks in the financial-institution tree and places matched rows
     * under their bank category. Each matched row gets pid set to the category id and pname set to
     * the category name. getParentSumDs then adds one summed parent row per category.
     */
    private DataSet addFinTreeStructure(DataSet dataSet) {
        Set<Object> finOrgIds = new HashSet<>();
        for (Row row : dataSet.copy()) {
            finOrgIds.add(row.get("creditor"));
        }
        QFilter bankFilter = new QFilter("id", "in", finOrgIds)
                .and("finorgtype.type", "=", "0");
        DataSet bankDataSets = QueryServiceHelper.queryDataSet("bd_finorginfo_tree", "bd_finorginfo",
                "id,name,bank_cate,bank_cate.name pcatename,3 as sumlevel",
                bankFilter.toArray(), "bank_cate");
        if (!bankDataSets.isEmpty()) {
            // rowid joins creditor, name and level; creditor 123 named X at level 3 gives
            // "123_X_3".
            List<String> resultColList = getResultColList("concat(creditor,'_', creditortext, '_', sumlevel) as rowid"
                    , "concat(bank_cate,'') as pid", "'0' as isgroupnode", "creditortext", "pcatename  as pname", "sumlevel");
            dataSet = dataSet.leftJoin(bankDataSets)
                    .on("creditor", "id").select(resultColList.toArray(new String[0])).finish();
            DataSet parentSumDs = getParentSumDs(dataSet);
            if (EmptyUtil.isNoEmpty(parentSumDs)) {
                dataSet = dataSet.union(parentSumDs);
            }
        } else {
            // With no bank matches at all, every row is flat: pid '0', no pname and level 3.
            List<String> resultColList = getResultColList("concat(creditor,'_', creditortext, '_3') as rowid"
                    , "'0' as pid", "'0' as isgroupnode", "creditortext", "'' as pname", "3 as sumlevel");
            dataSet = dataSet.select(resultColList.toArray(new String[0]));
        }
        // After the left join, rows without a category have no pname, so their pid is reset to '0'
        // and they stay at the top level.
        return dataSet.updateFields(new String[]{"isgroupnode", "pid"}
                , new String[]{
                        "case when isgroupnode = null then '0' else isgroupnode end as isgroupnode",
                        "case when pname is null then '0' else pid end as pid"});
    }

    private DataSet getParentSumDs(DataSet bankDs) {
        // Only rows placed under a category (pid > 0) are grouped, one group per category id and
        // name.
        GroupbyDataSet groupbyDataSet = bankDs.copy().filter("pid > 0")
                .groupBy(new String[]{"pid", "pname"});
        for (String sumField : bizAmtColList) {
            groupbyDataSet.sum(sumField);
        }
        // Percentages are summed along with amounts, so a category whose banks hold 10% and 15% of
        // the debt shows 25%.
        DataSet pidGroupDataSet = groupbyDataSet.sum("total")
                .sum("debtspercent")
                .sum("limitamt")
                .sum("limitpercent")
                .finish();
        // The parent's rowid is the category id itself, which is the pid value its child rows
        // carry; isgroupnode '1' marks it as a group node.
        List<String> selectFields = getResultColList("concat(pid,'') as rowid", "'0' as pid", "'1' as isgroupnode", "pname as creditortext"
                , "'' pname", "3 as sumlevel");
        return pidGroupDataSet.select(selectFields.toArray(new String[0]));
    }

    /**
     * Returns six positional expressions followed by the amount columns and the four total and
     * percent columns. Bank rows, category rows and the total row are all selected through this
     * list, so their columns line up for union.
     */
    private List<String> getResultColList(String rowid, String pid, String isgroupnode, String creditortext, String pname, String sumField) {
        List<String> selectFields = new ArrayList<>(12);
        selectFields.add(creditortext);
        selectFields.add(rowid);
        selectFields.add(pid);
        selectFields.add(isgroupnode);
        selectFields.add(pname);
        selectFields.add(sumField);
        selectFields.addAll(bizAmtColList);
        selectFields.add("total");
        selectFields.add("debtspercent");
        selectFields.add("limitamt");
        selectFields.add("limitpercent");
        return selectFields;
    }

    /**
     * 获取银行授信金额
     *
     * @param resultDataSet
     * @param paramMap
     * @return
     */
    private DataSet unionCreditmLimitDaSet(DataSet resultDataSet, Map<String, Object> paramMap) {
        // Collects the creditor ids now in the result to limit the credit-limit query to those
        // banks.
        Set<Object> creditorIds = new HashSet<>();
        DataSet dataSet = resultDataSet.copy();
        for (Row row : dataSet) {
            creditorIds.add(row.get("creditor"));
        }
        Date selectDate = (Date) paramMap.get("filter_selectdate");
        // Only audited credit limits with a bank set that start on or before the selected date are
        // counted.
        QFilter limitFilter = new QFilter("bank", "in", creditorIds)
                .and("bank", ">", 0)
                .and("status", "=", BillStatusEnum.AUDIT.getValue())
                .and("startdate", "<=", selectDate);
        DataSet limitDS = QueryServiceHelper.queryDataSet("creditlimit", "cfm_creditlimit",
                "id,bank,currency,totalamt as amount", limitFilter.toArray(), null);
        if (EmptyUtil.isNoEmpty(limitDS) && !limitDS.isEmpty()) {
            // Limits are converted to the statistics currency with the same helper as the debts,
            // then summed per bank into limitamt.
            DataSet limitDataSet = addExchangeRateAndCurrencyUnit(limitDS, paramMap);
            limitDataSet = limitDataSet.groupBy(new String[]{"bank"}).sum("amount_report", "limitamt").finish();
            String[] resultFields = resultDataSet.getRowMeta().getFieldNames();
            return resultDataSet.leftJoin(limitDataSet).on("creditor", "bank")
                    .select(resultFields, new String[]{"limitamt"}).finish();
        }
        // With no matching limits every row gets a zero limit, so the total and percentage
        // expressions always find the column.
        return resultDataSet.addField("0", "limitamt");
    }


    /**
     * 公用filter
     */
    private QFilter getParmComonFilter(ReportQueryParam param, InDebtsAnalysisDataBuider debtsBean) {
        // The actual field names for org, currency and amount come from the builder for the given
        // kind, so one filter shape serves drafts, letters of credit and loans. Only audited bills
        // in the selected orgs with a currency and a positive amount field are kept.
        QFilter commFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        List<Long> applyOrg = getQueryOrgIds(param, "filter_org", "filter_orgview");
        commFilter.and(debtsBean.getOrg(), "in", applyOrg);
        commFilter.and(debtsBean.getCurrency(), ">", 0);
        commFilter.and(debtsBean.getCount(), ">", 0);
        return commFilter;
    }


    /*********************************** 查询源单 ***********************************/

    /**
     * 查询cdm
     */
    private DataSet queryCDMDataSet(ReportQueryParam param, Map<String, Object> paramMap) {
        InDebtsAnalysisDataBuider debtsBean = InDebtsAnalysisDataBuider.getObjByDebtsType(DebtsBizTypeEnum.CDM.getCode());
        QFilter cdmFilter = getParmComonFilter(param, debtsBean);

        // 银行信息
        DynamicObjectCollection banks = (DynamicObjectCollection) paramMap.get("filter_bank");
        if (banks != null && !banks.isEmpty()) {
            List<Object> bankIds = banks.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // With banks chosen, only those drawer banks count; otherwise any draft with a bank
            // set counts.
            cdmFilter.and(debtsBean.getBank(), "in", bankIds);
        } else {
            cdmFilter.and(debtsBean.getBank(), ">", 0);
        }
        // 1.票据状态为非已拆分
        cdmFilter.and(new QFilter("draftbillstatus", "!=", "splited"));
        // 2.单据类型为付款
        cdmFilter.and(new QFilter("rptype", "=", "paybill"));
        // 3.开票日期<=查询日期
        Date queryDate = (Date) paramMap.get("filter_selectdate");
        cdmFilter.and(new QFilter("issuedate", "<=", queryDate));
        // 4.到期日在区间范围内
        getDueDateRange(cdmFilter, "draftbillexpiredate", paramMap);

        // 表 cdm_payablebill
        logger.info(String.format("draftBalance query param:%s", cdmFilter));
        // The creditor is the bank of the drawer's account, and the bill-type label is the draft
        // type name.
        return QueryServiceHelper.queryDataSet("queryDraftBalance", "cdm_payablebill",
                "draweraccount.bank as creditor ,draweraccount.bank.name as creditortext, draftbilltype.name as countbilltype,currency,amount",
                cdmFilter.toArray(), null);
    }


    /**
     * 信用证
     */
    private DataSet queryLCDataSet(ReportQueryParam param, Map<String, Object> paramMap) {
        InDebtsAnalysisDataBuider debtsBean = InDebtsAnalysisDataBuider.getObjByDebtsType(DebtsBizTypeEnum.LC.getCode());
        QFilter lcFilter = getParmComonFilter(param, debtsBean);
        // 银行信息
        DynamicObjectCollection banks = (DynamicObjectCollection) paramMap.get("filter_bank");
        if (banks != null && !banks.isEmpty()) {
            List<Object> bankIds = banks.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            lcFilter.and(debtsBean.getBank(), "in", bankIds);
        } else {
            lcFilter.and(debtsBean.getBank(), ">", 0);
        }
        // 1.单据日期<=日期参数
        Date queryDate = (Date) paramMap.get("filter_selectdate");
        // Arrivals count only if they arrived on or before the selected date and, per
        // getDueDateRange, their pay-by date is inside the chosen due range.
        lcFilter.and(new QFilter("arrivaldate", "<=", queryDate));
        // 2.结汇到期日在区间内
        getDueDateRange(lcFilter, "endpaydate", paramMap);

        logger.info(String.format("creditBalance query param:%s", lcFilter.toString()));
        DataSet dataResult = QueryServiceHelper.queryDataSet("queryCreditBalance", "lc_arrival",
                "id,lettercredit.bank as creditor,lettercredit.bank.name as creditortext,credittype.name as countbilltype,"+
                        "arrivalcurrency as currency,arrivalamount as amount",
                lcFilter.toArray(), null);
        if(EmptyUtil.isEmpty(dataResult)){
            return dataResult;
        }
        List<Object> ids = new ArrayList<>(16);
        for(Row row : dataResult.copy()){
            ids.add(row.get("id"));
        }
        // 1.realpaydate <=查询日期
        QFilter payFilter = new QFilter("entrys.realpaydate","<=",queryDate);
        payFilter.and("id","in",ids);

        DataSet payInfo = QueryServiceHelper.queryDataSet("queryCreditPayBalance", "lc_arrival",
                "id,entrys.arrpayamount as arrpayamount",
                payFilter.toArray(), null);
        if(!payInfo.isEmpty()){
            String[] fieldNames = dataResult.getRowMeta().getFieldNames();
            payInfo = payInfo.groupBy(new String[]{"id"}).sum("arrpayamount").finish();
            dataResult = dataResult.leftJoin(payInfo).on("id","id").select(fieldNames,new String[]{"arrpayamount"}).finish();
            // Arrivals without payments get a null after the left join; zero keeps the subtraction
            // defined. For example, an arrival of 500 with 200 paid by the date leaves 300.
            dataResult = dataResult.updateField("arrpayamount","case when arrpayamount is null then 0 else arrpayamount end");
            dataResult = dataResult.updateField("amount","amount - arrpayamount");
        }
        // id is dropped to match the five common columns. Fully paid arrivals, whose remaining
        // amount is 0, are removed.
        return dataResult.select(new String[]{"creditor", "creditortext", "countbilltype", "currency", "amount"}).filter("amount != 0");
    }


    private static DataSet unionDataSet(DataSet left, DataSet right) {
        // Unions only when both sides have rows; if both are empty the empty left set is returned.
        if (right.isEmpty()) {
            return left;
        }
        return left.isEmpty() ? right : left.union(right);
    }

    /**
     * 还款
     */
    private DataSet queryCFMDataSet(ReportQueryParam param, Map<String, Object> paramMap) {
        InDebtsAnalysisDataBuider debtsBean = InDebtsAnalysisDataBuider.getObjByDebtsType(DebtsBizTypeEnum.CFMREPAY.getCode());
        QFilter cfmRepayFilter = getParmComonFilter(param, debtsBean);

        Date queryDate = (Date) paramMap.get("filter_selectdate");

        // A loan counts when it is due inside the chosen range, dated on or before the selected
        // date and confirmed, and when it is either not cleared or cleared after the selected
        // date.
        getDueDateRange(cfmRepayFilter, "expiredate", paramMap);
        cfmRepayFilter.and(new QFilter("bizdate", "<=", queryDate))
                .and("confirmstatus", "=", "yetconfirm")
                .and(QFilter.of("cleardate is null")
                        .or(QFilter.of("cleardate is not null").and("cleardate", ">", queryDate)));
        // 借款类型为loan entrust ec
        QFilter loanTypeFilter = new QFilter("loantype", "in", new String[]{"loan", "entrust", "ec"}).and(new QFilter("textcreditor", "!=", " ").and(new QFilter("textcreditor", "!=", "")));
        // 银行信息
        DynamicObjectCollection banks = (DynamicObjectCollection) paramMap.get("filter_bank");
        // Unlike drafts and letters of credit, there is no fallback to "bank > 0" here, so loans
        // without a creditor id still count and fall into the 999 row below.
        if (banks != null && !banks.isEmpty()) {
            List<Object> bankIds = banks.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            loanTypeFilter.and(debtsBean.getBank(), "in", bankIds);
        }
        DataSet loanRepayScrDataSet = QueryServiceHelper.queryDataSet("cfm_loanbill_repay_loan", "cfm_loanbill", LONA_FIELDS, new QFilter[]{cfmRepayFilter, loanTypeFilter}, null);
        String otherName = ResManager.loadKDString("其他","InDebtsAnalysisDataListPlugin_1","tmc-mon-report",new Object[0]);
        // Loans whose creditor id is missing are grouped under creditor 999 with the localized
        // "other" label, so free-text creditors collapse into one row.
        loanRepayScrDataSet = loanRepayScrDataSet.select(new String[]{"id", "case when creditor >0 then creditor else 999 end as creditor",
                "case when creditor >0 then creditortext else '"+otherName+"' end  as creditortext", "countbilltype", "currency", "amount", "radio"});
        // 银团贷款按参与行展开
        QFilter slTypeFilter = new QFilter("loantype", "=", "sl").and("banksyndicate_entry.id",
                ">", 0).and(new QFilter("banksyndicate_entry.e_bank.name", "!=", " ").and(new QFilter("banksyndicate_entry.e_bank.name", "!=", "")));
        if (banks != null && !banks.isEmpty()) {
            List<Object> bankIds = banks.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            slTypeFilter.and("banksyndicate_entry.e_bank", "in", bankIds);
        }
        // Rows whose participant has no bank are dropped, since the creditor then falls back to
        // the entry id.
        DataSet slRepayScrDataSet = QueryServiceHelper.queryDataSet("cfm_loanbill_repay_ls", "cfm_loanbill", SL_FIELDS, new QFilter[]{cfmRepayFilter, slTypeFilter}, null).filter("creditor > 0");
        DataSet loanScrDataSet = unionDataSet(loanRepayScrDataSet, slRepayScrDataSet);
        // Neither plain nor syndicated loans matched, so there is nothing to deduct repayments
        // from.
        if (loanScrDataSet.isEmpty()) {
            return loanScrDataSet;
        }
        // 扣减查询日期前的已还款金额
        Set<Object> loanBillIds = new HashSet<>();
        for (Row row : loanScrDataSet.copy()) {
            loanBillIds.add(row.get("id"));
        }
        DataSet payDataSet = queryPayInfo(paramMap, loanBillIds);
        if (payDataSet.isEmpty()) {
            // With no repayments the draw amounts stand as they are; the id and radio columns are
            // cut away later in getDataSet.
            return loanScrDataSet;
        }
        // 原有字段
        String[] fieldNames = loanScrDataSet.getRowMeta().getFieldNames();
        payDataSet = payDataSet.groupBy(new String[]{"loanbillid"}).sum("repayamount").finish();
        loanScrDataSet = loanScrDataSet.leftJoin(payDataSet).on("id", "loanbillid").select(fieldNames,
                new String[]{"repayamount"}).finish();
        loanScrDataSet = loanScrDataSet.updateField("repayamount", "case when repayamount is null then 0 else repayamount end");

        // Each row is reduced by its share of the repayment; a plain loan with radio 1 loses the
        // full repaid amount, and a 0.3 share loses 30% of it.
        return loanScrDataSet.updateField("amount", "amount-(repayamount*radio)");
    }

    private DataSet queryPayInfo(Map<String, Object> customParam, Set<Object> loanBillIds) {
        // Repayment bills count only if audited and dated on or before the selected date. They
        // yield one row per loan entry pointing at one of the given loans, with a missing repay
        // amount read as 0.
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        Date queryDate = (Date) customParam.get("filter_selectdate");
        filter.and(new QFilter("bizdate", "<=", queryDate));
        filter.and(new QFilter("loans.e_loanbill", "in", loanBillIds));
        // 表【cfm_repaymentbill】
        logger.info(String.format("payInfo query param:%s", filter));
        return QueryServiceHelper.queryDataSet("querysPayBalance", "cfm_repaymentbill",
                "loans.e_loanbill as loanbillid,case when loans.e_repayamount is null then 0 else loans.e_repayamount end as repayamount",
                filter.toArray(), null);
    }

    /**
     * 债券
     * @param param
     * @param paramMap
     * @return
     */
    private DataSet queryBONDDataSet(ReportQueryParam param, Map<String, Object> paramMap) {
        // The common filter uses the field names registered for loan repayment, since bonds are
        // read from loan bills too.
        InDebtsAnalysisDataBuider debtsBean = InDebtsAnalysisDataBuider.getObjByDebtsType(DebtsBizTypeEnum.CFMREPAY.getCode());
        QFilter cfmRepayFilter = getParmComonFilter(param, debtsBean);

        Date queryDate = (Date) paramMap.get("filter_selectdate");

        cfmRepayFilter.and(new QFilter("bizdate", "<=", queryDate));
        getDueDateRange(cfmRepayFilter, "expiredate", paramMap);
        // A bond counts only if it has at least one investor entry with a non-blank name and is
        // not cleared by the selected date.
        QFilter bondTypeFilter = new QFilter("loantype", "=", "bond")
                .and("investor_entry.id", ">", 0)
                .and(QFilter.of("cleardate is null")
                        .or(QFilter.of("cleardate is not null")
                                .and("cleardate", ">", queryDate)))
                .and(new QFilter("investor_entry.e_investorname", "!=", " ")
                        .and(new QFilter("investor_entry.e_investorname", "!=", "")));
        // 银行信息
        DynamicObjectCollection banks = (DynamicObjectCollection) paramMap.get("filter_bank");
        if (banks != null && !banks.isEmpty()) {
            List<Object> bankIds = banks.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            bondTypeFilter.and("investor_entry.e_investorid", "in", bankIds);
        }
        DataSet bondRepayScrDataSet = QueryServiceHelper.queryDataSet("cfm_loanbill_repay_bond", "cfm_loanbill_bond", BOND_FIELDS, new QFilter[]{cfmRepayFilter, bondTypeFilter}, null);
        String otherName = ResManager.loadKDString("其他","InDebtsAnalysisDataListPlugin_1","tmc-mon-report",new Object[0]);
        // 投资人为空时归为999（其他）
        bondRepayScrDataSet = bondRepayScrDataSet.select(new String[]{"id", "case when creditor >0 then creditor else 999 end as creditor",
                "case when creditor >0 then creditortext else '"+otherName+"' end  as creditortext", "countbilltype", "currency", "amount", "radio"});

        // 扣减查询日期前的已还款金额
        Set<Object> loanBillIds = new HashSet<>();
        for (Row row : bondRepayScrDataSet.copy()) {
            loanBillIds.add(row.get("id"));
        }
        DataSet payDataSet = queryPayInfo(paramMap, loanBillIds);
        if (payDataSet.isEmpty()) {
            return bondRepayScrDataSet;
        }
        // 原有字段
        String[] fieldNames = bondRepayScrDataSet.getRowMeta().getFieldNames();
        payDataSet = payDataSet.groupBy(new String[]{"loanbillid"}).sum("repayamount").finish();
        bondRepayScrDataSet = bondRepayScrDataSet.leftJoin(payDataSet).on("id", "loanbillid").select(fieldNames,
                new String[]{"repayamount"}).finish();
        bondRepayScrDataSet = bondRepayScrDataSet.updateField("repayamount", "case when repayamount is null then 0 else repayamount end");

        // As for syndicated loans, each investor's balance drops by its share of the repayments
        // made up to the selected date.
        return bondRepayScrDataSet.updateField("amount", "amount-(repayamount*radio)");

    }


    private DataSet getDataSet(ReportQueryParam param, Map<String, Object> paramMap) {
        // filter_biztype is tested with contains, so one string can switch on several kinds at
        // once.
        String bizType = (String) paramMap.get("filter_biztype");
        List<DataSet> needUnionDataSets = new ArrayList<>();
        if (bizType.contains(DebtsBizTypeEnum.CDM.getCode())) {
            DataSet cdmSrcDataSet = queryCDMDataSet(param, paramMap);
            if (!cdmSrcDataSet.isEmpty()) {
                // Each kind's bill-type names are replaced by keys ending in that kind's suffix,
                // which dealIsMergeData later relies on.
                DataSet dataSet = nameTransSeri(cdmSrcDataSet, DebtsBizTypeEnum.CDM.getCode());
                needUnionDataSets.add(dataSet);
            }
        }
        if (bizType.contains(DebtsBizTypeEnum.LC.getCode())) {
            DataSet lcSrcDataSet = queryLCDataSet(param, paramMap);
            if (!lcSrcDataSet.isEmpty()) {
                // 字段名称转义
                DataSet dataSet = nameTransSeri(lcSrcDataSet, DebtsBizTypeEnum.LC.getCode());
                ORM.create().toPlainDynamicObjectCollection(dataSet.copy());
                needUnionDataSets.add(dataSet);
            }
        }
        if (bizType.contains(DebtsBizTypeEnum.CFM.getCode())) {
            DataSet cfmRepayScrDataSet = queryCFMDataSet(param, paramMap);
            if (cfmRepayScrDataSet != null && !cfmRepayScrDataSet.isEmpty()) {
                // Loan rows still carry id and radio and are cut to the common five columns before
                // union.
                cfmRepayScrDataSet = cfmRepayScrDataSet.select(SELECT_FIELDS);
                DataSet repayDataSet = nameTransSeri(cfmRepayScrDataSet, DebtsBizTypeEnum.CFMREPAY.getCode());
                ORM.create().toPlainDynamicObjectCollection(repayDataSet.copy());
                needUnionDataSets.add(repayDataSet);
            }
        }
        if (bizType.contains(DebtsBizTypeEnum.BOND.getCode())){
            DataSet bondRepayScrDataSet = queryBONDDataSet(param, paramMap).select(SELECT_FIELDS);
            if(!bondRepayScrDataSet.isEmpty()){
                DataSet repayDataSet = nameTransSeri(bondRepayScrDataSet, DebtsBizTypeEnum.BONDREPAY.getCode());
                ORM.create().toPlainDynamicObjectCollection(repayDataSet.copy());
                needUnionDataSets.add(repayDataSet);
            }
        }
        // Returns null when no kind produced rows, which query treats like an empty result.
        DataSet unionDataSet = null;
        if (!needUnionDataSets.isEmpty()) {
            unionDataSet = needUnionDataSets.get(0);
            for (int i = 1; i < needUnionDataSets.size(); i++) {
                unionDataSet = unionDataSet.union(needUnionDataSets.get(i));
            }
        }
        return unionDataSet;
    }

    /**
     * 行转列
     */
    private DataSet dealRow2Col(DataSet resultDataSet) {
        //交易类型取值组
        DataSet groupNameDs = resultDataSet.copy().groupBy(new String[]{"countbilltype"}).finish().select("countbilltype");
        // Collects each distinct bill-type key once; each becomes a pivot column.
        List<String> dynColList = new ArrayList<>(100);
        for (Row groupNameD : groupNameDs) {
            dynColList.add(groupNameD.getString("countbilltype"));
        }
        // 给字段分组
        StringBuilder sqlSb = new StringBuilder();
        // Produces one row per creditor and creditor text with a summed column per key. Rows (bank
        // 1, k1, 100) and (bank 1, k2, 50) become bank 1 with k1 = 100 and k2 = 50.
        sqlSb.append("select ").append(String.join(",", dynRow2ColGroupFields)).append(" , ").append(buildSqlStr(dynColList)).append(" group by ").append(String.join(",", dynRow2ColGroupFields));
        return resultDataSet.executeSql(sqlSb.toString());
    }

    /**
     * Builds one "sum(case ...) as key" term per key. The keys are hex digests with a suffix, so
     * they are usable as column names where raw bill-type names might not be. At least one key is
     * expected; query only reaches the pivot with data.
     */
    private String buildSqlStr(List<String> dynColList) {
        StringBuilder sb = new StringBuilder();
        for (String dynCol : dynColList) {
            sb.append("sum(case when ").append("countbilltype").append("='").append(dynCol).append("' then ").append("amount")
                    .append(" else 0 end) as ").append(dynCol).append(',');
        }
        // Cuts the trailing comma left by the last term.
        return sb.substring(0, sb.length() - 1);
    }


    private DataSet dealIsMergeData(DataSet transDataSet, Map<String, Object> paramMap) {
        isCdmMerge = (Boolean) paramMap.get("filter_iscdmmerge");
        isLcMerge = (Boolean) paramMap.get("filter_islcmerge");
        isCfmRepayMerge = (Boolean) paramMap.get("filter_iscfmrepaymerge");
        isBondRepayMerge = (Boolean) paramMap.get("filter_isbondrepaymerge");

        // Pivot columns are sorted into kinds by the suffix nameTransSeri appended; creditor and
        // creditortext match none of the suffixes.
        RowMeta rowMetas = transDataSet.getRowMeta();
        String[] fieldNames = rowMetas.getFieldNames();
        for (String colName : fieldNames) {
            if (colName.endsWith("_cdm")) {
                cdmDynCols.add(colName);
            } else if (colName.endsWith("_lc")) {
                lcDynCols.add(colName);
            } else if (colName.endsWith("_cfmrepay")) {
                cfmRepayDynCols.add(colName);
            }else if (colName.endsWith("_bondrepay")) {
                bondRepayDynCols.add(colName);
            }
        }

        // Kinds are handled in a fixed order of drafts, letters of credit, loans and bonds, which
        // also fixes the order of bizAmtColList.
        DataSet cdmDataSet = addDynCal2Play(transDataSet, isCdmMerge, cdmDynCols, "cdmamt");
        DataSet lcDataSet = addDynCal2Play(cdmDataSet, isLcMerge, lcDynCols, "lcamt");
        DataSet cfmrepayDataSet = addDynCal2Play(lcDataSet, isCfmRepayMerge, cfmRepayDynCols, "cfmrepayamt");

        return addDynCal2Play(cfmrepayDataSet,isBondRepayMerge,bondRepayDynCols,"bondrepayamt");
    }

    /**
     * For a merged kind, one column holding the sum of its pivot columns is added and only that
     * column feeds the total. Otherwise each pivot column stays, feeds the total and is listed for
     * display in getColumns. A kind with no columns changes nothing.
     */
    private DataSet addDynCal2Play(DataSet transDataSet, boolean isNeedMerge, List<String> dynCols, String showField) {
        if (EmptyUtil.isNoEmpty(dynCols)) {
            if (isNeedMerge) {
                bizAmtColList.add(showField);
                return transDataSet.addField(String.join("+", dynCols), showField);
            } else {
                // 合并至total
                bizAmtColList.addAll(dynCols);
                // 动态列
                dynamicColList.addAll(dynCols);
            }
        }
        return transDataSet;
    }

    /**
     * billtype转16+后缀
     */
    private DataSet nameTransSeri(DataSet union, String subfix) {
        // The column key is the first 16 hex characters of the SHA-256 of "p_" plus the bill-type
        // name, followed by "_" and the kind suffix. Both maps are filled so that getColumns can
        // turn a key back into its caption.
        if (union.isEmpty()) {
            return union;
        }
        for (Row row : union.copy()) {
            String billtype = "p_" + row.getString("countbilltype");
            String billtypeHash = sha256Hex(billtype).substring(0, 16) + "_" + subfix;
            billtypeNameToKeyMap.put(billtype, billtypeHash);
            billtypeKeyToNameMap.put(billtypeHash, billtype);
        }
        RowMeta rowMetas = union.getRowMeta();
        // Rewrites only countbilltype to its key and passes every other field through, so the row
        // layout stays the same.
        union = union.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>();
                for (String fieldName : rowMetas.getFieldNames()) {
                    if ("countbilltype".equals(fieldName)) {
                        rowInfo.add(billtypeNameToKeyMap.get("p_" + row.get("countbilltype")));
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMetas;
            }
        });
        return union;
    }

    /**
     * 计算SHA-256摘要（十六进制大写）
     */
    private static String sha256Hex(String value) {
        try {
            // A null value is hashed as zero bytes; the output is two uppercase hex characters per
            // byte, for example "0A" for 10, giving 64 characters in all.
            byte[] valueBytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(valueBytes);
            byte[] digest = messageDigest.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }


    private void setColIsHide(ReportColumn column) {
        String fieldKey = column.getFieldKey();
        // A merged column is shown only when merging was chosen and the kind produced columns;
        // otherwise it is hidden.
        switch (fieldKey) {
            case "cdmamt":
                if (isCdmMerge && !EmptyUtil.isEmpty(cdmDynCols)) {
                    return;
                }
                column.setHide(true);
                break;
            case "lcamt":
                if (isLcMerge && !EmptyUtil.isEmpty(lcDynCols)) {
                    return;
                }
                column.setHide(true);
                break;
            case "cfmrepayamt":
                if (isCfmRepayMerge && !EmptyUtil.isEmpty(cfmRepayDynCols)) {
                    return;
                }
                column.setHide(true);
                break;
            case "bondrepayamt":
                if (isBondRepayMerge && !EmptyUtil.isEmpty(bondRepayDynCols)) {
                    return;
                }
                column.setHide(true);
                break;
            default:
                break;
        }
    }

    /**
     * Adds an inclusive lower and upper bound on the given due-date field only when the matching
     * filter date is set, so an open range means no limit.
     */
    private void getDueDateRange(QFilter baseFilter, String field, Map<String, Object> paramMap) {
        Date startDueDate = (Date) paramMap.get("filter_startduedate");
        Date endDueDate = (Date) paramMap.get("filter_endduedate");
        if (EmptyUtil.isNoEmpty(startDueDate)) {
            baseFilter.and(new QFilter(field, ">=", startDueDate));
        }
        if (EmptyUtil.isNoEmpty(endDueDate)) {
            baseFilter.and(new QFilter(field, "<=", endDueDate));
        }
    }

}
