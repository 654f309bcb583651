/*
 * Compares, for each value of the chosen statistics dimension (organization or financial
 * institution), asset balances (deposits, account balances) with liability balances (payable
 * drafts, letters of credit, loans, bonds) as of a query date. queryDataSet runs one query per
 * selected asset range and per liability range. It nets redemptions, payments or repayments from
 * each result, converts the amounts into the statistics currency and scales them by the amount
 * unit. It then merges both sides into one row per dimension value. reDealResultDataSet later
 * post-processes the rows it is given: for the financial institution dimension it rebuilds them as
 * a bank-category tree, then it adds share and ratio columns. init must run first, because the
 * filters, the containInner flag and the overridden hooks read what it stores.
 */
package kd.tmc.mon.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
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
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.common.enums.QueryTypeEnum;
import kd.tmc.mon.report.helper.BalanceQueryServiceHelper;
import kd.tmc.mon.report.helper.MonReportHelper;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.tuple.Pair;

public class DepositLiabDataPlugin extends AbstractTmcTreeReportDataPlugin {

    private static final Log logger = LogFactory.getLog(DepositLiabDataPlugin.class);
    /**
     * True only when the statistics dimension is "org". It is set in init and returned by
     * isNeedOrgTree().
     */
    private boolean isNeedOrgTree = false;//是否需要组织树
    /**
     * Holds "<statDim>name", e.g. "finorginfoname". groupFields strips "name" from it to get the
     * grouping column.
     */
    private String sumNameField = "";
    /**
     * Read from filter_containinner. When false, deposits of financial institution type "1" are
     * excluded, and so are loan bills whose lendernature is "ingroup".
     */
    private boolean containInner = false;//是否包含集团内部
    /**
     * For ordinary, entrusted and "ec" loans the whole draw amount is the balance and percent is
     * the constant 1, so dealPayInfo subtracts each repayment in full.
     */
    private static final String LOAN_FIELDS = "id,billno,org,org.name as orgname,drawamount as liab_balance,creditor as finorginfo, " +
            "textcreditor as finorginfoname,currency, 1 as percent";
    /**
     * Syndicated loans give one row per bank entry. The balance is the entry's share, and percent
     * is share divided by draw amount. Example: draw 1000, share 300 gives percent 0.3, so a
     * repayment of 100 lowers this row by 30. If the entry's bank id is not positive, the entry id
     * is used as finorginfo.
     */
    private static final String SL_FIELDS = "id,billno,org,org.name as orgname,banksyndicate_entry.e_shareamount as liab_balance,case when banksyndicate_entry.e_bank >0  " +
            "then banksyndicate_entry.e_bank else banksyndicate_entry.id end as finorginfo,banksyndicate_entry.e_bank.name as finorginfoname," +
            " currency,banksyndicate_entry.e_shareamount/drawamount as percent";
    /**
     * Bonds give one row per investor entry, with percent equal to the invested amount divided by
     * the draw amount, so repayments are split across investors in proportion.
     */
    private static final String BOND_FIELDS = "id,billno,org,org.name as orgname,investor_entry.e_investamount as liab_balance," +
            "investor_entry.e_investorid as finorginfo, investor_entry.e_investorname as  finorginfoname,currency," +
            "investor_entry.e_investamount/drawamount as percent";

    /**
     * Column order of the rebuilt financial institution tree. Every branch unioned in
     * addFinTreeStructure is projected to it so their columns line up.
     */
    private static final String[] LIAB_FIELDS = new String[]{"finorginfo", "finorginfoname", "liab_balance", "dpt_balance", "statcurrency", "isgroupnode", "sumlevel", "rowid", "pid"};

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> customParam = this.transQueryParam(queryParam);
        // init has to run before the balance queries, because they read filter_org,
        // filter_finorginfo and containInner.
        this.init(customParam, queryParam);
        logger.info(String.format("all query param%s", customParam));

