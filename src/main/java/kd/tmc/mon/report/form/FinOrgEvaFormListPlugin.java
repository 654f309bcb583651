/*
 * Ranks financial institution types by business amount and draws the result as a bar chart and a
 * pie chart on a report page. When a new page opens it fills default filters, and when the parent
 * form is the fund-flow list it copies that list's filters and starts the search itself.
 * verifyQuery checks the filters and the exchange rates before a query runs. afterQuery then
 * builds one data set per chart from FinOrgEvaService, keyed by finorgtype, and passes each to its
 * own draw path. The business scope filter is a string tested by indexOf for the codes 01 to 05,
 * and each code found adds one amount column to the joins, the row filter, the sort and the drawn
 * series.
 */
package kd.tmc.mon.report.form;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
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
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.common.enums.FinOrgTypeEnum;
import kd.tmc.mon.common.enums.StatisCycleEnum;
import kd.tmc.mon.common.helper.BaseDataHelper;
import kd.tmc.mon.common.helper.OrgHelper;
import kd.tmc.mon.common.helper.PeriodHelper;
import kd.tmc.mon.report.helper.ReportCommonHelper;
import kd.tmc.mon.report.service.FinOrgEvaService;

/**
 * 金融机构业务评价Pc端表单插件
 */
public class FinOrgEvaFormListPlugin extends AbstractReportFormPlugin {
	
	/**
	 * Pie slice colors: drawPieChart gives slice i the entry at i modulo the array length, so with
	 * these 17 entries the 18th slice reuses the first color.
	 */
	private static final String[] colors = {
		"#098BFF","#29ACE6","#00CCCC","#6DD38B","#87DB3D",
		"#C7E052","#FFD72D","#FFB91A","#FF9900","#FF8144",
		"#FF6666","#C2489B","#6733CC","#511FCC","#3300CC",
		"#1F06A3","#09087C"
	};
	
	/**
	 * Sets the statistics currency to the current org's main currency. It then takes an
	 * exchange-rate table only when the org returned by getFisBankRollOrg has a cas_cashmgtinit
	 * record with isfinishinit set to 1. In every other case exratetable stays empty until the
	 * user picks one, and verifyQuery refuses to query without it.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// 获取主组织币别
		getModel().setValue("filter_statcurrency",OrgHelper.getMainCurrency(TmcOrgDataHelper.getCurrentOrgId()));

		// 获取银企对账账户组织
		long orgId = RequestContext.get().getOrgId();
		String appId = this.getView().getFormShowParameter().getAppId();
		// Uses the request's org, app and user plus fixed arguments; a null result skips the
		// exchange-rate default entirely.
		Long fisBankRollOrg = OrgHelper.getFisBankRollOrg(orgId, appId, RequestContext.get().getCurrUserId(), "47150e89000000ac", "mon_fundflow");

		if (fisBankRollOrg != null) {
			//查询银企对账账户组织现金管理是否初始化完成
			DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "org as id",
					new QFilter[] {new QFilter("org", "in", new Long[] {fisBankRollOrg}),
							new QFilter("isfinishinit", "=", "1")},null);
			
			//已初始化时取汇率表
			if(!queryFisBankRollOrg.isEmpty()) {
				// Reached only after the init query above returned a row, so the cash-init info is
				// read for an org whose initialisation is finished.
				DynamicObject initObj = PeriodHelper.getCasInitInfo(fisBankRollOrg);
				getModel().setValue("exratetable",initObj.getDynamicObject("exratetable").getPkValue());
			}
		}
		
		FormShowParameter reportShowParameter = this.getView().getFormShowParameter();
		// Custom params are how the fund-flow list hands over its filter values; an empty or
		// missing map leaves the defaults set above.
		Map<String,Object> paramMap = reportShowParameter.getCustomParams();
		//从资金流水列表打开时，带入查询参数
		if("mon_fundflow".equals(this.getView().getFormShowParameter().getParentFormId()) && 
				!EmptyUtil.isEmpty(paramMap) && paramMap.size() > 0) {
			
			// Runs before search so the copied values are already in the model when the filter
			// panel builds the query.
			initQueryParam(paramMap);
			
			//手动查询触发
			ReportFilter rptFilter = getControl("reportfilterap");
			if(!EmptyUtil.isEmpty(rptFilter)) {
				// Starts the query at once, which goes through verifyQuery and afterQuery just as
				// a manual search does.
				rptFilter.search();
			}
		}
	}
	
	/**
	 * 初始化查询参数
	 * @param paramMap
	 */
	private void initQueryParam(Map<String,Object> paramMap){
		//统计周期
		Object statCycle = paramMap.get("filter_staperiod");
		// The TODAY code is not written, so the page keeps the period it already has; any other
		// value, null included, replaces it.
		if(!StatisCycleEnum.TODAY.getCode().equals(statCycle)) {
			getModel().setValue("filter_staperiod",statCycle);
		}
		
		// Start and end dates are copied only for the custom period; for other periods the page's
		// own dates stay as they are.
		if(StatisCycleEnum.CONSTOM.getCode().equals(statCycle)) {
			//初始化起止日期
			getModel().setValue("filter_perioddate_startdate",paramMap.get("filter_perioddate_startdate"));
			getModel().setValue("filter_perioddate_enddate",paramMap.get("filter_perioddate_enddate"));
		}
		
		//统计币别
		getModel().setValue("filter_statcurrency", paramMap.get("filter_repcurrency_id"));
				
		//业务币别
		getModel().setValue("filter_currency", ((JSONArray) paramMap.get("filter_currency_id")).toArray());
		
		//查询方式
		getModel().setValue("filter_queryway", paramMap.get("filter_queryway"));
		
		//组织视图
		getModel().setValue("filter_orgview", paramMap.get("filter_orgview_id"));
				
		//业务组织
		getModel().setValue("filter_org", ((JSONArray) paramMap.get("filter_org_id")).toArray());
				
		//汇率表
		getModel().setValue("exratetable", paramMap.get("exratetable_id"));
			
		//数据来源
		getModel().setValue("datasource", paramMap.get("datasource"));
		
		//包含内部账户
		getModel().setValue("statsinneracct", paramMap.get("statsinneracct"));
	}
	
