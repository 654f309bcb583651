/*
 * Drives a letter-of-credit report shown as a tree. It defaults the statistics currency to the
 * current organization's base currency and rejects queries whose dates, analysis elements or
 * currency are missing or inconsistent. Before each query it passes the statistics dimension, the
 * organization scope and the currency to the query side. It then reshapes the list's columns: it
 * retitles the organization column by dimension and keeps only the amount groups for the chosen
 * analysis elements, trimming them further when no base date is given. Changing the statistics
 * dimension reruns the filter search at once.
 */
package kd.tmc.mon.report.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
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
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.report.helper.FinReportHelper;

public class LetterCreditFormListPlugin extends AbstractReportFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        // Marks the list as a tree report whatever the base class set.
        event.setTreeReportList(Boolean.TRUE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The base currency is looked up only when the request carries a non-empty organization
        // id; otherwise the currency filter stays blank and verifyQuery later demands it.
        long orgId = RequestContext.get().getOrgId();
        if(EmptyUtil.isNoEmpty(orgId)){
            DynamicObject baseCurrency = FinReportHelper.getBaseCurrency(orgId);
            if(EmptyUtil.isNoEmpty(baseCurrency)){
                getModel().setValue("filter_statcurrency",baseCurrency.getPkValue());
            }
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // The date and element checks run before the required-field check, so a missing cutoff
        // date is reported even when the currency is also empty.
        if(!validata(filterInfo)){
            return false;
        }
        return TmcViewInputHelper.checkMustInput(this.getView(),this.getModel(),false,"filter_statcurrency");
    }

    @Override
    public void beforeQuery(ReportQueryParam param) {
        super.beforeQuery(param);
        //设置动态列
        String statdim = (String)this.getModel().getValue("filter_statdim");
        //设置统计维度、参数传给后端处理列.和汇总.小计.
        param.getFilter().addFilterItem("filter_statdim",this.getModel().getValue("filter_statdim"));
        String queryWay = (String)this.getModel().getValue("filter_queryway");
        // For the org-view mode the scope is the root organization of the chosen view; any other
        // mode uses the caller's current organization.
        if("orgview".equals(queryWay)){
            DynamicObject orgView = (DynamicObject)param.getFilter().getFilterItem("filter_orgview").getValue();
            param.getFilter().addFilterItem("org",TmcOrgDataHelper.getOrgRootId(orgView.getLong("id")));
        }else{//当前
            param.getFilter().addFilterItem("org",RequestContext.get().getOrgId());
        }
        //统计币别
        DynamicObject currency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
        // The currency travels as its primary key in the custom parameters rather than as a filter
        // item.
        param.getCustomParam().put("filter_statcurrency", currency.getPkValue());
        //设置表头
        controlColums(param, statdim);
    }

    /**
     * Top-level plain columns are all kept, with orgname retitled by dimension: issuing bank for
     * bank, currency for currency, otherwise issuer. A column group survives only if it is the
     * unpaid or paid amount group and its element was selected.
     */
    private void controlColums(ReportQueryParam param, String statdim) {
        LocaleString caption = new LocaleString(ResManager.loadKDString("开证人","LetterCreditFormListPlugin_13","tmc-mon-report",new Object[]{}));
        if(statdim.equals("bank")){
            caption = new LocaleString(ResManager.loadKDString("开证行","LetterCreditFormListPlugin_14","tmc-mon-report",new Object[]{}));;
        }else if(statdim.equals("currency")){
            caption = new LocaleString(ResManager.loadKDString("币别","LetterCreditFormListPlugin_8","tmc-mon-report",new Object[]{}));;
        }
        ReportList listTable = (ReportList) this.getView().getControl("reportlistap");
        String elems = (String) param.getFilter().getFilterItem("filter_elem").getValue();
        // With no analysis element the columns stay exactly as they were, including the old
        // orgname caption.
        if(EmptyUtil.isEmpty(elems)){
            return;
        }
        // Empty pieces are dropped, so ",unpaidamt,paidamt," yields [unpaidamt, paidamt].
        List<String> elemsList = Arrays.asList(elems.split(",")).stream().filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        Date baseDate = (Date) param.getFilter().getFilterItem("filter_basedate").getValue();
        boolean isBaseDateNull = EmptyUtil.isEmpty(baseDate);
        List<AbstractReportColumn> columns = listTable.getColumns();
        List<AbstractReportColumn> newCols = new ArrayList<>(columns.size());
        for(AbstractReportColumn column : columns){
            if(column instanceof ReportColumn){
                ReportColumn col = (ReportColumn) column;
                if(col.getFieldKey().equals("orgname")){
                    col.setCaption(caption);
                    newCols.add(col);
                }else{
                    newCols.add(column);
                }

            }
            // A group matching neither rule never reaches newCols and vanishes. For example, with
            // only unpaidamt selected, paidamtgroup is removed.
            if(column instanceof ReportColumnGroup){
                //依据分析要素过滤
                if(elemsList.contains("unpaidamt") && ("unpaidamtgroup".equals(((ReportColumnGroup) column).getFieldKey()))){
                    //如果基准日期为空，则过滤掉开证以后而且未还清的增减变动部分
                    rebuildChildGroup((ReportColumnGroup) column,isBaseDateNull);
                    newCols.add(column);
                }
                if(elemsList.contains("paidamt") && ("paidamtgroup".equals(((ReportColumnGroup) column).getFieldKey()))){
                    //如果基准日期为空，则过滤掉开证以后而且未还清的增减变动部分
                    rebuildChildGroup((ReportColumnGroup) column,isBaseDateNull);
                    newCols.add(column);
                }
            }
        }
        // The rebuilt order is written back into the same list object that getColumns returned.
        columns.clear();
        columns.addAll(newCols);
    }

    /**
     * 重建分组列
     * @param group 父项分组列
     * @param isBaseDateNull 基准日期是否为空
     */
    private void rebuildChildGroup(ReportColumnGroup group,boolean isBaseDateNull){
        List<AbstractReportColumn> childrenColums = group.getChildren();
        List<AbstractReportColumn> rebuildColumns = new ArrayList<>(childrenColums.size());
        // Only child groups are carried over; plain columns sitting directly under the parent
        // group are dropped.
        for(AbstractReportColumn childColumn : childrenColums){
            if(childColumn instanceof ReportColumnGroup){
                ReportColumnGroup childGroup = (ReportColumnGroup) childColumn;
                if(!isBaseDateNull){//基准日期不为空，保留整个分组.
                    rebuildColumns.add(childGroup);
                    continue;
                }
                // Without a base date, a child group keyed with start is removed entirely, while
                // its siblings lose their change columns through the overload below.
                if(!childGroup.getFieldKey().contains("start")){//如果不包含start 为期末余额分组，需要重构.
                    rebuildChildGroup(childGroup);
                    rebuildColumns.add(childGroup);
                }
            }
        }
        childrenColums.clear();
        childrenColums.addAll(rebuildColumns);
    }

    /**
     * 重建分组列
     * @param group 父项分组列
     */
    private void rebuildChildGroup(ReportColumnGroup group){
        List<AbstractReportColumn> childrenColums = group.getChildren();
        List<AbstractReportColumn> rebuildColumns = new ArrayList<>(childrenColums.size());
        Iterator<AbstractReportColumn> iterator = childrenColums.iterator();
        // These four change amount and rate columns are removed. Other plain columns are kept, and
        // nested groups at this level are dropped because only ReportColumn instances are copied.
        List<String> list = Arrays.asList("arrivalchangeamt", "arrivalchangerate", "paidchangeamt", "paidchangerate");
        while (iterator.hasNext()){
            AbstractReportColumn column = iterator.next();
            if(column instanceof ReportColumn){
                ReportColumn col = (ReportColumn) column;
                if(list.contains(col.getFieldKey())){
                    continue;
                }
                rebuildColumns.add(column);
            }
        }
        childrenColums.clear();
        childrenColums.addAll(rebuildColumns);
    }

    /**
     * The checks stop at the first failure and show one tip. The cutoff date is required, the base
     * date may be empty, and equal dates pass because only compareTo greater than zero is
     * rejected. At least one analysis element is needed.
     */
    private boolean validata(FilterInfo filterInfo) {
        Date baseDate = (Date) filterInfo.getFilterItem("filter_basedate").getValue();
        Date endDate = (Date) filterInfo.getFilterItem("filter_cutoffdate").getValue();
        if(EmptyUtil.isEmpty(endDate)){
            getView().showTipNotification(ResManager.loadKDString("期末日期不能为空。","LetterCreditFormListPlugin_10","tmc-mon-report",new Object[]{}));
            return false;
        }
        if(EmptyUtil.isNoEmpty(baseDate) && baseDate.compareTo(endDate) > 0){
            getView().showTipNotification(ResManager.loadKDString("基期日期不能大于期末日期。","LetterCreditFormListPlugin_11","tmc-mon-report",new Object[]{}));
            return false;
        }
        String elem = (String) filterInfo.getFilterItem("filter_elem").getValue();
        if(EmptyUtil.isEmpty(elem)){
            getView().showTipNotification(ResManager.loadKDString("分析要素不能为空。","LetterCreditFormListPlugin_12","tmc-mon-report",new Object[]{}));
            return false;
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // A business exception from the search is shown as an error notification instead of
        // propagating out of the change event.
        if(propName.equals("filter_statdim")){
            ReportFilter rptFilter = (ReportFilter) getControl("reportfilterap");
            try {
                rptFilter.search();
            }catch (KDBizException bizEx){
                this.getView().showErrorNotification(bizEx.getMessage());
            }
        }
    }
}
