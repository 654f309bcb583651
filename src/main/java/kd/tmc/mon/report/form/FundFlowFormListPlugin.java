/*
 * Runs a fund-flow report form. It checks the filter fields, trims the report grid to the columns
 * for the chosen statistics dimension, and prefixes amount cells with a currency sign. It also
 * draws a bar chart of outflows and inflows per period and a pie chart of totals per dimension
 * value. Both charts read one data set built by getQueryDataSet. That method filters bank journal
 * rows, transaction detail rows or both, then converts amounts into the statistics currency
 * through a per-currency rate table. initQFilter stores an isToday flag in the parameter map, and
 * getQueryDataSet reads that flag after calling it.
 */
package kd.tmc.mon.report.form;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.common.enums.StadimensionEnum;
import kd.tmc.mon.common.enums.StatisCycleEnum;
import kd.tmc.mon.common.helper.BaseDataHelper;
import kd.tmc.mon.common.helper.OrgHelper;
import kd.tmc.mon.common.helper.PeriodHelper;
import kd.tmc.mon.report.helper.ReportCommonHelper;

public class FundFlowFormListPlugin extends AbstractReportFormPlugin {

	/** 饼状图各扇区的颜色（16进制） */
	private static final String[] colors = { "#098BFF", "#29ACE6", "#00CCCC", "#6DD38B", "#87DB3D", "#C7E052", "#FFD72D",
			"#FFB91A", "#FF9900", "#FF8144", "#FF6666", "#C2489B", "#6733CC", "#511FCC", "#3300CC", "#1F06A3",
			"#09087C" };

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The chart panel stays hidden until a query or a labelap switch finds rows; afterQuery
		// and propertyChanged toggle it again.
		this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
		// 获取汇率表
		long orgId = RequestContext.get().getOrgId();
		String appId = this.getView().getFormShowParameter().getAppId();
		// Resolves an organisation for the current org, app and user. Only if one is found, and it
		// has a cas_cashmgtinit record with isfinishinit = "1", is a default exchange-rate table
		// filled in.
		Long fisBankRollOrg = OrgHelper.getFisBankRollOrg(orgId, appId, RequestContext.get().getCurrUserId(),
				"47150e89000000ac", "mon_fundflow");
		if (fisBankRollOrg != null) {
			// The query only tests whether such an initialised record exists; the returned org ids
			// are not read.
			DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper.query(
					"queryCashInit", "cas_cashmgtinit", "org as id",
					new QFilter[] { new QFilter("org", "in", new Long[] { fisBankRollOrg }),
							new QFilter("isfinishinit", "=", "1") },
					null);
			if (!queryFisBankRollOrg.isEmpty()) {
				// 获取拉单组织的启用财务期间
				DynamicObject initObj = PeriodHelper.getCasInitInfo(fisBankRollOrg);
				// Prefilling exratetable matters because verifyInfo rejects any query without a
				// rate table, and getQueryDataSet reads this field to convert currencies.
				getModel().setValue("exratetable", initObj.getDynamicObject("exratetable").getPkValue());
			}
		}
	}
	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
		DynamicObject row = null;
		DynamicObject amtcurrencyDy = null;
		String signStr = null;
		// Each row arrives with amounts as strings. They are parsed with new BigDecimal, formatted
		// to two decimals by TmcBusinessBaseHelper and prefixed with the row currency's sign. A
		// null or non-numeric amount string makes the BigDecimal constructor throw.
		for (int i = 0; i < rowData.size(); i++) {
			row = rowData.get(i);
			amtcurrencyDy = (DynamicObject) row.get("amtcurrency");
			// Resetting to "" on every row means a row with no currency gets no prefix, instead of
			// carrying over the previous row's sign.
			signStr = "";
			if (!EmptyUtil.isEmpty(amtcurrencyDy)) {
				signStr = amtcurrencyDy.getString("sign");
			}
			row.set("creditamount", signStr
					+ TmcBusinessBaseHelper.formatDecimal(new BigDecimal((String) row.get("creditamount")), 2));
			row.set("debitamount", signStr
					+ TmcBusinessBaseHelper.formatDecimal(new BigDecimal((String) row.get("debitamount")), 2));
			row.set("amount", signStr
					+ TmcBusinessBaseHelper.formatDecimal(new BigDecimal((String) row.get("amount")), 2));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
		String key = op.getOperateKey();
		// The show parameter is built from the form's current filter values for every operation.
		// Only the supevaluate and fievaluate keys actually open a form in a new main tab, so the
		// current filters are passed on to that form.
		ReportShowParameter showParameter = new ReportShowParameter();
		Map<String, Object> paramMap = getQueryParam(this.getModel());
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParams(paramMap);
		// Appending the operation key gives the two target forms different page ids under the same
		// parent page.
		showParameter.setPageId(this.getView().getPageId() + key);
		if (StringUtils.equals("supevaluate", key)) {
			showParameter.setFormId("mon_evalution");
			this.getView().showForm(showParameter);
		} else if (StringUtils.equals("fievaluate", key)) {
			showParameter.setFormId("mon_finevaluation");
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{"labelap"});
		// The F7 hook has to be in place before the user opens the organisation selector, which is
		// why it is registered here.
		multiorgsIniF7();
	}

	private void multiorgsIniF7() {
		BasedataEdit multiOrgs = this.getControl("filter_org");
		// Runs each time the filter_org selector opens and adds isIncludeAllSub = true to the list
		// parameters, so the picker lists subordinate orgs as well.
		multiOrgs.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent e) {
				ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
				showParameter.setCustomParam("isIncludeAllSub", true);
				e.setFormShowParameter(showParameter);
			}
		});
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Switching labelap between amount and count reads the filters straight from the model,
		// not from a query parameter. It then rebuilds the data set and redraws only the bar
		// chart; the pie chart stays as the last query drew it.
		String key = e.getProperty().getName();
		if(StringUtils.equals("labelap", key)) {
			Map<String, Object> paramMap = getQueryParam(this.getModel());
			if(verifyInfo(paramMap)) {
				DataSet queryDataSet = getQueryDataSet(paramMap);
				// dealChart reads labelap from the map to pick the amount or count layout, so the
				// value must be put in before that call.
				paramMap.put("labelap", (String)this.getModel().getValue("labelap"));
				boolean haveData = dealChart(queryDataSet, paramMap);
				this.getView().setVisible(haveData, new String[]{"flexpanelap"});
				// The data set is closed only after dealChart has finished reading its copy.
				queryDataSet.close();
			}
		} else if(StringUtils.equals("filter_queryway", key)){
			// Changing the query way switches whether the org field is required, which verifyInfo
			// also enforces.
			setOrgPropMustInput();
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// With no filter the framework's default check applies. Otherwise the query parameter
		// becomes the same kind of map used by the labelap path, so both paths run the same
		// checks.
		FilterInfo filterInfo = queryParam.getFilter();
		if (filterInfo == null) {
			return super.verifyQuery(queryParam);
		}
		Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(queryParam);
		return verifyInfo(paramMap);
	}

	// check报表查询参数：资金组织，统计周期，统计币别，汇率表。
	private boolean verifyInfo(Map<String, Object> paramMap) {
		// The query way is read from the model, not from paramMap. The checks run in order and
		// stop at the first failure, showing one tip: org (only in ORG mode), period, custom
		// dates, dimension, statistics currency, rate table, then available exchange rates.
		String queryWay = (String) this.getModel().getValue("filter_queryway");
		if (ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay)) {
			Object org = paramMap.get("filter_org");
			if (null == org) {
				this.getView().showTipNotification(ResManager.loadKDString("资金组织不能为空。", "FundFlowFormListPlugin_27", "tmc-cdm-report", new Object[0]), 3000);
				return false;
			}
		}
		String filterStaperiod = (String) paramMap.get("filter_staperiod");
		if (EmptyUtil.isEmpty(filterStaperiod)) {
			this.getView().showTipNotification(ResManager.loadKDString("统计周期条件不能为空。", "FundFlowFormListPlugin_0", "tmc-mon-report", new Object[0]));
			return false;
		}
		// Only the custom period needs explicit dates. The other period codes get their ranges
		// from the current date inside initQFilter.
		if (StringUtils.equals(StatisCycleEnum.CONSTOM.getCode(), filterStaperiod)) {
			Date bookStartDate = (Date) paramMap.get("filter_perioddate_startdate");
			Date bookEndDate = (Date) paramMap.get("filter_perioddate_enddate");
			if (EmptyUtil.isEmpty(bookStartDate) || EmptyUtil.isEmpty(bookEndDate)) {
				this.getView().showTipNotification(ResManager.loadKDString("起止日期条件不能为空。", "FundFlowFormListPlugin_1", "tmc-mon-report", new Object[0]));
				return false;
			}
		}

		String filterStadimensionCode = (String) paramMap.get("filter_stadimension");
		if(EmptyUtil.isEmpty(filterStadimensionCode)){
			this.getView().showTipNotification(ResManager.loadKDString("统计维度条件不能为空。", "FundFlowFormListPlugin_2", "tmc-mon-report", new Object[0]));
			return false;
		}

		DynamicObject statCurrency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
		if(EmptyUtil.isEmpty(statCurrency)) {
			this.getView().showTipNotification(ResManager.loadKDString("统计币别不能为空。", "FundFlowFormListPlugin_3", "tmc-mon-report", new Object[0]));
			return false;
		}

		// 汇率表非空校验
		DynamicObject exRateTable = (DynamicObject) getModel().getValue("exratetable");
		if (exRateTable == null) {
			getView().showTipNotification(ResManager.loadKDString("汇率表条件不能为空。", "AccountMoneyFormPlugin_2", "tmc-mon-report", new Object[0]), 3000);
			return false;
		}

		// 汇率校验
		QFilter[] qFilters = initQFilter(paramMap);
		// initQFilter also records isToday in paramMap here, and queries am_accountbank when inner
		// accounts are excluded.
		DataSet queryDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cas_bankjournal", "currency", qFilters, null)
				.groupBy(new String[] { "currency" }).finish();
		List<Long> sourceCurrencyIdLst = new ArrayList<Long>(10);
		Row row = null;
		while (queryDataSet.hasNext()) {
			row = queryDataSet.next();
			sourceCurrencyIdLst.add(row.getLong("currency"));
		}
		queryDataSet.close();

		// Rates are checked from each source currency to the statistics currency as of today, for
		// the current org. BaseDataHelper reports any problem through this plugin.
		return BaseDataHelper.verifyExchangeRate(sourceCurrencyIdLst, statCurrency.getLong("id"),
				TmcOrgDataHelper.getCurrentOrgId(), new Date(), this);
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		DynamicObject currency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
		// The statistics currency is copied from the model into the filter, so the data-side query
		// and transQueryParam below both see it.
		queryParam.getFilter().addFilterItem("filter_statcurrency", currency);
		Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(queryParam);
		String[] fields = null;
		String filterStadimensionCode = (String) paramMap.get("filter_stadimension");

		String statisStr = ResManager.loadKDString("周期", "FundFlowFormListPlugin_4", "tmc-mon-report", new Object[0]);
		String currencyStr = ResManager.loadKDString("交易币别", "FundFlowFormListPlugin_5", "tmc-mon-report", new Object[0]);
		String amountStr = ResManager.loadKDString("交易金额（万元）", "FundFlowFormListPlugin_25", "tmc-mon-report", new Object[0]);
		String countStr = ResManager.loadKDString("交易笔数", "FundFlowFormListPlugin_26", "tmc-mon-report", new Object[0]);
		// The currency dimension keeps four captions; the other three dimensions insert their own
		// dimension caption after the period, giving five.
		if (StringUtils.equals(StadimensionEnum.CURRENCY.getCode(), filterStadimensionCode)) {
			fields = new String[] { statisStr, currencyStr, amountStr, countStr };
		} else if (StringUtils.equals(StadimensionEnum.SETTLEMENTTYPE.getCode(), filterStadimensionCode)) {
			String settlementTypeStr = ResManager.loadKDString("结算方式", "FundFlowFormListPlugin_12", "tmc-mon-report", new Object[0]);
			fields = new String[] { statisStr, settlementTypeStr, currencyStr, amountStr, countStr };
		} else if (StringUtils.equals(StadimensionEnum.RECPAYTYPEID.getCode(), filterStadimensionCode)) {
			String paymentTypeStr = ResManager.loadKDString("收付款类型", "FundFlowFormListPlugin_13", "tmc-mon-report", new Object[0]);
			fields = new String[] { statisStr, paymentTypeStr, currencyStr, amountStr, countStr };
		} else if (StringUtils.equals(StadimensionEnum.FUNDFLOWITEM.getCode(), filterStadimensionCode)) {
			String fundTypeStr = ResManager.loadKDString("资金用途", "FundFlowFormListPlugin_14", "tmc-mon-report", new Object[0]);
			fields = new String[] { statisStr, fundTypeStr, currencyStr, amountStr, countStr };
		}

		ReportList listTable = this.getView().getControl("reportlistap");
		List<AbstractReportColumn> columns = listTable.getColumns();
		final List<AbstractReportColumn> rebuildColumns = new ArrayList<AbstractReportColumn>();
		// Keeps, in caption order, every grid column whose caption matches one of the captions
		// ignoring case. For the currency dimension the grid becomes period, transaction currency,
		// amount, count, and every other column is dropped.
		if (fields != null) {
			String field = null;
			for (int i = 0; i < fields.length; i++) {
				field = fields[i].trim();
				for (AbstractReportColumn column : columns) {
					if (column.getCaption().toString().equalsIgnoreCase(field)) {
						rebuildColumns.add(column);
					}
				}
			}
		}
		// If the dimension code matches none of the four branches, fields stays null,
		// rebuildColumns stays empty, and the grid is left with no columns.
		columns.clear();
		columns.addAll(rebuildColumns);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Reapplies the required flag once data is bound, so a restored filter_queryway value is
		// reflected on first display.
		setOrgPropMustInput();
	}

	private void setOrgPropMustInput() {
		// filter_org is required only when the query way equals the ORG value. In org-view mode,
		// getOrgIds falls back to authorised orgs instead.
		boolean isMustInput = ReportOrgQueryWayEnum.ORG.getValue()
				.equals(this.getModel().getValue("filter_queryway"));
		TmcViewInputHelper.registerMustInput(this.getView(), isMustInput, new String[]{"filter_org"});
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(queryParam);
		// The filters come from the query parameter, but the amount-or-count choice comes from the
		// labelap field on the model.
		String updateType = (String) this.getModel().getValue("labelap");
		paramMap.put("labelap", updateType);
		DataSet queryDataSet = getQueryDataSet(paramMap);

		// Both charts read copies of the same queryDataSet. An empty bar result means the source
		// had no rows, so the pie is drawn only when the bar chart found data.
		boolean haveData = dealChart(queryDataSet, paramMap);
		if(haveData) {
			dealPieChart(queryDataSet, paramMap);
		}

		this.getView().setVisible(haveData, new String[]{"flexpanelap"});
		// Closed only after both chart builders have made their copies, since each one reads from
		// it.
		queryDataSet.close();
	}

	/**
	 * Returns false without touching the chart when no rows come back. The chart keeps its old
	 * series, and the callers hide the panel instead.
	 */
	private boolean dealChart(DataSet queryDataSet, Map<String, Object> paramMap) {
		boolean haveData = true;
		String updateType = (String) paramMap.get("labelap");

		// 生成柱状图数据集
		DataSet drawChartDataSet = getDrawChartDataSet(queryDataSet, paramMap);

		// 把数据存到对象集合
		List<Object[]> chartDataList = new ArrayList<Object[]>(10);
		Object[] o = null;
		Row row = null;
		// Each grouped row is copied into an Object[] of [period, first sum, second sum]. getXData
		// reads index 0; getYData reads index 1 as the outflow series and index 2 as the inflow
		// series.
		while (drawChartDataSet.hasNext()) {
			row = drawChartDataSet.next();
			o = new Object[row.size()];
			for (int i = 0; i < row.size(); i++) {
				o[i] = row.get(i);
			}
			chartDataList.add(o);
		}
		drawChartDataSet.close();

		// 画柱状图
		if(!EmptyUtil.isEmpty(chartDataList)) {
			drawChart(updateType, chartDataList);
		} else {
			haveData = false;
		}
		return haveData;
	}

	private void dealPieChart(DataSet queryDataSet, Map<String, Object> paramMap) {
		// 生成饼状图数据集
		DataSet drawPieChartDataSet = getDrawPieChartDataSet(queryDataSet, paramMap);

		// 把数据存到对象集合
		List<Object[]> chartDataList = new ArrayList<Object[]>(10);
		Object[] o = null;
		Row row = null;
		while (drawPieChartDataSet.hasNext()) {
			row = drawPieChartDataSet.next();
			o = new Object[row.size()];
			for (int i = 0; i < row.size(); i++) {
				o[i] = row.get(i);
			}
			chartDataList.add(o);
		}
		drawPieChartDataSet.close();

		// 画饼状图
		drawPieChart(chartDataList);
	}

	private void drawPieChart(List<Object[]> chartDataList) {
		if(!EmptyUtil.isEmpty(chartDataList)) {
			ItemValue[] items = new ItemValue[chartDataList.size()];
			String name = null;
			BigDecimal number = null;
			for (int i = 0; i < chartDataList.size(); i++) {
				// Amounts come from index 0 and labels from index 1. A null or empty label, such
				// as an unmatched id or the blank description of other receipt/payment types, is
				// shown as the localized "other" text.
				number = (BigDecimal)chartDataList.get(i)[0];
				name = (String)chartDataList.get(i)[1];
				name = EmptyUtil.isNotEmpty(name) ? name : ResManager.loadKDString("其他", "FundFlowFormListPlugin_16", "tmc-mon-report", new Object[0]);
				// Six decimals keep small shares visible; for example 0.12345678 (ten-thousand
				// units) becomes 0.123457.
				items[i] = new ItemValue(name, number.setScale(6, BigDecimal.ROUND_HALF_UP), colors[i % colors.length]);
			}

			PieChart pieChart = this.getControl("piechartap");
			pieChart.clearData();

			pieChart.setShowTooltip(true);//鼠标悬浮显示数据
			pieChart.setShowLegend(true);//显示每个series的label值

			//初始化一个series
			PieSeries series = pieChart.createPieSeries("");
			series.setData(items);
			// Inner radius 0% draws a solid pie. Centring it at 20% width leaves the right side
			// for the vertical legend set below.
			series.setRadius("0%", "50%");
			series.setCenter("20%", "50%");

			// The tooltip template shows the slice name and its percentage placeholder.
			pieChart.addTooltip("formatter", "{b0}: {d0}%");
			pieChart.setLegendPropValue("orient", "vertical");
			pieChart.setLegendPropValue("x", "right");
			pieChart.refresh();
		}
	}

	private void drawChart(String type, List<Object[]> chartDataList) {
		// The chart is cleared first, so switching between amount and count replaces the series
		// instead of adding to them.
		HistogramChart customchart = getMainChart();
		customchart.clearData();

		customchart.setMargin(Position.right, "110");//增加数字的右侧宽度
		customchart.setShowLegend(true);//可以显示每个series的label值
		customchart.setLegendPropValue("left", "82%");//图例的左边距
		customchart.setLegendPropValue("top", 0);//图例的上边距
		customchart.setLegendVertical(false);//将数据横向排列显示

		//设置x和y轴的数据
		List<String> XData = getXData(chartDataList);
		Map<Group, List<Object>> YData = getYData(type, chartDataList);
		// The LinkedHashMap keeps insertion order, so the outflow series is created before the
		// inflow series.
		YData.forEach((group, data) -> createBarSeries(group, data));

		//创建第一个纵坐标
		Axis xAxis = createCategoryAxis(ResManager.loadKDString("周期", "FundFlowFormListPlugin_4", "tmc-mon-report", new Object[0]), false);
		xAxis.setCategorys(XData);
		// The max is the index of the last category; twelve monthly periods give a max of 11.
		xAxis.setMax(XData.size()-1);
		Map<String, Object> axisLabelx = Maps.newHashMap();
		axisLabelx.put("rotate", "0");//坐标值显示角度
		xAxis.setPropValue("axisLabel", axisLabelx);
		Map<String, Object> xAxisPointer = Maps.newHashMap();
		xAxisPointer.put("show", Boolean.TRUE);
		xAxisPointer.put("type", "shadow");
		Label xAxisLabel = new Label();
		xAxisLabel.setShow(true);
		xAxisLabel.setBackgroundColor("black");
		xAxisPointer.put("label", xAxisLabel);
		xAxis.setPropValue("axisPointer", xAxisPointer);

		//创建第一个横坐标
		Axis yAxis = createValueAxis("amount".equals(type)?ResManager.loadKDString("金额(万元)", "FundFlowFormListPlugin_18", "tmc-mon-report", new Object[0]):ResManager.loadKDString("笔数(笔)", "FundFlowFormListPlugin_19", "tmc-mon-report", new Object[0]), true);
		Map<String, Object> axisLabel1 = Maps.newHashMap();
		axisLabel1.put("formatter", "{value} "+("amount".equals(type)?ResManager.loadKDString("", "FundFlowFormListPlugin_17", "tmc-mon-report", new Object[0]):ResManager.loadKDString("", "FundFlowFormListPlugin_20", "tmc-mon-report", new Object[0])));
		yAxis.setPropValue("axisLabel", axisLabel1);//给坐标的值增加单位
		// A minimum interval of 1 keeps the count view from showing fractional ticks such as 0.5
		// transactions.
		yAxis.setPropValue("minInterval", 1);
		Map<String, Object> yAxisPointer = Maps.newHashMap();
		yAxisPointer.put("show", Boolean.TRUE);
		yAxisPointer.put("type", "line");
		Label yAxisLabel = new Label();
		yAxisLabel.setShow(true);
		yAxisLabel.setBackgroundColor("black");
		yAxisPointer.put("label", xAxisLabel);
		Map<String, Object> lineStyle = Maps.newHashMap();
		lineStyle.put("type", "dotted");
		yAxisPointer.put("lineStyle", lineStyle);
		// Moving along the value axis pointer does not trigger the tooltip; only the category axis
		// does.
		yAxisPointer.put("triggerTooltip", Boolean.FALSE);//在浮层中与类型轴关联的值是否触发
		yAxis.setPropValue("axisPointer", yAxisPointer);

		customchart.refresh();
	}
	private void createBarSeries(Group group, List<Object> data) {
		// Every Group built by getYData has yAxisIndex 0, so both series share the single value
		// axis and sit side by side per period.
		BarSeries barSeries = getMainChart().createBarSeries(group.groupName);
		Label label = new Label();
		label.setShow(true);
		// 显示value字样
		label.setPosition(Position.right);
		barSeries.setLabel(label);
		barSeries.setBarWidth("10px");
		barSeries.setColor(group.color);
		// 设置显示类型 为柱状图
		barSeries.setType(group.chartType);
		barSeries.setAnimationDuration(2000);
		barSeries.setPropValue("yAxisIndex", group.yAxisIndex);
		// Sums arrive as BigDecimal for amounts or as integer sums for counts; both fit Number[]
		// because the list holds the Number objects produced by the grouping.
		barSeries.setData(data.toArray(new Number[0]));
	}
	// x轴数据

	private List<String> getXData(List<Object[]> chartDataList) {
		//x的坐标值为周期
		List<String> XData = new ArrayList<String>();
		// The categories keep the same row order as the series data from getYData, so category i
		// lines up with value i in each series.
		if (EmptyUtil.isNoEmpty(chartDataList)) {
			for (int i = 0; i < chartDataList.size(); i++) {
				XData.add((String)chartDataList.get(i)[0]);
			}
		}
		return XData;
	}
	// Y轴数据

	private Map<Group, List<Object>> getYData(String type, List<Object[]> chartDataList) {
		//y的坐标值为金额或笔数
		Map<Group, List<Object>> summaryResult = new LinkedHashMap<>();
		// An empty input gives an empty map, so drawChart creates no series.
		if (EmptyUtil.isNoEmpty(chartDataList)) {
			List<Object> outList = new ArrayList<Object>(10);
			String outStr = "";
			String inStr = "";
			boolean amountFalg = false;
			if (StringUtils.equals("amount", type)) {
				outStr = ResManager.loadKDString("支出金额", "FundFlowFormListPlugin_6", "tmc-mon-report", new Object[0]);
				inStr = ResManager.loadKDString("收入金额", "FundFlowFormListPlugin_7", "tmc-mon-report", new Object[0]);
				amountFalg = true;
			} else {
				outStr = ResManager.loadKDString("支出笔数", "FundFlowFormListPlugin_9", "tmc-mon-report", new Object[0]);
				inStr = ResManager.loadKDString("收入笔数", "FundFlowFormListPlugin_10", "tmc-mon-report", new Object[0]);
			}
			Object o = null;
			for (int i = 0; i < chartDataList.size(); i++) {
				o = chartDataList.get(i)[1];
				// Amounts are rounded to two decimals HALF_UP in ten-thousand units, for example
				// 12.345 becomes 12.35. Counts pass through unchanged.
				if (amountFalg) {
					outList.add(((BigDecimal) o).setScale(2, BigDecimal.ROUND_HALF_UP));
				} else {
					outList.add(o);
				}
			}
			// Both groups are fresh instances, and Group does not override equals, so each put
			// adds its own key.
			summaryResult.put(new Group(outStr, "#56ffaa", ChartType.bar, 0), outList);

			List<Object> inList = new ArrayList<Object>(10);
			for (int i = 0; i < chartDataList.size(); i++) {
				o = chartDataList.get(i)[2];
				if (amountFalg) {
					inList.add(((BigDecimal) o).setScale(2, BigDecimal.ROUND_HALF_UP));
				} else {
					inList.add(o);
				}
			}
			summaryResult.put(new Group(inStr, "#56aaff", ChartType.bar, 0), inList);
		}

		return summaryResult;
	}	
	
    private Axis createCategoryAxis(String name, boolean isX) {
 	   Axis axis=null;
 	   // isX chooses which side of the chart gets the axis; drawChart passes false here, putting
 	   // the categories on the y axis.
 	   if(isX) {
 		 axis = getMainChart().createXAxis(name, AxisType.category);
 	   }else {
 		 axis= getMainChart().createYAxis(name, AxisType.category);
 	   }
        Map<String, Object> axisTick = new HashMap<String, Object>();
        // Interval 0 draws a tick at every category, so no period label is skipped.
        axisTick.put("interval", 0);
        axis.setPropValue("axisTick", axisTick);
        setLineColor(axis,"#5F9EA0");//坐标轴颜色
        return axis;
    }

    private Axis createValueAxis(String name, boolean isX) {
 	   Axis axis=null;
 	   // drawChart passes true here, putting the value axis on the x axis.
 	   if(isX) {
 		 axis = getMainChart().createXAxis(name, AxisType.value);
 	   }else {
 		 axis= getMainChart().createYAxis(name, AxisType.value);
 	   }
       Map<String, Object> axisTick = new HashMap<String, Object>();
       axis.setPropValue("axisTick", axisTick);

       Map<String, Object> splitLine = new HashMap<String, Object>();
       Map<String, Object> lineStyle = new HashMap<String, Object>();
       lineStyle.put("type", "dotted");//网格的样式设置为虚线
       lineStyle.put("color", "#E2E2E2");
       splitLine.put("lineStyle", lineStyle);
       axis.setPropValue("splitLine", splitLine);
       setLineColor(axis,"#5F9EA0");//坐标轴颜色
      
       // Turns on chart-wide tooltips. This works as a side effect of creating the value axis.
       getMainChart().setShowTooltip(true);
       
       return axis;
   }
 
    //设置坐标轴的颜色
    private void setLineColor(Axis axix, String color) {
    	   Map<String, Object> axisLineMap = new HashMap<String, Object>();  
    	      Map<String, Object> lineStyleMap = new HashMap<String, Object>();  
    	      lineStyleMap.put("color", color);  
    	      axisLineMap.put("lineStyle", lineStyleMap);  
    	      axix.setPropValue("axisLine", axisLineMap);
    }
	
	private HistogramChart getMainChart() {
		// Looks the control up on every call. createBarSeries and the axis helpers all go through
		// it, so they work on the same histogram control.
		return (HistogramChart) this.getControl("histogramchartap");
	}

	/** 初始化过滤 */
	private QFilter[] initQFilter(Map<String, Object> paramMap) {
		// Builds the cas_bankjournal filters. The date range is half-open, [start, end). For this
		// month the range runs from the first day of the month up to the first day of the next
		// month, per the DateUtils helpers.
		List<QFilter> filter = new ArrayList<QFilter>(10);
		// 统计周期
		String filterStaperiod = (String) paramMap.get("filter_staperiod");
		DynamicObjectCollection filterCurrency = (DynamicObjectCollection) paramMap.get("filter_currency");
		DynamicObjectCollection filterSettlementtype = (DynamicObjectCollection) paramMap.get("filter_settlementtype");
		DynamicObjectCollection filterIntype = (DynamicObjectCollection) paramMap.get("filter_intype");
		DynamicObjectCollection filterOuttype = (DynamicObjectCollection) paramMap.get("filter_outtype");
		DynamicObjectCollection filterFunduse = (DynamicObjectCollection) paramMap.get("filter_funduse");

		Date bookStartDate = null;
		Date bookEndDate = null;
		Boolean isToDay = Boolean.FALSE;
		Date currDate = DateUtils.getCurrentDate();
		// Any code outside the six listed, including null, falls back to the current calendar
		// year.
		if (StringUtils.equals(StatisCycleEnum.LASTYEAR.getCode(), filterStaperiod)) {
			bookStartDate = DateUtils.getFirstYearDate(DateUtils.getLastYear(currDate, 1));
			bookEndDate = DateUtils.getFirstDayOfCurYear();
		} else if (StringUtils.equals(StatisCycleEnum.THISYEAR.getCode(), filterStaperiod)) {
			bookStartDate = DateUtils.getFirstDayOfCurYear();
			bookEndDate = DateUtils.getFirstYearDate(DateUtils.getNextYear(currDate, 1));
		} else if (StringUtils.equals(StatisCycleEnum.LASTMONTH.getCode(), filterStaperiod)) {
			bookStartDate = DateUtils.getFirstDayOfMonth(DateUtils.getLastMonth(currDate, 1));
			bookEndDate = DateUtils.getFirstDayOfCurMonth();
		} else if (StringUtils.equals(StatisCycleEnum.THISMONTH.getCode(), filterStaperiod)) {
			bookStartDate = DateUtils.getFirstDayOfCurMonth();
			bookEndDate = DateUtils.getFirstDayOfMonth(DateUtils.getNextMonth(currDate, 1));
		} else if (StringUtils.equals(StatisCycleEnum.TODAY.getCode(), filterStaperiod)) {
			// Today is the one period filtered on createtime; every other period uses bookdate.
			// getQueryDataSet follows the same split when choosing its date column.
			bookStartDate = currDate;
			bookEndDate = DateUtils.getNextDay(currDate, 1);
			isToDay = Boolean.TRUE;
		} else if (StringUtils.equals(StatisCycleEnum.CONSTOM.getCode(), filterStaperiod)) {
			bookStartDate = (Date) paramMap.get("filter_perioddate_startdate");
			bookEndDate = (Date) paramMap.get("filter_perioddate_enddate");
			// Adding one day makes the chosen end date inclusive. A custom range of Jan 1 to Jan
			// 31 becomes bookdate >= Jan 1 and bookdate < Feb 1.
			bookEndDate = DateUtils.getNextDay(bookEndDate, 1);
		} else {
			bookStartDate = DateUtils.getFirstYearDate(currDate);
			bookEndDate = DateUtils.getFirstYearDate(DateUtils.getNextYear(currDate, 1));
		}
        // 内部账户
        boolean statsInnerAcct = (boolean) paramMap.get("statsinneracct");
        if(!statsInnerAcct) {
            QFilter acctFilter = new QFilter("inneracct", "=", 0L);
            // Excluding inner accounts is done by listing every am_accountbank id with inneracct =
            // 0, across all orgs, and keeping journal rows on those accounts.
            DynamicObjectCollection accts = QueryServiceHelper.query("am_accountbank", "id",
                    new QFilter[] { acctFilter });
            List<Long> acctIds = accts.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            QFilter innerAcctFilter = new QFilter("accountbank", "in", acctIds);
            filter.add(innerAcctFilter);
        }
		// getQueryDataSet reads this flag after calling here, so the call order matters.
		paramMap.put("isToday", isToDay);
		QFilter qFilterBookStartDate = new QFilter(isToDay ? "createtime" : "bookdate", ">=",
				bookStartDate);
		QFilter qFilterBookEndDate = new QFilter(isToDay ? "createtime" : "bookdate", "<", bookEndDate);
		filter.add(qFilterBookStartDate);
		filter.add(qFilterBookEndDate);
		// 交易币别
		if (EmptyUtil.isNoEmpty(filterCurrency)) {
			QFilter qFilterCurrency = new QFilter("currency", "in",
					filterCurrency.stream().filter(e -> EmptyUtil.isNoEmpty(e)).map(e -> e.getLong("id"))
							.collect(Collectors.toList()));
			filter.add(qFilterCurrency);
		}
		// 结算方式
		if (EmptyUtil.isNoEmpty(filterSettlementtype)) {
			QFilter qFilterSettlementtype = new QFilter("settlementtype", "in",
					filterSettlementtype.stream().filter(e -> EmptyUtil.isNoEmpty(e)).map(e -> e.getLong("id"))
							.collect(Collectors.toList()));
			filter.add(qFilterSettlementtype);
		}
		// 收付款类型
		if (EmptyUtil.isNoEmpty(filterIntype) || EmptyUtil.isNoEmpty(filterOuttype)) {
			QFilter qFilterRecpaytype = null;
			List<Long> recpaytypeList = null;
			if (EmptyUtil.isNoEmpty(filterIntype)) {
				recpaytypeList = filterIntype.stream().filter(e -> EmptyUtil.isNoEmpty(e)).map(e -> e.getLong("id"))
						.collect(Collectors.toList());
				qFilterRecpaytype = new QFilter("recpaytypeid", "in", recpaytypeList).and(new QFilter("recpaytype", "=", "cas_receivingbilltype")); // 收款类型，红蓝字不用处理
			}
			if (EmptyUtil.isNoEmpty(filterOuttype)) {
				recpaytypeList = filterOuttype.stream().filter(e -> EmptyUtil.isNoEmpty(e)).map(e -> e.getLong("id"))
						.collect(Collectors.toList());
                QFilter qFilterPaymenttype = new QFilter("recpaytypeid", "in", recpaytypeList)
                        .and(new QFilter("recpaytype", "=", "cas_paymentbilltype")); // 付款类型，红蓝字业务类型不用处理
				if (qFilterRecpaytype != null) {
					qFilterRecpaytype.or(qFilterPaymenttype);
				} else {
					qFilterRecpaytype = qFilterPaymenttype;
				}
			}
			filter.add(qFilterRecpaytype);
		}
		// 资金用途
		if (EmptyUtil.isNoEmpty(filterFunduse)) {
			QFilter qFilterFundflowitem = new QFilter("entry.e_fundflowitem", "in",
					filterFunduse.stream().filter(e -> EmptyUtil.isNoEmpty(e)).map(e -> e.getLong("id"))
							.collect(Collectors.toList()));
			filter.add(qFilterFundflowitem);
		}
		String datasource = (String) paramMap.get("datasource");
		// For the direct-connection source, the journal keeps accounts with issetbankinterface =
		// "0" and finorgtype not "1" or "3". initTransDetailFilters keeps the exact opposite
		// (interface "1" or finorgtype "1"/"3"), so after the union each account contributes rows
		// from one source only.
		if ("directconnacct".equals(datasource)) {
			List<String> typeList = new ArrayList<String>(2);
			QFilter bankInterfaceFilter = new QFilter("accountbank.issetbankinterface", "=", "0");
			typeList.add("1");
			typeList.add("3");
			QFilter finOrgTypeFilter = new QFilter("accountbank.finorgtype", "not in", typeList);
			filter.add(bankInterfaceFilter.and(finOrgTypeFilter));
		}
		// The org filter applies in every mode; an empty id list from getOrgIds is passed as is.
		QFilter qFilterOrg = new QFilter("org", "in", getOrgIds());
		filter.add(qFilterOrg);
		// Virtual accounts are excluded twice: once by the shared helper filter and once by the
		// account's isvirtual flag.
		filter.add(VisibleVirtualAcctHelper.notVirtualAcctQfTOBankJournal());
		filter.add(new QFilter("accountbank.isvirtual", "=", "0"));

		return filter.toArray(new QFilter[filter.size()]);
	}

	/** 获取所选组织，如果没有选择，则获取所有授权组织 */
	private List<Long> getOrgIds() {
		// In org-view mode the selected orgs are expanded to all their subordinates within the
		// view. With none selected, the authorised and subordinate orgs of the view are used.
		// Org-view mode without a chosen view returns an empty list.
		ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
		List<Long> orgIds = new ArrayList<Long>(10);
		Long userId = RequestContext.get().getCurrUserId();
		String formId = parameter.getFormId();
		String appId = parameter.getAppId();

		String queryWay = (String) getModel().getValue("filter_queryway");
		if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
			// 组织视图
			DynamicObject orgView = (DynamicObject)getModel().getValue("filter_orgview");
			if (EmptyUtil.isNoEmpty(orgView)) {
				orgIds = getOrgPropValues();
				if (EmptyUtil.isEmpty(orgIds)) {
					orgIds = TmcOrgDataHelper.getAuthorizedAndSubordinateOrgByView(orgView.getLong("id"),
							userId, appId, formId, "47150e89000000ac", true, true);
				} else {
					orgIds = TmcOrgDataHelper.getAllSubordinateOrgs(orgView.getLong("id"), orgIds,
							true, true);
				}
			}
		} else {
			orgIds = getOrgPropValues();
			if (EmptyUtil.isEmpty(orgIds)) {
				// In every other query way, an empty org selection falls back to the user's
				// authorised bank orgs for this app and form.
				orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, formId, "47150e89000000ac");
			}
		}

		return orgIds;
	}
	
	private List<Long> getOrgPropValues(){
		DynamicObjectCollection orgs = (DynamicObjectCollection)getModel().getValue("filter_org");
		if(EmptyUtil.isEmpty(orgs)) {
			return Collections.EMPTY_LIST;
		}
		// Each multi-select entry keeps the chosen org in fbasedataid; its primary key is cast to
		// Long.
		return orgs.stream().map(v -> (Long)v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
	}

	// 获取表单上的查询参数
	private Map<String, Object> getQueryParam(IDataModel iDataModel) {
		// Fills the same keys that verifyInfo, initQFilter and getQueryDataSet read, so the
		// labelap and operation paths can work without a ReportQueryParam.
		Map<String, Object> paramMap = new HashMap<String, Object>(16);
		paramMap.put("filter_staperiod", iDataModel.getValue("filter_staperiod"));
		paramMap.put("filter_stadimension", iDataModel.getValue("filter_stadimension"));
		
		Object statCurrency = iDataModel.getValue("filter_statcurrency");
		paramMap.put("filter_statcurrency", statCurrency);
		DynamicObject repcurrencyDy = null;
		if(EmptyUtil.isNoEmpty(statCurrency)) {
			repcurrencyDy = (DynamicObject)statCurrency;
			paramMap.put("filter_repcurrency_id",repcurrencyDy.getLong("id"));
		}

		Object currencyObject = iDataModel.getValue("filter_currency");
		if (currencyObject instanceof DynamicObjectCollection) {
			DynamicObjectCollection currencyDy = (DynamicObjectCollection) currencyObject;
			// Each multi-select entry is replaced by the object at its property index 1.
			// initQFilter later reads getLong("id") from these objects.
			currencyDy = currencyDy.stream().map(e -> e.getDynamicObject(1))
					.collect(Collectors.toCollection(DynamicObjectCollection::new));
			paramMap.put("filter_currency", currencyDy);
			// The _id array skips empty entries, so it can be shorter than the collection placed
			// under filter_currency.
			paramMap.put("filter_currency_id", currencyDy.stream().filter(e -> EmptyUtil.isNoEmpty(e))
					.map(e -> e.getLong("id")).toArray());
		}
		Object settlementtypeObject = iDataModel.getValue("filter_settlementtype");
		if (settlementtypeObject instanceof DynamicObjectCollection) {
			DynamicObjectCollection settlementtypeDy = (DynamicObjectCollection) settlementtypeObject;
			settlementtypeDy = settlementtypeDy.stream().map(e -> e.getDynamicObject(1))
					.collect(Collectors.toCollection(DynamicObjectCollection::new));
			paramMap.put("filter_settlementtype", settlementtypeDy);
		}
		Object intypeObject = iDataModel.getValue("filter_intype");
		if (intypeObject instanceof DynamicObjectCollection) {
			DynamicObjectCollection intypeDy = (DynamicObjectCollection) intypeObject;
			intypeDy = intypeDy.stream().map(e -> e.getDynamicObject(1))
					.collect(Collectors.toCollection(DynamicObjectCollection::new));
			paramMap.put("filter_intype", intypeDy);
		}
		Object outtypeObject = iDataModel.getValue("filter_outtype");
		if (outtypeObject instanceof DynamicObjectCollection) {
			DynamicObjectCollection outtypeDy = (DynamicObjectCollection) outtypeObject;
			outtypeDy = outtypeDy.stream().map(e -> e.getDynamicObject(1))
					.collect(Collectors.toCollection(DynamicObjectCollection::new));
			paramMap.put("filter_outtype", outtypeDy);
		}
		Object funduseObject = iDataModel.getValue("filter_funduse");
		if (funduseObject instanceof DynamicObjectCollection) {
			DynamicObjectCollection funduseDy = (DynamicObjectCollection) funduseObject;
			funduseDy = funduseDy.stream().map(e -> e.getDynamicObject(1))
					.collect(Collectors.toCollection(DynamicObjectCollection::new));
			paramMap.put("filter_funduse", funduseDy);
		}
		DynamicObject extraTable = (DynamicObject) iDataModel.getValue("exratetable");
		if (EmptyUtil.isNoEmpty(extraTable)) {
			paramMap.put("exratetable", extraTable);
			paramMap.put("exratetable_id", extraTable.getLong("id"));
		}

		paramMap.put("datasource", iDataModel.getValue("datasource"));
		paramMap.put("statsinneracct", iDataModel.getValue("statsinneracct"));
		paramMap.put("filter_perioddate_startdate", iDataModel.getValue("filter_perioddate_startdate"));
		paramMap.put("filter_perioddate_enddate", iDataModel.getValue("filter_perioddate_enddate"));

		// 查询方式
		paramMap.put("filter_queryway", iDataModel.getValue("filter_queryway"));
		DynamicObject orgView = (DynamicObject)iDataModel.getValue("filter_orgview");
		if (EmptyUtil.isNoEmpty(orgView)) {
			paramMap.put("filter_orgview", orgView);
			paramMap.put("filter_orgview_id", orgView.getLong("id"));
		}
		Object companymulbdfieldObj = iDataModel.getValue("filter_org");
		if (companymulbdfieldObj instanceof DynamicObjectCollection) {
			DynamicObjectCollection companymulbdfield = (DynamicObjectCollection) companymulbdfieldObj;
			companymulbdfield = companymulbdfield.stream().map(e -> e.getDynamicObject(1))
					.collect(Collectors.toCollection(DynamicObjectCollection::new));
			paramMap.put("filter_org", companymulbdfield);
			paramMap.put("filter_org_id", companymulbdfield.stream().filter(e -> EmptyUtil.isNoEmpty(e))
					.map(e -> e.getLong("id")).toArray());
		}

		return paramMap;
	}

	// 生成原始数据集 queryDataSet
	private DataSet getQueryDataSet(Map<String, Object> paramMap) {

		// Must run before isToday is read below, because initQFilter is what stores that flag in
		// the map.
		QFilter[] qFilters = initQFilter(paramMap);

		String filterStadimensionCode = (String) paramMap.get("filter_stadimension");
		Boolean isToday = (Boolean) paramMap.get("isToday");
		String selectFiled = "";
		String orderBys = "";
		String transDetailGroupBy = "";
		// Each dimension defines the journal columns and sort order. It also defines a transaction
		// detail projection, with literal placeholders (0 or '') for the dimension columns that
		// source lacks, so the two sources can be unioned and treated alike.
		if (StringUtils.equals(StadimensionEnum.CURRENCY.getCode(), filterStadimensionCode)) { // 交易币别
			selectFiled = "createtime,currency,debitamount,creditamount";
			orderBys = "currency desc";
			transDetailGroupBy = "bizdate as createtime,currency";
		} else if (StringUtils.equals(StadimensionEnum.SETTLEMENTTYPE.getCode(), filterStadimensionCode)) { // 结算方式
			selectFiled = "createtime,settlementtype,currency,debitamount,creditamount";
			orderBys = "settlementtype desc";
			transDetailGroupBy = "bizdate as createtime,0 as settlementtype,currency";
		} else if (StringUtils.equals(StadimensionEnum.RECPAYTYPEID.getCode(), filterStadimensionCode)) { // 收付款类型
			selectFiled = "createtime,recpaytype,recpaytypeid,currency,debitamount,creditamount";
			orderBys = "recpaytype desc,recpaytypeid desc";
			transDetailGroupBy = "bizdate as createtime,'' as recpaytype,0 as recpaytypeid,currency";
		} else if (StringUtils.equals(StadimensionEnum.FUNDFLOWITEM.getCode(), filterStadimensionCode)) { // 资金用途
			selectFiled = "createtime,entry.e_fundflowitem as entrye_fundflowitem,entry.e_amount as entrye_amount,entry.e_currency entrye_currency,currency,debitamount,creditamount";
			orderBys = "entry.e_fundflowitem desc";
			transDetailGroupBy = "bizdate as createtime,0 as entrye_fundflowitem,0 as entrye_amount,0 as entrye_currency,currency";
		}
		String dataSource = (String) paramMap.get("datasource");
		DataSet queryDataSet = null;
		// Switching on a null String would throw NullPointerException, so a missing datasource
		// becomes "" and falls to the journal-only default.
		switch (dataSource == null ? "" : dataSource) {
		case "bankbalance":
			// 查询流水日记账数据集
			StringBuilder selectFileds = new StringBuilder();
	        // Transaction detail credit is aliased as debitamount and debit as creditamount, so
	        // its rows enter the same columns with the two sides exchanged.
	        selectFileds.append(transDetailGroupBy).append(",creditamount debitamount,debitamount creditamount");
			queryDataSet = queryTransDetail(paramMap, selectFileds.toString());
			break;

		case "directconnacct":
	        // 查询日记账数据集
	        DataSet queryJournal = QueryServiceHelper.queryDataSet(getClass().getName(), "cas_bankjournal",
	                isToday ? selectFiled : selectFiled.replace("createtime", "bookdate as createtime"),
	                qFilters, orderBys);
	        selectFileds = new StringBuilder();
	        selectFileds.append(transDetailGroupBy).append(",creditamount debitamount,debitamount creditamount");
	        // 查询银企直连数据集
	        DataSet queryTransDetail = queryTransDetail(paramMap, selectFileds.toString());
	        // The union relies on both projections listing the same columns in the same order,
	        // which the placeholder aliases above provide.
	        queryDataSet = queryJournal.union(queryTransDetail);
			break;
		case "bankjournal":
		default:
			queryDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cas_bankjournal",
					isToday ? selectFiled : selectFiled.replace("createtime", "bookdate as createtime"), qFilters,
					orderBys);
			break;
		}

		// For the fund-use dimension each journal row yields one row per entry. For example, debit
		// 500 with an entry of item 7, amount 200 and currency X becomes debit 200, credit 0,
		// currency X. A row whose item is 0 keeps debit 500 and its own currency.
		if (StringUtils.equals(StadimensionEnum.FUNDFLOWITEM.getCode(), filterStadimensionCode)) {
			// 如果是多笔资金用途，无资金用途分类，取行上的金额，币别,若本位币字段为0，则取原币的金额，源币别
			StringBuilder selectFileds = new StringBuilder();
			selectFileds.setLength(0);
			selectFileds.append("createtime");
			selectFileds.append(",entrye_fundflowitem");
			selectFileds.append(
					",case when debitamount > 0 then case when entrye_fundflowitem = 0 then debitamount else entrye_amount end else 0 end debitamount");
			selectFileds.append(
					",case when creditamount > 0 then case when entrye_fundflowitem = 0 then creditamount else entrye_amount end else 0 end creditamount");
			selectFileds.append(
					",case when entrye_fundflowitem = 0 then currency else entrye_currency end currency");

			queryDataSet = queryDataSet.select(selectFileds.toString());
			selectFiled = "createtime,entrye_fundflowitem,currency,debitamount,creditamount";
		}

		// 获取原币的同时，查询汇率，并将原币乘汇率计算为本位币
		DataSet currencySet = queryDataSet.copy().groupBy(new String[] { "currency" })
				.sum("debitamount", "exchrate").finish();

		Date today = new Date();
		Algo algo = Algo.create(this.getClass().getName());
		DataSetBuilder datasetBuilder = algo.createDataSetBuilder(currencySet.getRowMeta());
		Long reportCurrencyId = ((DynamicObject) paramMap.get("filter_statcurrency")).getLong("id");
		BigDecimal tempRate = null;
		Object[] rowData = null;
		Row row = null;
		Long currency = null;
		// Both casts assume verifyInfo already required a statistics currency and a rate table; a
		// missing one throws NullPointerException here.
		Long exchangeRateTableId = ((DynamicObject) paramMap.get("exratetable")).getLong("id");
		while (currencySet.hasNext()) {
			rowData = new Object[2];
			row = currencySet.next();
			currency = row.getLong("currency");
			// 每个币别单独取汇率，不沿用上一币别的汇率
			tempRate = null;
			if (reportCurrencyId.equals(currency)) {
				rowData[1] = BigDecimal.ONE;
			} else {
				// Rates are looked up as of today from the chosen table, not as of each
				// transaction's date.
				tempRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, currency,reportCurrencyId, today);
				if (EmptyUtil.isNoEmpty(tempRate)) {
					rowData[1] = tempRate;
				} else {
					// 谁从本位币到原币没有汇率，则计算的本位币金额一直为0
					rowData[1] = BigDecimal.ZERO;
				}
			}
			rowData[0] = currency;
			if (EmptyUtil.isNoEmpty(tempRate)) {
				rowData[1] = tempRate;
			} else {
				// 没有汇率时按1计算，本位币金额还是原币的
				rowData[1] = BigDecimal.ONE;
			}
			// The rate that ends up in each row is the fetched rate when one exists, otherwise 1.
			// For example, statistics currency id 1 gives rows (1, 1) for itself and (2, 7.1) for
			// a currency with rate 7.1.
			datasetBuilder.append(rowData);
		}
		DataSet exchDataSet = datasetBuilder.build();

		// Left join keeps every transaction row and adds its currency's rate. Since exchDataSet
		// has a row for each currency found, every row receives one.
		queryDataSet = queryDataSet.join(exchDataSet, JoinType.LEFT).on("currency", "currency")
				.select(selectFiled.split(","), new String[]{"exchrate"}).finish();
		// Both amounts are multiplied by the rate; debit 1000 at rate 0.14 becomes 140 in the
		// statistics currency.
		queryDataSet = queryDataSet
				.select(selectFiled.replace("debitamount", "debitamount * exchrate debitamount").replace("creditamount",
						"creditamount * exchrate creditamount"));

		return queryDataSet;
	}

	/** 查询流水日记账数据集 */
	private DataSet queryTransDetail(Map<String, Object> paramMap, String selectFileds) {
		// Reads bei_transdetail with the caller's projection; the filters come from
		// initTransDetailFilters.
		QFilter[] transDetailFilters = initTransDetailFilters(paramMap);
		return QueryServiceHelper.queryDataSet(getClass().getName(), "bei_transdetail", selectFileds,
				transDetailFilters, null);
	}
	/**
	 * 根据流水日记账查询条件初始化QFilter
	 * @param paramMap
	 * 			查询参数
	 * @return
	 * 		QFilter[]
	 */
	private QFilter[] initTransDetailFilters(Map<String, Object> paramMap){
		// Uses the same period rules as initQFilter, but always filters on bizdate, and filters
		// org on the company field. Only period, currency, account, org and virtual-account
		// conditions apply; the dimension filters do not.
		List<QFilter> filter = new ArrayList<QFilter>(10);
		// 统计周期
		String filterStaperiod = (String) paramMap.get("filter_staperiod");
		DynamicObjectCollection filterCurrency = (DynamicObjectCollection) paramMap.get("filter_currency");
		Date bookStartDate = null;
		Date bookEndDate = null;
		Boolean isToDay = false;
		Date currDate = DateUtils.getCurrentDate();
		if (StringUtils.equals(StatisCycleEnum.LASTYEAR.getCode(), filterStaperiod)) {
			bookStartDate = DateUtils.getFirstYearDate(DateUtils.getLastYear(currDate, 1));
			bookEndDate = DateUtils.getFirstDayOfCurYear();
		} else if (StringUtils.equals(StatisCycleEnum.THISYEAR.getCode(), filterStaperiod)) {
			bookStartDate = DateUtils.getFirstDayOfCurYear();
			bookEndDate = DateUtils.getFirstYearDate(DateUtils.getNextYear(currDate, 1));
		} else if (StringUtils.equals(StatisCycleEnum.LASTMONTH.getCode(), filterStaperiod)) {
			bookStartDate = DateUtils.getFirstDayOfMonth(DateUtils.getLastMonth(currDate, 1));
			bookEndDate = DateUtils.getFirstDayOfCurMonth();
		} else if (StringUtils.equals(StatisCycleEnum.THISMONTH.getCode(), filterStaperiod)) {
			bookStartDate = DateUtils.getFirstDayOfCurMonth();
			bookEndDate = DateUtils.getFirstDayOfMonth(DateUtils.getNextMonth(currDate, 1));
		} else if (StringUtils.equals(StatisCycleEnum.TODAY.getCode(), filterStaperiod)) {
			bookStartDate = currDate;
			bookEndDate = DateUtils.getNextDay(currDate, 1);
			isToDay = true;
		} else if (StringUtils.equals(StatisCycleEnum.CONSTOM.getCode(), filterStaperiod)) {
			bookStartDate = (Date) paramMap.get("filter_perioddate_startdate");
			bookEndDate = (Date) paramMap.get("filter_perioddate_enddate");
			bookEndDate = DateUtils.getNextDay(bookEndDate, 1);
		} else {
			bookStartDate = DateUtils.getFirstYearDate(currDate);
			bookEndDate = DateUtils.getFirstYearDate(DateUtils.getNextYear(currDate, 1));
		}
		List<QFilter> acctBankFilter = new ArrayList<>(2);
		String datasource = (String) paramMap.get("datasource");
		if ("directconnacct".equals(datasource)) {
			List<String> typeList = new ArrayList<String>(2);
			typeList.add("1");
			typeList.add("3");
			QFilter bankInterfaceFilter = new QFilter("issetbankinterface", "=", "1");
			QFilter finOrgTypeFilter = new QFilter("finorgtype", "in", typeList);
			// This is the complement of the journal's direct-connection condition in initQFilter,
			// so the two sources split the accounts between them.
			acctBankFilter.add(bankInterfaceFilter.or(finOrgTypeFilter));
		}
	    // 内部账户
 	   boolean statsInnerAcct = (boolean) paramMap.get("statsinneracct");
 	   if(!statsInnerAcct) {
	       QFilter acctFilter = new QFilter("inneracct", "=", 0L);
	       acctBankFilter.add(acctFilter);
 	   }
 	   // An account filter is added only when the direct-connection rule or the inner-account
 	   // exclusion applies. When both apply, the two conditions are passed together and both must
 	   // hold.
 	   if (acctBankFilter.size() > 0) {
			DynamicObjectCollection accts = QueryServiceHelper.query("am_accountbank", "id",
					acctBankFilter.toArray(new QFilter[acctBankFilter.size()]));
			List<Long> acctIds = accts.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
			QFilter acctFilter = new QFilter("accountbank.id", "in", acctIds);
			filter.add(acctFilter);
		}
		// Writes the same flag initQFilter wrote for this period, so getQueryDataSet's earlier
		// reading stays consistent.
		paramMap.put("isToday", isToDay);
		QFilter qFilterStartDate = new QFilter("bizdate", ">=",
				bookStartDate);
		QFilter qFilterEndDate = new QFilter("bizdate", "<",
				bookEndDate);
		filter.add(qFilterStartDate);
		filter.add(qFilterEndDate);
		// 交易币别
		if (EmptyUtil.isNoEmpty(filterCurrency)) {
			QFilter qFilterCurrency = new QFilter("currency", "in",
					filterCurrency.stream().filter(e -> EmptyUtil.isNoEmpty(e)).map(e -> e.getLong("id"))
							.collect(Collectors.toList()));
			filter.add(qFilterCurrency);
		}

		QFilter qFilterOrg = new QFilter("company", "in", getOrgIds());
		filter.add(qFilterOrg);
		filter.add(VisibleVirtualAcctHelper.notVirtualAcctQfTOBankJournal());
		filter.add(new QFilter("accountbank.isvirtual", "=", "0"));

		return filter.toArray(new QFilter[filter.size()]);
	}

	private DataSet getDrawPieChartDataSet(DataSet queryDataSet, Map<String, Object> paramMap) {
		// Totals each dimension value as (debit + credit) / 10000 and joins its display name.
		// Debit 30000 and credit 20000 for one currency give an amount of 5. Rows come out as
		// [amount, name] for drawPieChart.
		String filterStadimensionCode = (String) paramMap.get("filter_stadimension");
		DataSet drawPieChartDataSet = null;
		String[] leftFiled = null;
		String[] resultFiled = null;
		if (StringUtils.equals(StadimensionEnum.CURRENCY.getCode(), filterStadimensionCode)) {
			DataSet queryCurrencyDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_currency",
					"id,name", new QFilter[0], null);
			leftFiled = new String[] { "amount" };
			resultFiled = new String[] { "name" };
			// copy() leaves queryDataSet readable for the bar chart and for the close in
			// afterQuery.
			drawPieChartDataSet = queryDataSet.copy().groupBy(new String[] { "currency" })
					.sum("(debitamount + creditamount)/10000", "amount").finish().orderBy(new String[] { "currency desc" })
					.join(queryCurrencyDataSet, JoinType.LEFT).on("currency", "id").select(leftFiled, resultFiled)
					.finish();
		} else if (StringUtils.equals(StadimensionEnum.SETTLEMENTTYPE.getCode(), filterStadimensionCode)) {
			DataSet querySettlementtypeDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_settlementtype",
					"id,name", new QFilter[0], null);
			leftFiled = new String[] { "amount" };
			resultFiled = new String[] { "name" };
			drawPieChartDataSet = queryDataSet.copy().groupBy(new String[] { "settlementtype" })
					.sum("(debitamount + creditamount)/10000", "amount").finish().orderBy(new String[] { "settlementtype desc" })
					.join(querySettlementtypeDataSet, JoinType.LEFT).on("settlementtype", "id").select(leftFiled, resultFiled)
					.finish();
		} else if (StringUtils.equals(StadimensionEnum.RECPAYTYPEID.getCode(), filterStadimensionCode)) {
			// Despite the swapped names, resultFiled holds amount and leftFiled holds description.
			// All three parts below therefore produce [amount, description], which the union
			// requires.
			DataSet groupByDataSet = queryDataSet.copy().groupBy(new String[] { "recpaytype", "recpaytypeid" }).sum("(debitamount + creditamount)/10000", "amount").finish().orderBy(new String[] { "recpaytypeid desc" });
			resultFiled = new String[] { "amount" };
			leftFiled = new String[] { "description" };
			DataSet receivingDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cas_receivingbilltype", "id,description", new QFilter[0], null);
			// Receiving-type rows get their description from the receiving bill type, and
			// payment-type rows from the payment bill type, because the two kinds of ids come from
			// different tables.
			receivingDataSet = groupByDataSet.copy().where(" recpaytype = 'cas_receivingbilltype' ").join(receivingDataSet, JoinType.LEFT).on("recpaytypeid", "id").select(resultFiled, leftFiled).finish();
			
			DataSet paymentDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cas_paymentbilltype", "id,description", new QFilter[0], null);
			paymentDataSet = groupByDataSet.copy().where(" recpaytype = 'cas_paymentbilltype' ").join(paymentDataSet, JoinType.LEFT).on("recpaytypeid", "id").select(resultFiled, leftFiled).finish();
			
			// Rows of any other type, including the '' placeholder from transaction detail, get an
			// empty description, which drawPieChart labels as other. This last step reads
			// groupByDataSet directly, which is why the two steps above used copy().
			DataSet otherDataSet = groupByDataSet.where( " recpaytype not in ('cas_receivingbilltype' , 'cas_paymentbilltype') ");
			otherDataSet = otherDataSet.select(" amount," + "'' description ");
			
			drawPieChartDataSet = receivingDataSet.union(paymentDataSet, otherDataSet);
		} else if (StringUtils.equals(StadimensionEnum.FUNDFLOWITEM.getCode(), filterStadimensionCode)) {
			leftFiled = new String[] { "amount" };
			resultFiled = new String[] { "name" };
			DataSet queryFundflowitemDataSet = QueryServiceHelper.queryDataSet(
					getClass().getName(), "cas_fundflowitem", "id,name", new QFilter[0], null);
			// Transaction detail rows carry item 0 as a placeholder and join to no fund flow item,
			// so their name is null and shows as other.
			drawPieChartDataSet = queryDataSet.copy().groupBy(new String[] { "entrye_fundflowitem" })
					.sum("(debitamount + creditamount)/10000", "amount").finish()
					.join(queryFundflowitemDataSet, JoinType.LEFT).on("entrye_fundflowitem", "id")
					.select(leftFiled, resultFiled).finish();
		}
		return drawPieChartDataSet;
	}

	private DataSet getDrawChartDataSet(DataSet queryDataSet, Map<String, Object> paramMap) {
		String dataFmt = null;
		String filterStaperiod = (String) paramMap.get("filter_staperiod");
		String hourStr = ResManager.loadKDString("时", "FundFlowFormListPlugin_24", "tmc-mon-report", new Object[0]);
		// Years are bucketed by month, months and custom ranges by day, and today by hour. Any
		// other code uses months, matching initQFilter's full-year fallback.
		if (StringUtils.equals(StatisCycleEnum.LASTYEAR.getCode(), filterStaperiod)) { // 年+月
			dataFmt = "YYYY-MM";
		} else if (StringUtils.equals(StatisCycleEnum.THISYEAR.getCode(), filterStaperiod)) { // 年+月
			dataFmt = "YYYY-MM";
		} else if (StringUtils.equals(StatisCycleEnum.LASTMONTH.getCode(), filterStaperiod)) { // 年+月+日
			dataFmt = "YYYY-MM-dd";
		} else if (StringUtils.equals(StatisCycleEnum.THISMONTH.getCode(), filterStaperiod)) { // 年+月+日
			dataFmt = "YYYY-MM-dd";
		} else if (StringUtils.equals(StatisCycleEnum.TODAY.getCode(), filterStaperiod)) { // 今日 时
			dataFmt = "HH";
		} else if (StringUtils.equals(StatisCycleEnum.CONSTOM.getCode(), filterStaperiod)) { // 自定义 年+月+日
			dataFmt = "YYYY-MM-dd";
		} else {
			dataFmt = "YYYY-MM";
		}
		
		// 拼接周期，以及借贷金额字段
		StringBuilder selectFiledSb = new StringBuilder();
		// The to_char pattern is taken from dataFmt, so a row created at 14:37 today becomes "14"
		// and a March 5 row this month becomes its year-month-day string.
		selectFiledSb.append("to_char(createtime, '").append(dataFmt).append("') createtime").append(",debitamount,creditamount");
		DataSet toCharDataSet = queryDataSet.copy().select(selectFiledSb.toString());
		if(StringUtils.equals(StatisCycleEnum.TODAY.getCode(), filterStaperiod)){
			// 今日，所有时间早于8点，都是8点
			selectFiledSb.setLength(0);
			// Hours before 8 are folded into one 08:00 bucket. "05" becomes 08:00 plus the
			// localized hour suffix, while "14" becomes 14:00 plus the suffix.
			selectFiledSb.append("case when Cast(createtime as Integer) < 8 then '08:00").append(hourStr).append("' else createtime + ':00").append(hourStr).append("' end createtime").append(",debitamount,creditamount");
			toCharDataSet = toCharDataSet.select(selectFiledSb.toString());
		}

		// 根据统计类型[金额]或[笔数]，获取数据集
		String updateType = (String) paramMap.get("labelap");
		selectFiledSb.setLength(0);
		DataSet drawChartDataSet = null;
		if (StringUtils.equals("amount", updateType)) {
		    // Amounts are shown in ten-thousands, so 25000 becomes 2.5. The credit sum is declared
		    // first and becomes index 1, which getYData labels as outflow.
		    selectFiledSb.append("createtime,debitamount/10000 debitamount,creditamount/10000 creditamount");
            // 金额数据集
			drawChartDataSet = toCharDataSet.select(selectFiledSb.toString()).groupBy(new String[] { "createtime" }).sum("creditamount").sum("debitamount").finish();
		} else {
		    // Each row adds 1 to the outflow count when its credit is positive and 1 to the inflow
		    // count when its debit is positive. A row with both counts on both sides; a row with
		    // neither counts nowhere.
		    selectFiledSb.append("createtime,case when creditamount > 0 then 1  else 0 end outamountcount,case when debitamount > 0 then 1  else 0 end inamountcount");
			// 笔数数据集
		    drawChartDataSet = toCharDataSet.select(selectFiledSb.toString()).groupBy(new String[] { "createtime" }).sum("outamountcount").sum("inamountcount").finish();
		}
		toCharDataSet.close();

		return drawChartDataSet;
	}
	
	/**
	 *	表示分组的分组名、颜色、图表类型和所用纵轴
	 */
	static class Group {
		private String groupName;
		private String color;
		private ChartType chartType;
		private  Integer yAxisIndex;

		public Group(String groupName, String color, ChartType chartType, Integer yAxisIndex) {
			this.groupName = groupName;
			this.color = color;
			this.chartType = chartType;
			this.yAxisIndex = yAxisIndex;
		}
	}
}
