/*
 * Checks and shapes the monitor-result report: it keeps the start and end dates ordered, and it
 * blocks a query that lacks a monitor category or an end date. It also strips a leading comma from
 * each row's montype before display. The org picker is set to include all sub-orgs. Date checks
 * run on each change, the query check runs before the query runs, and row shaping runs on each
 * returned batch.
 */
package kd.tmc.mon.report.form;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.common.helper.MonHelper;
import kd.tmc.mon.report.helper.ReportCommonHelper;

public class MonitorResultFormListPlugin extends AbstractReportFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // The new value is read before the key is checked, so it serves both date branches.
        Object changeDate = changeSet[0].getNewValue();
        if (StringUtils.equals("startdate", key)) {
            Object enddate = getModel().getValue("enddate");
            // A start after the end is undone: with end on the 5th, picking the 10th as start
            // clears start and shows a tip; an empty date on either side skips the check.
            if (MonHelper.isNotEmpty(enddate) && MonHelper.isNotEmpty(changeDate)
                    && ((Date) changeDate).compareTo((Date)enddate) > 0) {
                getModel().setValue("startdate",null);
                getView().showTipNotification(ResManager.loadKDString("交易日期的范围不正确,请重新填写。", "MonitorResultFormListPlugin_3", "tmc-mon-report", new Object[0]));
            }
        } else if(StringUtils.equals("enddate", key)){
            Object startdate = getModel().getValue("startdate");
            // Mirrors the start check: an end earlier than the start is cleared instead.
            if (MonHelper.isNotEmpty(startdate) && MonHelper.isNotEmpty(changeDate)
                    && ((Date)changeDate).compareTo((Date)startdate) < 0) {
                getModel().setValue("enddate",null);
                getView().showTipNotification(ResManager.loadKDString("交易日期的范围不正确,请重新填写。", "MonitorResultFormListPlugin_3", "tmc-mon-report", new Object[0]));
            }
        }
    }

    /**
     * 报表查询前逻辑：校验必录条件
     * @param queryParam 查询参数
     * @return 是否允许继续查询
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Missing labels are appended in order after the prompt, so with both missing the tip
        // reads "请选择交易监控类别交易日期"; any missing one makes the result false.
        boolean verifyResult = true;
        Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(queryParam);
        StringBuilder errorMessage = new StringBuilder(ResManager.loadKDString("请选择", "MonitorResultFormListPlugin_0", "tmc-mon-report", new Object[0]));
        if (EmptyUtil.isEmpty(paramMap.get("montypeselect"))) {// 交易监控类别
            errorMessage.append(ResManager.loadKDString("交易监控类别", "MonitorResultFormListPlugin_1", "tmc-mon-report", new Object[0]));
            verifyResult = false;
        }
        if (EmptyUtil.isEmpty(paramMap.get("enddate"))) {// 交易日期
            errorMessage.append(ResManager.loadKDString("交易日期", "MonitorResultFormListPlugin_2", "tmc-mon-report", new Object[0]));
            verifyResult = false;
        }
        if (!verifyResult) {
            this.getView().showTipNotification(errorMessage.toString());
        }
        return verifyResult;
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        for (int i = 0; i < rowData.size(); i++) {
            DynamicObject row = rowData.get(i);
            String montype = row.getString("montype");
            // Only one leading comma is removed: ",a,b" becomes "a,b", and values without one are
            // left unchanged.
            if (montype.startsWith(",")) {
                montype = montype.substring(1);
                row.set("montype",montype);
                rowData.set(i,row);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 listener is added here so it is in place before the org field is first opened.
        multiorgsIniF7();
    }

    private void multiorgsIniF7() {
        BasedataEdit multiOrgs = (BasedataEdit) this.getControl("multiorgs");
        // 组织选择时包含所有下级
        multiOrgs.addBeforeF7SelectListener(new BeforeF7SelectListener() {

            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
                showParameter.setCustomParam("isIncludeAllSub",true);
                e.setFormShowParameter(showParameter);
            }
        });
    }
}
