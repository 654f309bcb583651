/*
 * Drives a report form that ranks customers or suppliers and draws a pie chart of the first topnum
 * rows plus an "其他" slice for the rest. When the form is created, it sets a default statistics
 * currency and exchange-rate table, and when opened from mon_fundflow it copies that form's
 * filters and searches at once. The fields changetype, recpayertype and oldrecpayertype are shared
 * state: changetype is copied into recpayertype, and a changed recpayertype triggers a search.
 * verifyQuery validates the query and restores changetype when it cancels, and afterQuery records
 * the queried type in oldrecpayertype.
 */
package kd.tmc.mon.report.form;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.common.enums.StatisCycleEnum;
import kd.tmc.mon.common.helper.BaseDataHelper;
import kd.tmc.mon.common.helper.OrgHelper;
import kd.tmc.mon.common.helper.PeriodHelper;
import kd.tmc.mon.report.helper.ReportCommonHelper;
import kd.tmc.mon.report.service.CPevalutionService;

public class CPevalutionFormListPlugin extends AbstractReportFormPlugin {
    // 饼图色板
    private static final String colors[] = new String[]{ "#098BFF", "#00CCCC", "#6DD38B", "#87DB3D", "#C7E052",
            "#FFD72D", "#FFB91A", "#FF9900", "#FF8144", "#FF6666", "#C2489B", "#6733CC", "#511FCC", "#3300CC",
            "#1F06A3", "#09087C",};

    /**
     * Hides bd_supplierflex until afterQuery shows it, and defaults the statistics currency to the
     * main currency of the current TMC org.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(false, new String[]{"bd_supplierflex"});
        // 设置默认币别
        this.getModel().setValue("filter_statcurrency",
                OrgHelper.getMainCurrency(TmcOrgDataHelper.getCurrentOrgId()));
        long orgId = RequestContext.get().getOrgId();
        String appId = this.getView().getFormShowParameter().getAppId();
        Long fisBankRollOrg = OrgHelper.getFisBankRollOrg(orgId, appId, RequestContext.get().getCurrUserId(),
                "47150e89000000ac", "mon_fundflow");
        // 设置默认币别汇率表
        if (fisBankRollOrg != null) {
            // The exchange-rate table is filled only when cas_cashmgtinit has a row for this org
            // with isfinishinit = 1; otherwise exratetable stays empty and verifyQuery will refuse
            // to query.
            DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper.query("queryCashInit",
                    "cas_cashmgtinit", "org as id",
                    new QFilter[]{new QFilter("org", "in", new Long[] {fisBankRollOrg}),
                            new QFilter("isfinishinit", "=", "1")},
                    null);
            if (!queryFisBankRollOrg.isEmpty()) {
                DynamicObject initObj = PeriodHelper.getCasInitInfo(fisBankRollOrg);
                this.getModel().setValue("exratetable", initObj.getDynamicObject("exratetable").getPkValue());
            }
        }
        // 从资金流向报表打开时填充查询条件
        FormShowParameter reportShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = reportShowParameter.getCustomParams();
        // Filters are pre-filled and searched only when the parent form is mon_fundflow and it
        // passed a non-empty custom parameter map.
        if ("mon_fundflow".equals(this.getView().getFormShowParameter().getParentFormId()) && EmptyUtil.isNoEmpty(paramMap) && paramMap.size() > 0) {
            initQueryParam(paramMap);
            ReportFilter rptFilter = (ReportFilter) this.getControl("reportfilterap");
            if (!EmptyUtil.isEmpty(rptFilter)) rptFilter.search();
        }
    }

    /**
     * Maps the fund-flow report's parameter keys onto this form's fields. The TODAY cycle is not
     * copied, so stattype keeps its current value, and the custom cycle also copies the start and
     * end dates. The currency and org values are read as JSONArray and turned into arrays for the
     * multi-select fields.
     */
    private void initQueryParam(Map<String, Object> paramMap) {
        //快捷日期单独处理
        Object statCycle = paramMap.get("filter_staperiod");
        if (!StatisCycleEnum.TODAY.getCode().equals(statCycle)) {
            this.getModel().setValue("stattype", statCycle);
        }
        if (StatisCycleEnum.CONSTOM.getCode().equals(statCycle)) {
            this.getModel().setValue("daterangefield_startdate", paramMap.get("filter_perioddate_startdate"));
            this.getModel().setValue("daterangefield_enddate", paramMap.get("filter_perioddate_enddate"));
        }
        this.getModel().setValue("filter_statcurrency", paramMap.get("filter_repcurrency_id"));
        this.getModel().setValue("statcurrency", ((JSONArray) paramMap.get("filter_currency_id")).toArray());
        this.getModel().setValue("filter_queryway", paramMap.get("filter_queryway"));
        this.getModel().setValue("filter_orgview", paramMap.get("filter_orgview_id"));
        this.getModel().setValue("filter_org", ((JSONArray) paramMap.get("filter_org_id")).toArray());
        this.getModel().setValue("exratetable", paramMap.get("exratetable_id"));
        this.getModel().setValue("datasource", paramMap.get("datasource"));
        this.getModel().setValue("statsinneracct", paramMap.get("statsinneracct"));
    }

