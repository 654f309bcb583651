/*
 * Builds a credit-limit structure report from audited cfm_creditlimit records, summed by
 * organization, bank or currency for a start date and an end date. query picks the dimension from
 * filter_statdim, and each get*Ds method reads start and end credit through getCreditBillDs. That
 * method rebuilds each limit's available amount as of the date from cfm_credituse records and
 * converts amounts to the stat currency and unit. Used amounts are credit less available and
 * change amounts are end less start; getCreditBillRate then adds each row's percentage share of
 * the sumlevel 2 total plus change rates. A null start dataset, produced when no start date is
 * given, is read as zero start amounts.
 */
package kd.tmc.mon.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.common.enums.QueryTypeEnum;
import kd.tmc.mon.report.helper.FinReportHelper;
import kd.tmc.mon.report.helper.MonReportHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 授信结构报表数据查询（按组织、银行、币种统计）
 */
public class CreditStructureDataListPlugin extends AbstractTmcTreeReportDataPlugin {
	/**
	 * Base columns read from cfm_creditlimit; getSelFields appends the chosen dimension only when
	 * it is not already a substring of this list, so org, bank and currency append nothing.
	 */
	private static final String CREDITLIMIT_SEL = "id,org,bank,currency,totalamt,avaramt";
	private static final String ORGNAME = "orgname";
	private static final String TOTALAMT = "totalamt";
	private static final String AVARAMT = "avaramt";
	private static final String ROWID = "rowid";
	private static final String BANK = "bank";
	private static final String ORGIDS = "orgids";
	@Override
	public DataSet queryDataSet(ReportQueryParam queryParam) {
		return null;
	}
	/**
	 * Fills paramMap, builds the rows for the chosen dimension, adds subtotal and sum rows through
	 * the inherited addSubRowDataSet and addSumRowDataSet, stamps statcurrency and finishes with
	 * the rate columns. filter_statcurrency must hold a DynamicObject, or reading the stat
	 * currency throws. Any dimension other than org or bank falls to the currency branch.
	 */
	@Override
	public DataSet query(ReportQueryParam queryParam) {
		Map<String,Object> paramMap = transQueryParam(queryParam);
		// Stored on the plugin's own query param first so isNeedOrgTree, which reads
		// filter_statdim from there, sees the chosen dimension; the putAll below then lets the
		// request's custom params replace values from transQueryParam.
		this.getQueryParam().getCustomParam().put("filter_statdim", paramMap.get("filter_statdim"));
		paramMap.putAll(queryParam.getCustomParam());
		paramMap.put(ORGIDS, getQueryOrgIds(queryParam));

		Long statCurrency = (Long) ((DynamicObject) paramMap.get("filter_statcurrency")).getPkValue();
		String statDim = (String) paramMap.get("filter_statdim");
		DataSet bizDs;
		if("org".equals(statDim)) {// 按组织
			bizDs = getCreditOrgDs(paramMap);
			if (bizDs.isEmpty()) {
				return MonReportHelper.createEmptyDs();
			}
			String showType = (String)paramMap.get("filter_showttype");
			if("step".equals(showType)) {// 显示树形
				bizDs = addOrgViewTree(bizDs,paramMap,queryParam);		
			}else {
				// Flat list: each org becomes a top-level leaf whose rowid joins its sumlevel and
				// org id, e.g. sumlevel 0 and org 100 give "0_100".
				bizDs = bizDs.addFields(new String[]{"sumlevel + '_' + org", "'0'", "1", "'0'"}, new String[]{"rowid", "pid", "level", "isgroupnode"});
			}
		}else if("bank".equals(statDim)) {// 按银行
			bizDs = getCreditBankDs(paramMap);
			if (bizDs.isEmpty()) {
				return MonReportHelper.createEmptyDs();
			}
			// The bank builder yields numeric rowid and pid; they become strings, the same type
			// the org branch produces.
			bizDs = bizDs.updateFields(new String[]{"rowid", "pid"}, new String[]{"cast(rowid as String)", "cast(pid as String)"});
		}else {
			bizDs = getCreditCurrencyDs(paramMap);
			if (bizDs.isEmpty()) {
				return MonReportHelper.createEmptyDs();
			}
			bizDs = bizDs.updateFields(new String[]{"rowid", "pid"}, new String[]{"cast(rowid as String)", "cast(pid as String)"});
		}
		bizDs = addSubRowDataSet(bizDs, paramMap);
		bizDs = addSumRowDataSet(bizDs,paramMap);
		bizDs = bizDs.updateField("statcurrency", String.valueOf(statCurrency));
		return reDealResultDataSet(bizDs,queryParam);
	}
	@Override
	public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
		// The final step of query, adding the share and change-rate columns.
		return getCreditBillRate(dataSet);
	}

	/** 各币种汇总 **/
	private DataSet getCreditCurrencyDs(Map<String,Object> queryMap) {
		//期初/期末授信单据
		DataSet startCreditBillDs = getCreditBillDs(queryMap,true);
		// Both reads go through getCreditBillDs, so amounts here are already in the stat currency
		// and unit.
		DataSet endCreditBillDs = getCreditBillDs(queryMap,false);
		//当期无数据
		if(isEmpty(startCreditBillDs,endCreditBillDs))
			return MonReportHelper.createEmptyDs();
		//按币种分组，合计期末授信 期末可用授信
		DataSet creditBillDs = endCreditBillDs.groupBy(new String[]{"currency"})
					.sum(TOTALAMT).sum(AVARAMT)
					.finish()
					.select(new String[]{"currency"
										,TOTALAMT + " creditendamt"
										,AVARAMT + " surplusendamt"});
		//关联期初授信
		if(startCreditBillDs != null) {
			startCreditBillDs = startCreditBillDs.groupBy(new String[]{"currency"})
					.sum(TOTALAMT).sum(AVARAMT).finish()
					.select(new String[]{"currency currency1"
							,TOTALAMT +" creditstartamt"
							,AVARAMT +" surplusstartamt"});
			// The full join keeps currencies found at only one date and turns the missing side
			// into 0, e.g. a currency with end 1000/400 and no start row gives creditstartamt 0,
			// usestartamt 0 and useendamt 600, and later a creditchangeamt of 1000.
			creditBillDs = creditBillDs.fullJoin(startCreditBillDs).on("currency", "currency1")
								.select(new String[]{"case when currency=null then currency1 else currency end currency"
										,"case when creditendamt=null then 0 else creditendamt end creditendamt"
										,"case when surplusendamt=null then 0 else surplusendamt end surplusendamt"
										,"case when creditstartamt=null then 0 else creditstartamt-surplusstartamt end usestartamt"
										,"case when creditstartamt=null then 0 else creditstartamt end creditstartamt"
										,"case when creditendamt=null then 0 else creditendamt-surplusendamt end useendamt"
										,"case when surplusstartamt=null then 0 else surplusstartamt end surplusstartamt"})
								.finish();
			
		}else {
			// With no start date, the start amounts are 0; the end usage is credit less surplus.
			creditBillDs = creditBillDs.addField("0", "creditstartamt")
					.addField("0", "surplusstartamt")
					.addField("0", "usestartamt")
					.addField("creditendamt-surplusendamt", "useendamt");
		}
		//树形处理
		DataSet result = creditBillDs.groupBy(new String[]{"currency"})
				.sum("creditendamt")
				.sum("surplusendamt")
				.sum("creditstartamt")
				.sum("surplusstartamt")
				.sum("useendamt")
				.sum("usestartamt")
				.finish()
				.addField("currency", ROWID)
				.addField("0", "pid")
				.addField("'0'", "isgroupnode")
				.addField("1", "level")
				.addField("creditendamt-creditstartamt", "creditchangeamt")
				.addField("surplusendamt-surplusstartamt", "surpluschangeamt")
				.addField("useendamt-usestartamt", "usechangeamt");
		//转换名称
		Set<Long> currencyIds = getFieldVals(result,"currency");
		// The ids come from the currency column, which also serves as rowid; with none there is
		// nothing to name.
		if(currencyIds.isEmpty())
			return MonReportHelper.createEmptyDs();
		DataSet currencyDs = QueryServiceHelper.queryDataSet("curreny", "bd_currency",null
				,new QFilter[] {new QFilter("id", QCP.in, currencyIds)},null);
		Long statCurrency = (Long) ((DynamicObject) queryMap.get("filter_statcurrency")).getPkValue();
		// Driven from bd_currency, so only currencies found there are kept and each takes its name
		// as orgname; the inherited sumField column is set to 0.
		result = currencyDs.leftJoin(result).on("id", ROWID)
							.select(new String[] {"name orgname"}, result.getRowMeta().getFieldNames())
							.finish()
							.addField(String.valueOf(statCurrency),"statcurrency")
							.addField("0", sumField);
		return result;
	}

	/**组装银行维度树**/
	private DataSet getCreditBankDs(Map<String,Object> queryMap) {
		//期初/期末授信单据
		DataSet startCreditBillDs = getCreditBillDs(queryMap,true);
		DataSet endCreditBillDs = getCreditBillDs(queryMap,false);
		//如果没有授信数据，直接返回
		if(isEmpty(startCreditBillDs,endCreditBillDs))
			return MonReportHelper.createEmptyDs();
		//按银行分组，合计期末授信 期末可用授信
		DataSet endCreditBankDs = endCreditBillDs.groupBy(new String[]{BANK})
					.sum(TOTALAMT).sum(AVARAMT).finish();
		// Nodes are built from banks in both the end rows and the raw start rows, so a bank with
		// credit only at the start still gets a node.
		DataSet bankTree = createBankTree(endCreditBankDs,startCreditBillDs);
		if(startCreditBillDs != null) {
			DataSet startCreditBankDs = startCreditBillDs.groupBy(new String[]{BANK})
												.sum(TOTALAMT).sum(AVARAMT).finish();
			// Category nodes match no bank and get null amounts, which updateBankFields turns into
			// 0; the tree's name column is renamed orgname here.
			bankTree = bankTree.leftJoin(startCreditBankDs).on(ROWID, BANK)
								.select(new String[]{ROWID,"name orgname","pid","isgroupnode","level"
										,TOTALAMT +" creditstartamt"
										,AVARAMT +" surplusstartamt"})
								.finish();
		}else {
			// Without a start date, name is copied to orgname so the end join below can select it
			// under that name.
			bankTree = bankTree.addField("0", "creditstartamt")
					.addField("0", "surplusstartamt")
					.addField("name", ORGNAME);
		}
		// End amounts attach the same way; currency is the constant 0 on every row.
		bankTree = bankTree.leftJoin(endCreditBankDs).on(ROWID, BANK)
					.select(new String[]{ROWID,"orgname","pid","isgroupnode","level",
							"creditstartamt",
							"surplusstartamt",
							TOTALAMT + " creditendamt",
							AVARAMT + " surplusendamt",
							"0 currency"})
					.finish();
		return updateBankFields(queryMap,bankTree);
	}

	/**
	 * Org rows are grouped by org and orgname. The join starts from the end rows, so an org with
	 * credit only at the start date gets no row, while the currency dimension's full join keeps
	 * such rows.
	 */
	private DataSet getCreditOrgDs(Map<String,Object> queryMap) {
		//期初/期末授信单据
		DataSet startCreditBillDs = getCreditBillDs(queryMap,true);
		DataSet endCreditBillDs = getCreditBillDs(queryMap,false);
		//如果没有授信数据，产生空数据
		if(isEmpty(startCreditBillDs,endCreditBillDs))
			return MonReportHelper.createEmptyDs();
		//按组织维度汇总本期期末的dataset
		DataSet endCreditOrgDs = endCreditBillDs
						.groupBy(new String[]{"org","orgname"})
						.sum(TOTALAMT,"creditendamt")
						.sum(AVARAMT,"surplusendamt").finish();
		//和起初的合并起来
		if(startCreditBillDs != null) {
			//期初的按照组织汇总
			DataSet startCreditOrgDs = startCreditBillDs
										.groupBy(new String[]{"org"})
										.sum(TOTALAMT).sum(AVARAMT)
										.finish();
			//合并
			endCreditOrgDs = endCreditOrgDs
					.leftJoin(startCreditOrgDs)
					.on("org", "org")
					.select(new String[]{"org","orgname"
											,TOTALAMT +" creditstartamt"
											,AVARAMT +" surplusstartamt"
											,"creditendamt"
											,"surplusendamt"
											,"0 currency"
										})
					.finish();
		}else {
			// No start date: start amounts are the constant 0.
			endCreditOrgDs = endCreditOrgDs.addField("0", "creditstartamt")
					.addField("0", "surplusstartamt");
		}
		return updateAmtFields(queryMap,endCreditOrgDs);
	}

	/**
	 * Splits off rows with sumlevel 2 as the total; if there are none, the other rows are returned
	 * with no rate columns.
	 */
	private DataSet getCreditBillRate(DataSet billDataTreeDs){
		DataSet[] dataSets = billDataTreeDs.splitByFilter(new String[]{"sumlevel = 2"}, true);
		DataSet totalAmtds = dataSets[0];
		if(totalAmtds.isEmpty()){
			return dataSets[1];
		}
		// Reads the first total row from a copy, leaving totalAmtds intact for the union. Each
		// share is field*100/total, e.g. creditendamt 500 against a total of 2500 gives 20. Change
		// rates divide by the row's own start amount, e.g. creditchangeamt 200 over creditstartamt
		// 800 gives 25, and are 0.00 when that start is 0. Total rows are placed after the rest.
		Row row = totalAmtds.copy().next();
		billDataTreeDs = dataSets[1].union(totalAmtds).select(new String[]{ROWID,"pid","isgroupnode","level", ORGNAME
				,"creditstartamt",converfield("creditstartamt","creditstartrate", row.getBigDecimal("creditstartamt")),"surplusstartamt",converfield("surplusstartamt","surplusstartrate",row.getBigDecimal("surplusstartamt"))
				,"usestartamt",converfield("usestartamt","usestartrate", row.getBigDecimal("usestartamt"))
				,"creditendamt",converfield("creditendamt","creditendrate",row.getBigDecimal("creditendamt")),"surplusendamt",converfield("surplusendamt","surplusendrate",row.getBigDecimal("surplusendamt"))
				,"useendamt",converfield("useendamt","useendrate",row.getBigDecimal("useendamt"))
				,"creditchangeamt","surpluschangeamt","usechangeamt"
				,"case when creditstartamt=0 then 0.00 else creditchangeamt*100/creditstartamt end creditchangerate"
				,"case when surplusstartamt=0 then 0.00 else surpluschangeamt*100/surplusstartamt end surpluschangerate"
				,"case when usestartamt=0 then 0.00 else usechangeamt*100/usestartamt end usechangerate"

				,"statcurrency","sumlevel","1 subsort"});
		return upateRateFormat(billDataTreeDs);
	}
	/**
	 * toPlainString keeps exponent notation such as 2.5E+3 out of the generated expression.
	 */
	private String converfield(String field,String fieldRate,BigDecimal total){
		// A null or zero total, such as 0.00, gives a constant 0.0 rate
		// instead of a division. Otherwise the total is pasted in as a literal, e.g. 2500.00 gives
		// "creditendamt*100/2500.00 creditendrate".
		if(null != total && total.compareTo(BigDecimal.ZERO) != 0){
			return field+"*100/" + total.toPlainString()+" "+fieldRate;
		}

		return "0.0 " +fieldRate;
	}
	/**
	 * Each of the nine rate columns that equals 0, whether the constant 0.0 from converfield or a
	 * computed zero, is rewritten as the literal 0.00.
	 */
	private DataSet upateRateFormat(DataSet result){
		return result.updateField("creditstartrate","case when creditstartrate=0 then 0.00 else creditstartrate end")
				.updateField("surplusstartrate","case when surplusstartrate=0 then 0.00 else surplusstartrate end")
				.updateField("creditendrate","case when creditendrate=0 then 0.00 else creditendrate end")
				.updateField("surplusendrate","case when surplusendrate=0 then 0.00 else surplusendrate end")
				.updateField("creditchangerate","case when creditchangerate=0 then 0.00 else creditchangerate end")
				.updateField("surpluschangerate","case when surpluschangerate=0 then 0.00 else surpluschangerate end")
				.updateField("usestartrate","case when usestartrate=0 then 0.00 else usestartrate end")
				.updateField("useendrate","case when useendrate=0 then 0.00 else useendrate end")
				.updateField("usechangerate","case when usechangerate=0 then 0.00 else usechangerate end");
	}

	/**组织维度处理账单数据**/
	private DataSet updateAmtFields(Map<String,Object> queryMap,DataSet billDataTreeDs) {
		// Null amounts come from the left join for orgs without start credit. Used amount is
		// credit less available, e.g. start 800/500 and end 1000/400 give usestartamt 300,
		// useendamt 600 and creditchangeamt 200. sumlevel 0 marks detail rows, and the L suffix
		// keeps statcurrency a long.
		Long statCurrency = (Long) ((DynamicObject) queryMap.get("filter_statcurrency")).getPkValue();
		//起初 期末授信额度和可用额度填充null值为0
		DataSet billDataTreeTotalDs = billDataTreeDs
				.updateField("creditstartamt","case when creditstartamt=null then 0 else creditstartamt end")
				.updateField("surplusstartamt","case when surplusstartamt=null then 0 else surplusstartamt end")
				.updateField("creditendamt","case when creditendamt=null then 0 else creditendamt end")
				.updateField("surplusendamt","case when surplusendamt=null then 0 else surplusendamt end")
				.select(new String[]{"org",ORGNAME
						,"creditstartamt"
						,"surplusstartamt"
						,"creditendamt"
						,"surplusendamt"
						,"creditstartamt-surplusstartamt usestartamt"
						,"creditendamt-surplusendamt useendamt"
						,"0 usechangeamt"
						,statCurrency +"L statcurrency"
						,"0 sumlevel"
						,"creditendamt-creditstartamt creditchangeamt"
						,"surplusendamt-surplusstartamt surpluschangeamt"
				});

		// usechangeamt is set in a separate step from the useendamt and usestartamt columns the
		// select has just produced; 600 - 300 gives 300.
		billDataTreeTotalDs = billDataTreeTotalDs.updateField("usechangeamt", "useendamt-usestartamt");
		return billDataTreeTotalDs;
	}

	/**银行维度处理**/
	private DataSet updateBankFields(Map<String,Object> queryMap,DataSet billDataTreeDs) {
		// Same derivation as updateAmtFields, but rows keep rowid, pid, isgroupnode and level for
		// the bank tree; the inherited getSumDataSetByLevel then gets the nine getSumFields
		// columns plus orgname,statcurrency to set the parent rows.
		Long statCurrency = (Long) ((DynamicObject) queryMap.get("filter_statcurrency")).getPkValue();
		//起初 期末授信额度和可用额度填充null值为0
		DataSet billDataTreeTotalDs = billDataTreeDs
				.updateField("creditstartamt","case when creditstartamt=null then 0 else creditstartamt end")
				.updateField("surplusstartamt","case when surplusstartamt=null then 0 else surplusstartamt end")
				.updateField("creditendamt","case when creditendamt=null then 0 else creditendamt end")
				.updateField("surplusendamt","case when surplusendamt=null then 0 else surplusendamt end")
				.select(new String[]{ROWID,"pid","isgroupnode","level",ORGNAME
						,"creditstartamt"
						,"surplusstartamt"
						,"creditendamt"
						,"surplusendamt"
						,"creditstartamt-surplusstartamt usestartamt"
						,"creditendamt-surplusendamt useendamt"
						,"0 usechangeamt"
						,statCurrency +"L statcurrency"
						,"0 sumlevel"
						,"creditendamt-creditstartamt creditchangeamt"
						,"surplusendamt-surplusstartamt surpluschangeamt"
				});

		// 统计使用额
		billDataTreeTotalDs = billDataTreeTotalDs.updateField("usechangeamt", "useendamt-usestartamt");
		// 设置父级的数据
		billDataTreeTotalDs = getSumDataSetByLevel(billDataTreeTotalDs,getSumFields(),"orgname,statcurrency");
		return billDataTreeTotalDs;
	}



	/**
	 * Returns level 2 leaf rows for banks plus rows for their parent nodes.
	 */
	private DataSet createBankTree(DataSet endCreditBankDs,DataSet startCreditBillDs) {
		//银行id
		Set<Long> bankIds = new HashSet<>();
		// getFieldVals gives an empty set for a null start dataset, so no start date adds no ids.
		bankIds.addAll(getFieldVals(endCreditBankDs,BANK));
		bankIds.addAll(getFieldVals(startCreditBillDs,BANK));
		//获取银行表以及银行类别 bank_cate
		DataSet finOrgDs = QueryServiceHelper.queryDataSet("getBdFinorgInfo", "bd_finorginfo"
				,"id, name,"
				+ "case when finorgtype.type='0' then bank_cate else finorgtype end pid, "
				+ "case when finorgtype.type='0' then '2' else '1' end type, "
				+ "'0' isgroupnode, "
				+ "2 level"
				,new QFilter[] {new QFilter("id", QCP.in, bankIds)},null)
				.addField("id", ROWID);

		// Bank rows whose finorgtype.type is '0' hang under their bank_cate with type '2'; others
		// hang under their finorgtype with type '1'. Each pid goes to bankTypes or notBankTypes,
		// and the parents are read from bd_bankcgsetting or bd_finorgtype.
		Set<Long> bankTypes = new HashSet<>();
		Set<Long> notBankTypes = new HashSet<>();
		// Iterates a copy so finOrgDs can still be selected and unioned afterwards.
		finOrgDs.copy().forEach(o->{
			String type = o.getString("type");
			if("2".equals(type)) {
				bankTypes.add(o.getLong("pid"));
			}else{
				notBankTypes.add(o.getLong("pid"));
			}
		});
		// Drops the type column once it has served the split.
		finOrgDs = finOrgDs.select(new String[]{"id", "name", "pid", ROWID, "isgroupnode", "level"});
		DataSet finorgTypeDs = FinReportHelper.getBaseDataDs(notBankTypes, "bd_finorgtype");
		DataSet bankTypeDs = FinReportHelper.getBaseDataDs(bankTypes, "bd_bankcgsetting");
		return finOrgDs.union(finorgTypeDs).union(bankTypeDs);
	}

	/**
	 * Returns null for the start side when filter_startdate is empty. Otherwise reads limits whose
	 * startdate is on or before the date and adds returnamt to avaramt, giving what was available
	 * at that date. E.g. avaramt 400 now, 100 drawn after the date and 50 returned after it from
	 * an earlier draw give returnamt 50 and avaramt 450.
	 */
	private DataSet getCreditBillDs(Map<String, Object> queryMap,boolean isStart) {
		QFilter qfilter = getQfilter(queryMap);
		Date startDate = (Date) queryMap.get("filter_startdate");
		if(isStart && EmptyUtil.isEmpty(startDate))
			return null;
		Date endDate = (Date) queryMap.get("filter_enddate");
		qfilter.and("startdate", QCP.less_equals, isStart ? startDate : endDate); //查询起始时间之前已生效的授信单
		String selFields = getSelFields(queryMap);

		DataSet creditOrgDs = QueryServiceHelper.queryDataSet("getCreditOrgDs",
				"cfm_creditlimit", selFields + ", org.name orgname"
				, new QFilter[] { qfilter }, null);
		//查询结束日期之前的投放
		DataSet creditReturnDs = getCreditReturnDs(creditOrgDs.copy(),isStart ? startDate : endDate);
		// orgname joins the list only now, after the query used its own org.name alias, so the
		// join select keeps it.
		selFields += ",orgname";
		// Limits with no matching credit-use rows get a null creditlimit and keep avaramt
		// unchanged.
		creditOrgDs = creditOrgDs.leftJoin(creditReturnDs).on("id","creditlimit")
				.select(selFields.split(","), new String[]{"creditlimit", "returnamt"})
				.finish()
				.updateField(AVARAMT, "case when creditlimit!=null then avaramt+returnamt else avaramt end");
		// Conversion comes after the adjustment, so returnamt is added in the limit's own
		// currency.
		return convertRateUnit(creditOrgDs, queryMap,isStart);
	}

	/**
	 * Sums per creditlimit the negated amount of each return entry dated after the date on draws
	 * created by then, plus realamt of draws created after it. Only audited cfm_credituse bills
	 * for the given limit ids count.
	 */
	private DataSet getCreditReturnDs(DataSet creditOrgDs,Date date) {
		Set<Long> creditLimitIds = getFieldVals(creditOrgDs,"id");
		Date endDate = DateUtils.getDataFormat(date,false);
		//取结束日之后收回的金额
		DataSet creditReturnDs = QueryServiceHelper.queryDataSet("getCreditReturnDs", "cfm_credituse",
				"creditlimit,returnentry.e_amount amount",
				new QFilter[]{
						new QFilter("billstatus",QCP.equals,BillStatusEnum.AUDIT.getValue()),//审核状态
						new QFilter("creditlimit",QCP.in,creditLimitIds),//授信额度id是当前页的单据
						new QFilter("returnamt",QCP.large_than,0),//如果没有返回金额，都不会查到这笔收回单
						new QFilter("createtime",QCP.less_equals,endDate),//投放日不能晚于结束日
						new QFilter("returnentry.e_returntime",QCP.large_than,endDate)//投放记录中的收回日是在结束日之后的
				},null)
				.updateField("amount", "-amount");
		//结束日之后投放的使用金额
		DataSet creditUseDs = QueryServiceHelper.queryDataSet("getCreditReturnDs_creditUseDs",
				"cfm_credituse",
				"creditlimit,realamt amount",
				new QFilter[]{
						new QFilter("billstatus",QCP.equals,BillStatusEnum.AUDIT.getValue()),//审核状态
						new QFilter("creditlimit",QCP.in,creditLimitIds),//授信额度id是当前页的单据
						new QFilter("amount",QCP.large_than,0),//使用金额大于0
						new QFilter("createtime",QCP.large_than,endDate)//投放日晚于结束日
				},null);

		creditReturnDs = creditReturnDs.union(creditUseDs);
		return creditReturnDs.groupBy(new String[] {"creditlimit"})
				.sum("amount","returnamt").finish();
	}
	/*** 查询需要的字段**/
	private String getSelFields(Map<String,Object> queryMap) {
		String statDim = (String)queryMap.get("filter_statdim");//统计维度
		String selectFields = CREDITLIMIT_SEL;
		if(!selectFields.contains(statDim)) {
			selectFields = selectFields + ","+statDim;
		}
		return selectFields;
	}
	/*** 获取查询过滤条件*/
	private QFilter getQfilter(Map<String,Object> queryMap) {
		// The list query stores from getQueryOrgIds.
		List<Long> orgIds = (List<Long>) queryMap.get("orgids");
		String bankType = (String) queryMap.get("filter_banktype");//银企类型
		// filter_banktype "bank" reads banks from filter_bank and matches the FINORG bank type;
		// any other value uses filter_bankorg and ORG.
		String bankProp = "bank".equals(bankType) ? "filter_bank" : "filter_bankorg";
		String type = "bank".equals(bankType) ? CreditFinTypeEnum.FINORG.getValue() : CreditFinTypeEnum.ORG.getValue();
		DynamicObjectCollection banks = (DynamicObjectCollection) queryMap.get(bankProp);//银行
		DynamicObjectCollection currencys = (DynamicObjectCollection) queryMap.get("filter_currency");//币种
		// filter_close must be present, as unboxing a null Boolean throws; when false only limits
		// with isclose '0' are kept.
		boolean isClose = (Boolean) queryMap.get("filter_close");//已关闭
		QFilter filter = new QFilter("org",QCP.in,orgIds)
				.and("status",QCP.equals, BillStatusEnum.AUDIT.getValue())
				.and("banktype",QCP.equals,type);

		// Bank and currency conditions are added only when something is selected; an empty
		// selection means all.
		if(EmptyUtil.isNoEmpty(banks)) {
			Set<Object> bankId = banks.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
			filter.and(BANK,QCP.in,bankId);
		}
		if(EmptyUtil.isNoEmpty(currencys)) {
			Set<Object> currencyIds = currencys.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
			filter.and("currency",QCP.in,currencyIds);
		}
		if(!isClose) {
			filter.and("isclose",QCP.equals,"0");
		}

		return filter;
	}

	/***金额单位转换**/
	private DataSet convertRateUnit(DataSet ds,Map<String,Object> queryMap,boolean isStart) {
		// unit is the divisor from MonReportHelper.getUnit; org must be a numeric string, since it
		// is parsed as Long.
		String unit = MonReportHelper.getUnit((String) queryMap.get("filter_currencyunit"));
		Date startDate = (Date) queryMap.get("filter_startdate");
		Date endDate = (Date) queryMap.get("filter_enddate");
		String org = (String) queryMap.get("org");
		Long statCurrency = (Long) ((DynamicObject) queryMap.get("filter_statcurrency")).getPkValue();
		//查询币种汇率
		List<Long> currencyIdList = new ArrayList<Long>(10);
		// One id per row, duplicates included.
		ds.copy().iterator().forEachRemaining(v->currencyIdList.add(v.getLong("currency")));
		String queryWay = (String) queryMap.get("filter_queryway");
		// Rates are taken on the start or end date; the last flag is true when filter_queryway is
		// not an org view.
		DataSet rateDs = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList
				,statCurrency, Long.parseLong(org),isStart ? startDate :endDate,!QueryTypeEnum.isOrgview(queryWay));
		// Each amount becomes amount*rate/unit, e.g. totalamt 1000 at rate 7 with a unit of 10000
		// gives 0.7.
		return ds.leftJoin(rateDs).on("currency", "tarcurrency")
				.select(ds.getRowMeta().getFieldNames(),new String[]{"rate"})
				.finish()
				.updateField(TOTALAMT,String.format("totalamt*rate/%s", unit))
				.updateField(AVARAMT,String.format("avaramt*rate/%s", unit));
	}

	/**
	 * The nine amount columns that sumAmountFields reports and updateBankFields passes for parent
	 * rows.
	 */
	private List<String> getSumFields(){
		List<String> sumFields = new ArrayList<>();
		sumFields.add("creditstartamt");
		sumFields.add("creditendamt");
		sumFields.add("surplusstartamt");
		sumFields.add("surplusendamt");
		sumFields.add("creditchangeamt");
		sumFields.add("surpluschangeamt");
		sumFields.add("usestartamt");
		sumFields.add("useendamt");
		sumFields.add("usechangeamt");
		return sumFields;
	}

	/**
	 * 获取字段id集合
	 */
	public static Set<Long> getFieldVals(DataSet ds,String field){
		Set<Long> fieldVal = new HashSet<>();//存放字段值
		// Empty set for a null or empty dataset; otherwise a copy is read so the caller's dataset
		// stays usable, and repeated ids collapse.
		if(ds == null || ds.isEmpty()) {
			return fieldVal;
		}
		ds.copy().forEach(o ->fieldVal.add(o.getLong(field)));

		return fieldVal;
	}

	/**
	 * True only when neither date has rows; a null start counts as empty.
	 */
	private boolean isEmpty(DataSet startCreditBillDs,DataSet endCreditBillDs) {
		return (startCreditBillDs == null || startCreditBillDs.isEmpty())
				&&(endCreditBillDs == null || endCreditBillDs.isEmpty());
	}

	@Override
	protected boolean isNeedOrgTree() {
		// Reads the value query stores at its start, so only the org dimension asks for an org
		// tree.
		String statdim = (String) this.getQueryParam().getCustomParam().get("filter_statdim");
		return "org".equals(statdim);
	}

	@Override
	protected boolean isOrgNeedAddRootNode() {
		// The org tree gets a root node.
		return true;
	}

	@Override
	protected List<String> orinalAmountField() {
		// No original-currency amount columns, since convertRateUnit turns every amount into the
		// stat currency.
		return Collections.emptyList();
	}

	@Override
	public List<String> sumAmountFields() {
		return getSumFields();
	}

	@Override
	public Pair<String, String> getBizAndReportOrgProp() {
		// Business org column org and its display column orgname.
		return Pair.of("org", ORGNAME);
	}
}
