/*
 * Drives a tree-style credit-structure report whose visible columns depend on the statistics
 * dimension, the selected analysis elements and whether a start date is given. beforeQuery adds
 * filter_statdim to the filter and rebuilds the column list before data loads. verifyQuery
 * resolves the permitted org root and company view into filter items and checks the required
 * inputs. propertyChanged keeps the two bank fields exclusive, keeps the end date no earlier than
 * the start date, and searches again when the dimension changes.
 */
package kd.tmc.mon.report.form;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.DateEdit;
import kd.bos.report.ReportList;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.report.helper.ReportCommonHelper;
import kd.tmc.mon.report.helper.ReportQueryInfo;

/**
 * 综合授信结构
 */

public class CreditStructureFormPlugin extends AbstractReportFormPlugin {

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        // Makes the report list render rows as a tree.
        event.setTreeReportList(true);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        // filter_statdim is read from the model and added to the filter, so the query sees the
        // dimension even though the filter does not supply it.
        queryParam.getFilter().addFilterItem("filter_statdim", this.getModel().getValue("filter_statdim"));

        controlColums(queryParam);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        //校验权限控制范围
        FilterInfo filter = queryParam.getFilter();
        String entityName = this.getModel().getDataEntity().getDynamicObjectType().getName();
        String appId = this.getView().getFormShowParameter().getAppId();
        try {
            // The helper resolves the query's org scope from the app id and this form's entity
            // name. Any TmcBizException it throws is shown as a tip and cancels the query.
            ReportQueryInfo queryInfo = ReportCommonHelper.getReportQueryInfo(queryParam, appId, entityName);
            filter.addFilterItem("org", queryInfo.getOrgRootId());
            filter.addFilterItem("companyviewnum", queryInfo.getCompanyViewId());

        } catch (TmcBizException e) {
            this.getView().showTipNotification(e.getMessage());
            return false;
        }


