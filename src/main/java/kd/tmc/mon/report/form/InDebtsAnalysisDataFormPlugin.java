/*
 * Filter-form logic for a debt-analysis report shown as a tree. It keeps a query date and a
 * due-date range consistent while the user edits them, and it checks the required filters before a
 * query. After binding, it caps the query date at today, keeps both due dates from today onward,
 * and marks the query date and start due date as required only when their type is definedate.
 * Setting a query date raises the start due date's minimum to that date, and setting a start due
 * date raises the end due date's minimum, so the three dates stay ordered.
 */
package kd.tmc.mon.report.form;

import java.util.Date;
import java.util.EventObject;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.DateEdit;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>负债分析数据查询</p>
 */
public class InDebtsAnalysisDataFormPlugin extends AbstractReportFormPlugin {

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        // 以树形报表展示
        event.setTreeReportList(true);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setDateRange();
    }

    /**
     * Each watched field goes to its own handler; other fields get no handling beyond super.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();

        switch (fieldName) {
            case "filter_datetype":
                dateTypeChgEvt();
                break;
            case "filter_duedatetype":
                dueDateTypeChgEvt();
                break;
            case "filter_selectdate":
                dateChgEvt();
                break;
            case "filter_startduedate":
                startDueDateChgEvt();
                break;
            default:
                break;
        }
    }

    /**
     * Missing fields are gathered and joined with the enumeration comma into one error, so an
     * empty query date and an empty debt scope give a single message naming both. The query date
     * and start due date count as missing only under definedate, while the debt scope is always
     * required.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);

        StringJoiner errorMsg = new StringJoiner("、");
        // 查询日期
        String dateType = (String) getModel().getValue("filter_datetype");
        if (StringUtils.equals(dateType, "definedate") && EmptyUtil.isEmpty(getModel().getValue("filter_selectdate")))
            errorMsg.add(ResManager.loadKDString("“查询日期”", "InDebtsAnalysisDataFormPlugin_1", "tmc-mon-report", new Object[0]));
        // 到期日期从
        String dueDateType = (String) getModel().getValue("filter_duedatetype");
        if (StringUtils.equals(dueDateType, "definedate") && EmptyUtil.isEmpty(getModel().getValue("filter_startduedate")))
            errorMsg.add(ResManager.loadKDString("“到期日期从”", "InDebtsAnalysisDataFormPlugin_3", "tmc-mon-report", new Object[0]));
        // 负债数据范围
        if (EmptyUtil.isEmpty(getModel().getValue("filter_biztype"))) {
            errorMsg.add(ResManager.loadKDString("“负债数据范围”", "InDebtsAnalysisDataFormPlugin_4", "tmc-mon-report", new Object[0]));
        }
        if (errorMsg.length() > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写%s", "InDebtsAnalysisDataFormPlugin_2", "tmc-mon-report", new Object[]{errorMsg.toString()}));
            return false;
        }

        // Reached only when the joined checks found nothing, so a missing statistics currency is
        // reported by TmcViewInputHelper on its own.
        return TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "filter_statcurrency");
    }

    /**
     * Limits are taken from DateUtils.getCurrentDate on every call. Running it again after a type
     * change therefore resets the start and end due minimums to today, replacing any higher
     * minimum that dateChgEvt or startDueDateChgEvt had set.
     */
    private void setDateRange() {
        // 查询日期最大值为当天
        DateEdit control = (DateEdit)this.getControl("filter_selectdate");
        control.setMaxDate(DateUtils.getCurrentDate());

        // 到期日期从最小值为当天
        DateEdit startDueDate = (DateEdit)this.getControl("filter_startduedate");
        startDueDate.setMinDate(DateUtils.getCurrentDate());

        // 到期日期到最小值为当天
        DateEdit endDueDate = (DateEdit)this.getControl("filter_endduedate");
        endDueDate.setMinDate(DateUtils.getCurrentDate());

        // 查询日期设为必录项
        String dateType = (String) this.getModel().getValue("filter_datetype");
        // registerMustInput receives true only for definedate, so any other type passes false for
        // the same field.
        TmcViewInputHelper.registerMustInput(this.getView(), StringUtils.equals(dateType, "definedate"), new String[]{"filter_selectdate"});

        // 到期日期从设为必录项
        String dueDateType = (String) this.getModel().getValue("filter_duedatetype");
        TmcViewInputHelper.registerMustInput(this.getView(), StringUtils.equals(dueDateType, "definedate"), new String[]{"filter_startduedate"});
    }

    /**
     * yesterday sets the date to one day before today; definedate clears it and reapplies the
     * limits; any other type uses today. The required flag is then refreshed to match the new type
     * in every case.
     */
    private void dateTypeChgEvt() {
        String dateType = (String) getModel().getValue("filter_datetype");
        if (StringUtils.equals(dateType, "yesterday")) {
            // 设定日期为昨天
            getModel().setValue("filter_selectdate", DateUtils.getLastDay(DateUtils.getCurrentDate(), 1));
        } else if (StringUtils.equals(dateType, "definedate")) {
            // 清空日期
            getModel().setValue("filter_selectdate", null);
            setDateRange();
        } else {
            getModel().setValue("filter_selectdate", DateUtils.getCurrentDate());
        }
        TmcViewInputHelper.registerMustInput(this.getView(), StringUtils.equals(dateType, "definedate"), new String[]{"filter_selectdate"});
    }

    /**
     * definedate starts the range at today and leaves the end open for the user; any other type
     * sets both bounds to today.
     */
    private void dueDateTypeChgEvt() {
        String dueDateType = (String) getModel().getValue("filter_duedatetype");

        if (StringUtils.equals(dueDateType, "definedate")) {
            // 设定到期日期从为今天
            getModel().setValue("filter_startduedate", DateUtils.getCurrentDate());
            // 清空到期日期到
            getModel().setValue("filter_endduedate", null);
            setDateRange();
        } else {
            getModel().setValue("filter_startduedate", DateUtils.getCurrentDate());
            getModel().setValue("filter_endduedate", DateUtils.getCurrentDate());
        }

        TmcViewInputHelper.registerMustInput(this.getView(), StringUtils.equals(dueDateType, "definedate"), new String[]{"filter_startduedate"});
    }


    /**
     * A cleared query date returns early and leaves the earlier minimum on the start due date in
     * place. Otherwise, a query date on the 10th with a start due date on the 5th sets the start
     * due date to the 10th.
     */
    private void dateChgEvt() {
        Date selectDate = (Date) getModel().getValue("filter_selectdate");
        Date startDueDate = (Date) getModel().getValue("filter_startduedate");
        if (EmptyUtil.isEmpty(selectDate))
            return;

        // 到期日期从不能小于查询日期
        DateEdit startDueDateEdit = (DateEdit) this.getControl("filter_startduedate");
        startDueDateEdit.setMinDate(selectDate);

        // 若原到期日期从小于查询日期，则自动覆盖为查询日期
        if (EmptyUtil.isNoEmpty(startDueDate) && selectDate.after(startDueDate)) {
            getModel().setValue("filter_startduedate", selectDate);
        }
    }

    /**
     * The same pattern one step down: a start due date on the 20th with an end due date on the
     * 18th moves the end to the 20th. Equal dates stay as they are because after is strict.
     */
    private void startDueDateChgEvt() {
        Date startDueDate = (Date) getModel().getValue("filter_startduedate");
        Date endDueDate = (Date) getModel().getValue("filter_endduedate");
        if (EmptyUtil.isEmpty(startDueDate))
            return;

        // 到期日期到不能小于到期日期从
        DateEdit endDueDateEdit = (DateEdit) this.getControl("filter_endduedate");
        endDueDateEdit.setMinDate(startDueDate);

        // 若原到期日期到小于到期日期从，则自动覆盖为到期日期从
        if (EmptyUtil.isNoEmpty(endDueDate) && startDueDate.after(endDueDate)) {
            getModel().setValue("filter_endduedate", startDueDate);
        }
    }
}
