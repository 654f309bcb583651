/*
 * Form plugin for the fund daily multi-dimensional report that shows results as a tree expanded on
 * the organisation name. Before binding, it fills the fund organisation and currency filters with
 * defaults taken from the user's authorised organisations and cash management setup. On listener
 * registration it limits the organisation picker to organisations that are authorised and have a
 * cash management initialisation record. Before a query runs, verifyQuery checks the required
 * filters, the date order and the size of the output grid, and blocks the query with a tip on the
 * first failure.
 */
package kd.tmc.mon.report.form.funddaily;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.report.helper.FundDailyHelper;

/**
 * @Description 资金日报-多维视图插件类
 */
public class FundDailyReportFormPlugin extends AbstractReportFormPlugin {

    @Override
    public void setTreeReportList(TreeReportListEvent e) {
        super.setTreeReportList(e);
        // Switching on tree mode makes the report grid nest rows, and the expand column says which
        // column carries the expand and collapse control.
        e.setTreeReportList(true);
        e.setTreeExpandColId("orgname");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The picker filter has to be hooked here so it is in place before the user opens the
        // organisation selector.
        initCompanyF7();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Defaults are written into the model before binding so the filter panel shows them on
        // first display.
        defaultFields();
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one tip is shown at a
     * time. The organisation list is required only for the organisation search type, and the
     * organisation view only for the organisation-view search type.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam reportQueryParam) {
        //先校验，为必录项空则提示到前端
        Map<String, Object> params = FundDailyHelper.getParamMap(reportQueryParam);
        DynamicObject companyView = (DynamicObject) params.get("filter_compview");
        String searchType = (String) params.get("filter_searchtype");
        DynamicObject  currencies = (DynamicObject)params.get("filter_currencies");
        DynamicObjectCollection org = (DynamicObjectCollection)params.get("filter_company");
        if ("queryorg".equals(searchType) && EmptyUtil.isEmpty(org)) {
            getView().showTipNotification(ResManager.loadKDString("资金组织不能为空。", "FundDailyReportFormPlugin_07", "tmc-mon-report", new Object[0]));
            return false;
        }
        if (EmptyUtil.isEmpty(currencies)) {
            getView().showTipNotification(ResManager.loadKDString("币别不能为空。", "FundDailyReportFormPlugin_08", "tmc-mon-report", new Object[0]));
            return false;
        }
        if ("queryorgview".equals(searchType)) {
            if (EmptyUtil.isEmpty(companyView)) {
                getView().showTipNotification(ResManager.loadKDString("资金管理组织视图不能为空", "FundDailyReportFormPlugin_01", "tmc-mon-report", new Object[0]));
                return false;
            }
        }
        Date beginDate = (Date)params.get("filter_begindate");
        if (EmptyUtil.isEmpty(beginDate)) {
            getView().showTipNotification(ResManager.loadKDString("开始日期不能为空。", "FundDailyReportFormPlugin_02", "tmc-mon-report", new Object[0]));
            return  false;
        }
        Date endDate = (Date)params.get("filter_enddate");
        if (EmptyUtil.isEmpty(endDate)) {
            getView().showTipNotification(ResManager.loadKDString("结束日期不能为空。", "FundDailyReportFormPlugin_03", "tmc-mon-report", new Object[0]));
            return  false;
        }
        // Equal begin and end dates pass, and only a begin date after the end date is rejected.
        if(beginDate.after(endDate) ){
            getView().showTipNotification(ResManager.loadKDString("开始日期不能大于结束日期",
                    "FundDailyReportFormPlugin_04", "tmc-mon-report", new Object[0]));
            return false;
        }
        //查询内容
        String searchContext = (String) params.get("filter_searchcontext");
        if(EmptyUtil.isEmpty(searchContext)){
            getView().showTipNotification(ResManager.loadKDString("查询内容不能为空。",
                    "FundDailyReportFormPlugin_05", "tmc-mon-report", new Object[0]));
            return false;
        }
        //最大查询列
        Integer columns = (Integer) params.get("columns");
        //天数
        Integer days = DateUtils.getDiffDays(beginDate, endDate);
        //查询枚举次数
        String splitContext = searchContext.substring(1, searchContext.length() - 1);
        // The first and last characters are removed before splitting on commas. For example, a
        // value of length n with two comma-separated items inside yields two contents.
        String[] contexts = splitContext.split(",");
        // Expected column count is days times contents. With 10 days, 3 contents and a limit of
        // 25, this gives 30 columns, which is over the limit, so the query is refused.
        Integer computeColumns = (days * contexts.length);
        if (computeColumns.compareTo(columns) > 0) {
            getView().showTipNotification(String.format(
                    ResManager.loadKDString("查询结果将超过%1$s列，数据量过大，请减少查询内容或缩短日期间隔",
                            "FundDailyReportFormPlugin_06", "tmc-mon-report", new Object[0]), columns));
            return false;
        }
        return true;
    }