        //校验主界面必填
        Date endDate = queryParam.getFilter().getDate("filter_enddate");
        // The end date and analysis elements are checked first, and the statistics currency is
        // checked last by the TMC input helper.
        if (EmptyUtil.isEmpty(endDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择期末日期", "LetterOfGuaStructureFormPlugin_8", "tmc-mon-report", new Object[0]));
            return false;
        }

        String elem = queryParam.getFilter().getString("filter_elem");
        if (EmptyUtil.isEmpty(elem)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择分析要素", "FinStructureFormListPlugin_10", "tmc-mon-report", new Object[0]));
            return false;
        }

        return TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "filter_statcurrency");
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        switch (propName) {
            case "filter_banktype":
                String bankType = (String) this.getModel().getValue("filter_banktype");
                // Only one of filter_bank and filter_bankorg is kept: choosing "org" clears
                // filter_bank, and any other bank type clears filter_bankorg.
                this.getModel().setValue("org".equals(bankType) ? "filter_bank" : "filter_bankorg", null);
                break;
            case "filter_startdate":
                Date startDate = (Date) this.getModel().getValue("filter_startdate");
                DateEdit control = (DateEdit) this.getView().getControl("filter_enddate");
                // The start date becomes the end-date picker's minimum. With no start date, the
                // minimum falls back to ten years before today.
                if (startDate != null) {
                    control.setMinDate(startDate);
                } else {
                    control.setMinDate(DateUtils.getLastYear(DateUtils.getCurrentDate(), 10));//起始日期为空时,最小日期为十年前
                }
                Date endDate = (Date) this.getModel().getValue("filter_enddate");
                // An end date that is now earlier than the start date is cleared; nothing happens
                // if either date is empty.
                if (!EmptyUtil.isAnyoneEmpty(endDate, startDate) && endDate.before(startDate)) {
                    this.getModel().setValue("filter_enddate", null);
                }
                break;
            case "filter_statdim":
                ReportFilter rptFilter = (ReportFilter) this.getControl("reportfilterap");
                try {
                    // Changing the dimension searches at once, and a KDBizException from the
                    // search is shown as an error notification instead of propagating.
                    rptFilter.search();
                } catch (KDBizException bizEx) {
                    this.getView().showErrorNotification(bizEx.getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 根据维度,要素调整报表列
     */
    private void controlColums(ReportQueryParam param) {
        // filter_elem can hold several element keys, and each is matched with contains below.
        Date startDate = (Date) param.getFilter().getFilterItem("filter_startdate").getValue();
        String statDim = (String) this.getModel().getValue("filter_statdim");
        String elem = (String) param.getFilter().getFilterItem("filter_elem").getValue();

        // The caption defaults to 授信主体; bank gives 授信机构 and currency gives 币别. It is applied to
        // the orgname column.
        LocaleString caption = new LocaleString(ResManager.loadKDString("授信主体", "FinStructureFormListPlugin_3", "tmc-tm-formplugin", new Object[0]));
        if ("bank".equals(statDim)) {
            caption = new LocaleString(ResManager.loadKDString("授信机构", "FinStructureFormListPlugin_4", "tmc-tm-formplugin", new Object[0]));
        } else if ("currency".equals(statDim)) {
            caption = new LocaleString(ResManager.loadKDString("币别", "FinStructureFormListPlugin_5", "tmc-tm-formplugin", new Object[0]));
        }

        ReportList listTable = (ReportList) this.getView().getControl("reportlistap");
        List<AbstractReportColumn> columns = listTable.getColumns();
        Iterator<AbstractReportColumn> iterator = columns.iterator();
        // Collects the top-level columns to keep; at the end it replaces the whole list returned
        // by getColumns.
        List<AbstractReportColumn> rebuildElemColumns = new ArrayList<>(columns.size());
        while (iterator.hasNext()) {
            AbstractReportColumn column = iterator.next();
            if (column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn) column;
                if (col.getFieldKey().equals("orgname")) {
                    col.setCaption(caption);
                }
            }
            if (column instanceof ReportColumnGroup) {

                ReportColumnGroup childFirstGroup = (ReportColumnGroup) column;
                // An amount group is kept only if filter_elem contains its key. Example:
                // "creditamt,useamt" keeps creditamtgroup and useamtgroup and drops
                // surplusamtgroup.
                if (elem.contains("creditamt") && "creditamtgroup".equals(childFirstGroup.getFieldKey())) {
                    rebuildElemColumns.add(childFirstGroup);
                }
                if (elem.contains("surplusamt") && "surplusamtgroup".equals(childFirstGroup.getFieldKey())) {
                    rebuildElemColumns.add(childFirstGroup);
                }
                if (elem.contains("useamt") && "useamtgroup".equals(childFirstGroup.getFieldKey())) {
                    rebuildElemColumns.add(childFirstGroup);
                }

                List<AbstractReportColumn> childrenCol = ((ReportColumnGroup) column).getChildren();
                List<AbstractReportColumn> rebuildColumns = new ArrayList<>(childrenCol.size());
                // Without a start date, each group keeps only its child groups keyed creditend,
                // surplusend or useend; all other children, including plain columns, are removed.
                // Within those groups only the end amount and end rate leaf columns remain.
                if (EmptyUtil.isEmpty(startDate)) {
                    for (AbstractReportColumn childColum : childrenCol) {
                        if (childColum instanceof ReportColumnGroup) {
                            ReportColumnGroup childGroup = (ReportColumnGroup) childColum;
                            String fieldKey = childGroup.getFieldKey();
                            if ("creditend".equals(fieldKey) || "surplusend".equals(fieldKey) || "useend".equals(fieldKey)) {
                                rebuildColumns.add(childColum);
                                List<AbstractReportColumn> threeChildren = childGroup.getChildren();
                                Iterator<AbstractReportColumn> threeItes = threeChildren.iterator();
                                List<AbstractReportColumn> rebuildThreeColumns = new ArrayList<>(childGroup.getChildren().size());
                                while (threeItes.hasNext()) {
                                    AbstractReportColumn threeChild = threeItes.next();
                                    if (threeChild instanceof ReportColumn) {
                                        String threeKey = ((ReportColumn) threeChild).getFieldKey();
                                        if ("creditendamt".equals(threeKey) || "creditendrate".equals(threeKey)
                                                || "surplusendamt".equals(threeKey) || "surplusendrate".equals(threeKey)
                                                || "useendamt".equals(threeKey) || "useendrate".equals(threeKey)) {
                                            rebuildThreeColumns.add(threeChild);
                                        }
                                    }
                                }
                                // The filtered children replace the contents of the lists returned
                                // by getChildren, rather than being set as new lists.
                                threeChildren.clear();
                                threeChildren.addAll(rebuildThreeColumns);
                            }
                        }
                    }
                    childrenCol.clear();
                    childrenCol.addAll(rebuildColumns);
                }
            } else if (column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn) column;
                if (col.getFieldKey().equals("orgname")) {
                    // orgname is kept only for the org, bank and currency dimensions. The currency
                    // column is always dropped, and other plain columns are always kept.
                    if ("org".equals(statDim) || "bank".equals(statDim) || "currency".equals(statDim)) {
                        rebuildElemColumns.add(column);
                    }
                } else if (col.getFieldKey().equals("currency")) {
                    // 币别列不展示
                } else {
                    rebuildElemColumns.add(column);
                }
            } else {
                // Columns of any other type are kept unchanged.
                rebuildElemColumns.add(column);
            }
        }
        columns.clear();
        columns.addAll(rebuildElemColumns);
    }

}
