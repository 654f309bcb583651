/*
 * Builds a financing-product summary report. Loan, syndicated-loan and bond bills up to a cutoff
 * date are reduced by their repayments to balances. The balances are converted to a statistics
 * currency and unit, then pivoted so each product row carries one column per region plus a row
 * total and a percentage share. queryDataSet drives the flow through queryBalanceDs, which calls
 * queryLoanBillDs, getLoanBillIds and queryRepaymentDs in turn. queryDataSet also fills the
 * regionsList field that sumAmountFields reads, so it must run first.
 */
package kd.tmc.mon.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.report.helper.MonReportHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 融资产品汇总表插件
 */
public class FinProdutSumDataListPlugin extends AbstractTmcTreeReportDataPlugin {
	/**
	 * Ordinary loans keep the whole drawn amount, so their share rate is the constant 1.
	 */
	private static final String LONA_FIELDS = "id as loanbillid, finproduct.id finproductid, finproduct.name as finproductname,finproduct.finsource as finsource, region, drawamount, currency, 1 rate";

	/**
	 * Gives one row per syndicate entry: the entry share becomes drawamount, and rate is that
	 * share over the bill's draw, later used to scale repayments. All three field lists alias the
	 * same eight columns so their results can be unioned.
	 */
	private static final String SL_FIELDS = "id as loanbillid, finproduct.id finproductid, finproduct.name as finproductname,finproduct.finsource as finsource, region, banksyndicate_entry.e_shareamount drawamount, currency, banksyndicate_entry.e_shareamount/drawamount rate";

	private static final String BOND_FIELDS = "id as loanbillid, finproduct.id finproductid, finproduct.name as finproductname,finproduct.finsource as finsource, region, investor_entry.e_investamount drawamount, currency, investor_entry.e_investamount/drawamount rate";

	/**
	 * Pivot column names built as "p_" plus the lowercased region code; set by queryDataSet and
	 * read by sumAmountFields.
	 */
	private List<String> regionsList;

	@Override
	public DataSet queryDataSet(ReportQueryParam queryParam) {
		Map<String, Object> paramMap = transQueryParam(queryParam);
		//将统计维度放入自定义参数中
		getQueryParam().getCustomParam().put("filter_statdim", paramMap.get("filter_statdim"));
		paramMap.putAll(queryParam.getCustomParam());
		String regionRange = (String) paramMap.get("filter_region");
		// Example: "R1,r2," yields p_r1 and p_r2, and empty pieces are skipped.
		String[] regions = regionRange.split(",");
		regionsList = new ArrayList<>(10);
		for (String reg : regions) {
			if(EmptyUtil.isNoEmpty(reg)) {
				// The "p_" prefix matches the pivot prefix at the column step; changeRegion maps the
				// entry to its column, as the balance query maps the region values.
				regionsList.add("p_" + reg.toLowerCase());
			}
		}
		DataSet finbalDs = queryBalanceDs(queryParam); // finsource, finproductid, finproductname, balance, region, currency;
		// When no bill keeps a nonzero balance, a one-column placeholder is returned and the pivot
		// and ratio steps are skipped.
		if (finbalDs.isEmpty()) {
			return getEmptyDataSet();
		}
		//币种和币种单位修改值
		long tarCurrencyId = ((DynamicObject) paramMap.get("filter_statcurrency")).getLong("id");
		String unit = (String) paramMap.get("filter_currencyunit");
		finbalDs = addExchangeRateAndCurrencyUnit(finbalDs, paramMap);
		// The region columns and the row total are divided by the same unit further down, after
		// the ratio is taken.
		finbalDs = finbalDs.updateField("balance", String.format("balance_report * %s", unit));
		// After conversion, rows that differed only by currency collapse, so each product and
		// region has one row before the pivot.
		finbalDs = finbalDs.groupBy(new String[] { "finsource", "finproductid", "finproductname", "region" })
				.sum("balance", "count")
				.finish();

		finbalDs = ChangeRowToColDataSet(finbalDs, "region", "finsource, finproductid,finproductname", "p_");
		// 如果缺少地域列，加0列
		List<String> fieldsNames = Arrays.asList(finbalDs.getRowMeta().getFieldNames());
		// Every requested region gets a column even when no bill fell into it, so the report's
		// columns follow the region filter.
		for (String region : regionsList) {
			region = changeRegion(region);
			//r1对应3583，r2对应3584，其余对应3585
			if(!fieldsNames.contains(region)) {
				finbalDs = finbalDs.addField("0", region);
			}
		}
		// 行合计，地域列相加
		String exp = fieldsNames.stream().filter(s -> s.startsWith("p_"))
				.collect(Collectors.joining("+"));
		finbalDs = finbalDs.addField(exp, "rowsumamt");
		// 列合计，用于计算占比
		DataSet totalAmtDs = finbalDs.copy().groupBy().sum("rowsumamt").finish();
		if (!totalAmtDs.isEmpty()) {
			BigDecimal totalAmt = totalAmtDs.iterator().next().getBigDecimal("rowsumamt");
			// 根据合计数的行计算占比
			if(BigDecimal.ZERO.compareTo(totalAmt) == 0) {
				finbalDs = finbalDs.addField("0", "ratio");
			}
			else {
				// Example: row totals of 30 and 70 give a total of 100 and ratios of 30 and 70.
				finbalDs = finbalDs.addField(String.format("(rowsumamt/%s)*100", totalAmt.toPlainString()),
						"ratio");
			}

		}
		// 地域列及行合计金额按币种单位换算
		String[] changeFields = Arrays.stream(finbalDs.getRowMeta().getFieldNames())
				.filter(f -> f.startsWith("p_") || "rowsumamt".equals(f)).toArray(String[]::new);
		finbalDs = finbalDs.updateFields(changeFields,
				Arrays.stream(changeFields)
						.map(f -> String.format(f + " / %s", unit))
						.toArray(String[]::new));
		// 将行合计作为余额，并设置统计币种
		return finbalDs.addFields(new String[] { "rowsumamt", tarCurrencyId + "L" },
				new String[] { "balance", "currency" });
	}

