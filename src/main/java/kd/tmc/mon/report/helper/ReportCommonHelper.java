/*
 * Shared helpers for monitoring-center reports: they turn report filter items into a name-to-value
 * map, work out which organizations a report query covers, and load localized messages from the
 * "tmc-mon-report" resource project. getReportQueryInfo reads filter_queryway. An org-view query
 * looks up the view's root org id and all its orgs and records the view's primary key. Any other
 * query uses the orgs picked in filter_org and falls back to the orgs the current user is
 * authorized for. When no org can be found, every branch throws TmcBizException with a localized
 * message.
 */
package kd.tmc.mon.report.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 监控中心报表公共方法
 */
public class ReportCommonHelper extends AbstractReportFormPlugin {

    /**
     * @Description: 获取查询条件的条件-name; 值-value
     * @param param 查询条件
     */
    public static Map<String, Object> transQueryParam(ReportQueryParam param) {
        // The item count is used only as the map's initial capacity; when two items share a prop
        // name, the later value replaces the earlier one.
        int size = param.getFilter().getFilterItems().size();
        Map<String, Object> paramMap = new HashMap<>(size);
        for (FilterItemInfo filterItem : param.getFilter().getFilterItems()) {
            paramMap.put(filterItem.getPropName(), filterItem.getValue());
        }
        return paramMap;
    }

    /**
     * 根据【查询方式】获取组织信息，包括：组织id、所有组织、组织视图（非必有）
     * */
    public static ReportQueryInfo getReportQueryInfo(ReportQueryParam queryParam, String appId, String entityName) {
        // The query-way value is cast to String, so a filter value of any other type fails with
        // ClassCastException here.
        String queryType = (String) queryParam.getFilter().getFilterItem("filter_queryway").getValue();
        long currUserId = RequestContext.get().getCurrUserId();
        // 查询方式为组织视图，获取组织视图对应的组织
        if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryType) || "filter_orgview".equals(queryType)) {
            // filter_orgview is read when the filter contains that prop; otherwise the view comes
            // from filter_compview.
            DynamicObject companyView = queryParam.getFilter().containProp("filter_orgview") ?
                    (DynamicObject) queryParam.getFilter().getFilterItem("filter_orgview").getValue() :
                    (DynamicObject) queryParam.getFilter().getFilterItem("filter_compview").getValue();
            String companyViewNum = companyView.getString("number");
            // 获取组织视图对应的组织根节点id
            String orgRootId = FinReportHelper.getOrgRootId(companyViewNum);
            if (EmptyUtil.isEmpty(orgRootId)) {
                throw new TmcBizException(TmcErrorCode.COMMON, loadKDString("资金组织视图[%s]配置异常，请检查。","MonReportCommon_4",companyViewNum));
            }
            // 获取组织视图对应的组织列表
            List<Long> orgIds = OrgUnitServiceHelper.getAllOrg(companyViewNum);
            if (EmptyUtil.isEmpty(orgIds)) {
                throw new TmcBizException(TmcErrorCode.COMMON, loadKDString("资金组织视图对应的组织为空。","MonReportCommon_1"));
            }
            // Only this branch sets companyViewId, from the view's primary key cast to Long.
            return ReportQueryInfo.build(orgRootId, orgIds).setCompanyViewId((Long) companyView.getPkValue());
        } else {// 查询方式为资金组织
            // Here the root id is always the org of the current request, whatever orgs were
            // selected.
            String orgRootId = String.valueOf(RequestContext.get().getOrgId());
            FilterInfo filter = queryParam.getFilter();
            List<Long> orgIds = null;
            Object selectOrgs = filter.getFilterItem("filter_org").getValue();
            // Any non-empty selection returns here, with no permission lookup. An empty selection
            // falls through to the authorized-org lookup below.
            if (selectOrgs != null) {
                // A collection of selected rows is turned into ids through each row's "id" field;
                // an empty collection leaves orgIds null, so the authorized-org lookup below runs.
                if (selectOrgs instanceof DynamicObjectCollection) {
                    DynamicObjectCollection companys = (DynamicObjectCollection) selectOrgs;
                    if (EmptyUtil.isNoEmpty(companys)) {
                        orgIds = companys.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                    }
                } else {
                    orgIds = (List<Long>)selectOrgs;
                }

                if (orgIds != null && !orgIds.isEmpty()) {
                    return ReportQueryInfo.build(orgRootId, orgIds);
                }
            }
            // 通过框架接口获取当前用户有报表查询权限的资金组织
            orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(currUserId, appId, entityName, "47150e89000000ac");
            if (EmptyUtil.isEmpty(orgIds)) {
                throw new TmcBizException(TmcErrorCode.COMMON, loadKDString("当前用户没有该报表查询权限的资金组织。","MonReportCommon_2"));
            }
            return ReportQueryInfo.build(orgRootId, orgIds);
        }
    }

    /**
     * Delegates without change, so exchageTableId is not set on the result.
     */
    @Deprecated
    public static ReportQueryInfo getReportQueryInfoExchageRate(ReportQueryParam queryParam, String appId, String entityName) {
        return getReportQueryInfo(queryParam, appId, entityName);
    }

    /**
     * Every message in this class is loaded from the "tmc-mon-report" resource project, and any
     * args are passed through for placeholders such as the [%s] in the org-view error.
     */
    public static String loadKDString(String description, String resourceID, Object... args) {
        return ResManager.loadKDString(description, resourceID, "tmc-mon-report", args);
    }

}
