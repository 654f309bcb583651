/*
 * Runs a tree-style report form for guarantee data that keeps the cutoff date in step with the
 * end-date type, validates the filters and hides one list column per statistic dimension.
 * propertyChanged reacts to two fields: the end-date type, which EndDateTypeEnum turns into a
 * value written to filter_cutoffdate, and the dimension, which re-runs the filter search.
 * verifyQuery checks model fields first and filter dates after. beforeQuery copies currency,
 * dimension and unit into the custom params and then prunes the list columns.
 */
package kd.tmc.mon.report.form;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportList;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.common.enums.EndDateTypeEnum;

public class GuaranteeStructFormListPlugin extends AbstractReportFormPlugin {

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        event.setTreeReportList(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "filter_enddatetype":
                handleEndDateType();
                break;
            case "filter_statdim":
                ReportFilter rptFilter =  (ReportFilter) getControl("reportfilterap");
                // 统计维度变化时手动触发过滤界面的查询
                rptFilter.search();
                break;
            default:
                break;
        }
    }

    private void handleEndDateType() {
        String endDateType = (String) this.getModel().getValue("filter_enddatetype");
        EndDateTypeEnum endDateTypeEnum = EndDateTypeEnum.getEndDateTypeEnum(endDateType);
        // When no enum matches the end-date type, the cutoff date is left as it is; otherwise the
        // enum writes its date into filter_cutoffdate on the model.
        if (endDateTypeEnum != null) {
            endDateTypeEnum.setDate("filter_cutoffdate", getModel());
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // The three model values are put into the custom params as they are read, before the
        // columns are adjusted.
        queryParam.getCustomParam().put("filter_statcurrency", this.getModel().getValue("filter_statcurrency"));
        queryParam.getCustomParam().put("filter_statdim", this.getModel().getValue("filter_statdim"));
        queryParam.getCustomParam().put("filter_currencyunit", this.getModel().getValue("filter_currencyunit"));
        // 控制表格的显示
        controlTableColumns();
    }

    /**
     * 控制表格的列的显示
     */
    private void controlTableColumns() {
        // Grouping by 'guaranteeorgtext' hides the guaranteeway column, grouping by 'guaranteeway'
        // hides guaranteeorgtext, and any other dimension hides guaranteeway. Example: dimension
        // 'guaranteeway' removes the column keyed guaranteeorgtext.
        String dimension = (String) this.getModel().getValue("filter_statdim");
        ReportList listTable = getView().getControl("reportlistap");

        List<String> col = new ArrayList<>(4);
        switch (dimension) {
            case "guaranteeorgtext":
                col.add("guaranteeway");
                break;
            case "guaranteeway":
                col.add("guaranteeorgtext");
                break;
            default:
                col.add("guaranteeway");
                break;
        }
        List<AbstractReportColumn> columns = listTable.getColumns();
        // removeIf edits the list returned by getColumns, and it tests only top-level plain
        // ReportColumn entries; column groups and their children are always kept.
        columns.removeIf(columm -> {
            if (columm instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) columm;
                return col.contains(reportColumn.getFieldKey());
            }
            return false;
        });
    }


    @Override
    public boolean verifyQuery(ReportQueryParam param) {
        // Dimension, currency and unit are read from the model, while the two dates come from the
        // query filter. Checking stops at the first empty value or at a base date after the cutoff
        // date; equal dates pass because Date.after is strict.
        FilterInfo filters = param.getFilter();
        if (EmptyUtil.isEmpty(this.getModel().getValue("filter_statdim"))) {
            getView().showTipNotification(ResManager.loadKDString("请选择统计维度", "GuaranteeStructFormListPlugin_3", "tmc-mon-report", new Object[0]));
            return false;
        }
        if (EmptyUtil.isEmpty(this.getModel().getValue("filter_statcurrency"))) {
            getView().showTipNotification(ResManager.loadKDString("请选择统计币别", "GuaranteeStructFormListPlugin_4", "tmc-mon-report", new Object[0]));
            return false;
        }
        if (EmptyUtil.isEmpty(this.getModel().getValue(("filter_currencyunit")))) {
            getView().showTipNotification(ResManager.loadKDString("请选择货币单位", "GuaranteeStructFormListPlugin_5", "tmc-gm-report", new Object[0]));
            return false;
        }

        Date baseDate = (Date) filters.getFilterItem("filter_basedate").getValue();
        if (EmptyUtil.isEmpty(baseDate)) {
            getView().showTipNotification(ResManager.loadKDString("请选择基期日期", "GuaranteeStructFormListPlugin_7", "tmc-mon-report", new Object[0]));
            return false;
        }
        Date cutOffDate = (Date) filters.getFilterItem("filter_cutoffdate").getValue();
        if (EmptyUtil.isEmpty(cutOffDate)) {
            getView().showTipNotification(ResManager.loadKDString("请选择期末日期", "GuaranteeStructFormListPlugin_8", "tmc-mon-report", new Object[0]));
            return false;
        }
        if (baseDate.after(cutOffDate)) {
            getView().showTipNotification(ResManager.loadKDString("基期日期不能大于期末日期", "GuaranteeStructFormListPlugin_2", "tmc-mon-report", new Object[0]));
            return false;
        }
        return true;
    }
}
