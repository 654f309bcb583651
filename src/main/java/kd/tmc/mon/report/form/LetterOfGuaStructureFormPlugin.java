/*
 * Drives a guarantee-letter structure report shown as a tree. Choosing financing institutions
 * caches their ids in the page cache, choosing an end-date type fills the cutoff date, and
 * choosing a statistics dimension switches the display type and reruns the search. Before each
 * query, the dimension and the cached ids go into the custom parameters, and the columns of
 * unselected dimensions are removed. verifyQuery blocks queries that lack a dimension, a currency
 * or a valid date pair.
 */
package kd.tmc.mon.report.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.common.enums.EndDateTypeEnum;

/**
 * @Description 保函结构分析插件
 */
public class LetterOfGuaStructureFormPlugin extends AbstractReportFormPlugin {

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        event.setTreeReportList(Boolean.TRUE);
    }

    /**
     * Used by the dimension handler to rerun the query through the filter control.
     */
    protected void search() {
        // 查询
        ReportFilter rptFilter = (ReportFilter) getControl("reportfilterap");
        rptFilter.search();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        final String name = e.getProperty().getName();
        switch (name){
            case "filter_finorginfo":
            {
                // The selection is cached as an id string because beforeQuery reads the financing
                // institutions from the page cache, not from the model.
                setMulBasedata("filter_finorginfo");
                break;
            }
            case "filter_statdim":
            {
                // 选择的统计维度
                String statdim = (String) e.getChangeSet()[0].getNewValue();
                IReportView view = this.getView();
                IDataModel model = this.getModel();
                // 申请方&融资帐户
                if("applyorg".equals(statdim)
                        || "finorginfo".equals(statdim)){
                    // Only the exact values applyorg and finorginfo get the step layout; a
                    // compound value such as applyorg_currency gets tile. Setting the value
                    // without a change event avoids another propertyChanged call for
                    // filter_showttype.
                    TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "filter_showttype",
                            "step");
                }else{
                    TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "filter_showttype",
                            "tile");
                }
                // 执行查询
                this.search();
                break;
            }
            case "filter_enddatetype":
            {
                handleEndDateType();
                break;
            }
        }
    }

    /**
     * 期末日期类型处理
     */
    private void handleEndDateType() {
        String endDateType = (String) getModel().getValue("filter_enddatetype");
        // An end-date type with no matching enum value leaves the cutoff date as it is.
        EndDateTypeEnum endDateTypeEnum = EndDateTypeEnum.getEndDateTypeEnum(endDateType);
        if (endDateTypeEnum != null) {
            endDateTypeEnum.setDate("filter_cutoffdate", getModel());
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam param) {
        param.getCustomParam().put("filter_statdim", getModel().getValue("filter_statdim"));
        // This is null once the institution selection has been cleared, and absent if it was never
        // set on this page.
        param.getCustomParam().put("filter_finorginfo", getPageCache().get("filter_finorginfo"));
        controlTableColumns();
    }

    /**
     * 所有维度
     */
    private List<String> allDimension(){
        return Arrays.asList("applyorg", "finorginfo", "currency","guaranteetype");
    }

    /**
     * 移除未选中统计维度对应的列
     */
    private void controlTableColumns() {
        String dimension = (String) getModel().getValue("filter_statdim");
        ReportList listTable = (ReportList) this.getView().getControl("reportlistap");
        List<String> excludedCols = new ArrayList<>(4);
        List<String> allDimensions = allDimension();
        // The dimension may join several keys with underscores. Each of the four known dimensions
        // missing from it is excluded together with its text column. For applyorg_currency the
        // excluded keys are finorginfo, finorginfotext, guaranteetype and guaranteetypetext.
        String[] curdimensions = dimension.split("_");
        List<String> excludeDimensions = allDimensions.stream()
                .filter(a -> Arrays.stream(curdimensions).noneMatch(a::equals)).collect(Collectors.toList());
        for (String excludeDimension : excludeDimensions){
            excludedCols.add(excludeDimension);
            if (!excludeDimension.contains("text")){
                excludedCols.add(excludeDimension + "text");
            }
        }

        List<AbstractReportColumn> columns = listTable.getColumns();
        // Only top-level plain columns are matched by field key; column groups and the columns
        // nested in them stay untouched.
        columns.removeIf(column -> {
            if (column instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) column;
                if(excludedCols.contains(reportColumn.getFieldKey())){
                    return true;
                }
            }
            return false;
        });
    }

    @Override
    public boolean verifyQuery(ReportQueryParam param) {
        FilterInfo filters = param.getFilter();

        // The checks stop at the first failure with one tip. Dimension and currency come from the
        // model, and the two dates come from the query filter. A base date equal to the cutoff
        // date passes because only after() is rejected.
        if(EmptyUtil.isEmpty(this.getModel().getValue("filter_statdim"))){
            this.getView().showTipNotification(ResManager.loadKDString("请选择统计维度","LetterOfGuaStructureFormPlugin_3","tmc-mon-report", new Object[0]));
            return false;
        }
        if(EmptyUtil.isEmpty(this.getModel().getValue("filter_statcurrency"))){
            this.getView().showTipNotification(ResManager.loadKDString("请选择统计币别","LetterOfGuaStructureFormPlugin_4","tmc-mon-report", new Object[0]));
            return false;
        }
        //校验基期期末
            Date baseDate = (Date) filters.getFilterItem("filter_basedate").getValue();
            if (EmptyUtil.isEmpty(baseDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择基期日期","LetterOfGuaStructureFormPlugin_7", "tmc-mon-report", new Object[0]));
            return false;
        }
            Date cutOffDate = (Date) filters.getFilterItem("filter_cutoffdate").getValue();
            if (EmptyUtil.isEmpty(cutOffDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择期末日期","LetterOfGuaStructureFormPlugin_8", "tmc-mon-report", new Object[0]));
            return false;
        }
            if (baseDate.after(cutOffDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("基期日期不能大于期末日期","LetterOfGuaStructureFormPlugin_2", "tmc-mon-report", new Object[0]));
            return false;
        }
        return true;
    }

    private void setMulBasedata(String fieldName) {
        DynamicObjectCollection mulBasedata = (DynamicObjectCollection) getModel().getValue(fieldName);
        // An empty selection stores null so earlier ids are not reused. Otherwise the referenced
        // records' keys are joined; for example, rows pointing at keys 101 and 102 give "101,102".
        if (mulBasedata.isEmpty()){
            getPageCache().put(fieldName,null);
        }else{
            String ids = mulBasedata.stream()
                    .map(a -> String.valueOf(((DynamicObject)a.get("fbasedataid")).getPkValue()))
                    .collect(Collectors.joining(","));
            getPageCache().put(fieldName,ids);
        }
    }
}