	/**
	 * Builds the bar-chart set and the pie-chart set from the same parameters, shows each chart
	 * only when its set has a finorgtype count above zero, and closes both sets at the end.
	 */
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		
		// Filter values are turned into a map first and the custom params are merged over them, so
		// a custom key with the same name replaces the filter value.
		Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(queryParam);
		//获取自定义参数
		paramMap.putAll(queryParam.getCustomParam());
		
		//图表数据集
		DataSet chartDataSet = getChartDataSet(paramMap);
		
		//去除为空的数据集所带来的一行null值
		int countBankId = chartDataSet.copy().count("finorgtype", false);
		
		// The count above ran on a copy because reading a DataSet consumes its rows; chartDataSet
		// itself is still unread when dealChart gets it.
		if(!EmptyUtil.isEmpty(chartDataSet) && countBankId > 0) {
			getView().setVisible(true, "histogramchartap");
			dealChart(chartDataSet, paramMap);
		} else {
			getView().setVisible(false, "histogramchartap");
		}
		
		// Repeats every query of getChartDataSet and adds a total amount column, so the source
		// tables are read a second time.
		DataSet pieChartDataSet = getPieChartDataSet(paramMap);
		//去除为空的数据集所带来的一行null值
		int countFinOrg = pieChartDataSet.copy().count("finorgtype", false);
		if(!EmptyUtil.isEmpty(pieChartDataSet) && countFinOrg > 0) {
			getView().setVisible(true, "piechartap");
			dealPieChart(pieChartDataSet, paramMap);
		} else {
			getView().setVisible(false, "piechartap");
		}
		