    /**
     * When changetype changes, it is copied into recpayertype. A search runs when recpayertype now
     * differs from oldrecpayertype (the type of the last successful query) or when topnum changes.
     * Example: old bd_supplier, new bd_customer, so a search runs; setting the same type back runs
     * none.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("changetype".equals(key)) {
            String afterChange = (String) this.getModel().getValue("changetype");
            this.getModel().setValue("recpayertype", afterChange);
        }
        String type = (String) this.getModel().getValue("recpayertype");
        String oldtype = (String) this.getModel().getValue("oldrecpayertype");
        if (("recpayertype".equals(key) && !type.equals(oldtype)) || "topnum".equals(key)) {
            ReportFilter rptFilter = (ReportFilter) this.getControl("reportfilterap");
            if (!EmptyUtil.isEmpty(rptFilter)) rptFilter.search();
        }
    }


    /**
     * Adds recpayertype as a filter item so the service and drawPiechart can read it, turns the
     * org selection into ids, and passes formid and appid. It then checks required fields, loads
     * the current data set and checks that an exchange rate exists today from each data currency
     * to the statistics currency. Every path that returns false calls recoverRecpayerType.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        boolean verifyResult = true;
        String recpayertype = (String) this.getModel().getValue("recpayertype");
        FilterInfo filterInfo = queryParam.getFilter();
        filterInfo.addFilterItem("recpayertype", recpayertype);
        queryParam.setFilter(filterInfo);
        Map<String, Object> paramMap = ReportCommonHelper
                .transQueryParam(queryParam);

        initToOrgIds(queryParam);
        FormShowParameter parameter = getView().getFormShowParameter();
        queryParam.getCustomParam().put("formid", parameter.getFormId());
        queryParam.getCustomParam().put("appid", parameter.getAppId());

        String statType = (String) paramMap.get("stattype");
        // Missing items are appended to the "请选择" prompt with no separator. Example: both checks
        // fail, giving the prompt + "自定义时间范围" + "统计币别" in one tip.
        StringBuilder errorMessage = new StringBuilder(ResManager.loadKDString("请选择", "CPevalutionFormList_0", "tmc-mon-report", new Object[0]));

        // 自定义时间判空
        if (StatisCycleEnum.CONSTOM.getCode().equals(statType)
                && (EmptyUtil.isEmpty(paramMap.get("daterangefield_startdate"))
                || EmptyUtil.isEmpty(paramMap.get("daterangefield_enddate")))) {
            errorMessage.append(ResManager.loadKDString("自定义时间范围", "CPevalutionFormList_1", "tmc-mon-report", new Object[0]));
            verifyResult = false;
        }
        // 币别必填验证
        if (EmptyUtil.isEmpty(paramMap.get("filter_statcurrency"))) {
            errorMessage.append(ResManager.loadKDString("统计币别", "CPevalutionFormList_2", "tmc-mon-report", new Object[0]));
            verifyResult = false;
        }
        DynamicObject exRateTable = (DynamicObject) this.getModel().getValue("exratetable");
        // A missing exchange-rate table gets its own tip and cancels before the other messages are
        // shown.
        if (exRateTable == null) {
            this.getView().showTipNotification(ResManager.loadKDString("汇率表条件不能为空。", "AccountMoneyFormPlugin_2", "tmc-mon-report", new Object[0]));
            // 查询被取消, 界面上的类型已切换, 需恢复为原类型.
            recoverRecpayerType();
            return false;
        }
        if (!verifyResult) {
            this.getView().showTipNotification(errorMessage.toString());
            // 查询被取消, 界面上的类型已切换, 需恢复为原类型.
            recoverRecpayerType();
            return verifyResult;
        }
        // One currency id is collected per row, so the list can repeat ids. The data set is fully
        // read and closed before the rate check.
        DataSet queryDataSet = CPevalutionService.getCurrentSet(queryParam);
        List<Long> sourceCurrencyIdLst = new ArrayList<>(10);
        Row row = null;
        //收集数据中的币别
        while (queryDataSet.hasNext()) {
            row = queryDataSet.next();
            sourceCurrencyIdLst.add(row.getLong("currency"));
        }
        queryDataSet.close();
        boolean flag = BaseDataHelper.verifyExchangeRate(sourceCurrencyIdLst,
                ((DynamicObject) paramMap.get("filter_statcurrency")).getLong("id"),
                TmcOrgDataHelper.getCurrentOrgId(), new Date(), this);
        if (!flag) {
            // 查询被取消, 界面上的类型已切换, 需恢复为原类型.
            recoverRecpayerType();
        }
        return flag;
    }

    /**
     * Sets changetype back to oldrecpayertype, which propertyChanged copies into recpayertype.
     * Because the type then equals oldrecpayertype, no further search is triggered.
     */
    private void recoverRecpayerType() {
        String type = (String) this.getModel().getValue("recpayertype");
        String oldtype = (String) this.getModel().getValue("oldrecpayertype");
        if (!type.equals(oldtype)) {
            this.getModel().setValue("changetype", oldtype);
        }
    }