	/**
	 * Must stay in step with the case expression in queryBalanceDs, which maps raw region values
	 * to the same three codes.
	 */
	private String changeRegion(String region) {
		// 将r1改为3583，r2改为3584，其余改为3585
		if("p_r1".equals(region)) {
			return "p_3583";
		}
		else if("p_r2".equals(region)) {
			return "p_3584";
		}
		else {
			return "p_3585";
		}
	}

	private DataSet getEmptyDataSet() {
		return Algo.create("EmptyDataSet")
				.createDataSetBuilder(new RowMeta(new String[] { "empty" }, new DataType[] { DataType.StringType }))
				.build();
	}

	private DataSet queryBalanceDs(ReportQueryParam queryParam) {
		Map<String,Object> paramMap = transQueryParam(queryParam);
		DataSet loanDs = queryLoanBillDs(queryParam);

		List<Long> loanBillIds = getLoanBillIds(loanDs);

		DataSet repayDs = queryRepaymentDs(loanBillIds, paramMap);
		RowMeta rm = loanDs.getRowMeta();

		// The left join keeps bills that have no repayment; their repayamount is then null.
		DataSet finbalDs = loanDs.leftJoin(repayDs).on("loanbillid", "loanbillid")
				.select(rm.getFieldNames(),new String[]{"repayamount"}).finish();

		// 余额 = 放款金额 - 还款金额 * 份额比例
		finbalDs = finbalDs.select("case when lower(region) = 'r1' then '3583' when lower(region) = 'r2' then '3584' else '3585' end as region, finsource, finproductid, finproductname ,currency, case when repayamount is null then drawamount else drawamount-repayamount*rate end as balance");
		// 汇总
		finbalDs = finbalDs
				.groupBy(new String[] { "finsource", "finproductid", "finproductname", "region", "currency" })
				.sum("balance", "balance")
				.finish();
		// 过滤掉还款后，金额为0的数据
		finbalDs = finbalDs.filter("balance != 0");
		return finbalDs;
	}

