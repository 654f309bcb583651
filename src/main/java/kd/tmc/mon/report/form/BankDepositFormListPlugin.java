/*
 * Drives a tree report of bank deposit balances between a base date and a cut-off date, broken
 * down into region column groups. A new form sets the base date to the first day of the current
 * month. Before each query the filter is validated, the statistics currency's key is put into the
 * custom parameters, and the org to report on is taken from a chosen org view or from the current
 * org. The column layout on the list control is then adjusted: the orgname caption follows the
 * statistics dimension, and each column group keeps only the selected region groups.
 */
package kd.tmc.mon.report.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.report.ReportList;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description
 * 银行存款余额表
 *
 */

public class BankDepositFormListPlugin extends AbstractReportFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for item clicks on the toolbarap toolbar.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        // Rows are shown as a tree.
        event.setTreeReportList(true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getModel().setValue("filter_basedate", DateUtils.getFirstDayOfCurMonth());
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The custom checks run first; the generic mandatory check on filter_statcurrency runs
        // only if they all pass.
        if (!validata(queryParam)) {
            return false;
        }
        return TmcViewInputHelper.checkMustInput(getView(), getModel(), false, new String[]{"filter_statcurrency"});
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        String statdim = (String)this.getModel().getValue("filter_statdim");
        // The statistics dimension is added to the filter so the query side can group by it;
        // controlColums also uses it to pick a caption.
        queryParam.getFilter().addFilterItem("filter_statdim", this.getModel().getValue("filter_statdim"));

        String queryWay = (String)this.getModel().getValue("filter_queryway");
        if ("orgview".equals(queryWay)) {
            // With an org view, the report is rooted at the root org id of the chosen view; any
            // other query way uses the current org.
            DynamicObject orgView = (DynamicObject)queryParam.getFilter().getFilterItem("filter_orgview").getValue();
            queryParam.getFilter().addFilterItem("org", TmcOrgDataHelper.getOrgRootId(orgView.getLong("id")));
        } else {
            queryParam.getFilter().addFilterItem("org", RequestContext.get().getOrgId());
        }
        // The column layout is rebuilt on every query from the selected regions and the statistics
        // dimension.
        this.controlColums((String)queryParam.getFilter().getFilterItem("filter_region").getValue(),statdim);
    }

    private void controlColums(String regions,String statdim){
        // The default caption "company" stays for any statistics dimension other than finorgname
        // or currency.
        LocaleString caption = new LocaleString(ResManager.loadKDString("公司","BankDepositFormListPlugin_5","tmc-mon-report", new Object[0]));
        if(statdim.equals("finorgname")){
            caption = new LocaleString(ResManager.loadKDString("金融机构","BankDepositFormListPlugin_6","tmc-mon-report", new Object[0]));
        }else if(statdim.equals("currency")){
            caption = new LocaleString(ResManager.loadKDString("币别","BankDepositFormListPlugin_7","tmc-mon-report", new Object[0]));
        }
        ReportList listTable = (ReportList)this.getView().getControl("reportlistap");
        List<AbstractReportColumn> columns = listTable.getColumns();
        for (AbstractReportColumn column : columns) {
            if(column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn)column;
                if(col.getFieldKey().equals("orgname")){
                    col.setCaption(caption);
                }
            }
            // Only top-level column groups are passed on; nested groups are handled as children
            // inside rebuildChildGroup.
            if(column instanceof ReportColumnGroup){
                this.rebuildChildGroup((ReportColumnGroup)column,regions);
            }
        }
    }



    /**
     * Keeps only the child groups that match the selected regions, in their original order. R1
     * keeps basechingroup and endchingroup, R2 keeps basegatgroup and endgatgroup, R3 keeps
     * baseabroadgroup and endabroadgroup, and the sum groups stay when more than one region is
     * chosen. For example, "R1,R3" keeps the chin, abroad and sum groups. Children that are not
     * groups are dropped, and an empty regions string leaves the group unchanged.
     */
    private void rebuildChildGroup(ReportColumnGroup column,String regions){
        if(!EmptyUtil.isEmpty(regions)) {
            // Empty pieces from doubled or trailing commas are removed, so "R1,,R2," counts as two
            // regions and still keeps the sum groups.
            List<String> regionsList = Arrays.stream(regions.split(",")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
            List<AbstractReportColumn> childrenColums = column.getChildren();
            List<AbstractReportColumn> rebuildColumns = new ArrayList<>(childrenColums.size());
            for (AbstractReportColumn childColumn : childrenColums) {
                if (childColumn instanceof ReportColumnGroup) {
                    ReportColumnGroup childGroup = (ReportColumnGroup) childColumn;
                    if (regionsList.contains("R1") && (childGroup.getFieldKey().equals("basechingroup") || childGroup.getFieldKey().equals("endchingroup"))) {
                        rebuildColumns.add(childGroup);
                    }
                    if (regionsList.contains("R2") && (childGroup.getFieldKey().equals("basegatgroup") || childGroup.getFieldKey().equals("endgatgroup"))) {
                        rebuildColumns.add(childGroup);
                    }
                    if (regionsList.contains("R3") && (childGroup.getFieldKey().equals("baseabroadgroup") || childGroup.getFieldKey().equals("endabroadgroup"))) {
                        rebuildColumns.add(childGroup);
                    }
                    if (regionsList.size() > 1 && (childGroup.getFieldKey().equals("basesumgroup") || childGroup.getFieldKey().equals("endsumgroup"))) {
                        rebuildColumns.add(childGroup);
                    }
                }
            }
            // The group's own children list is cleared and refilled in place, so the change is
            // seen through the group itself.
            childrenColums.clear();
            childrenColums.addAll(rebuildColumns);
        }
    }

    /**
     * Checks run in order and stop at the first failure with a tip: base date present, cut-off
     * date present, base date not after the cut-off, orgs present when the query way is org, a
     * region chosen, then a statistics currency. On success, the currency's primary key is stored
     * in the query's custom parameters.
     */
    private boolean validata(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        Date baseDate = (Date)filterInfo.getFilterItem("filter_basedate").getValue();
        Date endDate = (Date)filterInfo.getFilterItem("filter_cutoffdate").getValue();
        if (EmptyUtil.isEmpty(baseDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("基期日期不能为空。", "BankDepositFormListPlugin_9", "tmc-mon-report", new Object[0]));
            return false;
        } else if (EmptyUtil.isEmpty(endDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("期末日期不能为空。", "BankDepositFormListPlugin_10", "tmc-mon-report", new Object[0]));
            return false;
        } else if (baseDate.compareTo(endDate) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("基期日期不能大于期末日期。", "BankDepositFormListPlugin_11", "tmc-mon-report", new Object[0]));
            return false;
        } else {
            String queryWay = (String)filterInfo.getFilterItem("filter_queryway").getValue();
            if ("org".equals(queryWay) && EmptyUtil.isEmpty(filterInfo.getFilterItem("filter_org").getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("组织查询方式为资金组织时，资金组织不能为空。", "BankDepositFormListPlugin_13", "tmc-mon-report", new Object[0]));
                return false;
            } else {
                String region = (String)filterInfo.getFilterItem("filter_region").getValue();
                if (EmptyUtil.isEmpty(region)) {
                    this.getView().showTipNotification(ResManager.loadKDString("地域范围不能为空。", "BankDepositFormListPlugin_12", "tmc-mon-report", new Object[0]));
                    return false;
                } else {
                    DynamicObject currency = (DynamicObject)this.getModel().getValue("filter_statcurrency");
                    if (EmptyUtil.isEmpty(currency)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择统计币别。", "BankDepositFormListPlugin_4", "tmc-mon-report", new Object[0]));
                        return false;
                    } else {
                        queryParam.getCustomParam().put("filter_statcurrency", currency.getPkValue());
                        return true;
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // A change of statistics dimension runs the search again, and a business exception from it
        // is shown as an error notification instead of propagating.
        if(propName.equals("filter_statdim")){
            ReportFilter rptFilter = (ReportFilter)this.getControl("reportfilterap");
            try {
                rptFilter.search();
            } catch (KDBizException bizEx) {
                this.getView().showErrorNotification(bizEx.getMessage());
            }
        }
    }

}