    /**
     * Shows the list and the name label and redraws the chart. The label reads "客户" only for
     * bd_customer and "供应商" for any other value. Storing changetype in oldrecpayertype makes it
     * the baseline for the next comparison in propertyChanged.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // 添加名称列,饼图
        this.getView().setVisible(true, new String[]{"supplierlabelap", "reportlistap"});
        drawPiechart(queryParam);
        this.getView().setVisible(true, new String[]{"bd_supplierflex"});
        String afterChange = (String) this.getModel().getValue("changetype");
        String afterChangeName = afterChange.equals("bd_customer") ? ResManager.loadKDString("客户", "CPevalutionFormList_3", "tmc-mon-report", new Object[0])
                : ResManager.loadKDString("供应商", "CPevalutionFormList_4", "tmc-mon-report", new Object[0]);
        ((Label) this.getControl("recpayertypenamelable")).setText(afterChangeName);
        this.getModel().setValue("oldrecpayertype", afterChange);
    }

    /**
     * sortnum is the 1-based position of each row within the rowData batch it arrives in, so
     * numbering follows the order the rows are delivered.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        for (int i = 0; i < rowData.size(); i++) {
            DynamicObject row = rowData.get(i);
            row.set("sortnum", i + 1);
            rowData.set(i, row);
        }
    }

    // 画饼图
    private void drawPiechart(ReportQueryParam queryParam) {
        // 获取查询条件
        Map<String, Object> paramMap = ReportCommonHelper
                .transQueryParam(queryParam);
        // Reads the recpayertype filter item added in verifyQuery; it names the pie series.
        String recpayertype = (String) paramMap.get("recpayertype");
        String recpayertypename = recpayertype.equals("bd_customer") ? ResManager.loadKDString("客户", "CPevalutionFormList_3", "tmc-mon-report", new Object[0])
                : ResManager.loadKDString("供应商", "CPevalutionFormList_4", "tmc-mon-report", new Object[0]);

        // 获取初始饼图
        PieChart pieChart = (PieChart) getControl("piechart");
        // Clears the previous query's series before new ones are added.
        pieChart.clearData();
        pieChart.setShowTooltip(true);
        pieChart.setShowLegend(true);
        pieChart.setTitleAlign(XAlign.center, YAlign.center);
        DynamicObject currencyObject = (DynamicObject) paramMap.get("filter_statcurrency");
        // 查询饼图数据
        DataSet resultSet = CPevalutionService.getDataByParam(queryParam, false);

        List<ItemValue> itemList = new ArrayList<>(10);
        // topnum arrives as a string filter value and is parsed; a non-numeric value throws
        // NumberFormatException.
        int topnum = Integer.parseInt((String) paramMap.get("topnum"));

        // Column 0 is used as the slice name and column 1 as the amount. The first topnum rows
        // become slices and later rows are summed into otherAmout. Example: topnum 3 and amounts
        // 50, 40, 30, 20, 10 give three slices plus 其他 = 30. Colors cycle through the 16-entry
        // palette by row index.
        int i = 0;
        BigDecimal otherAmout = BigDecimal.ZERO;
        while (resultSet.hasNext()) {
            Row row = resultSet.next();
            if (i++ < topnum) {
                ItemValue tempValue = new ItemValue(row.getString(0), row.getBigDecimal(1), colors[(i - 1) % colors.length]);
                itemList.add(tempValue);
            } else {
                otherAmout = otherAmout.add(row.getBigDecimal(1));
            }
        }
        // The 其他 slice is added only when the remainder is non-zero, so it is omitted when the
        // remainder sums to zero.
        if (BigDecimal.ZERO.compareTo(otherAmout) != 0) {
            ItemValue otherItem = new ItemValue(ResManager.loadKDString("其他", "CPevalutionFormList_5", "tmc-mon-report", new Object[0]), otherAmout, "");
            itemList.add(otherItem);
        }

        // With no rows the chart is hidden instead of drawn empty.
        if (EmptyUtil.isEmpty(itemList)) {
            this.getView().setVisible(false, new String[]{"piechart"});
        } else {
            PieSeries series = pieChart.createPieSeries(recpayertypename);
            ItemValue[] items = new ItemValue[itemList.size()];
            itemList.toArray(items);
            series.setData(items);
            // An inner radius of 0% draws a full pie rather than a ring.
            series.setRadius("0%", "50%");
            series.setCenter("50%", "50%");
            this.getView().setVisible(true, new String[]{"piechart"});
        }

        String currencySign = currencyObject.getString("sign");
        // The ECharts formatter shows the name ({b0}), the currency sign with the value ({c0})
        // labelled 万元, and the percentage ({d0}).
        pieChart.addTooltip("formatter",
                new StringBuilder("{b0}: ").append(currencySign).append("{c0}(")
                        .append(ResManager.loadKDString("万元", "CPevalutionFormList_6", "tmc-mon-report", new Object[0]))
                        .append(")<br/>{d0}%"));
        pieChart.setLegendPropValue("orient", "vertical");
        pieChart.setLegendPropValue("x", "right");
        pieChart.refresh();
        resultSet.close();
    }

    // 将组织多选值转为组织主键列表, 写回查询条件
    private void initToOrgIds(ReportQueryParam queryParam) {
        // Each entry of the multi-select collection holds the org in fbasedataid. Its primary keys
        // replace the filter_org filter value so the service receives ids. An empty selection
        // leaves the filter unchanged.
        DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("filter_org");
        if (EmptyUtil.isNoEmpty(orgs)) {
            List<Object> orgIds = orgs.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue())
                    .collect(Collectors.toList());
            queryParam.getFilter().getFilterItem("filter_org").setValue(orgIds);
        }
    }

}
