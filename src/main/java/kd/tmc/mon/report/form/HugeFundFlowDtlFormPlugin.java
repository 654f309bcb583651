/*
 * Extends the huge fund flow form plugin into a detail report that adds its own filter checks,
 * puts grouping columns first and accepts filters handed over from the summary report. verifyQuery
 * checks direction and amount range before deferring to the parent's checks. beforeQuery lets the
 * parent run first, then inserts org, bank and currency columns at the front in an order set by
 * the statistic dimension. When the form's custom params carry fromSumReport, beforeBindData
 * copies the passed filter values into the model and calls autoSearch.
 */
package kd.tmc.mon.report.form;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportList;
import kd.tmc.fbp.common.util.EmptyUtil;

public class HugeFundFlowDtlFormPlugin extends HugeFundFlowFormPlugin {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        String direction = filter.getString("filter_direction");
        if (EmptyUtil.isEmpty(direction)) {
            this.getView().showTipNotification(ResManager.loadKDString("交易方向不能为空。", "HugeFundFlowDtlFormPlugin_1", "tmc-mon-report", new Object[0]));
            return false;
        }
        BigDecimal startAmt = filter.getBigDecimal("filter_startamt");
        BigDecimal endAmt = filter.getBigDecimal("filter_endamt");
        // The range is checked only when both ends are given; a single bound, or equal bounds,
        // passes. Example: start 500 with end 100 fails, and start 100 with end 100 passes.
        if (EmptyUtil.isNoEmpty(startAmt) && EmptyUtil.isNoEmpty(endAmt) && startAmt.compareTo(endAmt) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("【金额范围到】需大于等于【金额范围从】。", "HugeFundFlowDtlFormPlugin_2", "tmc-mon-report", new Object[0]));
            return false;
        }
        // The parent's checks run only after direction and range have passed.
        return super.verifyQuery(queryParam);
    }

    /**
     * 构造列
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        addReportColumn(queryParam.getFilter());
    }

    /**
     * 大额资金流向汇总表跳转到明细表的时候，将参数复制到当前界面并自动触发查询
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.afterBindData(e);
        // The show parameter's custom params are the source of every value copied below.
        Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
        setQueryFiltersAndSearch(paraMap);
    }

    private void setQueryFiltersAndSearch(Map<String, Object> paraMap) {
        // Nothing is copied unless fromSumReport is non-empty, so a form opened on its own keeps
        // its defaults. filter_org and filter_finorginfo are cast to List and set as arrays, and
        // autoSearch runs only after every value is set.
        if (EmptyUtil.isNoEmpty(paraMap.get("fromSumReport"))) {
            this.getModel().setValue("filter_queryway", paraMap.get("filter_queryway"));
            this.getModel().setValue("filter_org", ((List) paraMap.get("filter_org")).toArray());
            this.getModel().setValue("filter_orgview", paraMap.get("filter_orgview"));
            this.getModel().setValue("filter_finorginfo", ((List) paraMap.get("filter_finorginfo")).toArray());
            this.getModel().setValue("filter_date", paraMap.get("filter_date"));
            this.getModel().setValue("start_date", paraMap.get("start_date"));
            this.getModel().setValue("end_date", paraMap.get("end_date"));
            this.getModel().setValue("filter_datasource", paraMap.get("filter_datasource"));
            this.getModel().setValue("filter_statdim", paraMap.get("filter_statdim"));
            this.getModel().setValue("filter_statcurrency", paraMap.get("filter_statcurrency"));
            this.getModel().setValue("filter_currencyunit", paraMap.get("filter_currencyunit"));
            autoSearch();
        }
    }

    /**
     * 根据前端统计维度添加字段
     */
    private void addReportColumn(FilterInfo filter) {
        ReportList listTab = getControl("reportlistap");
        List<AbstractReportColumn> columns = listTab.getColumns();

        String statdim = filter.getString("filter_statdim");
        String columnStr = "";
        // Each dimension code puts its own column first and the other two after it: 'o' gives org,
        // bank, currencyname; 'b' starts with bank; 'c' starts with currencyname; any other code
        // uses the 'o' order.
        switch (statdim) {
            case "o":
                columnStr = "org,bank,currencyname";
                break;
            case "b":
                columnStr = "bank,org,currencyname";
                break;
            case "c":
                columnStr = "currencyname,org,bank";
                break;
            default:
                columnStr = "org,bank,currencyname";
                break;
        }
        String[] colArr = columnStr.split(",");
        // Inserting at index i puts the three text columns at positions 0 to 2 in array order,
        // ahead of the existing columns. Example: for 'b', bank goes to 0, org to 1 and
        // currencyname to 2.
        for (int i = 0; i < colArr.length; i++) {
            ReportColumn reportColumn = new ReportColumn();
            reportColumn.setFieldType("text");
            reportColumn.setFieldKey(colArr[i]);
            reportColumn.setCaption(new LocaleString(getColumnName(colArr[i])));
            columns.add(i, reportColumn);
        }
    }

    /**
     * Maps the three known keys to localized captions and returns an empty string for any other
     * key, which gives that column a blank caption.
     */
    private String getColumnName(String field) {
        String name = "";
        switch (field) {
            case "org":
                name = ResManager.loadKDString("资金组织", "HugeFundFlowSumFormPlugin_1", "tmc-mon-report", new Object[0]);
                break;
            case "bank":
                name = ResManager.loadKDString("开户银行", "HugeFundFlowSumFormPlugin_2", "tmc-mon-report", new Object[0]);
                break;
            case "currencyname":
                name = ResManager.loadKDString("币别", "HugeFundFlowSumFormPlugin_3", "tmc-mon-report", new Object[0]);
                break;
            default:
                break;
        }
        return name;
    }
}