		chartDataSet.close();
		pieChartDataSet.close();
	}
	
	/**
	 * Returns one row per financial institution type, with the amount and sort columns of each
	 * selected scope. Settlement, payable and draft-trade amounts are computed against the
	 * account-bank set, while credit and loan amounts use the all-bank set. Each source receives a
	 * copy so that the two base sets can be read again by later calls.
	 */
	private DataSet getChartDataSet(Map<String, Object> paramMap) {
		String businessRangeStr = (String) paramMap.get("filter_businessrange");
		// filter_topnum must hold a numeric string, because parseInt throws on anything else, null
		// included.
		int topnum = Integer.parseInt((String) paramMap.get("filter_topnum"));
		//查询的是其实账户银行
		DataSet acctBankDS = FinOrgEvaService.getAcctBankDataSet(paramMap);
		//无论是否包含内部账户，排序都在有财务组织的范围内
		DataSet allBankDS = FinOrgEvaService.getAllBankDataSet();

		DataSet bankJournalDataSet = FinOrgEvaService.getBankJournalDataSet(paramMap, acctBankDS.copy());
		QFilter[] creditLimitFilters = FinOrgEvaService.initCreditLimitQFilter(paramMap);
		DataSet creditLimitDataSet = FinOrgEvaService.getCreditLimitDataSet(creditLimitFilters, paramMap, allBankDS.copy());
		
		QFilter[] loanFilters = FinOrgEvaService.initLoanQFilter(paramMap);
		DataSet loanDataSet = FinOrgEvaService.getLoanDataSet(loanFilters, paramMap, allBankDS.copy());
		
		QFilter[] payableBillFilters = FinOrgEvaService.initPayableBillQFilter(paramMap);
		DataSet payableBillDataSet = FinOrgEvaService.getPayableBillDataSet(payableBillFilters, paramMap, acctBankDS.copy());
		
		QFilter[] drafttradeBillFilters = FinOrgEvaService.initDrafttradeBillQFilter(paramMap);
		DataSet drafttradeBillDataSet = FinOrgEvaService.getDrafttradeBillDataSet(drafttradeBillFilters, paramMap, acctBankDS.copy());
		
		// Grouping the all-bank set by finorgtype alone gives one base row per distinct type. Each
		// left join below keeps that row even when the type has no amount in the scope.
		DataSet dataSet = allBankDS.copy().groupBy(new String[] {"finorgtype"}).finish();
		String whereStr = "";
		// The select argument is evaluated before the assignment, so it lists the columns of the
		// set before this join. Columns from earlier joins therefore carry forward, and each join
		// adds its own amount and sort pair.
		if (businessRangeStr.indexOf("01") != -1) {
			// 01-根据“银行”字段，关联出“累计结算量”，并且根据“累计结算量”倒序排列，过滤出累计结算量为空的数据
			dataSet = dataSet.copy().join(bankJournalDataSet, JoinType.LEFT).on("finorgtype", "finorgtype")
					.select(dataSet.getRowMeta().getFieldNames(),new String[] {"amount_set","sort_set"}).finish();
			// The first term has no leading "or", while later terms start with "or", so the
			// selected scopes chain as OR conditions.
			whereStr += "amount_set is not null ";
		}

		if (businessRangeStr.indexOf("02") != -1) {
			// 02-根据“金融机构类型”字段，关联出“最大授信敞口余额”，并且根据“最大授信敞口余额”倒序排列，过滤出最大授信敞口余额的数据
			dataSet = dataSet.copy().join(creditLimitDataSet, JoinType.LEFT).on("finorgtype", "finorgtype")
					.select(dataSet.getRowMeta().getFieldNames(),
							new String[] { "amount_credit","sort_credit"})
					.finish();
			whereStr += "or amount_credit is not null ";
		}

		if (businessRangeStr.indexOf("03") != -1) {
			// 03-根据“金融机构类型”字段，关联出“最大借款余额”，并且根据“最大借款余额”倒序排列，过滤出最大借款余额的数据
			dataSet = dataSet.join(loanDataSet, JoinType.LEFT).on("finorgtype", "finorgtype")
					.select(dataSet.getRowMeta().getFieldNames(),
							new String[] { "amount_loan","sort_loan"})
					.finish();
			whereStr += "or amount_loan is not null ";
		}

		if (businessRangeStr.indexOf("04") != -1) {
			// 04-根据“金融机构类型”字段，关联出“未结清的累计应付金额，并且根据“未结清的累计应付金额”倒序排列，过滤出未结清的累计应付金额为空的数据
			dataSet = dataSet.join(payableBillDataSet, JoinType.LEFT).on("finorgtype", "finorgtype")
					.select(dataSet.getRowMeta().getFieldNames(),
							new String[] { "amount_acc","sort_acc"})
					.finish();
			whereStr += "or amount_acc is not null ";
		}

		if (businessRangeStr.indexOf("05") != -1) {
			// 05-根据“金融机构类型”字段，关联出“未结清的累计待贴现额，并且根据“未结清的累计待贴现额”倒序排列，过滤出未结清的累计待贴现额为空的数据
			dataSet = dataSet.join(drafttradeBillDataSet, JoinType.LEFT).on("finorgtype", "finorgtype")
					.select(dataSet.getRowMeta().getFieldNames(),
							new String[] { "amount_dis","sort_dis"})
					.finish();
			whereStr += "or amount_dis is not null ";
		}
		
		// 拼接排序条件
		if (businessRangeStr.indexOf("01") != -1) {
			// Rows are ranked only by the first selected scope in the order 01 to 05. For example,
			// "02,04" sorts by amount_credit, and amount_acc plays no part. The else branch is
			// taken whenever none of 01 to 04 is present.
			dataSet = dataSet.orderBy(new String[] { "amount_set desc" });
		} else if (businessRangeStr.indexOf("02") != -1) {
			dataSet = dataSet.orderBy(new String[] { "amount_credit desc" });
		} else if (businessRangeStr.indexOf("03") != -1) {
			dataSet = dataSet.orderBy(new String[] { "amount_loan desc" });
		} else if (businessRangeStr.indexOf("04") != -1) {
			dataSet = dataSet.orderBy(new String[] { "amount_acc desc" });
		} else {
			dataSet = dataSet.orderBy(new String[] { "amount_dis desc" });
		}
		//拼接过滤条件
		if(whereStr.startsWith("or")) {
			// Without 01 the string begins with "or "; dropping two characters turns "or
			// amount_credit is not null or amount_loan is not null " into " amount_credit is not
			// null or amount_loan is not null " for the scope "02,03".
			whereStr = whereStr.substring(2, whereStr.length());
		}
		
		// top is applied after the filter, so the topnum rows kept are the highest-ranked types
		// that have an amount in at least one selected scope.
		dataSet = dataSet.where(whereStr);
		dataSet = dataSet.top(topnum);
		return dataSet;
	}
	
	/**
	 * Same joins, filter, sort and top as getChartDataSet, followed by one extra column that
	 * totals the selected scopes' amounts for each type.
	 */
	private DataSet getPieChartDataSet(Map<String, Object> paramMap) {
		String businessRangeStr = (String) paramMap.get("filter_businessrange");
		int topnum = Integer.parseInt((String) paramMap.get("filter_topnum"));
		//查询的是其实账户银行
		DataSet acctBankDS = FinOrgEvaService.getAcctBankDataSet(paramMap);
		//无论是否包含内部账户，排序都在有财务组织的范围内
		DataSet allBankDS = FinOrgEvaService.getAllBankDataSet();

		DataSet bankJournalDataSet = FinOrgEvaService.getBankJournalDataSet(paramMap, acctBankDS.copy());
		QFilter[] creditLimitFilters = FinOrgEvaService.initCreditLimitQFilter(paramMap);
		DataSet creditLimitDataSet = FinOrgEvaService.getCreditLimitDataSet(creditLimitFilters, paramMap, allBankDS.copy());
		
		QFilter[] loanFilters = FinOrgEvaService.initLoanQFilter(paramMap);
		DataSet loanDataSet = FinOrgEvaService.getLoanDataSet(loanFilters, paramMap, allBankDS.copy());
		
		QFilter[] payableBillFilters = FinOrgEvaService.initPayableBillQFilter(paramMap);
		DataSet payableBillDataSet = FinOrgEvaService.getPayableBillDataSet(payableBillFilters, paramMap, acctBankDS.copy());
		
		QFilter[] drafttradeBillFilters = FinOrgEvaService.initDrafttradeBillQFilter(paramMap);
		DataSet drafttradeBillDataSet = FinOrgEvaService.getDrafttradeBillDataSet(drafttradeBillFilters, paramMap, acctBankDS.copy());
		
		DataSet dataSet = allBankDS.copy().groupBy(new String[] {"finorgtype"}).finish();
		String whereStr = "";
		// The sum expression starts at "0" so each scope can append its amount without
		// special-casing the first; a type with no amount in a scope adds 0 for it.
		String filedStr = "0";
		if (businessRangeStr.indexOf("01") != -1) {
			// 01-根据“银行”字段，关联出“累计结算量”，并且根据“累计结算量”倒序排列，过滤出累计结算量为空的数据
			dataSet = dataSet.copy().join(bankJournalDataSet, JoinType.LEFT).on("finorgtype", "finorgtype")
					.select(dataSet.getRowMeta().getFieldNames(),new String[] {"amount_set","sort_set"}).finish();
			whereStr += "amount_set is not null ";
			// For "01,02" the expression becomes 0 plus two case terms; a type with amount_set 100
			// and no credit row gets 0 + 100 + 0 = 100.
			filedStr += " + case when amount_set = null then 0 else amount_set end";
		}

		if (businessRangeStr.indexOf("02") != -1) {
			// 02-根据“金融机构类型”字段，关联出“最大授信敞口余额”，并且根据“最大授信敞口余额”倒序排列，过滤出最大授信敞口余额的数据
			dataSet = dataSet.copy().join(creditLimitDataSet, JoinType.LEFT).on("finorgtype", "finorgtype")
					.select(dataSet.getRowMeta().getFieldNames(),
							new String[] { "amount_credit","sort_credit"})
					.finish();
			whereStr += "or amount_credit is not null ";
			filedStr += " + case when amount_credit = null then 0 else amount_credit end";
		}

		if (businessRangeStr.indexOf("03") != -1) {
			// 03-根据“金融机构类型”字段，关联出“最大借款余额”，并且根据“最大借款余额”倒序排列，过滤出最大借款余额的数据
			dataSet = dataSet.join(loanDataSet, JoinType.LEFT).on("finorgtype", "finorgtype")
					.select(dataSet.getRowMeta().getFieldNames(),
							new String[] { "amount_loan","sort_loan"})
					.finish();
			whereStr += "or amount_loan is not null ";
			filedStr += " + case when amount_loan = null then 0 else amount_loan end";
		}

		if (businessRangeStr.indexOf("04") != -1) {
			// 04-根据“金融机构类型”字段，关联出“未结清的累计应付金额，并且根据“未结清的累计应付金额”倒序排列，过滤出未结清的累计应付金额为空的数据
			dataSet = dataSet.join(payableBillDataSet, JoinType.LEFT).on("finorgtype", "finorgtype")
					.select(dataSet.getRowMeta().getFieldNames(),
							new String[] { "amount_acc","sort_acc"})
					.finish();
			whereStr += "or amount_acc is not null ";
			filedStr += " + case when amount_acc = null then 0 else amount_acc end";
		}

		if (businessRangeStr.indexOf("05") != -1) {
			// 05-根据“金融机构类型”字段，关联出“未结清的累计待贴现额，并且根据“未结清的累计待贴现额”倒序排列，过滤出未结清的累计待贴现额为空的数据
			dataSet = dataSet.join(drafttradeBillDataSet, JoinType.LEFT).on("finorgtype", "finorgtype")
					.select(dataSet.getRowMeta().getFieldNames(),
							new String[] { "amount_dis","sort_dis"})
					.finish();
			whereStr += "or amount_dis is not null ";
			filedStr += " + case when amount_dis = null then 0 else amount_dis end";
		}
		
		// 拼接排序条件
		if (businessRangeStr.indexOf("01") != -1) {
			dataSet = dataSet.orderBy(new String[] { "amount_set desc" });
		} else if (businessRangeStr.indexOf("02") != -1) {
			dataSet = dataSet.orderBy(new String[] { "amount_credit desc" });
		} else if (businessRangeStr.indexOf("03") != -1) {
			dataSet = dataSet.orderBy(new String[] { "amount_loan desc" });
		} else if (businessRangeStr.indexOf("04") != -1) {
			dataSet = dataSet.orderBy(new String[] { "amount_acc desc" });
		} else {
			dataSet = dataSet.orderBy(new String[] { "amount_dis desc" });
		}
		//拼接过滤条件
		if(whereStr.startsWith("or")) {
			whereStr = whereStr.substring(2, whereStr.length());
		}
		dataSet = dataSet.where(whereStr);
		// The total is added only after top, so the pie shows the topnum types ranked by the first
		// selected scope's amount, not by their totals. The returned columns are amount and then
		// finorgtype, which drawPieChart reads by positions 0 and 1.
		dataSet = dataSet.top(topnum);
		
		// 排序取TOP后再去计算合计
		return dataSet.addField(filedStr, "amount").select(new String[] {"amount","finorgtype"});
	}
	
	/**
	 * 
	 * @Description: 数据处理
	 * 
	 *
	 * @param queryDataSet
	 * @param paramMap
	 */
	private void dealChart(DataSet queryDataSet, Map<String, Object> paramMap) {
		String businessRangeStr = (String) paramMap.get("filter_businessrange");
		
		// Narrows the rows to finorgtype plus the selected amount columns, so each row map carries
		// only what the series need.
		DataSet drawChartDataSet = getDrawChartDataSet(queryDataSet, paramMap);

		List<Map<String,Object>> chartDataList = new ArrayList<>(10);
		String[] fieldNames = drawChartDataSet.getRowMeta().getFieldNames();
		Map<String,Object> rowData = null;
		Row row = null;
		//遍历数据集，获取要显示在图表中的数据
		while (drawChartDataSet.hasNext()) {
			row = drawChartDataSet.next();
			// One map per row keyed by field name. The list keeps the data set's rank order, and
			// getXData and getYData both walk it index by index, so category i and value i come
			// from the same row.
			rowData = new HashMap<>(16);
			
			for(String field : fieldNames){
				rowData.put(field,row.get(field));
			}
			
			chartDataList.add(rowData);
		}
		// Closes only the narrowed view; afterQuery closes chartDataSet separately.
		drawChartDataSet.close();
		//画图
		drawChart(businessRangeStr, chartDataList);
	}
	
	/**
	 * 
	 * @Description: 获取绘制图表的数据集
	 * 
	 *
	 * @param queryDataSet
	 * @param paramMap
	 * @return DataSet
	 */
	private DataSet getDrawChartDataSet(DataSet queryDataSet, Map<String, Object> paramMap) {
		// Builds a comma-separated field list; the scope "01,03" gives
		// "finorgtype,amount_set,amount_loan".
		StringBuilder selectFiledSb = new StringBuilder();
		selectFiledSb.append("finorgtype");

		String businessRangeStr = (String) paramMap.get("filter_businessrange");
		if (businessRangeStr.indexOf("01") != -1) {
			selectFiledSb.append(",amount_set");
		}

		if (businessRangeStr.indexOf("02") != -1) {
			selectFiledSb.append(",amount_credit");
		}

		if (businessRangeStr.indexOf("03") != -1) {
			selectFiledSb.append(",amount_loan");
		}

		if (businessRangeStr.indexOf("04") != -1) {
			selectFiledSb.append(",amount_acc");
		}

		if (businessRangeStr.indexOf("05") != -1) {
			selectFiledSb.append(",amount_dis");
		}

		return queryDataSet.select(selectFiledSb.toString());
	}
	
	/**
	 * Every bar-chart call looks up the histogramchartap control here instead of holding a
	 * reference.
	 */
	private HistogramChart getMainChart() {
		return this.getControl("histogramchartap");
	}
	

	/**
	 * 
	 * @Description: 动态显示柱状图
	 * 
	 *
	 * @param businessRangeStr
	 * @param chartDataList
	 *            void
	 */
	private void drawChart(String businessRangeStr, List<Map<String,Object>> chartDataList) {
		HistogramChart customchart = getMainChart();
		customchart.setMerge(false);
		// Cleared before new series are created, so a repeated search starts from an empty chart
		// rather than adding bars to the old ones.
		customchart.clearData();

		// The right margin leaves room for the value labels that createBarSeries places at the
		// right end of each bar.
		customchart.setMargin(Position.right, "110");
		customchart.setShowLegend(true);//设置图例可见
		customchart.setLegendPropValue("left", "75%");
		customchart.setLegendPropValue("top", 0);
		customchart.setLegendVertical(false);//设置图例是否垂直
		
		List<String> XData = getXData(chartDataList);
		// One bar series per selected scope, created in the map's insertion order.
		Map<Group,List<Object>> YData = getYData(businessRangeStr,chartDataList);
		YData.forEach((group,data) -> {
			createBarSeries(group, data);
		});
		
		// 设置x轴
		Axis xAxis = createCategoryAxis(ResManager.loadKDString("金融机构", "FinOrgEvaFormListPlugin_8", "tmc-mon-report", new Object[0]), false);
		xAxis.setCategorys(XData);
		// The max is the index of the last category; five names give 4.
		xAxis.setMax(XData.size() - 1);

		Map<String, Object> axisLabelx = Maps.newHashMap();
		axisLabelx.put("rotate", "0");
		xAxis.setPropValue("axisLabel", axisLabelx);
		
		Map<String, Object> xAxisPointer = Maps.newHashMap();
		xAxisPointer.put("show", true);
		xAxisPointer.put("type","shadow");
		Label xAxisLabel = new Label();
		xAxisLabel.setShow(true);
		xAxisLabel.setBackgroundColor("black");
		xAxisPointer.put("label",xAxisLabel);
		xAxis.setPropValue("axisPointer", xAxisPointer);
		
		// 设置y轴
		Axis yAxis = createValueAxis(ResManager.loadKDString("金额(万元)", "FinOrgEvaFormListPlugin_9", "tmc-mon-report", new Object[0]),true);

		Map<String,Object> axisLabel1 = Maps.newHashMap();
		axisLabel1.put("formatter","{value} ");
		yAxis.setPropValue("axisLabel",axisLabel1);
		// minInterval 1 keeps the value ticks at least one unit apart.
		yAxis.setPropValue("minInterval",1);
		
		Map<String,Object> yAxisPointer = Maps.newHashMap();
		yAxisPointer.put("show", true);
		yAxisPointer.put("type", "line");
		Label yAxisLabel = new Label();
		yAxisLabel.setShow(true);
		yAxisLabel.setBackgroundColor("black");
		yAxisPointer.put("label",xAxisLabel);
		Map<String,Object> lineStyle = Maps.newHashMap();
		lineStyle.put("type","dotted");
		yAxisPointer.put("lineStyle",lineStyle);
		yAxisPointer.put("triggerTooltip",false);
		yAxis.setPropValue("axisPointer", yAxisPointer);
		
		// Pushes the series and axis settings to the page once all of them are set.
		customchart.refresh();
	}
	
	/**
	 * X轴数据
	 * @param chartDataList
	 * @return
	 */
	private List<String> getXData(List<Map<String,Object>> chartDataList){
		List<String> XData = new ArrayList<>();
		if (EmptyUtil.isNoEmpty(chartDataList)) {
			for (int i = 0; i < chartDataList.size(); i++) {
				String type = (String) chartDataList.get(i).get("finorgtype");
				// Each row's type code is matched against FinOrgTypeEnum values by linear search;
				// a code with no matching value adds no category.
				FinOrgTypeEnum finOrgTypeEnum = Arrays.stream(FinOrgTypeEnum.values()).filter(item -> item.getValue().equals(type)).findFirst().orElse(null);
				if (finOrgTypeEnum != null) {
					XData.add(finOrgTypeEnum.getName());
				}
			}
		}
		
		return XData;
	}
	
	/**
	 * Y轴数据
	 * @param businessRangeStr
	 * @param chartDataList
	 * @return
	 */
	private Map<Group,List<Object>> getYData(String businessRangeStr,List<Map<String,Object>> chartDataList){
		// LinkedHashMap keeps the series in scope order 01 to 05, so the legend and bar order stay
		// fixed from search to search.
		Map<Group,List<Object>> summaryResult = new LinkedHashMap<>();
		if (EmptyUtil.isNoEmpty(chartDataList)) {
			String settlementStr = ResManager.loadKDString("结算量", "FinOrgEvaFormListPlugin_10", "tmc-mon-report", new Object[0]);
			String creditStr = ResManager.loadKDString("授信额度", "FinOrgEvaFormListPlugin_11", "tmc-mon-report", new Object[0]);
			String loanStr = ResManager.loadKDString("借款额度", "FinOrgEvaFormListPlugin_12", "tmc-mon-report", new Object[0]);
			String acceptanceStr = ResManager.loadKDString("票据承兑额度", "FinOrgEvaFormListPlugin_13", "tmc-mon-report", new Object[0]);
			String discountStr = ResManager.loadKDString("票据贴现额度", "FinOrgEvaFormListPlugin_14", "tmc-mon-report", new Object[0]);

			
			Object amount = "";
			if (businessRangeStr.indexOf("01") != -1) {
				List<Object> settlementList = new ArrayList<>(10);
				for (int i = 0; i < chartDataList.size(); i++) {
					amount = chartDataList.get(i).get("amount_set");
					if (!EmptyUtil.isEmpty(amount)) {
						// The value must be a BigDecimal and is rounded half up to two decimals;
						// for example, 1234.567 becomes 1234.57.
						settlementList.add(((BigDecimal) amount).setScale(2, BigDecimal.ROUND_HALF_UP));
					} else {
						// 防止出现空指针
						settlementList.add(null);
					}
				}
				
				// A null is kept for a row with no amount so that every list stays as long as the
				// row list and stays aligned with the categories. All series use axis index 0.
				summaryResult.put(new Group(settlementStr,"#56ffaa", ChartType.bar, 0),settlementList);
			}

			if (businessRangeStr.indexOf("02") != -1) {
				List<Object> creditList = new ArrayList<>(10);
				for (int i = 0; i < chartDataList.size(); i++) {
					amount = chartDataList.get(i).get("amount_credit");
					if (!EmptyUtil.isEmpty(amount)) {
						creditList.add(((BigDecimal) amount).setScale(2, BigDecimal.ROUND_HALF_UP));
					} else {
						creditList.add(null);
					}
				}
				summaryResult.put(new Group(creditStr,"#56aaff", ChartType.bar, 0),creditList);
			}

			if (businessRangeStr.indexOf("03") != -1) {
				List<Object> loanList = new ArrayList<>(10);
				for (int i = 0; i < chartDataList.size(); i++) {
					amount = chartDataList.get(i).get("amount_loan");
					if (!EmptyUtil.isEmpty(amount)) {
						loanList.add(((BigDecimal) amount).setScale(2, BigDecimal.ROUND_HALF_UP));
					} else {
						loanList.add(null);
					}
				}
				summaryResult.put(new Group(loanStr, "#56ffde", ChartType.bar, 0),loanList);
			}

			if (businessRangeStr.indexOf("04") != -1) {
				List<Object> acceptanceList = new ArrayList<>(10);
				for (int i = 0; i < chartDataList.size(); i++) {
					amount = chartDataList.get(i).get("amount_acc");
					if (!EmptyUtil.isEmpty(amount)) {
						acceptanceList.add(((BigDecimal) amount).setScale(2, BigDecimal.ROUND_HALF_UP));
					} else {
						acceptanceList.add(null);
					}
				
				}
				summaryResult.put(new Group(acceptanceStr,"#56ccff", ChartType.bar, 0),acceptanceList);
			}

			if (businessRangeStr.indexOf("05") != -1) {
				List<Object> discountList = new ArrayList<>(10);
				for (int i = 0; i < chartDataList.size(); i++) {
					amount = chartDataList.get(i).get("amount_dis");
					if (!EmptyUtil.isEmpty(amount)) {
						discountList.add(((BigDecimal) amount).setScale(2, BigDecimal.ROUND_HALF_UP));
					} else {
						discountList.add(null);
					}
				}

				summaryResult.put(new Group(discountStr,"#56eeff", ChartType.bar, 0),discountList);
			}
		}
		
		return summaryResult;
	}
	
	/**
	 * 柱形图
	 * @param group
	 * @param data
	 */
	private void createBarSeries(Group group,List<Object> data) {
		// The group name becomes the series name shown in the legend.
		BarSeries barSeries = getMainChart().createBarSeries(group.groupName);
		
		Label label = new Label();
		label.setShow(true);
		label.setPosition(Position.right);
		
		barSeries.setLabel(label);
		barSeries.setBarWidth("10px");
		barSeries.setColor(group.color);
		barSeries.setType(group.chartType);
		barSeries.setAnimationDuration(2000);
		barSeries.setPropValue("yAxisIndex", group.yAxisIndex);
		
		// A Number array accepts both BigDecimal values and the null gaps added in getYData.
		barSeries.setData(data.toArray(new Number[0]));
	}
	
	/**
	 * Builds an axis of category type on X or Y as isX chooses and shows a tick for every
	 * category.
	 */
	private Axis createCategoryAxis(String name, boolean isX){
		Axis axis = null;
		if(isX){
			axis = getMainChart().createXAxis(name, AxisType.category);
		}else {
			axis = getMainChart().createYAxis(name, AxisType.category);
		}
		
		Map<String,Object>  axisTick = new HashMap<>();
		axisTick.put("interval", 0);//区域数量, 0选项展示X轴的所有内容
		axis.setPropValue("axisTick", axisTick);
		setLineColor(axis, "#5F9EA0");//设置axis颜色
		return axis;
	}
	
	/**
	 * Builds a value axis on X or Y as isX chooses, with dotted grey grid lines; it also turns on
	 * the chart tooltip.
	 */
	private Axis createValueAxis(String name, boolean isX){
		Axis axis = null;
		if(isX){
			axis = getMainChart().createXAxis(name, AxisType.value);
		}else {
			axis = getMainChart().createYAxis(name, AxisType.value);
		}
		Map<String,Object>  axisTick = new HashMap<>();
		// An empty axisTick map is passed, so the tick settings are left at the chart's defaults.
		axis.setPropValue("axisTick", axisTick);
		Map<String, Object> splitLine = new HashMap<>();//网格线
		Map<String, Object> lineStyle = new HashMap<>();
		lineStyle.put("type", "dotted");//虚线
		lineStyle.put("color", "#E2E2E2");//灰色
		splitLine.put("lineStyle", lineStyle);
		
		axis.setPropValue("splitLine", splitLine);
		setLineColor(axis, "#5F9EA0");
		getMainChart().setShowTooltip(true);
		
		return axis;
	}
	
	/**
	 * 设置color
	 * @param axix
	 * @param color
	 */
	private void setLineColor(Axis axix, String color){
		// Wraps the color as axisLine.lineStyle.color, the nested form the axis property expects.
		Map<String, Object> axisLineMap = new HashMap<>();
		Map<String, Object> lineStyleMap = new HashMap<>();
		lineStyleMap.put("color", color);
		axisLineMap.put("lineStyle", lineStyleMap);
		axix.setPropValue("axisLine", axisLineMap);
	}
	

	/**
	 * 数据处理
	 * @param drawPieChartDataSet
	 * @param paramMap
	 */
	private void dealPieChart(DataSet drawPieChartDataSet, Map<String, Object> paramMap) {
		// Copies each row positionally into an array, which keeps the amount-then-finorgtype
		// column order that drawPieChart indexes by.
		List<Object[]> chartDataList = new ArrayList<>(10);
		Object[] rowData = null;
		Row row = null;
		//遍历数据集，获取要显示在图表中的数据
		while (drawPieChartDataSet.hasNext()) {
			row = drawPieChartDataSet.next();

			rowData = new Object[row.size()];
			for (int i = 0; i < row.size(); i++) {
				rowData[i] = row.get(i);
			}
			// 将处理好的数据放到list中
			chartDataList.add(rowData);
		}
		
		drawPieChartDataSet.close();
		//画图
		drawPieChart(chartDataList);
	}

	/**
	 * 绘制饼图
	 * @param chartDataList 
	 */
	private void drawPieChart(List<Object[]> chartDataList) {
		
		// An empty list draws nothing and leaves the chart as it was; afterQuery hides the pie
		// chart in that case anyway.
		if(!EmptyUtil.isEmpty(chartDataList)) {
			ItemValue[] items = new ItemValue[chartDataList.size()];
			String name = null;
			BigDecimal number = null;

			for (int i = 0; i < chartDataList.size(); i++) {
				// Index 0 is the summed amount and index 1 is the type code, following the select
				// at the end of getPieChartDataSet.
				number = (BigDecimal) chartDataList.get(i)[0];
				name = (String) chartDataList.get(i)[1];
				
				String type = (String) chartDataList.get(i)[1];
				// A type code with no matching FinOrgTypeEnum value is shown under its raw code.
				FinOrgTypeEnum finOrgTypeEnum = Arrays.stream(FinOrgTypeEnum.values()).filter(item -> item.getValue().equals(type)).findFirst().orElse(null);
				if (finOrgTypeEnum != null) {
					name = finOrgTypeEnum.getName();
				}
				// Amounts are rounded half up to six decimals before being handed to the slice.
				items[i] = new ItemValue(name, number.setScale(6, BigDecimal.ROUND_HALF_UP), colors[i % colors.length]);
			}

			PieChart pieChart = getControl("piechartap");
			pieChart.clearData();// 初始化先清空图标
			pieChart.setShowTooltip(true);// 设置提示可见
			pieChart.setShowLegend(true);// 设置图例可见

			PieSeries series = pieChart.createPieSeries("");
			series.setData(items);
			// An inner radius of 0% draws a full pie rather than a ring.
			series.setRadius("0%", "50%");
			// The tooltip shows the slice name and its percentage of the whole.
			pieChart.addTooltip("formatter", "{b0}: {d0}%"); // 悬浮框显示格式
			pieChart.setLegendPropValue("orient", "vertical"); // 图例排列方式
			pieChart.setLegendPropValue("x", "right");
			pieChart.refresh();
		}
	}
	
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// All checks run only when a filter is present; otherwise the base class decides.
		FilterInfo filterInfo = queryParam.getFilter();
		if (filterInfo != null) {
			// Must run before transQueryParam so that the org filter item already holds plain ids
			// when the map is built.
			initToOrgIds(queryParam);
		
			Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(queryParam);
			FormShowParameter parameter = this.getView().getFormShowParameter();
			paramMap.put("formid", parameter.getFormId());
			paramMap.put("appid", parameter.getAppId());
			
			String filterStaperiod = (String)paramMap.get("filter_staperiod");
			if(EmptyUtil.isEmpty(filterStaperiod)) {
				this.getView().showTipNotification(ResManager.loadKDString("统计周期条件不能为空。", "FinOrgEvaFormListPlugin_16", "tmc-mon-report", new Object[0]));
				return false;
			}
			
			// The custom period is the only one that needs explicit start and end dates.
			if (StringUtils.equals(StatisCycleEnum.CONSTOM.getCode(),filterStaperiod)){
				Date bookStartDate = (Date) paramMap.get("filter_perioddate_startdate");
				Date bookEndDate = (Date) paramMap.get("filter_perioddate_enddate");
				if (EmptyUtil.isEmpty(bookStartDate) || EmptyUtil.isEmpty(bookEndDate)) {
					this.getView().showTipNotification(ResManager.loadKDString("起止日期条件不能为空。", "FinOrgEvaFormListPlugin_17", "tmc-mon-report", new Object[0]));
					return false;
				}
			}
			
			String filterBusinessRange = (String)paramMap.get("filter_businessrange");
			if(EmptyUtil.isEmpty(filterBusinessRange)) {
				this.getView().showTipNotification(ResManager.loadKDString("业务范围条件不能为空。", "FinOrgEvaFormListPlugin_18", "tmc-mon-report", new Object[0]));
				return false;
			}
			
			DynamicObject filterRepcurrency = (DynamicObject)paramMap.get("filter_statcurrency");
			if(EmptyUtil.isEmpty(filterRepcurrency)) {
				this.getView().showTipNotification(ResManager.loadKDString("统计币别不能为空。", "FinOrgEvaFormListPlugin_19", "tmc-mon-report", new Object[0]));
				return false;
			}
			
			// The exchange-rate table is read from the model rather than from paramMap; the notice
			// stays up for 3000 milliseconds.
			DynamicObject exRateTable = (DynamicObject)getModel().getValue("exratetable");
			if (exRateTable==null){
				this.getView().showTipNotification(ResManager.loadKDString("汇率表条件不能为空。", "AccountMoneyFormPlugin_2", "tmc-mon-report", new Object[0]), 3000);
				return false;
			}
			
			// Grouping by currency leaves each account currency once; those ids are then checked
			// for a rate to the statistics currency as of now.
			DataSet queryDataSet = getDataSet(paramMap);
			//根据帐户币别分组
			queryDataSet = queryDataSet.groupBy(new String[] {"currency"}).finish();
			
			List<Long> sourceCurrencyIdLst = new ArrayList<>(10);
			Row row = null;
			while (queryDataSet.hasNext()) {
				row = queryDataSet.next();
				
				sourceCurrencyIdLst.add(row.getLong("currency"));
			}
			queryDataSet.close();
			
			// The query goes ahead only if BaseDataHelper finds the needed exchange rates.
			return BaseDataHelper.verifyExchangeRate(sourceCurrencyIdLst, 
					((DynamicObject)paramMap.get("filter_statcurrency")).getLong("id"), 
					TmcOrgDataHelper.getCurrentOrgId(), new Date(), this);
		}
		return super.verifyQuery(queryParam);
	}
	
	/**
	 * 获取基础数据集
	 * @param paramMap
	 * @return
	 */
	private DataSet getDataSet(Map<String, Object> paramMap) {
		// Each of the five queries selects only the currency column, so their columns match and
		// the unions line up. Credit, loan, payable and draft-trade use the same filter builders
		// as the chart queries.
		DataSet bankJournalDS = QueryServiceHelper.queryDataSet("cas_bankjournal", "cas_bankjournal", "currency", FinOrgEvaService.initBankJournalQFilter(paramMap), null);
		DataSet creditLimitDS = QueryServiceHelper.queryDataSet("creditlimit", "cfm_creditlimit", "currency", FinOrgEvaService.initCreditLimitQFilter(paramMap), null);
		DataSet loanDS = QueryServiceHelper.queryDataSet("loancontractbill", "cfm_loancontractbill", "currency", FinOrgEvaService.initLoanQFilter(paramMap), null);
		DataSet payableBillDS = QueryServiceHelper.queryDataSet("payablebill", "cdm_payablebill", "currency", FinOrgEvaService.initPayableBillQFilter(paramMap), null);
		DataSet drafttradeBillDS = QueryServiceHelper.queryDataSet("drafttradebill", "cdm_drafttradebill", "currency", FinOrgEvaService.initDrafttradeBillQFilter(paramMap), null);

		return bankJournalDS.union(creditLimitDS).union(loanDS).union(payableBillDS).union(drafttradeBillDS);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		
		// Only a change to the top-N filter re-runs the search at once; other filter changes wait
		// for a manual search.
		if("filter_topnum".equals(key)) {
			ReportFilter rptFilter = getControl("reportfilterap");
			if(!EmptyUtil.isEmpty(rptFilter)) {
				rptFilter.search();
			}
		} 
	}
	
	private void initToOrgIds(ReportQueryParam queryParam) {
		// filter_org is a multi-select basedata field whose entries hold the org in fbasedataid.
		DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("filter_org");
		if(EmptyUtil.isNoEmpty(orgs)) {
			List orgIds = 
			orgs.stream()
			.map(v->v.getDynamicObject("fbasedataid").getPkValue())
			.collect(Collectors.toList());

			// Replaces the filter item's value with the raw primary keys; when no org is selected
			// the item is left unchanged.
			queryParam.getFilter().getFilterItem("filter_org").setValue(orgIds);
		}
	}
	
	/**
	 * Holds the settings of one bar series: its legend name, its color, its chart type and the
	 * index of its axis. The outer class reads these fields directly.
	 */
	static class Group{
		private String groupName;
		private String color;
		private ChartType chartType;
		private Integer yAxisIndex;
		
		public Group(String groupName,String color,ChartType chartType,Integer yAxisIndex){
			this.groupName = groupName;
			this.color = color;
			this.chartType = chartType;
			this.yAxisIndex = yAxisIndex;
		}
	}
}
