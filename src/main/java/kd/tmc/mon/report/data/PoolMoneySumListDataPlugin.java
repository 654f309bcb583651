/*
 * Serves a tree report of fund-pool balances. It reads the report filter, asks `PoolMoneyService`
 * for pool account groups, and returns an empty data set when there are none. Otherwise it queries
 * balances separately for the pool (group) accounts and for their member accounts, extracts detail
 * rows for each, and merges them into per-group amounts. It then adds `sort` and `sumlevel` fields
 * and hands the result to the per-currency or other summary routine, depending on
 * `calculatestyle`.
 */
package kd.tmc.mon.report.data;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.business.query.PoolMoneyService;

/**
 * 资金池统计树形报表数据查询
 */
public class PoolMoneySumListDataPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * Report rows come from `query`, and this method returns null.
     */
    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        return null;
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        FilterInfo filter = reportQueryParam.getFilter();
        String calculateStyle = filter.getString("calculatestyle");
        boolean sonacctispool = filter.getBoolean("sonacctispool");
        DynamicObject reportCurrency = filter.getDynamicObject("filter_statcurrency");
        Date balanceDate = filter.getDate("balancedate");
        String[] sortFields = (String[]) filter.getValue("sortFields");
        // The organization passed to the summary routines is the current request's organization,
        // not one taken from the filter.
        long orgId = RequestContext.get().getOrgId();
        DynamicObjectCollection balanceCurrency = filter.getDynamicObjectCollection("balancecurrency");
        DynamicObjectCollection bankFi = filter.getDynamicObjectCollection("bankfi");
        String datasource = filter.getString("datasource");
        boolean statsInnerAcct = filter.getBoolean("statsinneracct");
        // Organization scope for all pool and balance queries comes from the base class.
        List<Long> orgIds = getQueryOrgIds(reportQueryParam);
        // 金额单位查询框
        String currencyUnit = filter.getString("filter_currencyunit");

        // 构建资金池组
        Map<DynamicObject, Set<Long>> acctGroupMap = PoolMoneyService.queryAcctGroups(balanceCurrency, bankFi, orgIds, statsInnerAcct);
        // A null or empty group map means no pool to report, so no balance queries run.
        if (null == acctGroupMap || acctGroupMap.size() <= 0) {
            // 资金池组为空，返回空DataSet
            return PoolMoneyService.createEmptyDataSet();
        }

        // 查询资金池账户和子账户的余额数据
        Set<Long> groupAcctIds = acctGroupMap.keySet().stream().map(e -> e.getDynamicObject("accountbank").getLong("id")).collect(Collectors.toSet());
        // Flattens all member-id sets into one set, so an account listed under two pools is
        // queried once.
        Set<Long> subAcctIds = acctGroupMap.values().stream().collect(HashSet::new, AbstractCollection::addAll, AbstractCollection::addAll);
        // Both balance queries use the same date, currency, bank and organization filters, and
        // differ only in the account id list.
        DataSet groupBalance = PoolMoneyService.queryBalanceDataSet(datasource, balanceDate, balanceCurrency, bankFi, orgIds,
                new ArrayList<>(groupAcctIds));
        DataSet subAcctBalance = PoolMoneyService.queryBalanceDataSet(datasource, balanceDate, balanceCurrency, bankFi, orgIds,
                new ArrayList<>(subAcctIds));

        // 两类账户各取出明细数据
        DataSet groupDetail = PoolMoneyService.getDetailDataSet(groupBalance, groupAcctIds);
        DataSet subDetail = PoolMoneyService.getDetailDataSet(subAcctBalance, subAcctIds);

        // 获取账户组数据
        DataSet acctAmtData = PoolMoneyService.getAcctGroupDataSet(sonacctispool, acctGroupMap, groupDetail, subDetail);

        Long exchangeRateTableId = filter.getDynamicObject("exratetable").getLong("id");
        // Adds the `sort` and `sumlevel` columns before summarizing, so both summary routines
        // receive them.
        acctAmtData = acctAmtData.addField("sort", "sumlevel");
        // Any `calculatestyle` other than "currency" goes to `queryByOthers`, which receives the
        // style value itself.
        if ("currency".equals(calculateStyle)) {
            // 按币别统计
            return PoolMoneyService.queryByCurrency(reportCurrency, balanceDate, orgId,
                    acctAmtData, sortFields, exchangeRateTableId, currencyUnit);
        }else {
            // 按其他统计方式
            return PoolMoneyService.queryByOthers(calculateStyle, reportCurrency, balanceDate,
                    sortFields, orgId, acctAmtData, exchangeRateTableId, currencyUnit);
        }
    }
}
