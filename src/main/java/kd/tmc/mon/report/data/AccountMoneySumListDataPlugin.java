/*
 * Builds the account real-time balance report as a DataSet. query reads the filter, narrows the
 * account ids by currency, bank, account property, type, user and org, and loads their balances
 * for the balance date. It then converts the balances to the report currency through the
 * exchange-rate table. Next it groups the rows either by currency or by another calculation style
 * and hangs them on an org tree. Only the org style with show type "A" goes through
 * getTreeDataSet, which uses the shared static vTreeBaseMap.
 */
package kd.tmc.mon.report.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.business.query.AccountMoneyService;
import kd.tmc.mon.report.helper.AccountMoneyDataHelper;

/**
 * @description <h3>帐户实时余额分析表</h3>
 */
public class AccountMoneySumListDataPlugin extends AbstractTmcTreeReportDataPlugin {

    private static Log logger = LogFactory.getLog(AccountMoneySumListDataPlugin.class);

    /**
     * Shared tree base fields for every instance, filled once in the static block: "org" maps to
     * "orgname" and "orgid" to "rowid". getTreeDataSet passes it to the helper calls.
     */
    private static Map<String, String> vTreeBaseMap = new HashMap<String, String>(2);

    static {
        vTreeBaseMap.put("org", "orgname");
        vTreeBaseMap.put("orgid", "rowid");
    }

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        // Left empty on purpose; report data is produced by query(ReportQueryParam, Object) below.
        return null;
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object opt) throws Throwable {
        FilterInfo filter = queryParam.getFilter();
        Map<String, Object> paramMap = transQueryParam(queryParam);

        String calcStyle = filter.getString("calculatestyle");
        Date balanceDate = filter.getDate("balancedate");
        DynamicObject rptCur = filter.getDynamicObject("filter_statcurrency");
        // The statistic currency filter must be set, since calling getLong on a null rptCur throws
        // NullPointerException.
        Long rptCurId = rptCur.getLong("id");
        String datasource = filter.getString("datasource");
        String[] sortFields = (String[]) filter.getValue("sortFields");
        RequestContext.get().getOrgId();
        //账户
        DynamicObjectCollection balanceCurrency = filter.getDynamicObjectCollection("balancecurrency");
        DynamicObjectCollection bankFi = filter.getDynamicObjectCollection("bankfi");
        String acctPropFi = filter.getString("acctpropfi");
        String acctTypeFi = filter.getString("accttypefi");
        DynamicObjectCollection acctUserFi = filter.getDynamicObjectCollection("acctuserfi");
        String showType = filter.getString("showtype");
        boolean statsInnerAcct = filter.getBoolean("statsinneracct");

        // Case-insensitive, so "ORG" with "a" also selects the tree path. This flag matters only
        // in the non-currency branch.
        boolean showTypeA = "org".equalsIgnoreCase(calcStyle) && "A".equalsIgnoreCase(showType);

        List<Long> orgIds = this.getQueryOrgIds(queryParam);
        String currUnit = filter.getString("filter_currencyunit");
        // Account ids are resolved first so that the balance query reads only the accounts that
        // pass every account filter.
        List<Long> acctIds = AccountMoneyService.getAcctIds(balanceCurrency, bankFi, acctPropFi, acctTypeFi, acctUserFi, orgIds, statsInnerAcct);
        DataSet balanceData = AccountMoneyService.queryBalanceData(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
        // When the service finds no balance data, the method falls through and returns null rather
        // than an empty DataSet.
        if (balanceData != null) {
            // The converted parameter map must hold an "exratetable" object, or the cast and
            // getLong fail.
            Long exchangeRateTableId = ((DynamicObject) paramMap.get("exratetable")).getLong("id");
            DataSet detailData = AccountMoneyService.getDetailDataSet(balanceData, rptCurId, balanceDate, exchangeRateTableId, currUnit);

            // Unlike the showTypeA test, this comparison is case-sensitive, so "Currency" is
            // handled by queryByOthers.
            if ("currency".equals(calcStyle)) {
                DataSet curData = AccountMoneyService.queryByCurrency(rptCur, balanceDate, detailData, sortFields, exchangeRateTableId);
                return AccountMoneyDataHelper.getBizDsUpOrgTree(curData);
            } else {
                DataSet noCurData = AccountMoneyService.queryByOthers(calcStyle, rptCur, balanceDate, detailData, sortFields, exchangeRateTableId);
                if (showTypeA) {
                    return getTreeDataSet(noCurData, orgIds, rptCur);
                }
                return AccountMoneyDataHelper.getBizDsUpOrgTree(noCurData);
            }
        }
        return null;
    }

    /**
     * Adds org tree rows to the grouped data, sums "reportamt" up the tree, fills empty amounts
     * and drops zero rows.
     */
    private DataSet getTreeDataSet(DataSet detailDataSet, List<Long> orgIdList, DynamicObject rptCurrency) {
        DataSet bizData = detailDataSet.copy();
        List<String> statField = new ArrayList<String>(2);
        statField.add("reportamt");
        String rptCurName = EmptyUtil.isNoEmpty(rptCurrency) ? rptCurrency.getString("name") : "";

        Map<String, String> vbizBaseMap = AccountMoneyDataHelper.getBizBaseMap(bizData, statField, vTreeBaseMap);
        // Defaults for the generated org rows, given as expressions: a zero amount and the
        // currency name as a quoted literal, for example 'USD'.
        vbizBaseMap.put("amount", "0.00");
        vbizBaseMap.put("currency", "'" + rptCurName + "'");

        bizData = AccountMoneyDataHelper.getBizDsWithOrgTree(bizData, "rowid", "orgid", statField, vTreeBaseMap, vbizBaseMap, orgIdList);
        bizData = AccountMoneyDataHelper.getSumDataSet(bizData, statField, true, this);
        // Org rows carry amount 0, so they take their summed reportamt. For example amount 0 with
        // reportamt 150 gives 150.00, while amount 20 stays 20.00.
        bizData = bizData.updateField("amount", "case when amount = 0 then reportamt+0.00 else amount+0.00 end");
        bizData = bizData.orderBy(new String[]{"currency asc"});
        //过滤0
        bizData = bizData.filter("amount !=0.00");
        return bizData;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return super.getColumns(columns);
    }
}