	private DataSet queryLoanBillDs(ReportQueryParam queryParam) {
		Map<String, Object> paramMap = transQueryParam(queryParam);
		List<Long> orgIds = getQueryOrgIds(queryParam);
		String regionRange = (String) paramMap.get("filter_region");
		String[] regions = regionRange.split(",");

		QFilter loanQF = new QFilter("org.id", "in", orgIds);
		loanQF.and(new QFilter("finproduct.id", ">", 0L));
		loanQF.and(new QFilter("billstatus", "=", "C"));
		loanQF.and(new QFilter("confirmstatus", "=", "yetconfirm"));
		// The base filter built so far is shared by all three bill queries below.
		loanQF.and("region", "in", regions);
		// 融资产品过滤
		DynamicObjectCollection finproducts = (DynamicObjectCollection) paramMap.get("filter_finproduct");
		if (EmptyUtil.isNoEmpty(finproducts)) {
			List<Long> finproductIds = finproducts.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
			loanQF.and(new QFilter("finproduct.id", "in", finproductIds));
		}
		Date cutoffDate = (Date) paramMap.get("filter_cutoffdate");
		// 放款日期
		loanQF.and(new QFilter("bizdate", "<=", cutoffDate));
		String creditorTypes = (String) paramMap.get("filter_creditortype");

		// 一般放款
		QFilter loanFilter = MonReportHelper.getCreditortypeFilter(loanQF.copy(), creditorTypes, "");
		DataSet loanDs = QueryServiceHelper.queryDataSet("queryloan", "cfm_loanbill", LONA_FIELDS,
				new QFilter[] {loanQF, loanFilter}, null);
		// 银团贷款
		QFilter slFilter = MonReportHelper.getCreditortypeFilter(loanQF.copy(), creditorTypes, "sl");
		DataSet slLoanDs = QueryServiceHelper.queryDataSet("queryloansl", "cfm_loanbill", SL_FIELDS,
				new QFilter[] {loanQF, slFilter}, null);
		// 债券
		QFilter bondFilter = MonReportHelper.getCreditortypeFilter(loanQF.copy(), creditorTypes, "bond");
		DataSet bondLoanDs = QueryServiceHelper.queryDataSet("queryloanbond", "cfm_loanbill_bond", BOND_FIELDS,
				new QFilter[] {loanQF, bondFilter}, null);
		return loanDs.union(slLoanDs).union(bondLoanDs);
	}

	/**
	 *  收集放款单id
	 */
	private List<Long> getLoanBillIds(DataSet loanDs) {
		List<Long> ids = new ArrayList<>(10);
		// Iterates a copy so loanDs is still available for the join in queryBalanceDs; syndicate
		// and bond bills can repeat an id, one per entry.
		for (Row row : loanDs.copy()) {
			ids.add(row.getLong("loanbillid"));
		}
		return ids;
	}

	private DataSet queryRepaymentDs(List<Long> loanbillIds, Map<String, Object> paramMap) {
		Date cutoffDate = (Date) paramMap.get("filter_cutoffdate");
		QFilter repayQF = new QFilter("bizdate", "<=", cutoffDate);
		repayQF.and(new QFilter("loans.e_loanbill.id", "in", loanbillIds));
		DataSet repayDs = QueryServiceHelper.queryDataSet("queryrepayment", "cfm_repaymentbill", "loans.e_loanbill.id as loanbillid, loans.e_repayamount as repayamount",
				repayQF.toArray(), null);
		// Summing per loan bill gives at most one repayment row per bill, so the later join does
		// not multiply loan rows.
		repayDs = repayDs.groupBy(new String[] {"loanbillid"}).sum("repayamount").finish();
		return repayDs;
	}

	@Override
	protected boolean isNeedOrgTree() {
		return false;
	}

	@Override
	protected List<String> orinalAmountField() {
		return Collections.singletonList("balance");
	}

	@Override
	public List<String> sumAmountFields() {
		List<String> sumFields = new ArrayList<>(4);
		sumFields.add("balance");
		sumFields.add("ratio");
		for (String region : regionsList) {
			sumFields.add(changeRegion(region));
		}
		// Several regions map to p_3585, so distinct removes repeats; regionsList is null until
		// queryDataSet has run.
		return sumFields.stream().distinct().collect(Collectors.toList());
	}

	@Override
	public Pair<String, String> getBizAndReportOrgProp() {
		// The pair names the product id and name fields for the base report class.
		return Pair.of("finproductid", "finproductname");
	}

	@Override
	public List<String> groupFields() {
		// Report rows are grouped under their financing source.
		return new ArrayList<>(Collections.singletonList("finsource"));
	}
}
