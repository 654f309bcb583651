/*
 * Builds the rows and the dynamic columns of the multi-dimensional fund daily report by handing
 * the work to an IFundDailyConverge picked from the user's summary type. Both query and getColumns
 * read the same lazily converted filter map and pass the same addColumns map to the chosen
 * strategy, so the columns a strategy records through one call are visible to the other. The
 * strategy's tree data set is copied and tagged with the report currency before it is returned.
 */
package kd.tmc.mon.report.form.funddaily;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;
import kd.tmc.mon.report.helper.FundDailyHelper;

/**
 * @Description 资金日报-多维视图汇总类Plugin
 */
public class FundDailyReportFormListPlugin extends AbstractTmcListDataPlugin {

    /**
     * Filled on the first getParams call and then reused, so a later query parameter is not
     * converted again for this plugin instance.
     */
    Map<String, Object> paramMap = null;
    /**
     * Shared between getColumns and query as the strategy's place to record extra column names; it
     * is never cleared here.
     */
    Map<String, List<String>> addColumns = new HashMap<String, List<String>>(16);

    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        // This local shadows the field, but getParams fills the field, so both point to the same
        // cached map.
        Map<String, Object> paramMap = getParams(queryParam);
        String convergeType = (String) paramMap.get("filter_sumtype");
        //获取汇总的方式
        IFundDailyConverge convergeBean = FundDailyConvergeFactory.getInstance().getConvergeBean(convergeType);
        //【筛选条件】取出用户勾选的汇总方式,查询得出多维度坐标
        DataSet baseData = convergeBean.query(queryParam, addColumns);
        // The strategy gets this plugin so it can use the base list plugin's helpers while
        // building the tree.
        DataSet treeData = convergeBean.treeDataSet(baseData, this);
        String sumType = (String) paramMap.get("filter_sumtype");
        // 报表参数
        DynamicObject reportCurrency = (DynamicObject)paramMap.get("filter_currencies");
        DataSet result = treeData.copy();
        if ("sumbankorg".equals(sumType) || "sumorgaccbank".equals(sumType)) {
            // The bank-org and org-account-bank summaries are also sorted by opening organisation
            // id, descending. Every other type keeps the strategy's order. The currency id becomes
            // a constant string column named report_currency on each row.
            return result.addField(String.valueOf(reportCurrency.getPkValue()),"report_currency").orderBy(new String[] {"openorgid DESC" });
        }
        return result.addField(String.valueOf(reportCurrency.getPkValue()),"report_currency");
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Uses the plugin's own query parameter. The cache means this is the same map query sees
        // once either method has run.
        Map<String, Object> paramMap = getParams(getQueryParam());
        String convergeType = (String)paramMap.get("filter_sumtype");
        //取出用户所选择的汇总方式
        IFundDailyConverge convergeBean = FundDailyConvergeFactory.getInstance().getConvergeBean(convergeType);
        //返回动态列
        return convergeBean.getColumns(columns, getQueryParam(), addColumns);
    }

    /**
     * Converts the report parameter only once. Any later call returns the first map, whatever
     * parameter is passed.
     */
    private Map<String, Object> getParams(ReportQueryParam queryParam){
        if (paramMap == null) {
            paramMap = FundDailyHelper.transQueryParam(queryParam);
        }
        return paramMap;
    }
}
