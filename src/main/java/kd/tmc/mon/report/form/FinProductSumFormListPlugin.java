/*
 * Drives the financing-product summary report. Before a query can run, the cutoff date must be set
 * and not later than today, and creditor type, statistics currency and region must all have
 * values. Before each query, the plugin adds the statistics currency to the filter and hides the
 * region columns that were not selected. The "qinganalysis" toolbar item opens a drill-down form
 * with the serialized query, the statistics currency and the currency unit added.
 */
package kd.tmc.mon.report.form;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FinProductSumFormListPlugin extends AbstractReportFormPlugin {

    // 按地域范围显示或隐藏的动态列
    private static List<String> dynCols = new ArrayList<>(10);
    static{
        dynCols.add("p_3583");
        dynCols.add("p_3584");
        dynCols.add("p_3585");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeQuery(ReportQueryParam param) {
        DynamicObject currency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
        param.getFilter().addFilterItem("filter_statcurrency", currency);
        // Column visibility is recalculated from the region filter before every query.
        this.initQueryColumn(param);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        Date cutoffDate = (Date) this.getModel().getValue("filter_cutoffdate");
        if (EmptyUtil.isEmpty(cutoffDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择截止日期", "FinProductSumFormListPlugin_1",
                    "tmc-mon-report"));
            return false;
        }

        // A cutoff date later than the current date is rejected.
        if (EmptyUtil.isNoEmpty(cutoffDate) && cutoffDate.compareTo(DateUtils.getCurrentDate()) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("截止日期必须小于等于当前日期","FinProductSumFormListPlugin_5"
                    , "tmc-mon-report"));
            return false;
        }

        if (EmptyUtil.isEmpty(this.getModel().getValue("filter_creditortype"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择债权人类型",
                    "FinProductSumFormListPlugin_4",
                    "tmc-mon-report"));
            return false;
        }
        if (EmptyUtil.isEmpty(this.getModel().getValue("filter_statcurrency"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择统计币别",
                    "FinProductSumFormListPlugin_2",
                    "tmc-mon-report"));
            return false;
        }
        if (EmptyUtil.isEmpty(this.getModel().getValue("filter_region"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择地域范围",
                    "FinProductSumFormListPlugin_3",
                    "tmc-mon-report"));
            return false;
        }
        return true;
    }

    private void initQueryColumn(ReportQueryParam param){
        // The region filter is a comma-separated string of codes, such as "r1,r3".
        String regionRange = (String) param.getFilter().getFilterItem("filter_region").getValue();
        String[] regions = regionRange.split(",");
        List<String> cols = new ArrayList<>(10);
        for(String reg : regions){
            if(EmptyUtil.isNoEmpty(reg)){
                // Codes are compared without regard to case: r1 maps to p_3583, r2 to p_3584, and
                // any other non-empty code to p_3585, so "r1,r3" gives [p_3583, p_3585].
                if("r1".equalsIgnoreCase(reg)){
                    cols.add("p_3583");
                }else if("r2".equalsIgnoreCase(reg)){
                    cols.add("p_3584");
                }else {
                    cols.add("p_3585");
                }
            }
        }

        ReportList listTable = (ReportList) this.getView().getControl("reportlistap");
        List<AbstractReportColumn> columns = listTable.getColumns();
        for (AbstractReportColumn column : columns){
            if(!(column instanceof ReportColumn)){
                continue;
            }
            ReportColumn reportColumn = (ReportColumn)column;
            String fieldkey = reportColumn.getFieldKey();
            // A region column is hidden when its region is not among the selections; with "r1,r3",
            // p_3584 is hidden.
            if(dynCols.contains(fieldkey) && !cols.contains(fieldkey)){
                reportColumn.setHide(true);
            }

            //如果范围是一个地域，隐藏列表中的余额列
            if("balance".equals(fieldkey) && cols.size() == 1){
                reportColumn.setHide(true);
            }

        }
    }

    /**
     * Used only by itemClick, so the drill-down form gets the statistics currency and currency
     * unit in its query.
     */
    private void addStatToParam(ReportQueryParam param) {
        DynamicObject currency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
        param.getFilter().addFilterItem("filter_statcurrency", currency);
        String currencyUnit = (String) this.getModel().getValue("filter_currencyunit");
        param.getFilter().addFilterItem("filter_currencyunit", currencyUnit);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if("qinganalysis".equals(itemKey)){
            IReportView view = this.getView();
            FormShowParameter showParameter = new FormShowParameter();
            //指定打开的表单 跟 类型
            showParameter.setFormId("mon_finproductsumqing");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            ReportQueryParam param = this.getQueryParam();
            // The statistics fields must be added before serialization, or the opened form would
            // not receive them.
            this.addStatToParam(param);
            String paramstr = SerializationUtils.serializeToBase64(param);
            showParameter.setCustomParam("queryparam", paramstr);
            view.showForm(showParameter);
        }
    }
}
