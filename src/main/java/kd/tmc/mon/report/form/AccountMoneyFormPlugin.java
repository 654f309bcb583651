/*
 * Drives a tree report of account balances. When the form binds, it fills in a default statistics
 * currency and exchange-rate table. Before each query it validates the filter, copies the chosen
 * statistics style and show type into the filter, and moves the dimension column to the front with
 * the currency column behind it. It then passes the keys of columns 1 to 3 as sort fields, so the
 * reordering must come first. After columns are created it drops the sort, color and cur helper
 * columns, and drops the account number column unless showacct is set.
 */
package kd.tmc.mon.report.form;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.common.helper.OrgHelper;
import kd.tmc.mon.common.helper.PeriodHelper;

public class AccountMoneyFormPlugin extends AbstractReportFormPlugin {
	private static Log logger = LogFactory.getLog(AccountMoneyFormPlugin.class);
	public static final String HEAD_EXRATETABLE = "exratetable";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}
	
	@Override
	public void setTreeReportList(TreeReportListEvent event) {
		super.setTreeReportList(event);
		// Rows are shown as a tree that expands on the org column.
		event.setTreeReportList(true);
		event.setTreeExpandColId("org");
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		// Changing the statistics style runs the filter search again, so the report is rebuilt
		// with the new dimension and column order.
		if("calculatestyle".equals(propName)){
			ReportFilter rptFilter = (ReportFilter)this.getControl("reportfilterap");
			rptFilter.search();
		}
	}
	
	@Override
	public void beforeQuery (
			ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		FilterInfo filterInfo = queryParam.getFilter();
		// The model value is copied into the filter so the query side can read calculatestyle
		// there; the same value decides below which column goes first.
		String statdim = (String)this.getModel().getValue("calculatestyle");
		filterInfo.addFilterItem("calculatestyle", statdim);
		
		String showType = (String)this.getModel().getValue("showtype");
		// showtype is overwritten only when the filter already carries that item; it is not added
		// otherwise.
		FilterItemInfo showTypeItem = filterInfo.getFilterItem("showtype");
		if(null != showTypeItem) 
			showTypeItem.setValue(showType);
		
		// Reordering has to run before the sort keys are read below, because columns 1 to 3 are
		// taken by position.
		this.setColumnOrder(statdim);
		
		ReportList list = this.getView().getControl("reportlistap");
		List<AbstractReportColumn> columns = list.getColumns();
		
		// Take statdim bank with columns [org, currency, bank, x]. setColumnOrder gives [bank,
		// currency, org, x], so the sort fields become currency, org and x; the list needs at
		// least four columns.
		ReportColumn c1 = (ReportColumn)columns.get(1);
		ReportColumn c2 = (ReportColumn)columns.get(2);
		ReportColumn c3 = (ReportColumn)columns.get(3);
		String[] sortFields = {c1.getFieldKey(), c2.getFieldKey(), c3.getFieldKey()};
		
		filterInfo.addFilterItem("sortFields", sortFields);
		queryParam.setFilter(filterInfo);
	}
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// 获取报表过滤条件
		FilterInfo filter = queryParam.getFilter();
		// 获取模型
		IDataModel model = this.getModel();
		// 检查查询参数
		DynamicObject reportCurrency = (DynamicObject)model.getValue("filter_statcurrency");
		// The balance date and exchange-rate table come from the query filter, while currency,
		// orgs and query way come from the form model.
		Date balanceDate = filter.getDate("balancedate");
		DynamicObjectCollection orgCollection = (DynamicObjectCollection)model.getValue("filter_org");
		String queryWay = (String)model.getValue("filter_queryway");
		
		// Checks run in a fixed order, and the first failure shows a tip and stops the query; the
		// org list is required only when the query way is ORG.
		if(ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay) && EmptyUtil.isEmpty(orgCollection)) {
			this.getView().showTipNotification(ResManager.loadKDString("资金组织（使用公司）不能为空。", "AccountMoneyFormPlugin_3", "tmc-mon-report", new Object[0]));
			return false;
		}
			
		if (null == reportCurrency) {
			this.getView().showTipNotification(ResManager.loadKDString("统计币别不能为空。", "AccountMoneyFormPlugin_0", "tmc-mon-report", new Object[0]), 2000);
			return false;
		}
		
		if (null == balanceDate) {
			this.getView().showTipNotification(ResManager.loadKDString("余额日期不能为空。", "AccountMoneyFormPlugin_1", "tmc-mon-report", new Object[0]), 2000);
			return false;
		}

		DynamicObject exRateTable = (DynamicObject)filter.getValue(HEAD_EXRATETABLE);
		if (null == exRateTable) {
			this.getView().showTipNotification(ResManager.loadKDString("汇率表条件不能为空。", "AccountMoneyFormPlugin_2", "tmc-mon-report", new Object[0]), 3000);
			return false;
		}

		return true;
	}
	@Override
	public void afterCreateColumn(CreateColumnEvent event) {
		super.afterCreateColumn(event);
		ReportQueryParam queryParam = event.getQueryParam();
		FilterInfo filter = queryParam.getFilter();
		boolean showAcct = filter.getBoolean("showacct");
		
		List<AbstractReportColumn> columns = event.getColumns();
		// Each index stays -1 until a column with that key is found; all four keys are expected
		// among the created columns.
		int sort=-1, color=-1, acctNumber=-1, cur=-1;
		for (int i=0; i<columns.size(); i++) {
			ReportColumn column = (ReportColumn)columns.get(i);
			String fieldKey = column.getFieldKey();
			switch(fieldKey) {
				case "sort":
					sort = i;
					break;
				case "color":
					color = i;
					break;
				case "acctnumber":
					acctNumber = i;
					break;
				case "cur":
					cur = i;
					break;
			}
		}
		// The column objects are fetched before any removal because removing one shifts the
		// positions of later columns; remove is then called with the objects themselves.
		ReportColumn cs = (ReportColumn)columns.get(sort);
		ReportColumn cc = (ReportColumn)columns.get(color);
		ReportColumn ca = (ReportColumn)columns.get(acctNumber);
		ReportColumn ccur = (ReportColumn)columns.get(cur);
		columns.remove(cs);
		columns.remove(cc);
		columns.remove(ccur);
		
		// The account number column stays only when showacct is true in the filter.
		if (!showAcct) columns.remove(ca);
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 默认赋值汇率表
		// 获取当前用户上下文信息
		long orgId = RequestContext.get().getOrgId();
		Long mainCurrency = OrgHelper.getMainCurrency(orgId);
		this.getModel().setValue("filter_statcurrency", mainCurrency);
		
		String appId = this.getView().getFormShowParameter().getAppId();
		// The exchange-rate table is filled only when a fund org is resolved and its
		// cash-management initialisation is marked finished; otherwise it stays empty and
		// verifyQuery blocks the query until one is chosen.
		Long fisBankRollOrg = OrgHelper.getFisBankRollOrg(orgId, appId, RequestContext.get().getCurrUserId(), "47150e89000000ac", "mon_accountmoney");
		if(fisBankRollOrg!=null){
			DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper.query(
				"queryCashInit",
				"cas_cashmgtinit", 
				"org as id", 
				new QFilter[]{
					new QFilter("org", "in", new Long[]{fisBankRollOrg}),
					new QFilter("isfinishinit", "=", "1")
				}, 
				null
			);
			if (!queryFisBankRollOrg.isEmpty()) {
				DynamicObject initObj = PeriodHelper.getCasInitInfo(fisBankRollOrg);
				// Uses the primary key of the exratetable held on that org's initialisation
				// record.
				this.getModel().setValue(HEAD_EXRATETABLE, initObj.getDynamicObject("exratetable").getPkValue());
			}
		}
	}
	
	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		super.initDefaultQueryParam(queryParam);
	}
	
	/**
	 * Swaps the column whose key is the statistics dimension into position 0, and unless the
	 * dimension is currency, swaps the currency column into position 1. It exchanges two positions
	 * rather than shifting the others. With key currency and [org, bank, currency] the result is
	 * [currency, bank, org]; with key bank and [org, currency, bank, x] it is [bank, currency,
	 * org, x].
	 */
	private void setColumnOrder(String key) {
		ReportList list = this.getView().getControl("reportlistap");
		List<AbstractReportColumn> columns = list.getColumns();
		Map<String, Integer> map = new HashMap<>();
		if("currency".equals(key)) {
			for (int i = 0; i < columns.size(); i++) {
				ReportColumn column = (ReportColumn)columns.get(i);
				String fieldKey = column.getFieldKey();
				if("currency".equals(fieldKey)) {
					map.put("currency", i);
				}
			}
			
			ReportColumn c0 = (ReportColumn)columns.get(0);
			if(!"currency".equals(c0.getFieldKey())) {//不是币别则需要换位置
				Integer i = map.get("currency");
				ReportColumn ci = (ReportColumn)columns.get(i);
				
				columns.set(0, ci);
				columns.set(i, c0);
			}
		}else {
			for (int i = 0; i < columns.size(); i++) {
				ReportColumn column = (ReportColumn)columns.get(i);
				String fieldKey = column.getFieldKey();
				if(key.equals(fieldKey)) {
					map.put(key, i);
				}
			}
			
			ReportColumn c0 = (ReportColumn)columns.get(0);
			if(!key.equals(c0.getFieldKey())) {//首列不是统计维度则需要换位置
				Integer i = map.get(key);
				ReportColumn ci = (ReportColumn)columns.get(i);
				
				columns.set(0, ci);
				columns.set(i, c0);
			}
			Map<String, Integer> map2 = new HashMap<>();
			// The currency index is searched again because the first swap may have moved it, for
			// example when currency was at position 0.
			for (int i = 0; i < columns.size(); i++) {
				ReportColumn column = (ReportColumn)columns.get(i);
				String fieldKey = column.getFieldKey();
				if("currency".equals(fieldKey)) {
					map2.put("currency", i);
				}
			}
			
			ReportColumn c1 = (ReportColumn)columns.get(1);
			if(!"currency".equals(c1.getFieldKey())) {//不是币别
				Integer i = map2.get("currency");
				ReportColumn ci = (ReportColumn)columns.get(i);
				columns.set(1, ci);
				columns.set(i, c1);
			}
		}
	}
}
