/*
 * Tree-shaped summary variant of the large-fund-flow report. It reuses the parent's validation and
 * filter building, then adds the bank level and renames the dyncol column after the chosen
 * statistics dimension. After a successful gotodetail operation, it opens mon_hugefundflowdtlrpt
 * in a new main tab. The current filter values go along as custom parameters, with base-data
 * fields reduced to primary keys and fromSumReport set to "true".
 */
package kd.tmc.mon.report.form;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;

/**
 * <p>HugeFundFlowSumFormPlugin</p>
 */
public class HugeFundFlowSumFormPlugin extends HugeFundFlowFormPlugin {

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        // 以树形报表展示
        event.setTreeReportList(true);
    }

    /**
     * super.beforeQuery runs first so the date and bank filters already exist; the caption is then
     * built from the filter_statdim value the parent just added.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();
        // 银行级次
        filter.addFilterItem("filter_banklevel", getModel().getValue("filter_banklevel"));
        // 动态列表头
        setDynColumnFieldName(filter);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        // The detail report opens only for gotodetail and only when the operation result reports
        // success; any other operation leaves the view unchanged.
        if (StringUtils.equals("gotodetail", operateKey) && args.getOperationResult().isSuccess()) {
            showDetailReport();
        }
    }

    /**
     * 打开明细查询
     */
    private void showDetailReport() {

        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("mon_hugefundflowdtlrpt"); // 大额资金流向统计明细表

        Map<String, Object> paraMap = showParameter.getCustomParams();
        paraMap.put("fromSumReport", "true");  // 从汇总表跳转

        // 查询类型
        paraMap.put("filter_queryway", this.getModel().getValue("filter_queryway"));
        // 资金组织
        paraMap.put("filter_org", this.transferDynamicObjectCollection("filter_org"));
        // 资金组织视图
        paraMap.put("filter_orgview", this.transferDynamicObject("filter_orgview"));
        // 开户银行
        paraMap.put("filter_finorginfo", this.transferDynamicObjectCollection("filter_finorginfo"));
        // 交易日期间
        paraMap.put("filter_date", this.getModel().getValue("filter_date"));
        // 交易日期范围
        paraMap.put("start_date", this.getModel().getValue("start_date"));
        // The dates are passed as read, so they are null whenever the period type is not the
        // custom one, because propertyChanged in the parent clears them then.
        paraMap.put("end_date", this.getModel().getValue("end_date"));
        // 数据来源
        paraMap.put("filter_datasource", this.getModel().getValue("filter_datasource"));
        // 统计维度
        paraMap.put("filter_statdim", this.getModel().getValue("filter_statdim"));
        // 统计币别
        paraMap.put("filter_statcurrency", this.transferDynamicObject("filter_statcurrency"));
        // 统计单位
        paraMap.put("filter_currencyunit", this.getModel().getValue("filter_currencyunit"));

        // 以新标签页形式打开
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    /**
     * Each row of a multi-select collection holds the referenced record under fbasedataid, and the
     * stream maps every row to that record's key. Two selected banks give a two-element list; an
     * empty collection gives an empty list.
     */
    private List<Object> transferDynamicObjectCollection(String fieldName) {
        DynamicObjectCollection dynCols = (DynamicObjectCollection) getModel().getValue(fieldName);
        return dynCols.stream().map(r -> r.getDynamicObject("fbasedataid")).map(r -> r.getPkValue()).collect(Collectors.toList());
    }

    private Object transferDynamicObject(String fieldName) {
        // An unset reference maps to the Integer 0 instead of null, so the detail form always
        // receives a value under this key.
        return Optional.ofNullable((DynamicObject) getModel().getValue(fieldName)).map(r -> r.getPkValue()).orElse(0);
    }

    /**
     * Maps the dimension code to a localized caption: o is fund organisation, b is opening bank, c
     * is currency. Any other non-null code leaves the caption empty.
     */
    private String getColumnName(String field) {
        String name = "";
        switch (field) {
            case "o":
                name = ResManager.loadKDString("资金组织", "HugeFundFlowSumFormPlugin_1", "tmc-mon-report", new Object[0]);
                break;
            case "b":
                name = ResManager.loadKDString("开户银行", "HugeFundFlowSumFormPlugin_2", "tmc-mon-report", new Object[0]);
                break;
            case "c":
                name = ResManager.loadKDString("币别", "HugeFundFlowSumFormPlugin_3", "tmc-mon-report", new Object[0]);
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Renames only the first column of reportlistap whose field key is dyncol and then stops;
     * every column visited is cast to ReportColumn. A statdim of b gives that column the
     * opening-bank caption.
     */
    private void setDynColumnFieldName(FilterInfo filter) {
        ReportList listTab = this.getControl("reportlistap");
        List<AbstractReportColumn> columns = listTab.getColumns();
        String statdim = filter.getString("filter_statdim");
        for (int i = 0; i < columns.size(); i++) {
            ReportColumn column = (ReportColumn) columns.get(i);
            if (StringUtils.equals("dyncol", column.getFieldKey())) {
                column.setCaption(new LocaleString(this.getColumnName(statdim)));
                break;
            }
        }
    }
}