    /**
     * The filter is rebuilt each time the picker opens, so it reflects the user's permissions at
     * that moment.
     */
    private void initCompanyF7(){
        BasedataEdit companyF7 = (BasedataEdit) getControl("filter_company");
        companyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                    getView().getFormShowParameter().getAppId(), getModel().getDataEntityType().getName(), "47150e89000000ac");
            //查询有权限且已做现金管理初始化的组织
            DynamicObjectCollection coll = QueryServiceHelper.query(
                    "queryCashInit", "cas_cashmgtinit", "org as id",
                    new QFilter[]{new QFilter("org", "in", authOrgList)}, null);
            // Only organisations found in the cash management initialisation query remain
            // selectable, which is a subset of the authorised list.
            QFilter qFilterOfBank = new QFilter("id", "in", FundDailyHelper.getIdList(coll));
            showParameter.getListFilterParameter().setFilter(qFilterOfBank);
        });
    }

    /**
     * Picks one default organisation: the user's current organisation if it is authorised,
     * otherwise the first authorised one. It then sets the currency filter to that organisation's
     * standard currency.
     */
    private void defaultFields() {
        // 设置当前用户所在组织为默认
        Long org = RequestContext.get().getOrgId();
        //取当前用户有权限的资金组织，当前组织有权限则用它，否则用第一个有权限的组织
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        // The organisation filter is cleared first, so a user with no authorised organisations
        // ends up with an empty filter rather than a stale value.
        getModel().setValue("filter_company", null);
        if (authOrgIds == null || authOrgIds.isEmpty()) {
            return;
        }
        DynamicObject authOrg = null;
        if(authOrgIds.contains(org)){
            authOrg = BusinessDataServiceHelper.loadSingle(org, EntityMetadataCache.getDataEntityType("bos_org"));
            DynamicObjectCollection orgCollection = new DynamicObjectCollection();
            orgCollection.add(authOrg);
            getModel().setValue("filter_company", orgCollection);

        }else{
            // The fallback uses the list's order, so the default depends on the order in which the
            // helper returns ids.
            authOrg = BusinessDataServiceHelper.loadSingle(authOrgIds.get(0), EntityMetadataCache.getDataEntityType("bos_org"));
            if (EmptyUtil.isNoEmpty(authOrg)) {
                DynamicObjectCollection orgCollection = new DynamicObjectCollection();
                orgCollection.add(authOrg);
                getModel().setValue("filter_company", orgCollection);
            }
        }
        if (authOrg != null) {
            //默认币别带出来
            DynamicObjectCollection coll = QueryServiceHelper.query(
                    "queryCashInit", "cas_cashmgtinit", "exratetable,standardcurrency",
                    new QFilter[]{new QFilter("org", "=", authOrg.getPkValue())}, null);
            // Only the first initialisation row is used, and with no row the currency filter is
            // left unchanged.
            if (coll != null && !coll.isEmpty()) {
                getModel().setValue("filter_currencies",
                        coll.get(0).getLong("standardcurrency"));
            }
        }
    }
}