        // Both sides come back already converted into the statistics currency and unit.
        DataSet assetsBalanceDS = this.queryAssetsBalance(customParam);
        DataSet liabBalanceDS = this.queryLiabBalance(customParam);
        String statDim = (String) customParam.get("filter_statdim");
        // The grouping columns are statDim and statDim + "name", so both data sets must carry
        // those two columns.
        DataSet resultDS = this.mergeBalanceResult(assetsBalanceDS, liabBalanceDS, statDim);
        if (this.isEmpty(resultDS)) {
            return MonReportHelper.createEmptyDs();
        }
        DynamicObject statCurrency = (DynamicObject) customParam.get("filter_statcurrency");
        //统计币种
        Long statCurrencyId = null == statCurrency ? 0L : statCurrency.getLong("id");
        // The original currency columns are dropped by the merge, so a constant "currency" column
        // holding the statistics currency id is added to every row.
        resultDS = resultDS.addField(String.valueOf(statCurrencyId), "currency");
        return resultDS;
    }

    @Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        Map<String, Object> customParam = this.transQueryParam(queryParam);
        // The tree is built before the percentages because addPercentCols reads the sumlevel = 2
        // total row, and addFinTreeStructure keeps that row through sumDS.
        dataSet = addTreeStructure(dataSet, customParam);
        dataSet = addPercentCols(dataSet);
        return dataSet;
    }


    /**
     * 资产余额: 存入余额、账户余额
     *
     * @param customParam 查询参数
     * @return 汇总后的资产余额
     */
    private DataSet queryAssetsBalance(Map<String, Object> customParam) {
        // Stays null until a range returns rows; unionDataSet returns whichever side is not empty.
        DataSet assetsBalance = null;
        String dptRanges = (String) customParam.get("filter_dptrange");
        DataSet acctBalance;
        // filter_dptrange is comma separated. "acctbalance" selects account balances, and any
        // other token is used as a deposit investment type. Empty tokens, such as those after a
        // trailing comma, are skipped.
        for (String dptRange : dptRanges.split(",")) {
            if (EmptyUtil.isEmpty(dptRange)) {
                continue;
            }
            if (StringUtils.equals(dptRange, "acctbalance")) { //账户余额
                acctBalance = BalanceQueryServiceHelper.queryAcctBalance(customParam);
            } else { //存入类型 存入 还款
                acctBalance = queryDepositBalance(customParam, dptRange);
            }
            assetsBalance = this.unionDataSet(assetsBalance, acctBalance);
        }
        if (assetsBalance != null) {
            // Zero balances and rows with currency 0 are dropped before the exchange-rate lookup,
            // so they neither reach the rate query nor the merge.
            assetsBalance = assetsBalance.filter("dpt_balance != 0 and currency != 0");
            return this.doExchangeRate(assetsBalance, customParam, "dpt_balance");
        }
        // When no range produced rows, a typed empty set with the same six columns is returned so
        // that mergeBalanceResult can still select from it.
        return this.createEmptyDs(new String[]{"org", "orgname", "dpt_balance", "finorginfo",
                "finorginfoname", "currency"});

    }

    /**
     * 负债余额
     *
     * @param customParam 查询参数
     * @return 负债余额
     */
    private DataSet queryLiabBalance(Map<String, Object> customParam) {
        // Starts from a typed empty set instead of null, so doExchangeRate and mergeBalanceResult
        // always receive a data set. Range tokens other than the four handled below are ignored.
        DataSet liabBalance = this.createEmptyDs(new String[]{"org", "orgname", "liab_balance", "finorginfo",
                "finorginfoname", "currency"
        });
        DataSet tmpDs;
        String liabRanges = (String) customParam.get("filter_liabrange");
        for (String liabRange : liabRanges.split(",")) {
            if (EmptyUtil.isEmpty(liabRange)) {
                continue;
            }
            if (StringUtils.equals(liabRange, "draft")) { //应付票据
                tmpDs = queryDraftBalance(customParam);
                liabBalance = this.unionDataSet(liabBalance, tmpDs);
            } else if (StringUtils.equals(liabRange, "credit")) { //信用证
                tmpDs = queryCreditBalance(customParam);
                liabBalance = this.unionDataSet(liabBalance, tmpDs);
            } else if (StringUtils.equals(liabRange, "loan")) { //贷款
                tmpDs = queryLoanBalance(customParam);
                liabBalance = this.unionDataSet(liabBalance, tmpDs);
            } else if (StringUtils.equals(liabRange, "bonds")) { //债券
                tmpDs = queryBondsBalance(customParam);
                liabBalance = this.unionDataSet(liabBalance, tmpDs);
            }
        }
        liabBalance = this.doExchangeRate(liabBalance, customParam, "liab_balance");
        return liabBalance;
    }

    /**
     * 存入余额
     *
     * @param customParam 查询条件参数
     * @param billType    存入类型:存入,还款
     * @return 汇总的存入中的还款/存入
     */
    private DataSet queryDepositBalance(Map<String, Object> customParam, String billType) {
        //存入单据状态:已审核
        QFilter qfilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        //资金机构筛选
        Object finOrgInfoIds = customParam.get("filter_finorginfo");
        // The institution condition is added only when institutions were chosen; otherwise every
        // institution qualifies.
        if (EmptyUtil.isNoEmpty(finOrgInfoIds)) {
            qfilter.and(new QFilter("finorginfo", "in", finOrgInfoIds));
        }
        if (!containInner) {//不含内部
            qfilter.and(new QFilter("finorginfo.finorgtype.type", "!=", "1"));
        }

        //组织筛选
        Object orgIds = customParam.get("filter_org");
        if (EmptyUtil.isNoEmpty(orgIds)) {
            qfilter.and(new QFilter("org", "in", orgIds));
        }
        //品种:存入,还款
        qfilter.and(new QFilter("investvarieties.investtype", "=", billType));
        Date queryDate = (Date) customParam.get("filter_querydate");
        //赎回余额
        DataSet releaseBalance = this.queryReleaseBalance(qfilter.copy(), queryDate);
        //起息日<=查询日期
        qfilter.and(new QFilter("intdate", "<=", queryDate));
        //展期标记为否
        qfilter.and(new QFilter("isresubmit", "=", "0"));
        logger.info(String.format("depositBalance query param:%s", qfilter.toString()));
        DataSet depositBalance = QueryServiceHelper.queryDataSet("queryDepositBalance", "cim_deposit",
                "id,org,org.name as orgname,amount as dpt_balance,finorginfo,finorginfo.name as finorginfoname,currency",
                qfilter.toArray(), null);

        // Redemptions are summed per finbillno and left-joined on the deposit id. Example: deposit
        // 1000 with redemptions 300 and 200 gives dpt_balance 500; a deposit without redemptions
        // gets amount 0 through the case expression and keeps its full amount.
        if (!this.isEmpty(releaseBalance)) { //存在赎回 存入余额-赎回金额
            String[] fieldNames = depositBalance.getRowMeta().getFieldNames();
            depositBalance = depositBalance.leftJoin(releaseBalance).on("id", "finbillno").
                    select(fieldNames, new String[]{"amount"}).finish().
                    updateField("amount", "case when amount is null then 0 else amount end").
                    updateField("dpt_balance", String.format("%s-amount", "dpt_balance")).
                    select(fieldNames);
        }
        // Trimmed to the six columns every asset source shares, so the union in queryAssetsBalance
        // lines up.
        return depositBalance.select(new String[]{"org", "orgname", "dpt_balance", "finorginfo",
                "finorginfoname", "currency"});
    }

    /**
     * 应付票据余额
     *
     * @param customParam 查询参数
     * @return 应付票据余额
     */
    private DataSet queryDraftBalance(Map<String, Object> customParam) {
        // Together these conditions keep audited, unsplit payable drafts issued on or before the
        // query date and maturing after it, that is, drafts still outstanding on that date.
        QFilter qfilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        //不查询票据状态为【已拆分】的数据
        qfilter.and(new QFilter("draftbillstatus", "!=", "splited"));
        //票据类型:应付票据
        qfilter.and(new QFilter("rptype", "=", "paybill"));
        Date queryDate = (Date) customParam.get("filter_querydate");
        //出票日期<=查询日期
        qfilter.and(new QFilter("issuedate", "<=", queryDate));
        //组织筛选
        Object orgIds = customParam.get("filter_org");
        if (EmptyUtil.isNoEmpty(orgIds)) {
            // Drafts keep the organization in "company", which is also aliased to org in the
            // select.
            qfilter.and(new QFilter("company", "in", orgIds));
        }
        //资金机构筛选
        Object finOrgInfoIds = customParam.get("filter_finorginfo");
        if (EmptyUtil.isNoEmpty(finOrgInfoIds)) {
            qfilter.and(new QFilter("draweraccount.bank", "in", finOrgInfoIds));
        }
        //票据到期日>查询日期
        qfilter.and(new QFilter("draftbillexpiredate", ">", queryDate));
        logger.info(String.format("draftBalance query param:%s", qfilter.toString()));

        // The drafting account's bank serves as the financial institution.
        return QueryServiceHelper.queryDataSet("queryDraftBalance", "cdm_payablebill",
                "company as org,company.name as orgname, amount as liab_balance,draweraccount.bank as finorginfo,draweraccount.bank.name as finorginfoname, currency",
                qfilter.toArray(), null);
    }

    /**
     * 信用证余额
     *
     * @param customParam 查询参数
     */
    private DataSet queryCreditBalance(Map<String, Object> customParam) {
        // Keeps audited arrivals dated on or before the query date, excluding arrival types "da"
        // and "dp".
        QFilter qfilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        //排除到单类型为da、dp的数据
        qfilter.and(new QFilter("arrivaltype", "not in", new String[]{"da", "dp"}));
        Date queryDate = (Date) customParam.get("filter_querydate");
        qfilter.and(new QFilter("arrivaldate", "<=", queryDate));
        //组织筛选
        Object orgIds = customParam.get("filter_org");
        // Unlike the other sources, the organization condition is added here without an emptiness
        // check.
        qfilter.and(new QFilter("org", "in", orgIds));
        //资金机构筛选
        Object finOrgInfoIds = customParam.get("filter_finorginfo");
        if (EmptyUtil.isNoEmpty(finOrgInfoIds)) {
            qfilter.and(new QFilter("lettercredit.bank", "in", finOrgInfoIds));
        }
        logger.info(String.format("creditBalance query param:%s", qfilter.toString()));

        DataSet dataResult = QueryServiceHelper.queryDataSet("queryCreditBalance", "lc_arrival",
                "id,billno,org,org.name as orgname, arrivalamount as liab_balance,lettercredit.bank as finorginfo,lettercredit.bank.name as finorginfoname,arrivalcurrency as currency",
                qfilter.toArray(), null);
        // An empty result is returned as it is; unionDataSet ignores empty sets, so its extra id
        // and billno columns never reach the union.
        if (this.isEmpty(dataResult)) {
            return dataResult;
        }
        //除去还款金额的余额
        List<Object> ids = new ArrayList<Object>(16);
        // Iterates a copy so that dataResult itself stays available for the join below.
        for (Row row : dataResult.copy()) {
            ids.add(row.get("id"));
        }
        //实际付款日期<=查询日期
        QFilter payFilter = QFilter.isNotNull("entrys.realpaydate");
        payFilter = payFilter.and(new QFilter("entrys.realpaydate", "<=", queryDate));
        payFilter.and("id", "in", ids);

        DataSet payInfo = QueryServiceHelper.queryDataSet("queryCreditPayBalance", "lc_arrival",
                "id,entrys.arrpayamount as arrpayamount, entrys.arrpaycurrency as currency",
                payFilter.toArray(), null);
        if (!this.isEmpty(payInfo)) {
            //余额=到单金额-还款金额
            payInfo = payInfo.groupBy(new String[]{"id"}).sum("arrpayamount").finish();
            String[] fieldNames = dataResult.getRowMeta().getFieldNames();
            dataResult = dataResult.leftJoin(payInfo).on("id", "id").
                    select(fieldNames, new String[]{"arrpayamount"}).finish();
            dataResult = dataResult.updateField("arrpayamount", "case when arrpayamount is null then 0 else arrpayamount end");
            dataResult = dataResult.updateField("liab_balance", "liab_balance - arrpayamount");
        }
        // Fully paid arrivals (balance 0) are removed.
        return dataResult.select(new String[]{"org", "orgname", "liab_balance", "finorginfo",
                "finorginfoname", "currency"
        }).filter("liab_balance != 0");
    }

    /**
     * 贷款余额查询
     *
     * @param customParam 查询参数
     */
    private DataSet queryLoanBalance(Map<String, Object> customParam) {
        //业务日期<=查询日期 去除清偿日期<=查询日期的数据
        QFilter qfilter = this.getLoanBillFilter(customParam, new String[]{"loan", "entrust", "ec"});

        //资金机构筛选
        Object finOrgInfoIds = customParam.get("filter_finorginfo");
        if (EmptyUtil.isNoEmpty(finOrgInfoIds)) {
            qfilter.and(new QFilter("creditor", "in", finOrgInfoIds));
        }
        DataSet loanDS = QueryServiceHelper.queryDataSet("queryLoanBalance", "cfm_loanbill",
                LOAN_FIELDS, qfilter.toArray(), null);
        String otherName = ResManager.loadKDString("其他", "InDebtsAnalysisDataListPlugin_1",
                "tmc-mon-report", new Object[0]);
        // Rows whose creditor is not a positive id get finorginfo 999 and the localized "other"
        // name, so they group together. addFinTreeStructure keeps 999 rows out of the bank tree.
        loanDS = loanDS.select(new String[]{"id", "billno", "org", "orgname", "liab_balance",
                "case when finorginfo >0 then finorginfo else 999 end as finorginfo",
                "case when finorginfo >0 then finorginfoname else '" + otherName + "' end  as finorginfoname",
                "currency", "percent"
        });//无资金机构的归为其他

        // For syndicated loans the institution condition applies to the syndicate entry's bank,
        // not to the bill's creditor.
        qfilter = this.getLoanBillFilter(customParam, new String[]{"sl"});
        //资金机构筛选
        if (EmptyUtil.isNoEmpty(finOrgInfoIds)) {
            qfilter.and(new QFilter("banksyndicate_entry.e_bank", "in", finOrgInfoIds));
        }
        DataSet slDS = QueryServiceHelper.queryDataSet("queryLoanBalance", "cfm_loanbill",
                SL_FIELDS, qfilter.toArray(), null);
        // Both sets keep id and percent, which dealPayInfo needs to subtract repayments before it
        // trims the columns.
        return this.dealPayInfo(this.unionDataSet(loanDS, slDS), customParam);
    }

    /**
     * 债券余额查询
     *
     * @param customParam 查询参数
     */
    private DataSet queryBondsBalance(Map<String, Object> customParam) {
        //业务日期<=查询日期 去除清偿日期<=查询日期的数据
        QFilter qFilter = this.getLoanBillFilter(customParam, new String[]{"bond"});

        //资金机构筛选
        Object finOrgInfoIds = customParam.get("filter_finorginfo");
        if (EmptyUtil.isNoEmpty(finOrgInfoIds)) {
            // When institutions are chosen, investor entries with a blank or single-space name are
            // also excluded.
            qFilter.and(new QFilter("investor_entry.e_investorid", "in", finOrgInfoIds));
            qFilter.and(new QFilter("investor_entry.e_investorname", "!=", " ").
                    and(new QFilter("investor_entry.e_investorname", "!=", "")));
        }
        //liab_balance = 投资金额 - 已还金额*投资比例
        DataSet bondsBalance = QueryServiceHelper.queryDataSet("queryBondsBalance", "cfm_loanbill_bond",
                BOND_FIELDS, qFilter.toArray(), null);
        String otherName = ResManager.loadKDString("其他", "InDebtsAnalysisDataListPlugin_1",
                "tmc-mon-report", new Object[0]);
        // As with loans, investors without a positive id fall into the 999 "other" bucket.
        bondsBalance = bondsBalance.select(new String[]{"id", "billno", "org", "orgname", "liab_balance",
                "case when finorginfo >0 then finorginfo else 999 end as finorginfo",
                "case when finorginfo >0 then finorginfoname else '" + otherName + "' end  as finorginfoname",
                "currency", "percent"
        });//无资金机构的归为其他
        return this.dealPayInfo(bondsBalance, customParam);
    }

    /**
     * Each side is padded with a zero column for the other side's amount, then the two are unioned
     * and summed per dimension id and name. Example with statDim "org": asset row A/dpt 500 and
     * liability row A/liab 300 become one row A with liab 300 and dpt 500.
     */
    private DataSet mergeBalanceResult(DataSet assetsBalanceDS, DataSet liabBalanceDS, String statDim) {
        //分组合并数据
        String[] groupFields = new String[]{statDim, String.format("%sname", statDim)};
        String[] columns = new String[]{statDim, String.format("%sname", statDim), "liab_balance", "dpt_balance"};

        assetsBalanceDS = assetsBalanceDS.addField("0", "liab_balance").select(columns);

        liabBalanceDS = liabBalanceDS.addField("0", "dpt_balance").select(columns);

        return assetsBalanceDS.union(liabBalanceDS).groupBy(groupFields).
                sum("liab_balance").sum("dpt_balance").finish();
    }

    /**
     * 添加资金机构树
     *
     * @param resultSet 查询到的结果
     */
    private DataSet addTreeStructure(DataSet resultSet, Map<String, Object> customParam) {
        String statDim = (String) customParam.get("filter_statdim");
        // Only the financial institution dimension is rebuilt as a tree; other dimensions are
        // returned unchanged.
        if (StringUtils.equals(statDim, "finorginfo")) {
            resultSet = this.addFinTreeStructure(resultSet);
        }
        return resultSet;
    }

    private DataSet addFinTreeStructure(DataSet dataSet) {
        // The statistics currency is read from the first row so it can be stamped back onto the
        // rebuilt rows.
        String statCurrencyId = dataSet.copy().next().getString("statcurrency");
        // The rows are split three ways: total rows (sumlevel 2), "other" rows (finorginfo 999),
        // and the remaining detail rows, which are typed and arranged into the tree.
        DataSet sumDS = dataSet.copy().filter("sumlevel = 2");
        DataSet otherDS = dataSet.copy().filter("finorginfo = 999");//其他类数据不做树形结构处理
        //去除其他/合计数据
        dataSet = dataSet.copy().filter("sumlevel != 2 and finorginfo != 999");

        //为数据适配财务组织类型
        dataSet = dataSet.copy().filter("finorginfo is not null");
        Set<String> types = getFinOrgTypes();
        // With no enabled institution types, only the detail rows are returned, without the total
        // or "other" rows.
        if (EmptyUtil.isEmpty(types)) {
            return dataSet;
        }
        Set<Object> finOrgIds = new HashSet<>();
        dataSet.copy().forEach(v -> finOrgIds.add(v.get("finorginfo")));
        // Looks up the type code of every institution in the detail rows so each row can be placed
        // under its type.
        DataSet finOrgTypeDS = QueryServiceHelper.queryDataSet("addFinTreeStructure",
                "bd_finorginfo", "id, finorgtype.type as finorgtype",
                new QFilter[]{new QFilter("id", "in", finOrgIds)}, null);
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        dataSet = dataSet.leftJoin(finOrgTypeDS).on("finorginfo", "id").select(fieldNames,
                new String[]{"finorgtype"}).finish();

        //没有添加财务组织类型的数据
        DataSet otherTypeDS = dataSet.copy().filter("finorgtype is null").select(otherDS.getRowMeta().getFieldNames());

        //添加了财务组织类型的去分类型处理数据
        dataSet = dataSet.copy().filter("finorgtype is not null");
        // Partitions the typed rows into one data set per enabled type code.
        Map<String, DataSet> dataMap = new HashMap<>(types.size());
        for (String type : types) {
            dataMap.put(type, dataSet.copy().filter(String.format("finorgtype = '%s'", type)));
        }
        //先处理银行类数据
        DataSet result = dealBankTypeData(dataMap.remove("0"));
        if (EmptyUtil.isNoEmpty(dataMap)) {
            DataSet data;
            for (Map.Entry<String, DataSet> entry : dataMap.entrySet()) {
                // Rows of non-bank types become top-level leaves: pid '0', rowid equal to the
                // institution id, and not group nodes.
                data = entry.getValue().select("finorginfo, finorginfoname, finorgtype, liab_balance, dpt_balance, 0 as isgroupnode," +
                        "concat(finorginfo,'') as rowid, '0' as pid, '' as pname");
                result = result == null ? data : result.union(data);
            }
        }
        if (this.isEmpty(result)) {
            return MonReportHelper.createEmptyDs();
        }
        // Rows are sorted by the per-type order value from getOrderFieldSql, stamped with the
        // statistics currency and projected to LIAB_FIELDS.
        result = result.addFields(new String[]{this.getOrderFieldSql(), "0"}, new String[]{"orderfield", "sumlevel"}).
                orderBy(new String[]{"orderfield"}).addField("0", "sumlevel").
                addField(statCurrencyId, "statcurrency").
                select(LIAB_FIELDS);
        // "Other" and untyped rows get rowid from their institution id and are flagged as group
        // nodes, and the total rows are appended. The final filter drops any row whose pid equals
        // its own rowid, so no node becomes its own parent.
        return result.union(otherDS.union(otherTypeDS).copy().updateField("rowid", "concat(finorginfo,'') as rowid").
                updateField("isgroupnode", "1").union(sumDS).addField("0", "isgroupnode").select(LIAB_FIELDS)).
                filter("concat(pid,'') != rowid");
    }

    private Set<String> getFinOrgTypes() {
        // Collects the distinct type codes of enabled financial institution types; an empty query
        // result gives an empty set.
        DynamicObjectCollection finOrgTypes = QueryServiceHelper.query("bd_finorgtype",
                "type", new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});
        if (EmptyUtil.isEmpty(finOrgTypes)) {
            return new HashSet<>();
        }
        return finOrgTypes.stream().map(v -> v.getString("type")).collect(Collectors.toSet());
    }

    /**
     * Builds a CASE expression that gives each enabled type a consecutive number starting at a
     * random base plus 101, in the set's iteration order. Example: with base b and types {"0","2"}
     * it yields "when finorgtype = '0' then b+101 when finorgtype = '2' then b+102". Types not
     * listed evaluate to null.
     */
    private String getOrderFieldSql() {
        int i = RandomUtils.nextInt();
        StringBuilder sb = new StringBuilder();
        sb.append("case ");

        int cardinal = 101;
        for (String finOrgType : this.getFinOrgTypes()) {
            sb.append(String.format("when finorgtype = '%s' then %s ", finOrgType, i + cardinal));
            cardinal++;
        }
        sb.append("end as orderfield");
        return sb.toString();
    }

    private DataSet dealBankTypeData(DataSet bankDS) {
        // A null or empty bank set gives null, so addFinTreeStructure starts from the first
        // non-bank set.
        if (this.isEmpty(bankDS)) {
            return null;
        }
        Set<Object> bankInfoIds = new HashSet<>();
        for (Row row : bankDS.copy()) {
            bankInfoIds.add(row.getLong("finorginfo"));
        }
        DataSet banInfoDataSet;
        // Loads each bank institution's category id and name and its type name, ordered by
        // creation time.
        banInfoDataSet = QueryServiceHelper.queryDataSet("bd_finorginfo_tree",
                "bd_finorginfo", "id,bank_cate,bank_cate.name pcatename ,finorgtype,finorgtype.name ptypename",
                new QFilter("id", "in", bankInfoIds).toArray(), "createtime");
        if (EmptyUtil.isNoEmpty(bankInfoIds)) {
            bankDS = this.addBankTypeCol(banInfoDataSet, bankDS, bankInfoIds);
        }
        return bankDS;
    }

    /**
     * Left-joins each bank row to its category, setting rowid to the institution id and pid to the
     * category id. It then appends one group row per category that sums its children's balances.
     * Example: banks X (dpt 100) and Y (dpt 50) in category C give a parent row C with dpt 150 and
     * pid '0'.
     */
    private DataSet addBankTypeCol(DataSet allFinDataSets, DataSet dataSet, Set<Object> ids) {
        //添加银行类别
        DataSet thirdsFinDataSet = allFinDataSets.copy().filter(String.format("id in (%s)", this.getIdStr(ids)));
        dataSet = dataSet.join(thirdsFinDataSet.copy(), JoinType.LEFT).on("finorginfo", "id").
                select(new String[]{"finorginfo", "finorginfoname", "finorgtype", "liab_balance", "dpt_balance", "0 as isgroupnode"},
                        new String[]{"concat(id,'') as rowid", "cast(bank_cate as String) as pid", "pcatename as pname"})
                .finish();
        // Rows whose category id is not positive get no parent row and stay as they are.
        DataSet pidGroupDataSet = dataSet.copy().filter("cast(pid as Long) > 0").groupBy(new String[]{"pid", "pname"}).
                sum("dpt_balance").sum("liab_balance").finish();
        DataSet parentSumDs = pidGroupDataSet.select("cast(pid as Long) as finorginfo, pname " +
                "as finorginfoname, '0' as finorgtype,liab_balance,dpt_balance, 1 as isgroupnode," +
                "concat(pid,'') as rowid, '0' as pid, pname");
        return dataSet.union(parentSumDs);
    }

    /**
     * Joins the ids with commas, e.g. {5, 7} gives "5,7", for use inside an "id in (...)"
     * expression.
     */
    private String getIdStr(Set<Object> banks) {
        StringJoiner stringJoiner = new StringJoiner(",");
        banks.stream().map(String::valueOf).forEach(stringJoiner::add);
        return stringJoiner.toString();
    }

    /**
     * 添加比率占比
     *
     * @param resultSet 结果数据
     */
    private DataSet addPercentCols(DataSet resultSet) {
        if (this.isEmpty(resultSet)) {
            return resultSet;
        }
        //汇总行
        DataSet summaryRow = resultSet.copy().filter("sumlevel = 2");
        if (this.isEmpty(summaryRow)) {
            return resultSet;
        }
        Row row = summaryRow.iterator().next();
        BigDecimal dptBalance = row.getBigDecimal("dpt_balance");
        // When the total passes EmptyUtil.isNoEmpty, dpt_percent is the row's share of it in
        // percent; example: total 400, row 100 gives 25. Otherwise the raw balance is copied into
        // dpt_percent.
        if (EmptyUtil.isNoEmpty(dptBalance)) {
            resultSet = resultSet.addField(String.format("100*%s/%s", "dpt_balance", dptBalance), "dpt_percent");
        } else {
            resultSet = resultSet.addField("dpt_balance", "dpt_percent");
        }
        BigDecimal liabBalance = row.getBigDecimal("liab_balance");
        if (EmptyUtil.isNoEmpty(liabBalance)) {
            resultSet = resultSet.addField(String.format("100*%s/%s", "liab_balance", liabBalance), "liab_percent");
        } else {
            resultSet = resultSet.addField("liab_balance", "liab_percent");
        }

        // percent is the deposit-to-liability ratio in percent, rounded to 10 places and returned
        // as a string, or '0' when the liability balance is zero. Example: dpt 150 and liab 300
        // give about 50.
        resultSet = resultSet.addField("case when liab_balance == 0 " +
                "then '0' when dpt_balance == 0 then cast(round(100*0/liab_balance,10) as string) " +
                "else cast(round(100*dpt_balance/liab_balance,10) as string) end", "percent");
        // The filtered copy is closed once its single row has been read.
        summaryRow.close();
        return resultSet;
    }

    /**
     * Collects the original currency of every row, asks TmcBusinessBaseHelper for rates to the
     * statistics currency at the current date, and joins each rate on currency = tarcurrency. The
     * amount field is then multiplied by the rate and divided by the unit. Example: 1000 at rate 7
     * with unit 10000 gives 0.7. The original columns are kept and the helper columns dropped.
     */
    private DataSet doExchangeRate(DataSet resultSet, Map<String, Object> customParam, String exchangeField) {
        Long exRateOrgId = (Long) customParam.get("exRateOrgId");//汇率基准组织
        DynamicObject statCurrency = (DynamicObject) customParam.get("filter_statcurrency");
        //统计币种
        Long statCurrencyId = null == statCurrency ? 0L : statCurrency.getLong("id");
        //收集原币种
        List<Long> currencyIdList = new ArrayList<>(10);
        // Iterates a copy so resultSet can still be joined afterwards.
        resultSet.copy().iterator().forEachRemaining(v -> currencyIdList.add(v.getLong("currency")));

        //汇率
        String queryWay = (String) customParam.get("filter_queryway");
        // The last argument is true unless the query way is the organization view.
        DataSet exchangeRateDS = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, statCurrencyId, exRateOrgId,
                new Date(), !QueryTypeEnum.isOrgview(queryWay));

        //金额单位
        String unit = (String) customParam.get("filter_currencyunit");
        String[] fieldNames = resultSet.getRowMeta().getFieldNames();
        resultSet = resultSet.leftJoin(exchangeRateDS).on("currency", "tarcurrency").
                select(fieldNames, new String[]{"rate exchrate"}).finish().
                addField(String.valueOf(statCurrencyId), "fromcurrency").
                updateField(exchangeField, String.format("%s*exchrate/%s", exchangeField, unit)).
                select(fieldNames);
        return resultSet;
    }

    /**
     * Adds the redemption-date condition to the filter it receives, which is why the caller passes
     * a copy. It sums redemption amounts per finbillno so each deposit matches at most one row.
     */
    private DataSet queryReleaseBalance(QFilter qFilter, Date queryDate) {
        //赎回日期<=查询日期
        qFilter.and(new QFilter("redeemdate", "<=", queryDate));
        logger.info(String.format("releaseBalance query param:%s", qFilter.toString()));
        DataSet releaseBalance = QueryServiceHelper.queryDataSet("queryReleaseBalance", "cim_release",
                "finbillno,amount", qFilter.toArray(), null);
        if (!this.isEmpty(releaseBalance)) {
            releaseBalance = releaseBalance.groupBy(new String[]{"finbillno"}).sum("amount").finish();
        }
        return releaseBalance;
    }

    /**
     * Keeps audited bills of the given loan types with a business date on or before the query date
     * and not yet cleared by then (no clear date, or a clear date after the query date), limited
     * to the chosen organizations. Intra-group lenders are also excluded when containInner is
     * false.
     */
    private QFilter getLoanBillFilter(Map<String, Object> customParam, String[] loanType) {
        QFilter qfilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qfilter.and(new QFilter("loantype", "in", loanType));
        Date queryDate = (Date) customParam.get("filter_querydate");
        qfilter.and(QFilter.of("cleardate is null").
                or(QFilter.of("cleardate is not null").and(new QFilter("cleardate", ">", queryDate))));
        qfilter.and(new QFilter("bizdate", "<=", queryDate));
        Object orgIds = customParam.get("filter_org");//组织
        qfilter.and(new QFilter("org", "in", orgIds));
        if (!this.containInner) {//不含内部
            qfilter.and(new QFilter("lendernature", "!=", "ingroup"));
        }
        return qfilter;
    }

    /**
     * Subtracts audited repayments up to the query date, weighted by each row's percent. Example:
     * percent 0.3 and repayments totalling 100 lower liab_balance by 30. The result keeps only the
     * six shared liability columns.
     */
    private DataSet dealPayInfo(DataSet balanceDS, Map<String, Object> customParam) {
        if (this.isEmpty(balanceDS)) {
            return balanceDS;
        }
        Set<Object> loanBillIds = new HashSet<>();
        for (Row row : balanceDS.copy()) {
            loanBillIds.add(row.get("id"));
        }
        DataSet payDataSet = this.queryPayInfo(customParam, loanBillIds);
        // Without repayments the balances are only trimmed to the shared columns.
        if (this.isEmpty(payDataSet)) {
            return balanceDS.select(new String[]{"org", "orgname", "liab_balance", "finorginfo",
                    "finorginfoname", "currency"});
        }
        // Repayments are summed per loan bill so the left join does not duplicate balance rows;
        // bills without repayments get 0.
        payDataSet = payDataSet.groupBy(new String[]{"loanbillid"}).sum("repayamount").finish();
        String[] fieldNames = balanceDS.getRowMeta().getFieldNames();
        balanceDS = balanceDS.leftJoin(payDataSet).on("id", "loanbillid").
                select(fieldNames, new String[]{"repayamount"}).finish();
        balanceDS = balanceDS.updateField("repayamount", "case when repayamount is null then 0 else repayamount end");
        return balanceDS.updateField("liab_balance", "liab_balance-(repayamount*percent)").
                select(new String[]{"org", "orgname", "liab_balance", "finorginfo", "finorginfoname", "currency"});
    }

    /**
     * Returns one row per repayment entry of an audited repayment bill, dated on or before the
     * query date, whose entry references one of the given loan bills. A missing entry amount
     * counts as 0.
     */
    private DataSet queryPayInfo(Map<String, Object> customParam, Set<Object> loanBillIds) {
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        Date queryDate = (Date) customParam.get("filter_querydate");
        filter.and(new QFilter("bizdate", "<=", queryDate));
        filter.and(new QFilter("loans.e_loanbill", "in", loanBillIds));
        logger.info(String.format("payInfo query param:%s", filter));
        return QueryServiceHelper.queryDataSet("queryBondsPayBalance", "cfm_repaymentbill",
                "loans.e_loanbill as loanbillid,case when loans.e_repayamount is null then 0 else loans.e_repayamount end as repayamount",
                filter.toArray(), null);
    }


    private void init(Map<String, Object> customParam, ReportQueryParam queryParam) {
        // Stores the organization ids chosen through the parent's getQueryOrgIds; every balance
        // query filters on them.
        customParam.put("filter_org", this.getQueryOrgIds(queryParam));//组织
        customParam.put("filter_finorginfo", queryParam.getCustomParam().get("filter_finorginfo"));
        String statDim = (String) customParam.get("filter_statdim");
        this.isNeedOrgTree = StringUtils.equals(statDim, "org");
        // Derived from the dimension, e.g. "org" gives "orgname", which sumNameField() returns and
        // groupFields strips back to "org".
        this.sumNameField = String.format("%sname", statDim);//汇总列名
        this.containInner = (Boolean) customParam.get("filter_containinner");
    }

    @Override
    public List<String> groupFields() {
        List<String> groupFields = super.groupFields();
        groupFields.add(sumNameField.replace("name", ""));
        return groupFields;
    }

    @Override
    protected boolean isNeedOrgTree() {
        return this.isNeedOrgTree;
    }

    @Override
    public List<String> sumAmountFields() {
        // Both amount columns are summed; they are already in the statistics currency.
        return Arrays.asList("dpt_balance", "liab_balance");
    }

    @Override
    public String sumNameField() {
        return this.sumNameField;
    }

    @Override
    protected List<String> orinalAmountField() {
        return Collections.emptyList();
    }

    @Override
    public Pair<String, String> getBizAndReportOrgProp() {
        return Pair.of("org", "orgname");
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
        return true;
    }

    private boolean isEmpty(DataSet dataSet) {
        return null == dataSet || dataSet.isEmpty();
    }

    /**
     * If either side is null or empty the other is returned unchanged (possibly null). Only two
     * non-empty sets are actually unioned.
     */
    private DataSet unionDataSet(DataSet left, DataSet right) {
        if (this.isEmpty(right)) {
            return left;
        }
        return (this.isEmpty(left)) ? right : left.union(right);
    }

    /**
     * The column types are fixed as Long, String, BigDecimal, Long, String, Long, so callers must
     * pass names in org, orgname, amount, finorginfo, finorginfoname, currency order.
     */
    private DataSet createEmptyDs(String[] fields) {
        RowMeta rowMeta = new RowMeta(fields, new DataType[]{
                DataType.LongType, DataType.StringType,
                DataType.BigDecimalType, DataType.LongType,
                DataType.StringType, DataType.LongType
        });
        return Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
    }
}
