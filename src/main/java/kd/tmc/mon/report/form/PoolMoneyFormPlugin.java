/*
 * Backs a pool-money report: it sets report parameters before a query runs, checks the required
 * filters, and after the query draws a gauge, a pie chart, a bar chart and a total label from
 * balances split into in-pool and out-of-pool money. beforeQuery must run before afterQuery,
 * because it adds calculatestyle and the sortFields keys to the filter that afterQuery reads back.
 * getDataSet builds an account-to-currency pool map and passes it to PoolMoneyService to split the
 * detail rows. It then groups each half by currency or by another dimension, converting to the
 * report currency. It returns a four-slot array: in-pool dataset, in-pool total, out-of-pool
 * dataset cut to the top N rows, and out-of-pool total. The chart panel starts hidden in
 * afterCreateNewData and is shown only at the end of afterQuery.
 */
package kd.tmc.mon.report.form;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.GaugeChart;
import kd.bos.form.chart.GaugeSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.business.query.PoolMoneyService;
import kd.tmc.mon.common.helper.OrgHelper;
import kd.tmc.mon.common.helper.PeriodHelper;

public class PoolMoneyFormPlugin extends AbstractReportFormPlugin {

	/**
	 * Passed as the org view id to getAllSubordinateOrgsForCache when the include-lower-orgs
	 * filter is ticked in the non-org-view mode of getQueryOrgIds.
	 */
	private static final Long DEFAULTORGVIEWID = 8L;
    private static Log logger = LogFactory.getLog(PoolMoneyFormPlugin.class);
    //图表项颜色
    private static final String[] colors = {
                "#098BFF",
                "#00CCCC",
                "#6DD38B",
                "#87DB3D",
                "#C7E052",
                "#FFD72D",
                "#FFB91A",
                "#FF9900",
                "#FF8144",
                "#FF6666",
                "#C2489B",
                "#6733CC",
                "#511FCC",
                "#3300CC",
                "#1F06A3",
                "#09087C",
                 };
    /**
     * Divisor for every displayed amount, rounded to 2 places HALF_UP; for example 123456 becomes
     * 12.35.
     */
    private static final BigDecimal TEN_THOUSAND = new BigDecimal(10000);
    /**
     * Puts the chosen statistic dimension into the filter and moves its column to the front. It
     * then records the field keys now at columns 1 to 3 as sortFields, so those keys depend on the
     * reordering done first. The report list needs at least four columns.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        // Read from the model, not the filter, and copied into the filter so that afterQuery can
        // read it back with filter.getString.
        String statdim = (String) this.getModel().getValue("calculatestyle");
        filterInfo.addFilterItem("calculatestyle", statdim);
        this.setColumnOrder(statdim);
        ReportList list = (ReportList)this.getView().getControl("reportlistap");
        List<AbstractReportColumn> columns = list.getColumns();
        ReportColumn c1 = (ReportColumn)columns.get(1);
        ReportColumn c2 = (ReportColumn)columns.get(2);
        ReportColumn c3 = (ReportColumn)columns.get(3);
        // Index 0 is skipped: after setColumnOrder it holds the dimension column itself.
        String[] sortFields = new String[]{c1.getFieldKey(), c2.getFieldKey(), c3.getFieldKey()};
        filterInfo.addFilterItem("sortFields", sortFields);
        queryParam.setFilter(filterInfo);
    }

    /**
     * Defaults the statistic currency to the main currency of the current org. It fills the
     * exchange rate table only when the resolved fund org has finished cash-management
     * initialisation.
     */
    @Override
    public void beforeBindData(EventObject e){
    	super.beforeBindData(e);
    	long orgId = RequestContext.get().getOrgId();
        Long mainCurrency = OrgHelper.getMainCurrency(orgId);
        this.getModel().setValue("filter_statcurrency", mainCurrency);
        
        //设置默认汇率表 
        String appId = this.getView().getFormShowParameter().getAppId();
		// May return null, and then no exchange rate table is preset, so verifyQuery will stop the
		// query until the user picks one.
		Long fisBankRollOrg = OrgHelper.getFisBankRollOrg(orgId, appId, RequestContext.get().getCurrUserId(),
				"47150e89000000ac", "mon_poolmoney");
		if (fisBankRollOrg != null) {
			DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit",
					"org as id", new QFilter[] { new QFilter("org", "in", new Long[] { fisBankRollOrg }),
							new QFilter("isfinishinit", "=", "1") }, null);
			// The query matches only the org whose isfinishinit equals "1"; an empty result means
			// initialisation is unfinished and getCasInitInfo is not consulted.
			if(!queryFisBankRollOrg.isEmpty()) {
				DynamicObject initObj = PeriodHelper.getCasInitInfo(fisBankRollOrg);
				this.getModel().setValue("exratetable", initObj.getDynamicObject("exratetable").getPkValue());
			}
		}
    }

    /**
     * The checks run in order: statistic currency, then balance date, then exchange rate table.
     * Each missing value shows a tip and returns false, so only the first missing one is reported.
     * The currency comes from the model, while the date and rate table come from the filter.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
    	FilterInfo filter = queryParam.getFilter();
        DynamicObject reportCurrency = (DynamicObject)this.getModel().getValue("filter_statcurrency");
        //日期
        Date balanceDate = filter.getDate("balancedate");
        if(reportCurrency == null) {
        	this.getView().showTipNotification(ResManager.loadKDString("统计币别不能为空。", "AccountMoneyFormPlugin_0", "tmc-mon-report", new Object[0]), 2000);
            return false;
        }else if(balanceDate == null) {
        	this.getView().showTipNotification(ResManager.loadKDString("余额日期不能为空。", "AccountMoneyFormPlugin_1", "tmc-mon-report", new Object[0]), 2000);
            return false;
        }
        DynamicObject exRateTable = (DynamicObject)filter.getValue("exratetable");
        
		if(exRateTable == null){
			this.getView().showTipNotification(ResManager.loadKDString("汇率表条件不能为空。", "AccountMoneyFormPlugin_2", "tmc-mon-report", new Object[0]), 3000);
			return false;
		}
		return true;
	}

    /**
     * Hides the helper columns sort and color from the displayed report. It relies on both field
     * keys being present: an index left at -1 would make get fail.
     */
    @Override
	public void afterCreateColumn(CreateColumnEvent event) {
		super.afterCreateColumn(event);
		 List<AbstractReportColumn> columns = event.getColumns();
	        int sort = -1;
	        int color = -1;
	        int amount = -1;

	        for(int i = 0;i < columns.size();i++) {
	            ReportColumn column = (ReportColumn)columns.get(i);
	            String fieldKey = column.getFieldKey();
	            switch(fieldKey) {
                case "amount":
                    amount = i;
                    break;
	                case "sort":
	                    sort = i;
	                    break;
	                case "color":
	                    color = i;
	            }
	        }
	        // Both columns are fetched before any removal and then removed by object, so removing
	        // the first does not shift the second.
	        ReportColumn cs = (ReportColumn) columns.get(sort);
	        ReportColumn cc = (ReportColumn) columns.get(color);
	        columns.remove(cs);
	        columns.remove(cc);
	}

	/**
	 * Keeps the chart panel hidden on a fresh form; afterQuery shows it once data exists.
	 */
	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[]{"flexpanelap21"});
    }

    /**
     * Reads every filter value, builds dataArr through getDataSet, and draws from it. The gauge
     * and the out-of-pool label use the totals in slots 1 and 3. The pie uses the in-pool rows in
     * slot 0, and the bar chart uses the out-of-pool top-N rows in slot 2.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        //从过滤条件中获取数据执行查询
        FilterInfo filter = queryParam.getFilter();
        String calcStyle = filter.getString("calculatestyle");
        String top = filter.getString("top");
        boolean sonacctispool = filter.getBoolean("sonacctispool");
        DynamicObject reportCurrency = filter.getDynamicObject("filter_statcurrency");
        //日期
        Date balanceDate = filter.getDate("balancedate");
        String[] sortFields = (String[]) filter.getValue("sortFields");
        long orgId = RequestContext.get().getOrgId();
        DynamicObjectCollection balanceCurrency = filter.getDynamicObjectCollection("balancecurrency");
        DynamicObjectCollection bankFi = filter.getDynamicObjectCollection("bankfi");
        // Safe to dereference only because verifyQuery has already rejected a null exchange rate
        // table.
        long exchangeRateTableId = filter.getDynamicObject("exratetable").getLong("id");
        // The organisation scope comes from the query-way filters; the current request org passed
        // as orgId is a separate value.
        List<Long> orgIds = getQueryOrgIds(queryParam);
        String datasource = filter.getString("datasource");
        boolean statsInnerAcct = filter.getBoolean("statsinneracct");
        Object[] dataArr = getDataSet(datasource,calcStyle, sonacctispool, reportCurrency,balanceDate, sortFields, orgId, balanceCurrency, bankFi, orgIds,top,statsInnerAcct,exchangeRateTableId);

        GaugeChart gaugeChart = (GaugeChart)this.getControl("gaugechartap");
        drawGaugeChart(dataArr, gaugeChart);

        //环状饼状图绘制
        PieChart pieChart = (PieChart)this.getControl("piechartap");
        drawPiechart(calcStyle,dataArr, pieChart);

        //统计币别， 池外金额
        Label curLab = (Label)this.getControl("cur");
        Label nopoolsumLab = (Label)this.getControl("nopoolsum");
        curLab.setText(reportCurrency.getString("name"));
        // Slot 3 is the out-of-pool total already converted to the report currency.
        BigDecimal noPoolAmtSum = (BigDecimal)dataArr[3];
        nopoolsumLab.setText(String.valueOf(noPoolAmtSum.divide(TEN_THOUSAND, 2, BigDecimal.ROUND_HALF_UP)));

        //统计维度Top柱状图
        HistogramChart hisChart = (HistogramChart)this.getControl("histogramchartap");
        // Slot 2 has already been limited by the top filter in getDataSet, so the bar chart shows
        // at most that many dimension values.
        DataSet nopoolDataSet = (DataSet)dataArr[2];
        Iterator<Row> nopoolIter = nopoolDataSet.iterator();
        List<String> XData = new ArrayList();
        List<Object> YData = new ArrayList();

        while(nopoolIter.hasNext()) {
            Row row = nopoolIter.next();
            String rowCalcStyle =row.getString(calcStyle);
            BigDecimal rowAmt = row.getBigDecimal("amount");
            // Each bar value is scaled to ten-thousands with 2 decimals, matching the unit suffix
            // on the value axis.
            BigDecimal rowAmtW = rowAmt.divide(TEN_THOUSAND, 2, BigDecimal.ROUND_HALF_UP); 
            
            logger.info("nopoolDataSet,rowCalcStyle={},rowAmt={}", rowCalcStyle,rowAmt);
            XData.add(rowCalcStyle);
            YData.add(rowAmtW);
        }
        logger.info("XData={},YData={}",JSON.toJSONString(XData),JSON.toJSONString(YData));
        drawHistogramChart(XData,YData, hisChart,calcStyle);
        // Shown and expanded only after all three charts and both labels are filled.
        this.getView().setVisible(true, new String[]{"flexpanelap21"});
        Container c = (Container)this.getControl("flexpanelap21");
        c.setCollapse(false);
    }

    /**
     * The gauge shows the in-pool share of all money as a percentage. For example, in-pool 300 and
     * out-of-pool 100 give 300/400 = 0.7500, which displays as 75.00.
     */
    private void drawGaugeChart(Object[] dataArr, GaugeChart gaugeChart) {
        //仪表盘
        gaugeChart.clearData();
        GaugeSeries gaugeSeries = gaugeChart.createSeries(ResManager.loadKDString("资金集中度", "PoolMoneyFormPlugin_6", "tmc-mon-report", new Object[0]));
        gaugeSeries.setPropValue("radius", "58%");
        Map<String, Object> map = new HashMap();
        map.put("formatter", "{value}%");
        Map<String, Object> textStyleMap = new HashMap();
        textStyleMap.put("fontSize", 13);
        map.put("textStyle", textStyleMap);
        gaugeSeries.setDetail(map);
        // Slots 1 and 3 are the converted in-pool and out-of-pool totals.
        BigDecimal all = ((BigDecimal)dataArr[1]).add((BigDecimal)dataArr[3]);
        BigDecimal rate = BigDecimal.ZERO;
        // A zero combined total leaves the rate at 0 instead of dividing by zero.
        if (all.compareTo(BigDecimal.ZERO) != 0) {
            rate = ((BigDecimal)dataArr[1]).divide(all, 4, BigDecimal.ROUND_HALF_UP);
        }
        ItemValue val = new ItemValue("", rate.multiply(new BigDecimal(100)), colors[0]);
        gaugeSeries.addData(val);
        Map<String, Object> axisLine = new HashMap();
        Map<String, Object> lineStyle = new HashMap();
        List<Object[]> colorList = new ArrayList();
        // The dial line is banded by fraction of the full scale: up to 0.2, 0.5, 0.8 and 1.0, each
        // with its own colour.
        colorList.add(new Object[]{0.2, "#F57582"});
        colorList.add(new Object[]{0.5, "#FFC53B"});
        colorList.add(new Object[]{0.8, "#26C9C3"});
        colorList.add(new Object[]{1, "#40A9FF"});
        axisLine.put("lineStyle", lineStyle);
        lineStyle.put("color", colorList);
        gaugeSeries.setPropValue("axisLine", axisLine);
        gaugeChart.bindData((DataSet)null);
        gaugeChart.refresh();
    }

    /**
     * Draws the out-of-pool ranking as bars. The axis title follows calcStyle: currency and bank
     * have their own titles, and any other value falls back to the company title. The leading
     * spaces shift the title sideways.
     */
    private void drawHistogramChart(List<String> XData, List<Object> YData, HistogramChart customchart,String calcStyle) {
        customchart.clearData();
        customchart.setMargin(Position.right, "110");
        customchart.setShowLegend(true);
        customchart.setLegendVertical(false);
        //X轴
        String xShow = "";
        switch(calcStyle) {
        	case "currency":
        		xShow = "    "+ResManager.loadKDString("币别", "PoolMoneyFormPlugin_0", "tmc-mon-report", new Object[0]);
                break;
        	case "bank":
        		xShow = "              "+ResManager.loadKDString("开户行类别", "PoolMoneyFormPlugin_1", "tmc-mon-report", new Object[0]);
                break;
        	default : 
        		xShow = "    "+ResManager.loadKDString("公司", "PoolMoneyFormPlugin_2", "tmc-mon-report", new Object[0]);
                break;
        }
        // Despite the variable names, the category axis is created as the Y axis and the value
        // axis below as the X axis, so categories run vertically and bars extend horizontally with
        // labels on their right.
        Axis xAxis = this.createCategoryAxis(xShow, false);
        xAxis.setCategorys(XData);
        // The axis max is the last category index; with an empty list it becomes -1.
        xAxis.setMax(XData.size() - 1);
        Map<String, Object> axisLabelx = Maps.newHashMap();
        axisLabelx.put("rotate", "0");
        xAxis.setPropValue("axisLabel", axisLabelx);
        Map<String, Object> xAxisPointer = Maps.newHashMap();
        xAxisPointer.put("show", true);
        xAxisPointer.put("type", "shadow");
        kd.bos.form.chart.Label xAxisLabel = new kd.bos.form.chart.Label();
        xAxisLabel.setShow(true);
        xAxisLabel.setBackgroundColor("black");
        xAxisPointer.put("label", xAxisLabel);
        xAxis.setPropValue("axisPointer", xAxisPointer);

        //绑定图例数据
        BarSeries barSeries = customchart.createBarSeries("");
        kd.bos.form.chart.Label label = new kd.bos.form.chart.Label();
        label.setShow(true);
        label.setPosition(Position.right);
        barSeries.setLabel(label);
        barSeries.setBarWidth("15px");
        barSeries.setColor("#56ffaa");
        barSeries.setType(ChartType.bar);
        barSeries.setAnimationDuration(2000);
        barSeries.setPropValue("yAxisIndex", 0);
        // YData holds BigDecimal values, which fit the Number array element type.
        barSeries.setData(YData.toArray(new Number[0]));
        //Y轴
        Axis yAxis = this.createValueAxis(ResManager.loadKDString("金额", "PoolMoneyFormPlugin_3", "tmc-mon-report", new Object[0]), true);
        Map<String, Object> axisLabel = Maps.newHashMap();
        axisLabel.put("formatter",new StringBuilder("{value}").append(ResManager.loadKDString("万元", "PoolMoneyFormPlugin_4", "tmc-mon-report", new Object[0])));
        yAxis.setPropValue("axisLabel", axisLabel);
        yAxis.setPropValue("minInterval", 1);
        Map<String, Object> yAxisPointer = Maps.newHashMap();
        yAxisPointer.put("show", true);
        yAxisPointer.put("type", "line");
        kd.bos.form.chart.Label yAxisLabel = new kd.bos.form.chart.Label();
        yAxisLabel.setShow(true);
        yAxisLabel.setBackgroundColor("black");
        yAxisPointer.put("label", xAxisLabel);
        Map<String, Object> lineStyle = Maps.newHashMap();
        lineStyle.put("type", "dotted");
        yAxisPointer.put("lineStyle", lineStyle);
        yAxisPointer.put("triggerTooltip", false);
        yAxis.setPropValue("axisPointer", yAxisPointer);
        customchart.refresh();
    }

    //辅助方法： 创建值类型坐标轴
    private Axis createValueAxis(String name, boolean isX) {
        // Always attaches the axis to the histogram control, whatever chart the caller is drawing.
        HistogramChart customchart = (HistogramChart)this.getControl("histogramchartap");
        Axis axis = null;
        if (isX) {
            axis = customchart.createXAxis(name, AxisType.value);
        } else {
            axis = customchart.createYAxis(name, AxisType.value);
        }

        // An empty axisTick map is set; only the dotted light-grey split lines are styled.
        Map<String, Object> axisTick = new HashMap();

        axis.setPropValue("axisTick", axisTick);
        Map<String, Object> splitLine = new HashMap();
        Map<String, Object> lineStyle = new HashMap();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);
        return axis;
    }

    //辅助方法： 创建分类坐标轴
    private Axis createCategoryAxis(String name, boolean isX) {
        HistogramChart customchart = (HistogramChart)this.getControl("histogramchartap");
        Axis axis = null;
        if (isX) {
            axis = customchart.createXAxis(name, AxisType.category);
        } else {
            axis = customchart.createYAxis(name, AxisType.category);
        }

        Map<String, Object> axisTick = new HashMap();
        // Interval 0 draws a tick for every category, so no label is skipped when there are many
        // bars.
        axisTick.put("interval", 0);
        axis.setPropValue("axisTick", axisTick);
        return axis;
    }

    /**
     * Draws the in-pool money from slot 0 as a pie, one slice per dimension value, in
     * ten-thousands.
     */
    private void drawPiechart(String calcStyle, Object[] dataArr, PieChart pieChart) {
        pieChart.clearData();
        pieChart.setShowTooltip(true);
        pieChart.setShowLegend(true);
        pieChart.setTitleAlign(XAlign.center, YAlign.center);
        List<ItemValue> itemList = new ArrayList();
        DataSet dataset = (DataSet)dataArr[0];
        Iterator<Row> poolIterator = dataset.iterator();
        int i = 0;

        while(poolIterator.hasNext()) {
            Row row = poolIterator.next();
            String rowCalcStyle = row.getString(calcStyle);
            // The amount is already converted to the report currency; it is only rescaled here.
            BigDecimal rowAmt = row.getBigDecimal("amount").divide(TEN_THOUSAND, 2, BigDecimal.ROUND_HALF_UP);
            ItemValue val = new ItemValue(rowCalcStyle, rowAmt, colors[i]);
            itemList.add(val);
            // Cycles through the 16 colours: after index 15 it returns to 0, so the 17th slice
            // reuses the first colour.
            if (i >= 15) {
                i = 0;
            } else {
                ++i;
            }
        }

        PieSeries series = pieChart.createPieSeries(ResManager.loadKDString("池内资金", "PoolMoneyFormPlugin_5", "tmc-mon-report", new Object[0]));

        // An empty result gets one blank zero-value slice so the series still has data to render.
        if (itemList.size() <= 0) {
            ItemValue val = new ItemValue(" ", BigDecimal.ZERO, colors[3]);
            itemList.add(val);
        }

        series.setRadius("0%", "58%");
        series.setData(itemList.toArray(new ItemValue[0]));
        // The tooltip shows name, value with the unit in brackets, then the percentage share on a
        // new line.
        pieChart.addTooltip("formatter", new StringBuilder("{b0}: ").append("{c0}(").append(ResManager.loadKDString("万元", "PoolMoneyFormPlugin_4", "tmc-mon-report", new Object[0])).append(")<br/>{d0}%"));
        pieChart.setLegendPropValue("orient", "vertical");
        pieChart.setLegendPropValue("x", "right");
        pieChart.refresh();
    }

    /**
     * 获取账户，分类，排序维度，最终拿到池内金额和池外金额Dataset
     *
     * @param calcStyle           统计维度
     * @param sonacctispool       下级账户是否属于上级账户流水
     * @param reportCurrency      统计币别
     * @param balanceDate         余额日期
     * @param sortFields          排序字段
     * @param orgId               用户所选组织
     * @param balanceCurrency     余额币别
     * @param bankFi               金融机构
     * @param orgFiList               用户所选组织所拥有的账户组织列表
     * @param statsInnerAcct      统计内部账户
     * @param exchangeRateTableId 汇率表
     * @return dataSet[],金额总值
     */
    private Object[] getDataSet(String datasource, String calcStyle, boolean sonacctispool, DynamicObject reportCurrency, Date balanceDate, String[] sortFields, long orgId, DynamicObjectCollection balanceCurrency, DynamicObjectCollection bankFi, List<Long> orgFiList, String top, boolean statsInnerAcct, long exchangeRateTableId) {
        //查询账户组、子账户对应关系

        Set<Long> allAcctIds = PoolMoneyService.queryAcctIds(balanceCurrency, bankFi, orgFiList, statsInnerAcct);

        // Each key is an account-group record holding accountbank and currency; the value is the
        // set of its sub-account ids.
        Map<DynamicObject, Set<Long>> acctGroupMap = PoolMoneyService.queryAcctGroups(balanceCurrency, bankFi, orgFiList, statsInnerAcct);

        // Maps an account id to the currency ids counted as in-pool for it. For a group account
        // 100 in currency 1 with subs {200, 201}, the map becomes {100:[1], 200:[1], 201:[1]} when
        // sonacctispool is true and only {100:[1]} otherwise.
        Map<Long, Set<Long>> poolMap = new HashMap(acctGroupMap.size());

        for(Map.Entry<DynamicObject, Set<Long>> entry : acctGroupMap.entrySet()) {
            DynamicObject acctGroup = entry.getKey();
            Long groupAcctId = acctGroup.getDynamicObject("accountbank").getLong("id");
            Long groupCurId = acctGroup.getDynamicObject("currency").getLong("id");
            // An account found in several groups gathers every group currency instead of being
            // overwritten.
            Set<Long> poolCurIds = poolMap.containsKey(groupAcctId) ? poolMap.get(groupAcctId) : new HashSet();
            poolCurIds.add(groupCurId);
            poolMap.put(groupAcctId, poolCurIds);
            Set<Long> subAcctIds = entry.getValue();
            // Only when sub-account flows count as the parent's do the sub-accounts inherit the
            // group currency and join the pool.
            if (sonacctispool) {
                for(Long subAcctId : subAcctIds) {
                    Set<Long> subCurIds = poolMap.containsKey(subAcctId) ? poolMap.get(subAcctId) : new HashSet();
                    subCurIds.add(groupCurId);
                    poolMap.put(subAcctId, subCurIds);
                }
            }
        }

        // Balances are queried for every account id, not only pooled ones; getDetailDataSet then
        // divides them using poolMap.
        DataSet dataSet = PoolMoneyService.queryBalanceDataSet(datasource, balanceDate, balanceCurrency, bankFi, orgFiList, new ArrayList(allAcctIds));
        // Index 0 is the in-pool detail and index 1 the out-of-pool detail.
        DataSet[] detailData = PoolMoneyService.getDetailDataSet(dataSet, allAcctIds, poolMap);
        DataSet poolDetail = detailData[0];
        DataSet outPoolDetail = detailData[1];
        //池内、池外统计结果
        Object[] poolArr = null;
        Object[] noPoolArr = null;

        // A non-numeric top value throws NumberFormatException before any aggregation.
        int topSum = Integer.parseInt(top);
        if ("currency".equals(calcStyle)) {
            poolArr = queryByCurrency(reportCurrency, balanceDate, orgId, poolDetail, sortFields, exchangeRateTableId);
            noPoolArr = queryByCurrency(reportCurrency, balanceDate, orgId, outPoolDetail, sortFields, exchangeRateTableId);
        } else {
            poolArr = this.queryByOthers(calcStyle, reportCurrency, balanceDate, sortFields, orgId, poolDetail, exchangeRateTableId);
            noPoolArr = this.queryByOthers(calcStyle, reportCurrency, balanceDate, sortFields, orgId, outPoolDetail, exchangeRateTableId);
        }

        // Only the out-of-pool dataset is cut to topSum rows; the in-pool dataset stays whole for
        // the pie, and both totals cover all rows.
        Object[] dataArr = new Object[]{poolArr[0], poolArr[1], ((DataSet)noPoolArr[0]).top(topSum), noPoolArr[1]};
        return dataArr;
    }

    //辅助方法： 设置列顺序，第一列为统计维度，非币别维度时第二列为币别。
    private void setColumnOrder(String key) {
 
        // Operates on the live column list, so the swaps change the order that beforeQuery reads
        // right after.
        ReportList list = (ReportList)this.getView().getControl("reportlistap");
        List<AbstractReportColumn> columns = list.getColumns();
        Map<String, Integer> map = new HashMap();
        // The map keeps the last index whose key matches; the target column must exist, or
        // unboxing the missing index fails.
        if ("currency".equals(key)) {
            for(int i = 0; i < columns.size(); ++i) {
                ReportColumn column = (ReportColumn)columns.get(i);
                String fieldKey = column.getFieldKey();
                if ("currency".equals(fieldKey)) {
                    map.put("currency", i);
                }
            }

            ReportColumn c0 = (ReportColumn)columns.get(0);

            // Swaps instead of inserting, so the old first column moves to wherever the dimension
            // column was.
            if (!"currency".equals(c0.getFieldKey())) {
                Integer i = map.get("currency");
                ReportColumn ci = (ReportColumn)columns.get(i);
                columns.set(0, ci);
                columns.set(i, c0);
            }
        } else {
            // Example: with columns [org, bank, currency, amount] and key bank, the first swap
            // gives [bank, org, currency, amount]. The currency swap below then gives [bank,
            // currency, org, amount].
            for(int i = 0; i < columns.size(); ++i) {
                ReportColumn column = (ReportColumn)columns.get(i);
                String fieldKey = column.getFieldKey();
                if (key.equals(fieldKey)) {
                    map.put(key, i);
                }
            }

            ReportColumn c0 = (ReportColumn)columns.get(0);

            if (!key.equals(c0.getFieldKey())) {
                Integer i = map.get(key);
                ReportColumn ci = (ReportColumn)columns.get(i);
                columns.set(0, ci);
                columns.set(i, c0);
            }

            // Indices are found again after the first swap, because currency may have moved if it
            // was at position 0.
            Map<String, Integer> map2 = new HashMap();

            for(int i = 0; i < columns.size(); ++i) {
                ReportColumn column = (ReportColumn)columns.get(i);
                String fieldKey = column.getFieldKey();
                if ("currency".equals(fieldKey)) {
                    map2.put("currency", i);
                }
            }

            ReportColumn c1 = (ReportColumn)columns.get(1);

            // The currency column is placed second in every non-currency dimension.
            if (!"currency".equals(c1.getFieldKey())) {
                Integer i = map2.get("currency");
                ReportColumn ci = (ReportColumn)columns.get(i);
                columns.set(1, ci);
                columns.set(i, c1);
            }
        }
    }

    //辅助方法： 格式化成统计币别数据集合
    //{dataSet: 转换后的统计币数据集合, rptCur: 目标报表统计币种的金额总值}
    private Object[] queryByCurrency(DynamicObject reportCurrency, Date balanceDate, long orgId, DataSet dataSet, String[] sortFields,Long exchangeRateTableId ) {
        Long rptCurId = reportCurrency.getLong("id");
        // Works on a copy for grouping, and the original is closed once its row meta has been used
        // for the result.
        DataSet copy = dataSet.copy();
        //按 cur币别 id 对 amount 金额 进行分组求和
        DataSet groupSet = copy.groupBy(new String[]{"cur", "currency"}).sum("amount").finish();
        Iterator<Row> it = groupSet.iterator();
        Field[] fields = dataSet.getRowMeta().getFields();
        BigDecimal totalAmt = BigDecimal.ZERO;
        List<Object[]> list = new ArrayList();

        while(it.hasNext()) {
            Row row = it.next();
            //币别id
            Long rowCurId = row.getLong("cur");
            //金额总值
            BigDecimal rowAmt = row.getBigDecimal("amount");
            BigDecimal exRate = BigDecimal.ZERO;
            // Rows already in the report currency use rate 1; any other currency is looked up in
            // the chosen table for the balance date.
            if (rowCurId.equals(rptCurId)) {
                exRate = BigDecimal.ONE;
            } else {
                //以当前分组内的币别id和标准币别rptCurId,查询当前汇率
                exRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, rowCurId, rptCurId, balanceDate);
                // A missing rate becomes zero, so that currency adds nothing to the row or the
                // total instead of failing.
                if (exRate == null) {
                    exRate = BigDecimal.ZERO;
                }
            }

            // Example: 1000 in a currency with rate 7 becomes 7000, which is added to both this
            // row and totalAmt.
            BigDecimal exAmt = rowAmt.multiply(exRate);
            totalAmt = totalAmt.add(exAmt);

            //构造该币别的分组和值的数组
            Object[] arr = new Object[fields.length];

            // Rows follow the input row meta; columns other than cur, amount and currency stay
            // null.
            for(int i = 0; i < fields.length; ++i) {
            	String name = fields[i].getName();
                switch(name) {
                    case "cur":
                        arr[i] = rowCurId;
                        break;
                    case "amount":
                        arr[i] = exAmt;
                        break;
                    case "currency":
                        arr[i] = row.get("currency");
                }
            }
            //将该数组加入到list
            list.add(arr);
        }
        //转换成dataset 并按金额降序排序。
        DataSet totalDataSet = Algo.create(this.getClass().getName()).createDataSet(list, dataSet.getRowMeta());
        // The input is closed only after its row meta is reused for the new dataset.
        dataSet.close();
        // Descending amount order puts the largest currency first, which is what the top filter
        // keeps.
        DataSet orderBy = totalDataSet.orderBy(new String[]{"amount desc"});
        
        //返回排序后的数据集和金额总值。
        return new Object[]{orderBy, totalAmt};
    }

     //辅助方法：按照指定字段进行分组统计并排序
     //rptCur: 目标报表统计币种的金额总值
    private Object[] queryByOthers(String calcStyle, DynamicObject reportCurrency, Date balanceDate, String[] sortFields, long orgId, DataSet dataSet, Long exchangeRateTableId) {
        Long rptCurId = reportCurrency.getLong("id");
        // Groups by cur, currency and the dimension together, so that each group is converted at
        // its own rate before the dimension sums are merged.
        DataSet copy = dataSet.copy();
        //按对应字段进行分组取值
        DataSet calcGroup = copy.groupBy(new String[]{"cur", "currency", calcStyle}).sum("amount").finish();
        Iterator<Row> it = calcGroup.iterator();
        Map<String, BigDecimal> calcAmtMap = new HashMap();

        while(it.hasNext()) {
            Row row = it.next();
            //币别id
            Long rowCurId = row.getLong("cur");
            //统计维度值
            String rowStyle = row.getString(calcStyle);
            BigDecimal rowAmt = row.getBigDecimal("amount");
            // Several currency groups share one dimension value, so the converted amounts
            // accumulate under that key.
            BigDecimal calcAmt = calcAmtMap.containsKey(rowStyle) ? calcAmtMap.get(rowStyle) : BigDecimal.ZERO;
            //将当前币别的金额转换成指定统计币别的金额总值
            BigDecimal exRate = BigDecimal.ZERO;
            // The rate rules match queryByCurrency: 1 for the report currency, a table lookup
            // otherwise, and zero when no rate is found.
            if(rowCurId.equals(rptCurId)) {
                exRate = BigDecimal.ONE;
            }else {
                 exRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, rowCurId, rptCurId, balanceDate);
                if (exRate == null) {
                    exRate = BigDecimal.ZERO;
                }
            }
            //按汇率折算后累加到该维度的金额总值
            calcAmt = calcAmt.add(rowAmt.multiply(exRate));
            // Example: org A with 100 in the report currency and 10 at rate 7 ends at 100 + 70 =
            // 170.
            calcAmtMap.put(rowStyle, calcAmt);
        }

        // The total is summed from the merged per-dimension amounts, so it equals the sum of all
        // converted groups.
        BigDecimal amountTotal = BigDecimal.ZERO;
        Field[] fields = dataSet.getRowMeta().getFields();
        List<Object[]> list = new ArrayList(10);
        Iterator it2 = calcAmtMap.entrySet().iterator();
        //每个分类的对应金额集合，相同类型的汇总到一起。
        while(it2.hasNext()) {
            Map.Entry<String, BigDecimal> entry = (Map.Entry)it2.next();
            String styleVal = entry.getKey();
            BigDecimal styleAmount = calcAmtMap.get(styleVal);
            amountTotal = amountTotal.add(styleAmount);
            Object[] styleArr = new Object[fields.length];

            for(int i = 0; i < fields.length; ++i) {
            	String name = fields[i].getName();
                switch(name) {
                    case "amount":
                        styleArr[i] = styleAmount;
                        break;
                }
                // Only the dimension and amount columns are filled; a null dimension value, kept
                // as a HashMap key, is written as a single space.
                if (calcStyle.equals(name)) {
                    styleArr[i] = styleVal == null ? " " : styleVal;
                }
            }
            //收集每个分组的金额和分类的数组信息
            list.add(styleArr);
        }

        //封装成dataset集合并按金额降序排序
        DataSet totalDataSet = Algo.create(this.getClass().getName()).createDataSet(list, dataSet.getRowMeta());
        // The input is closed after its row meta has served as the template for the new dataset.
        dataSet.close();
        DataSet orderBy = totalDataSet.orderBy(new String[]{"amount desc"});
        //返回排序后的数据集和金额总值
        return new Object[]{orderBy, amountTotal};
    }

    /**
     * Resolves the organisation scope in one of two modes. In org-view mode it needs a chosen view
     * and expands the selected orgs, or the user's authorised orgs, to their subordinates within
     * that view. In the other mode it takes the selected orgs or the authorised bank orgs, widened
     * to lower-level orgs only when that filter is present and ticked.
     */
    public List<Long> getQueryOrgIds(ReportQueryParam queryParam) {
      
        List<Long> orgIds = new ArrayList(10);
        Long userId = RequestContext.get().getCurrUserId();
        String formId = (String)queryParam.getCustomParam().get("formid");
        String appId = (String)queryParam.getCustomParam().get("appid");
        String queryWay = (String)queryParam.getFilter().getFilterItem("filter_queryway").getValue();
        
        // Org-view mode with no view chosen leaves the initial empty list.
        if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
            DynamicObject orgView = (DynamicObject)queryParam.getFilter().getFilterItem("filter_orgview").getValue();
            
            if (EmptyUtil.isNoEmpty(orgView)) {
                orgIds = (List)queryParam.getFilter().getFilterItem("filter_org").getValue();
                // With no orgs selected, it falls back to every org the user is authorised for in
                // the view, with subordinates.
                if (EmptyUtil.isEmpty(orgIds)) {
                    orgIds = TmcOrgDataHelper.getAuthorizedAndSubordinateOrgByView(orgView.getLong("id"), userId, appId, formId, "47150e89000000ac", true,true);
                    
                } else {
                    // Selected orgs are replaced by themselves plus all their subordinates in the
                    // chosen view.
                    orgIds = TmcOrgDataHelper.getAllSubordinateOrgs(orgView.getLong("id"), orgIds, true,true);
                }
            }
        } else {
            // The org filter value is used as is when it is non-empty; otherwise the authorised
            // bank orgs are the default.
            orgIds = (List)queryParam.getFilter().getFilterItem("filter_org").getValue();
            if (EmptyUtil.isEmpty(orgIds)) {
                orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, formId, "47150e89000000ac");
            }

            // containProp is checked first because the include-lower filter item may be absent
            // from the filter.
            if (queryParam.getFilter().containProp("filter_isincludelower") && (Boolean)queryParam.getFilter().getFilterItem("filter_isincludelower").getValue()) {
                orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(DEFAULTORGVIEWID, orgIds, true);
            }
        }

        return orgIds;
    }
}
