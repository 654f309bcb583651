/*
 * Builds the large fund flow summary: one row per organization, bank, bank category or currency,
 * with converted inflow, outflow and net amount. queryDataSet filters bei_transdetail (source "A")
 * or cas_bankjournal by date range, organizations and bank or account. getDsConverEx then converts
 * every amount to the target currency and unit, labels each row with a dyncol name and dyncolid
 * key, and groups on them. The base class's subtotal rows, dimension currency and currency unit
 * handling are turned off. An organization tree is requested only when grouping by organization in
 * stepped display.
 */
package kd.tmc.mon.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 大额资金流动汇总
 *
 */
public class HugeFundFlowSumDataPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * 银行交易明细查询字段，公司，开户银行，币别，流入金额（贷方金额），流出金额（借方金额）
     */
    private static final String TRANSDETAIL_SELECT = "company as org,company.name as orgname,bank,bank.name as bankname,currency,currency.name as currencyname,"
        + "creditamount as flowinamount,debitamount as flowoutamount";
    /**
     * 银行日记账查询字段，公司，开户银行，币别，流入金额（借方金额），流出金额（贷方金额）
     */
    private static final String BANKJOURNAL_SELECT = "org,org.name as orgname,accountbank.bank as bank,accountbank.bank.name as bankname,currency,currency.name as currencyname,"
        + "debitamount as flowinamount,creditamount as flowoutamount";

    private static final Long DEFAULTORGVIEWID = 8L;    // 默认组织视图

    private String statDim;     //统计维度(o:组织,b:银行,c:币种);
    /**
     * Display mode: "step" together with statDim "o" makes the result a tree.
     */
    private String showStep;
    /**
     * Bank level: "1" together with statDim "b" groups by bank category instead of by single bank.
     */
    private String bankLevel;

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paraMap = this.transQueryParam(queryParam);
        initParams(paraMap);
        //查询组织
        List<Long> orgIds = getQueryOrgIds(queryParam);
        // 查询条件
        List<QFilter> qFilters = buildQueryFilters(paraMap, orgIds);
        //查询数据
        DataSet dataSet = queryPrimaryData(qFilters, paraMap);
        //换汇
        return getDsConverEx(dataSet, paraMap);
    }

    private void initParams(Map<String, Object> paraMap) {
        statDim = (String) paraMap.get("filter_statdim");
        showStep = (String) paraMap.get("filter_showttype");
        bankLevel = (String) paraMap.get("filter_banklevel");
    }

    @Override
    protected boolean isNeedOrgTree() {
        return isTreeDataSet();
    }

    @Override
    public Pair<String, String> getBizAndReportOrgProp() {
        // Names the key and label columns that getDsConverEx produces.
        return Pair.of("dyncolid", "dyncol");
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
    protected DataSet addSubRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        // 不追加小计行
        return bizDs;
    }

    @Override
    public String sumNameField() {
        return "dyncol";
    }

    @Override
    public List<String> sumAmountFields() {
        // pureamount is computed in getDsConverEx as the sum of each row's inflow minus outflow.
        return Arrays.asList("flowinamount", "flowoutamount", "pureamount");
    }

    /**
     * 过滤条件
     */
    private List<QFilter> buildQueryFilters(Map<String, Object> paraMap, List<Long> orgIds) {
        // These are the same source-specific filters as the detail report, but with no direction,
        // amount or description condition. Dates run start inclusive, end exclusive.
        List<QFilter> qFilters = new ArrayList<>(8);
        Date startDate = (Date) paraMap.get("filter_startdate");
        Date endDate = (Date) paraMap.get("filter_enddate");
        //数据源：A 查询 bei_transdetail，否则查询 cas_bankjournal
        String dataSource = (String) paraMap.get("filter_datasource");
        if ("A".equals(dataSource)) {
            //开户银行
            List<Object> bankIds = (List<Object>) paraMap.get("filter_openbank");
            if (EmptyUtil.isNoEmpty(bankIds)) {
                qFilters.add(new QFilter("bank", "in", bankIds));
            }
            //公司
            qFilters.add(new QFilter("company", "in", orgIds));
            //交易时间
            qFilters.add(new QFilter("biztime", ">=", startDate));
            qFilters.add(new QFilter("biztime", "<", endDate));
        } else {
            //银行账户
            List<Object> bankAcctIds = (List<Object>) paraMap.get("filter_bankacct");
            if (EmptyUtil.isNoEmpty(bankAcctIds)) {
                qFilters.add(new QFilter("accountbank", "in", bankAcctIds));
            }
            qFilters.add(new QFilter("org", "in", orgIds));
            //记账日期
            qFilters.add(new QFilter("bookdate", ">=", startDate));
            qFilters.add(new QFilter("bookdate", "<", endDate));
        }
        return qFilters;
    }

    private DataSet queryPrimaryData(List<QFilter> qFilters, Map<String, Object> paraMap) {
        DataSet dataSet;
        //银行交易明细数据
        if ("A".equals(paraMap.get("filter_datasource"))) {
            dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bei_transdetail", TRANSDETAIL_SELECT,
                qFilters.toArray(new QFilter[0]), "");

        } else {
            //银行日记账数据
            dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_bankjournal", BANKJOURNAL_SELECT,
                qFilters.toArray(new QFilter[0]), "");

        }
        return dataSet;
    }

    // 获得转换后的数据汇总行
    private DataSet getDsConverEx(DataSet dataSet, Map<String, Object> paraMap) {
        //获取汇率
        DataSet exChangeDataSet = getExChangeRateDs(dataSet, paraMap);
        // Keeps only the rate, renamed exchrate, and tarcurrency, the currency it is joined on
        // below.
        exChangeDataSet = exChangeDataSet.select("rate as exchrate, tarcurrency");

        //转换本位币
        String unit = (String) paraMap.get("filter_currencyunit");
        // The left join keeps rows whose currency has no rate row. Each amount is multiplied by
        // the rate and divided by the unit string pasted into the expression, so unit must be a
        // numeric literal, e.g. 50000 with rate 7 and unit "10000" gives 35.
        DataSet exchangedDs =
            dataSet
                .leftJoin(exChangeDataSet)
                .on("currency", "tarcurrency")
                //调整金额
                .select(new String[] {"org", "orgname", "bank", "bankname", "currency", "currencyname"},
                    new String[] {String.format("flowinamount*exchrate/%s", unit) + " flowinamount",
                        String.format("flowoutamount*exchrate/%s", unit) + " flowoutamount"})
                .finish();

        // 动态列
        DataSet resDs;

        // 按银行统计且银行层级为1时按银行类别汇总
        if (StringUtils.equals("b", statDim) && StringUtils.equals("1", bankLevel)) {
            // 获取银行类别数据集
            DataSet tmpDs = dealDataSetByBankLevel(exchangedDs);
            // The bank category replaces the single bank as both label and key.
            resDs = tmpDs.select("bankcgname as dyncol,bankcgid as dyncolid,org,flowinamount,flowoutamount");
        } else {
            // getDynColumn aliases the chosen name and id to dyncol and dyncolid, so the grouping
            // below is the same for every dimension.
            resDs = exchangedDs.select(getDynColumn(statDim) + ",org,flowinamount,flowoutamount");
        }

        // Rows are grouped by label and key. Because pureamount sums each row's inflow minus
        // outflow, it equals total inflow minus total outflow, e.g. 300 in and 120 out give 180.
        return resDs
            //分组求和
            .groupBy(new String[] {"dyncol", "dyncolid"})
            .sum("flowinamount")
            .sum("flowoutamount")
            .sum("flowinamount-flowoutamount", "pureamount")
            .finish();
    }

    /**
     * 组装动态列
     */
    private String getDynColumn(String statDim) {
        // Returns an empty string for any dimension other than o, b or c.
        String dynCol = "";
        if (StringUtils.equals("o", statDim)) {
            dynCol = "orgname as dyncol,org as dyncolid";
        } else if (StringUtils.equals("b", statDim)) {
            dynCol = "bankname as dyncol,bank as dyncolid";
        } else if (StringUtils.equals("c", statDim)) {
            dynCol = "currencyname as dyncol,currency as dyncolid";
        }
        return dynCol;
    }

    private DataSet dealDataSetByBankLevel(DataSet dataSet) {
        // 获取银行id集合
        DataSet bankDs = dataSet.copy().select("bank").distinct();
        Set<Long> bankSet = new HashSet<>();
        bankDs.forEach(r -> bankSet.add(r.getLong("bank")));

        QFilter bankQF = new QFilter("id", "in", bankSet);

        // 获取银行及其类别数据集
        DataSet bdBankDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "_bank",
            CreditorTypeEnum.BANK.getFormId(), "id bankid, bank_cate.name bankcgname,bank_cate.id bankcgid",
            bankQF.toArray(), null);

        // This is an inner join on bank id, so rows whose bank has no match in the bank form are
        // dropped. All original fields are kept, with bankcgname and bankcgid added.
        return dataSet.join(bdBankDs).on("bank", "bankid")
            .select(dataSet.getRowMeta().getFieldNames(), new String[] {"bankcgname", "bankcgid"}).finish();
    }

    /**
     * 按组织统计且分级显示时为树形数据集
     */
    private boolean isTreeDataSet() {
        return StringUtils.equals("o", statDim) && StringUtils.equals("step", showStep);
    }

}
