/*
 * Drives a tree-style report form that validates its filters, fills in query parameters and
 * reshapes the result columns before each query. verifyQuery runs validata first and the
 * required-currency check only after it passes. beforeQuery then adds the statistic dimension, a
 * subject org and, for some end-date types, the cutoff date to the filter, and puts the currency
 * primary key in the custom params. It then calls controlColums, which relabels the orgname column
 * and prunes region column groups through rebuildChildGroup. A change of the statistic dimension
 * re-runs the filter search, so this chain repeats.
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

public class FinStructureFormListPlugin extends AbstractReportFormPlugin {

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        // The base handler runs first and the tree flag is set afterwards, so the true value is
        // the one that stays on the event.
        event.setTreeReportList(true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Seeds the base date on new data with the value from DateUtils.getFirstDayOfCurMonth, so
        // validata finds a base date unless the user clears it.
        this.getModel().setValue("filter_basedate", DateUtils.getFirstDayOfCurMonth());
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Date, creditor-type and region checks come first; the required-currency check runs only
        // when all of them pass.
        if (!validata(queryParam)) {
            return false;
        }
        return TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "filter_statcurrency");
    }

    /**
     * 查询之前将统计维度字段添加进过滤条件(用于按不同维度分组查询)
     */
    @Override
    public void beforeQuery(ReportQueryParam param) {
        super.beforeQuery(param);
        //维度
        String statdim =  (String) this.getModel().getValue("filter_statdim");
        // The same dimension value read above is later passed to controlColums, so the filter item
        // and the column captions follow one value.
        param.getFilter().addFilterItem("filter_statdim", this.getModel().getValue("filter_statdim"));

        //根据资金组织查询方式来设置主体组织参数
        String queryWay =  (String) this.getModel().getValue("filter_queryway");
        // The 'orgview' mode uses the root org of the chosen org view as the subject org; any
        // other mode, including an unset one, falls back to the org of the current request
        // context.
        if("orgview".equals(queryWay)) {
            DynamicObject orgView = (DynamicObject) param.getFilter().getFilterItem("filter_orgview").getValue();
            param.getFilter().addFilterItem("org", TmcOrgDataHelper.getOrgRootId(orgView.getLong("id")));//默认取该视图中的根节点
        } else {
            param.getFilter().addFilterItem("org", RequestContext.get().getOrgId());
        }

        // Columns are reshaped here, before the query runs, using the region string from the
        // filter and the dimension read above.
        controlColums((String)param.getFilter().getFilterItem("filter_region").getValue(), statdim);
        //按期末日期类型设置期末日期
        String dataType = (String) this.getModel().getValue("filter_enddatetype");
        Date currentDate = DateUtils.getCurrentDate();
        // Only 'today' and 'yesterday' overwrite the cutoff date, in both the filter and the
        // model, so the screen shows the date that was queried; for any other type the cutoff date
        // already entered is kept.
        if ("today".equals(dataType)){
            param.getFilter().addFilterItem("filter_cutoffdate", currentDate);
            this.getModel().setValue("filter_cutoffdate", currentDate);
        }else if ("yesterday".equals(dataType)){
            param.getFilter().addFilterItem("filter_cutoffdate", DateUtils.getLastDay(currentDate, 1));
            this.getModel().setValue("filter_cutoffdate",DateUtils.getLastDay(currentDate, 1));
        }

        DynamicObject currency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
        // Only the primary key of the statistic currency is passed, in the custom params rather
        // than the filter.
        param.getCustomParam().put("filter_statcurrency", currency.getPkValue());
    }

    /**
     * Chooses the orgname caption from the dimension: 'creditor' and 'currency' get their own
     * captions and any other value keeps the company-name caption. Top-level column groups are
     * handed to rebuildChildGroup with the region string, and plain columns other than orgname are
     * left as they are.
     */
    private void controlColums(String regions, String statdim){
        LocaleString caption = new LocaleString(ResManager.loadKDString("公司名称", "FinStructureFormListPlugin_3", "tmc-tm-formplugin", new Object[0]));
        if (statdim.equals("creditor")){
            caption = new LocaleString(ResManager.loadKDString("债权人", "FinStructureFormListPlugin_4", "tmc-tm-formplugin", new Object[0]));
        }else if (statdim.equals("currency")){
            caption = new LocaleString(ResManager.loadKDString("币别", "FinStructureFormListPlugin_5", "tmc-tm-formplugin", new Object[0]));
        }
        ReportList listTable = getView().getControl("reportlistap");
        List<AbstractReportColumn> columns = listTable.getColumns();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn){
                ReportColumn col = (ReportColumn) column;
                if (col.getFieldKey().equals("orgname")){
                    col.setCaption(caption);
                }
            }
            if (column instanceof ReportColumnGroup) {
                rebuildChildGroup((ReportColumnGroup)column, regions);
            }
        }
    }

    /**
     * Keeps only the child groups selected by the comma-separated region codes and drops every
     * other child, plain columns included. R1, R2 and R3 each keep a base/end pair, and the two
     * sum groups are kept only when more than one code is given. Example: 'R1,R3' keeps
     * basechingroup, endchingroup, baseabroadgroup, endabroadgroup, basesumgroup and endsumgroup,
     * in the children's original order.
     */
    private void rebuildChildGroup(ReportColumnGroup column, String regions){
        // An empty region string leaves the group's children unchanged.
        if (EmptyUtil.isEmpty(regions)){
            return;
        }
        // Empty pieces from doubled or trailing commas are filtered out, so 'R1,' counts as one
        // code and keeps no sum groups.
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
        // The children list returned by getChildren is emptied and refilled in place, so the
        // pruned set takes effect through that same list.
        childrenColums.clear();
        childrenColums.addAll(rebuildColumns);
    }

    /**
     * Checks run in a fixed order: base date, cutoff date, base date not after cutoff date,
     * creditor type, then region. The first failure shows one tip and returns false. Equal dates
     * pass, since only compareTo greater than 0 fails.
     */
    private boolean validata(ReportQueryParam queryParam){
        FilterInfo filterInfo = queryParam.getFilter();
        Date baseDate = (Date) filterInfo.getFilterItem("filter_basedate").getValue();
        Date endDate = (Date) filterInfo.getFilterItem("filter_cutoffdate").getValue();
        if (EmptyUtil.isEmpty(baseDate)) {
            getView().showTipNotification(ResManager.loadKDString("基期日期不能为空", "FinStructureFormListPlugin_7", "tmc-mon-report", new Object[0]));
            return false;
        }
        if (EmptyUtil.isEmpty(endDate)) {
            getView().showTipNotification(ResManager.loadKDString("期末日期不能为空。", "FinStructureFormListPlugin_8", "tmc-mon-report", new Object[0]));
            return false;
        }
        if (baseDate.compareTo(endDate) > 0) {
            getView().showTipNotification(ResManager.loadKDString("基期日期不能大于期末日期", "FinStructureFormListPlugin_9", "tmc-mon-report", new Object[0]));
            return false;
        }
        String creditType = (String) filterInfo.getFilterItem("filter_creditortype").getValue();
        if (EmptyUtil.isEmpty(creditType)) {
            getView().showTipNotification(ResManager.loadKDString("债权人类型不能为空", "FinStructureFormListPlugin_11", "tmc-mon-report", new Object[0]));
            return false;
        }
        String region = (String) filterInfo.getFilterItem("filter_region").getValue();
        if (EmptyUtil.isEmpty(region)) {
            getView().showTipNotification(ResManager.loadKDString("地域范围不能为空", "FinStructureFormListPlugin_12", "tmc-mon-report", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only a change of the statistic dimension triggers an immediate search; a business
        // exception from the search is shown as an error notification instead of propagating.
        if (propName.equals("filter_statdim")){
            ReportFilter rptFilter = (ReportFilter) getControl("reportfilterap");
            try {
                rptFilter.search();
            }catch (KDBizException bizEx){
                getView().showErrorNotification(bizEx.getMessage());
            }
        }
    }
}
