/*
 * Drives a tree-style deposit and liability report form. It keeps the query date in step with the
 * chosen date type, rejects queries that are missing required filters, and adds parameters before
 * the query is sent. afterBindData and changes to filter_datetype both call dateTypeChgEvt, while
 * a change to filter_statdim reruns the search at once. verifyQuery performs the required-value
 * checks. beforeQuery adds the statistic dimension, query date, financial institution ids,
 * organization context and exchange-rate organization, then hides the name column that does not
 * fit the current dimension.
 */
package kd.tmc.mon.report.form;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.report.ReportList;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DepositLiabFormPlugin extends AbstractReportFormPlugin {

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        //树形报表
        event.setTreeReportList(true);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        dateTypeChgEvt();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String fieldName = e.getProperty().getName();
        switch (fieldName) {
            case "filter_datetype":
                dateTypeChgEvt();
                break;
            case "filter_statdim":
                // Changing the statistic dimension searches again immediately, so the rows and the
                // visible name column follow the new dimension.
                autoSearch();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo != null) {

            Object qdate = filterInfo.getValue("filter_querydate");
            if (qdate == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("查询日期不能为空。", "DepositLiabFormPlugin_0", "tmc-mon-report", new Object[0]),
                        3000);
                return false;
            }

            Object drange = filterInfo.getValue("filter_dptrange");
            if (drange == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("存款数据范围不能为空。", "DepositLiabFormPlugin_1", "tmc-mon-report", new Object[0]),
                        3000);
                return false;
            }

            Object lrange = filterInfo.getValue("filter_liabrange");
            if (lrange == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("负债数据范围不能为空。", "DepositLiabFormPlugin_2", "tmc-mon-report", new Object[0]),
                        3000);
                return false;
            }

            Object statcur = this.getModel().getValue("filter_statcurrency");
            if (statcur == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("统计币别不能为空。", "DepositLiabFormPlugin_3", "tmc-mon-report", new Object[0]),
                        3000);
                return false;
            }
        }
        return true;
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        addCustomFilter(queryParam);

        initQueryColumn();
    }

    /**
     * Business errors raised by the search are shown as error notices rather than propagating out
     * of the property change.
     */
    private void autoSearch() {
        ReportFilter rptFilter = this.getControl("reportfilterap");
        if (!EmptyUtil.isEmpty(rptFilter)) {
            try {
                rptFilter.search();
            } catch (KDBizException bizEx) {
                this.getView().showErrorNotification(bizEx.getMessage());
            }
        }
    }

    private void addCustomFilter(ReportQueryParam queryParam) {
        // The dimension and query date are read from the model and written into the filter.
        String statDimStr = (String) this.getModel().getValue("filter_statdim");
        queryParam.getFilter().addFilterItem("filter_statdim", statDimStr);

        Date queryDate = (Date) this.getModel().getValue("filter_querydate");
        queryParam.getFilter().addFilterItem("filter_querydate", queryDate);

        FilterItemInfo finOrgInfoItem = queryParam.getFilter().getFilterItem("filter_finorginfo");
        // Selected financial institutions are passed as a list of primary keys. When none are
        // selected, the key is removed, so the custom parameters hold no such list.
        if (EmptyUtil.isNoEmpty(finOrgInfoItem) && EmptyUtil.isNoEmpty(finOrgInfoItem.getValue())) {
            DynamicObjectCollection finOrgInfos = (DynamicObjectCollection) finOrgInfoItem.getValue();
            List<Object> ids = finOrgInfos.stream()
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
            queryParam.getCustomParam().put("filter_finorginfo", ids);
        } else {
            queryParam.getCustomParam().remove("filter_finorginfo");
        }

        FilterItemInfo orgItem = queryParam.getFilter().getFilterItem("filter_org");
        // The form and app identifiers are added only when neither the filter nor the custom
        // parameters name an organization.
        if (EmptyUtil.isEmpty(orgItem.getValue()) && EmptyUtil.isEmpty(queryParam.getCustomParam().get("filter_org"))) {
            // 未选组织时传入表单和应用标识
            String appId = this.getView().getFormShowParameter().getAppId();
            queryParam.getCustomParam().put("formid", this.getModel().getDataEntityType().getName());
            queryParam.getCustomParam().put("appid", appId);
        }
        addExRateOrgParam(queryParam);
    }

    /**
     * Chooses the organization whose exchange rates apply. Querying by org uses the login
     * organization; otherwise the root of the selected organization view is used. An empty root
     * becomes 0L, and a root id text of 100 gives 100L.
     */
    private void addExRateOrgParam(ReportQueryParam queryParam) {
        String orgQueryWay = (String) this.getModel().getValue("filter_queryway");
        Object exRateOrgId;
        if (StringUtils.equals(orgQueryWay, "org")) {
            exRateOrgId = RequestContext.get().getOrgId();
        } else {
            DynamicObject companyView = (DynamicObject) this.getModel().getValue("filter_orgview");
            String orgRootId = TmcOrgDataHelper.getOrgRootId(companyView.getLong("id"));
            exRateOrgId = EmptyUtil.isEmpty(orgRootId) ? 0L : Long.parseLong(orgRootId);
        }
        queryParam.getFilter().addFilterItem("exRateOrgId", exRateOrgId);
    }

    /**
     * today sets the current date and yesterday sets the date one day earlier, and both lock the
     * field. Any other type clears the date and unlocks the field for manual entry.
     */
    private void dateTypeChgEvt() {
        String dateType = (String) this.getModel().getValue("filter_datetype");

        Date queryDate = null;
        boolean enable = false;
        if (StringUtils.equals(dateType, "today")) {
            queryDate = DateUtils.getCurrentDate();
        } else if (StringUtils.equals(dateType, "yesterday")) {
            queryDate = DateUtils.getLastDay(DateUtils.getCurrentDate(), 1);
        } else {
            enable = true;
        }
        // 赋值日期并设置是否可编辑
        this.getModel().setValue("filter_querydate", queryDate);
        this.getView().setEnable(enable, "filter_querydate");
    }

    /**
     * Hides the name column that does not match the dimension: finorginfo hides orgname, and any
     * other value hides finorginfoname. Only the first matching ReportColumn is hidden, after
     * which the loop stops.
     */
    private void initQueryColumn() {
        ReportList listTable = this.getView().getControl("reportlistap");
        List<AbstractReportColumn> columns = listTable.getColumns();

        String statDim = (String) this.getModel().getValue("filter_statdim");
        String hideField = StringUtils.equals(statDim, "finorginfo") ? "orgname" : "finorginfoname";
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                if (((ReportColumn) column).getFieldKey().equals(hideField)) {
                    ((ReportColumn) column).setHide(true);
                    break;
                }
            }
        }
    }


}
