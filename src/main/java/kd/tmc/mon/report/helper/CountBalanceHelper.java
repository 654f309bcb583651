/*
 * Computes closing balances for bank and cash accounts as platform DataSets, and looks up the
 * accounts and accounting periods those computations take. The journal-based methods sum each
 * org's opening amounts from cas_journalbalance. When a period is given they add the net
 * debit-minus-credit of cas_bankjournal or cas_cashjournal rows booked from the period's begindate
 * up to the query date. The statement-based methods instead sum bei_bankbalance amounts for the
 * query date alone. Every balance method puts one grand total, joined with radixStr, into a
 * constant "balance" column on all its rows; all methods are static and share no state beyond the
 * logger.
 */
package kd.tmc.mon.report.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.report.form.funddaily.dao.QueryParam;

/**
 * 计算期末余额公共类
 */
public class CountBalanceHelper {
	/**
	 * Records exceptions caught inside the journal-based methods, which then hand back null
	 * instead of rethrowing.
	 */
	private static final Log LOGGER = LogFactory.getLog(CountBalanceHelper.class);
	/**
	 * 获取银行账户期末余额
	 * @param queryParam 查询参数QueryParam
	 */
	public static DataSet getBalanceAmount(QueryParam queryParam){
		// Reads all inputs up front. period decides whether journal movements are added.
		// openOrgIds is optional and, when non-empty, narrows both queries by the bank of each
		// account.
		DynamicObject period = queryParam.getPeriod();
		Long orgId =  queryParam.getOrgId();
		Object currencyId = queryParam.getCurrencyId();
		Date endDate = queryParam.getDate();
		List<Long> accountIds = queryParam.getAccountIds();
		String radixStr = queryParam.getRadixStr();
		List<Long> openOrgIds = queryParam.getOpenOrgIds();
		// Running grand total over every org group of both the opening sums and the journal
		// movements; it becomes the balance value on every result row.
		BigDecimal bankBalanceAmount = BigDecimal.ZERO;
		// Opening-balance filter: one org, the listed bank accounts, one currency, and rows of
		// type "2". The cash methods use type "1" with accountcash instead.
		QFilter qFilter = new QFilter("org", QCP.equals,  orgId)
				.and(new QFilter("accountbank", QCP.in, accountIds))
				.and(new QFilter("currency", QCP.equals, currencyId))
				.and(new QFilter("type", QCP.equals, "2"));
		// The return value of and is not kept; the extra condition takes effect because
		// QFilter.and adds it to qFilter itself. Null or empty openOrgIds leaves the bank
		// unrestricted.
		if(openOrgIds != null && openOrgIds.size() > 0){
			qFilter.and(new QFilter("accountbank.bank.id", QCP.in, openOrgIds));
		}
		// monthstart is aliased factamt so opening rows and journal rows share column names and
		// can be grouped, summed and joined in the same way.
		DataSet periodDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankjournal", 
				"cas_journalbalance", "id, monthstart as factamt,org as fundorg, org.id as orgid", new QFilter[] { qFilter }, null);
		//日记账余额期初
		DataSet groupPeriodDataSet = periodDataSet.copy().groupBy(new String[] { "fundorg", "orgid" }).sum("factamt").finish();
		// Iterating a copy leaves groupPeriodDataSet unread, since it is read again for hasNext
		// and for the join below. Example: org groups summing to 100 and 50 make the total 150.
		Iterator<Row> periodIterator = groupPeriodDataSet.copy().iterator();
		while (periodIterator.hasNext()) {
			// 累加期末余额
			BigDecimal journalSum = periodIterator.next().getBigDecimal("factamt");
			// dealBigDecimal turns a null group sum into zero, so add never receives null.
			bankBalanceAmount = bankBalanceAmount.add(dealBigDecimal(journalSum));
		}
		DataSet finalJournalDataSet = null;
		DataSet resultDataSet = null;
		try {
			// Without a period only the opening amounts count. With a period, movements from the
			// period's begindate up to the query date are added on top.
			if (EmptyUtil.isNoEmpty(period)) {
				// The upper bound below is strictly less than the day after this formatted date,
				// so rows booked on the query date itself stay included.
				Date date = DateUtils.getDataFormat(endDate, true);
				QFilter qFilter1 = new QFilter("org", QCP.equals,  orgId)
						.and(new QFilter("accountbank", QCP.in, accountIds))
						.and(new QFilter("currency", QCP.equals, currencyId))
						.and(new QFilter("bookdate", QCP.large_equals, period.getDate("begindate")))
						.and(new QFilter("bookdate", QCP.less_than, DateUtils.getNextDay(date, 1)));
				if(openOrgIds != null && openOrgIds.size() > 0){
					qFilter1.and(new QFilter("accountbank.bank.id", QCP.in, openOrgIds));
				}
				// Each row contributes debitamount minus creditamount, so a debit of 30 and a
				// credit of 10 net to 20 for that org.
				DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankjournal", "cas_bankjournal",
		                "org as fundorg, org.id as orgid,debitamount-creditamount as factamt", new QFilter[] { qFilter1 }, null);
		        // 日记账至指定日期余额
		        finalJournalDataSet = balanceRawDataSet.copy().groupBy(new String[] { "fundorg", "orgid" }).sum("factamt").finish();
		        // Continuing the example, opening 150 plus movements of 20 gives a grand total of
		        // 170.
		        Iterator<Row> iterator = finalJournalDataSet.copy().iterator();
		        while (iterator.hasNext()) {
		        	BigDecimal journalSum = iterator.next().getBigDecimal("factamt");
		        	bankBalanceAmount = bankBalanceAmount.add(dealBigDecimal(journalSum));
		        }
		        // The output columns are named by the aliases of the grouped journal set: fundorg,
		        // orgid and factamt.
		        String[] resultBankSelector = Arrays.stream(finalJournalDataSet.copy().getRowMeta().getFields()).map(Field :: getAlias).toArray(String[] :: new);
		        DataSet endDtaSet = null;
		        // When opening rows exist they drive the left join, so orgs with no movements in
		        // the window still appear. When none exist the journal groups drive it, so the
		        // result is not empty merely because no opening row matched.
		        if (groupPeriodDataSet.copy().hasNext()) {
		        	endDtaSet = groupPeriodDataSet.copy().join(finalJournalDataSet.copy(), JoinType.LEFT).on("orgid", "orgid").select(resultBankSelector).finish();
		        } else {	
		        	endDtaSet = finalJournalDataSet.copy().join(groupPeriodDataSet.copy(), JoinType.LEFT).on("orgid", "orgid").select(resultBankSelector).finish();
		        }
		        // The field expression is the total's string form followed by radixStr, e.g. "170"
		        // + radixStr. Every row therefore carries the same grand total, not its own org's
		        // figure.
		        resultDataSet = endDtaSet.copy().addField(bankBalanceAmount + radixStr, "balance");
			}
			else {
				resultDataSet = groupPeriodDataSet.copy().addField(bankBalanceAmount +  radixStr, "balance");
			}
		} catch (Exception e) {
			// Failures inside the journal branch are logged and turn into a null return. The
			// opening query and its summing above sit outside the try, so their exceptions reach
			// the caller.
			LOGGER.error(e);
			return null;
		}
		return resultDataSet;
	}
	
	/**
	 * 获取指定组织与账户组合的期末余额
	 * @param queryParam 查询参数QueryParam
	 */
	public static DataSet bankBalanceAmountOrgAcc(QueryParam queryParam){
		// Same steps as getBalanceAmount, except that both queries match the single id from
		// getAccountId with equals instead of the id list.
		DynamicObject period = queryParam.getPeriod();
		Long orgId =  queryParam.getOrgId();
		Object currencyId = queryParam.getCurrencyId();
		Date endDate = queryParam.getDate();
		String radixStr = queryParam.getRadixStr();
		Long accountId = queryParam.getAccountId();
		List<Long> openOrgIds = queryParam.getOpenOrgIds();
		BigDecimal bankBalanceAmount = BigDecimal.ZERO;
		// Opening rows for exactly one bank account, still restricted to one org, one currency and
		// type "2".
		QFilter qFilter = new QFilter("org", QCP.equals,  orgId)
				.and(new QFilter("accountbank", QCP.equals, accountId))
				.and(new QFilter("currency", QCP.equals, currencyId))
				.and(new QFilter("type", QCP.equals, "2"));
		if(openOrgIds != null && openOrgIds.size() > 0){
			qFilter.and(new QFilter("accountbank.bank.id", QCP.in, openOrgIds));
		}
		DataSet periodDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankjournal", 
				"cas_journalbalance", "id, monthstart as factamt,org as fundorg, org.id as orgid", new QFilter[] { qFilter }, null);
		//日记账余额期初
		DataSet groupPeriodDataSet = periodDataSet.copy().groupBy(new String[] { "fundorg", "orgid" }).sum("factamt").finish();
		Iterator<Row> periodIterator = groupPeriodDataSet.copy().iterator();
		while (periodIterator.hasNext()) {
			// 累加期末余额
			BigDecimal journalSum = periodIterator.next().getBigDecimal("factamt");
			bankBalanceAmount = bankBalanceAmount.add(dealBigDecimal(journalSum));
		}
		DataSet finalJournalDataSet = null;
		DataSet resultDataSet = null;
		try {
			// As in getBalanceAmount, the period only decides whether journal rows from its
			// begindate are added to the opening sum.
			if (EmptyUtil.isNoEmpty(period)) {
				Date date = DateUtils.getDataFormat(endDate, true);
				QFilter qFilter1 = new QFilter("org", QCP.equals,  orgId)
						.and(new QFilter("accountbank", QCP.equals, accountId))
						.and(new QFilter("currency", QCP.equals, currencyId))
						.and(new QFilter("bookdate", QCP.large_equals, period.getDate("begindate")))
						.and(new QFilter("bookdate", QCP.less_than, DateUtils.getNextDay(date, 1)));
				if(openOrgIds != null && openOrgIds.size() > 0){
					qFilter1.and(new QFilter("accountbank.bank.id", QCP.in, openOrgIds));
				}
				// Same net-movement expression as before, limited to the one account and the
				// window ending the day after the formatted query date.
				DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankjournal", "cas_bankjournal",
		                "org as fundorg, org.id as orgid,debitamount-creditamount as factamt", new QFilter[] { qFilter1 }, null);
		        // 日记账至指定日期余额
		        finalJournalDataSet = balanceRawDataSet.copy().groupBy(new String[] { "fundorg", "orgid" }).sum("factamt").finish();
		        Iterator<Row> iterator = finalJournalDataSet.copy().iterator();
		        while (iterator.hasNext()) {
		        	BigDecimal journalSum = iterator.next().getBigDecimal("factamt");
		        	bankBalanceAmount = bankBalanceAmount.add(dealBigDecimal(journalSum));
		        }
		        // The column layout comes from the grouped journal set, so both join directions
		        // below produce the same columns.
		        String[] resultBankSelector = Arrays.stream(finalJournalDataSet.copy().getRowMeta().getFields()).map(Field :: getAlias).toArray(String[] :: new);
		        DataSet endDtaSet = null;
		        if (groupPeriodDataSet.copy().hasNext()) {
		        	endDtaSet = groupPeriodDataSet.copy().join(finalJournalDataSet.copy(), JoinType.LEFT).on("orgid", "orgid").select(resultBankSelector).finish();
		        } else {	
		        	endDtaSet = finalJournalDataSet.copy().join(groupPeriodDataSet.copy(), JoinType.LEFT).on("orgid", "orgid").select(resultBankSelector).finish();
		        }
		        // As before, the constant balance column holds the grand total over every org row,
		        // not a per-row amount.
		        resultDataSet = endDtaSet.copy().addField(bankBalanceAmount + radixStr, "balance");
			}
			else {
				resultDataSet = groupPeriodDataSet.copy().addField(bankBalanceAmount +  radixStr, "balance");
			}
		} catch (Exception e) {
			// Exceptions from the journal branch end as a logged null return, as in
			// getBalanceAmount.
			LOGGER.error(e);
			return null;
		}
		return resultDataSet;
	}
	
	/**
	 * 根据组织及所属银行组合统计期末余额
	 * @param queryParam 查询参数QueryParam
	 */
	public static DataSet bankBalanceAmountOpOrg(QueryParam queryParam){
		// Differs from getBalanceAmount by selecting accountbank.bank.id as openorgid in both
		// queries and grouping by it too, so each row is one org and bank pair.
		DynamicObject period = queryParam.getPeriod();
		Long orgId =  queryParam.getOrgId();
		Object currencyId = queryParam.getCurrencyId();
		Date endDate = queryParam.getDate();
		String radixStr = queryParam.getRadixStr();
		List<Long> accountIds = queryParam.getAccountIds();
		List<Long> openOrgIds = queryParam.getOpenOrgIds();
		BigDecimal bankBalanceAmount = BigDecimal.ZERO;
		QFilter qFilter = new QFilter("org", QCP.equals,  orgId)
				.and(new QFilter("accountbank", QCP.in, accountIds))
				.and(new QFilter("currency", QCP.equals, currencyId))
				.and(new QFilter("type", QCP.equals, "2"));
		if(openOrgIds != null && openOrgIds.size() > 0){
			qFilter.and(new QFilter("accountbank.bank.id", QCP.in, openOrgIds));
		}
		// openorgid is selected here and in the journal query so it can serve as a grouping key
		// and as the join key.
		DataSet periodDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankjournal", 
				"cas_journalbalance", "id, monthstart as factamt,org as fundorg, org.id as orgid, accountbank.bank.id as openorgid", new QFilter[] { qFilter }, null);
		//日记账余额期初
		DataSet groupPeriodDataSet = periodDataSet.copy().groupBy(new String[] { "fundorg", "orgid", "openorgid" }).sum("factamt").finish();
		Iterator<Row> periodIterator = groupPeriodDataSet.copy().iterator();
		while (periodIterator.hasNext()) {
			// 累加期末余额
			BigDecimal journalSum = periodIterator.next().getBigDecimal("factamt");
			bankBalanceAmount = bankBalanceAmount.add(dealBigDecimal(journalSum));
		}
		DataSet finalJournalDataSet = null;
		DataSet resultDataSet = null;
		try {
			if (EmptyUtil.isNoEmpty(period)) {
				Date date = DateUtils.getDataFormat(endDate, true);
				QFilter qFilter1 = new QFilter("org", QCP.equals,  orgId)
						.and(new QFilter("accountbank", QCP.in, accountIds))
						.and(new QFilter("currency", QCP.equals, currencyId))
						.and(new QFilter("bookdate", QCP.large_equals, period.getDate("begindate")))
						.and(new QFilter("bookdate", QCP.less_than, DateUtils.getNextDay(date, 1)));
				if(openOrgIds != null && openOrgIds.size() > 0){
					qFilter1.and(new QFilter("accountbank.bank.id", QCP.in, openOrgIds));
				}
				// The journal query carries openorgid as well, so its groups line up with the
				// opening groups above.
				DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankjournal", "cas_bankjournal",
		                "org as fundorg, org.id as orgid, accountbank.bank.id as openorgid,debitamount-creditamount as factamt", new QFilter[] { qFilter1 }, null);
		        // 日记账至指定日期余额
		        finalJournalDataSet = balanceRawDataSet.copy().groupBy(new String[] { "fundorg", "orgid", "openorgid" }).sum("factamt").finish();
		        Iterator<Row> iterator = finalJournalDataSet.copy().iterator();
		        while (iterator.hasNext()) {
		        	BigDecimal journalSum = iterator.next().getBigDecimal("factamt");
		        	bankBalanceAmount = bankBalanceAmount.add(dealBigDecimal(journalSum));
		        }
		        String[] resultBankSelector = Arrays.stream(finalJournalDataSet.copy().getRowMeta().getFields()).map(Field :: getAlias).toArray(String[] :: new);
		        DataSet endDtaSet = null;
		        if (groupPeriodDataSet.copy().hasNext()) {
		        	// The two grouped sets are matched on openorgid alone, not on orgid.
		        	endDtaSet = groupPeriodDataSet.copy().join(finalJournalDataSet.copy(), JoinType.LEFT).on("openorgid", "openorgid").select(resultBankSelector).finish();
		        } else {	
		        	endDtaSet = finalJournalDataSet.copy().join(groupPeriodDataSet.copy(), JoinType.LEFT).on("openorgid", "openorgid").select(resultBankSelector).finish();
		        }
		        // The balance column again holds the total over every org and bank row.
		        resultDataSet = endDtaSet.copy().addField(bankBalanceAmount + radixStr, "balance");
			}
			else {
				resultDataSet = groupPeriodDataSet.copy().addField(bankBalanceAmount +  radixStr, "balance");
			}
		} catch (Exception e) {
			LOGGER.error(e);
			return null;
		}
		return resultDataSet;
	}
	
	/**
	 * 获取所有现金账户期末余额
	 * @param queryParam 查询参数QueryParam	
	 */
	public static DataSet journalCashBalanceAmount(QueryParam queryParam){
		// Cash counterpart of getBalanceAmount: accounts come from getUsableCashAccount over
		// orgIds rather than from the caller, and no single-org or bank filter is applied.
		DynamicObject period = queryParam.getPeriod();
		List<Long> orgIds =  queryParam.getOrgIds();
		Object currencyId = queryParam.getCurrencyId();
		Date endDate = queryParam.getDate();
		String radixStr = queryParam.getRadixStr();
		// Looked up once and reused in both the cas_journalbalance and cas_cashjournal filters.
		List<Long> accountCashIds =  getUsableCashAccount(orgIds);
		BigDecimal cashBalanceAmount = BigDecimal.ZERO;
		// Type "1" rows of cas_journalbalance, matched through accountcash rather than
		// accountbank.
		QFilter[] journalBalanceFilters = { new QFilter("accountcash", QCP.in, accountCashIds), new QFilter("currency", QCP.equals, currencyId),new QFilter("type", QCP.equals, "1")};
		DataSet resultDataSet = null;
		DataSet cashDataSet = null;
		DataSet periodDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankjournal", 
				"cas_journalbalance", "id, monthstart as factamt,org as fundorg, org.id as orgid", journalBalanceFilters, null);
		DataSet groupPeriodDataSet = periodDataSet.copy().groupBy(new String[] { "fundorg", "orgid" }).sum("factamt").finish();
		Iterator<Row> periodIterator = groupPeriodDataSet.copy().iterator();
		while (periodIterator.hasNext()) {
			// 累加期末余额
			BigDecimal journalSum = periodIterator.next().getBigDecimal("factamt");
			cashBalanceAmount = cashBalanceAmount.add(dealBigDecimal(journalSum));
		}
		DataSet finalJournalDataSet = null;
		try {
			if (EmptyUtil.isNoEmpty(period)) {
				// Unlike the bank methods, the end bound is bookdate <= endDate with endDate
				// unformatted, so whether later-in-the-day rows on the end date count depends on
				// the time parts that endDate and bookdate carry.
				QFilter[] journalFilters = { new QFilter("accountcash", QCP.in, accountCashIds), 
						new QFilter("currency", QCP.equals,  currencyId), new QFilter("bookdate", QCP.large_equals,  period.getDate("begindate")),
						new QFilter("bookdate", QCP.less_equals, endDate) };
				DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".cashjournal", "cas_cashjournal",
						"org as fundorg, org.id as orgid,debitamount-creditamount as factamt", journalFilters, null);
				// groupBy runs on the raw set directly, without a copy; balanceRawDataSet is not
				// read again afterwards.
				finalJournalDataSet = balanceRawDataSet.groupBy(new String[] { "fundorg", "orgid" }).sum("factamt").finish();
				Iterator<Row> iterator = finalJournalDataSet.copy().iterator();
		        while (iterator.hasNext()) {
		        	BigDecimal journalSum = iterator.next().getBigDecimal("factamt");
		        	cashBalanceAmount = cashBalanceAmount.add(dealBigDecimal(journalSum));
		        }
		        String[] resultBankSelector = Arrays.stream(finalJournalDataSet.copy().getRowMeta().getFields()).map(Field :: getAlias).toArray(String[] :: new);
		        // Same join choice as the bank methods: the opening groups drive the join when
		        // present, otherwise the journal groups do.
		        if (groupPeriodDataSet.copy().hasNext()) {
		        	cashDataSet = groupPeriodDataSet.copy().join(finalJournalDataSet.copy(), JoinType.LEFT).on("orgid", "orgid").select(resultBankSelector).finish();
		        } else {	
		        	cashDataSet = finalJournalDataSet.copy().join(groupPeriodDataSet.copy(), JoinType.LEFT).on("orgid", "orgid").select(resultBankSelector).finish();
		        }
		        // The total of opening and movement sums over all orgs, joined with radixStr,
		        // becomes every row's balance.
		        resultDataSet = cashDataSet.copy().addField(cashBalanceAmount + radixStr, "balance");
			} else {
				resultDataSet = groupPeriodDataSet.copy().addField(cashBalanceAmount +  radixStr, "balance");
			}
		} catch(Exception e) {
			// The exception is logged and not rethrown. resultDataSet is only assigned by the last
			// statement of each branch, so after a failure the method returns null.
			LOGGER.error(e);
		}  
		return resultDataSet;
	}
	
	/**
	 * 获取指定现金账户期末余额
	 * @param queryParam 查询参数QueryParam
	 */
	public static DataSet cashBalanceAmount(QueryParam queryParam){
		// Single cash account version: the id from getCashCountId is matched with equals in both
		// queries, and no account lookup is made.
		DynamicObject period = queryParam.getPeriod();
		Long cashCountId = queryParam.getCashCountId();
		Object currencyId = queryParam.getCurrencyId();
		Date endDate = queryParam.getDate();
		BigDecimal cashBalanceAmount = BigDecimal.ZERO;
		String radixStr = queryParam.getRadixStr();
		// Opening cash rows for the one account and currency, type "1".
		QFilter[] journalBalanceFilters = { new QFilter("accountcash", QCP.equals, cashCountId), new QFilter("currency", QCP.equals, currencyId),new QFilter("type", QCP.equals, "1")};
		DataSet resultDataSet = null;
		DataSet cashDataSet = null;
		DataSet periodDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankjournal", 
				"cas_journalbalance", "id, monthstart as factamt,org as fundorg, org.id as orgid", journalBalanceFilters, null);
		DataSet groupPeriodDataSet = periodDataSet.copy().groupBy(new String[] { "fundorg", "orgid" }).sum("factamt").finish();
		Iterator<Row> periodIterator = groupPeriodDataSet.copy().iterator();
		while (periodIterator.hasNext()) {
			// 累加期末余额
			BigDecimal journalSum = periodIterator.next().getBigDecimal("factamt");
			cashBalanceAmount = cashBalanceAmount.add(dealBigDecimal(journalSum));
		}
		DataSet finalJournalDataSet = null;
		try {
			if (EmptyUtil.isNoEmpty(period)) {
				// Same window as journalCashBalanceAmount: from the period's begindate through
				// endDate inclusive.
				QFilter[] journalFilters = { new QFilter("accountcash", QCP.equals, cashCountId), 
						new QFilter("currency", QCP.equals,  currencyId), new QFilter("bookdate", QCP.large_equals,  period.getDate("begindate")),
						new QFilter("bookdate", QCP.less_equals, endDate) };
				DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".cashjournal", "cas_cashjournal",
		                "org as fundorg, org.id as orgid,debitamount-creditamount as factamt", journalFilters, null);
				// Grouped by org, so one account gives one row per org that booked it.
				finalJournalDataSet = balanceRawDataSet.groupBy(new String[] { "fundorg", "orgid" }).sum("factamt").finish();
				Iterator<Row> iterator = finalJournalDataSet.copy().iterator();
		        while (iterator.hasNext()) {
		        	BigDecimal journalSum = iterator.next().getBigDecimal("factamt");
		        	cashBalanceAmount = cashBalanceAmount.add(dealBigDecimal(journalSum));
		        }
		        String[] resultBankSelector = Arrays.stream(finalJournalDataSet.copy().getRowMeta().getFields()).map(Field :: getAlias).toArray(String[] :: new);
		        if (groupPeriodDataSet.copy().hasNext()) {
		        	cashDataSet = groupPeriodDataSet.copy().join(finalJournalDataSet.copy(), JoinType.LEFT).on("orgid", "orgid").select(resultBankSelector).finish();
		        } else {	
		        	cashDataSet = finalJournalDataSet.copy().join(groupPeriodDataSet.copy(), JoinType.LEFT).on("orgid", "orgid").select(resultBankSelector).finish();
		        }
		        // The balance column holds the opening plus movement total of this one account.
		        resultDataSet = cashDataSet.copy().addField(cashBalanceAmount + radixStr, "balance");
			} else {
				resultDataSet = groupPeriodDataSet.copy().addField(cashBalanceAmount +  radixStr, "balance");
			}
		} catch(Exception e) {
			// As in journalCashBalanceAmount, a failure here leaves resultDataSet null and that
			// null is returned.
			LOGGER.error(e);
		}  
		return resultDataSet;
	}
	
	/**
	 * 获取组织下可用现金账户期末余额
	 * @param queryParam 查询参数QueryParam	
	 */
	public static DataSet cashBalanceAmountOpenOrg(QueryParam queryParam){
		// Same queries and steps as journalCashBalanceAmount: usable cash accounts of orgIds,
		// grouped by fundorg and orgid only, with no openorgid column.
		DynamicObject period = queryParam.getPeriod();
		List<Long> orgIds = queryParam.getOrgIds();
		Object currencyId = queryParam.getCurrencyId();
		Date endDate = queryParam.getDate();
		// An account lookup runs on every call, so the id list reflects the cash accounts' status
		// at call time.
		List<Long> accountCashIds = getUsableCashAccount(orgIds);
		BigDecimal cashBalanceAmount = BigDecimal.ZERO;
		String radixStr = queryParam.getRadixStr();
		QFilter[] journalBalanceFilters = { new QFilter("accountcash", QCP.in, accountCashIds), new QFilter("currency", QCP.equals, currencyId),new QFilter("type", QCP.equals, "1")};
		DataSet resultDataSet = null;
		DataSet cashDataSet = null;
		DataSet periodDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankjournal", 
				"cas_journalbalance", "id, monthstart as factamt,org as fundorg, org.id as orgid", journalBalanceFilters, null);
		DataSet groupPeriodDataSet = periodDataSet.copy().groupBy(new String[] { "fundorg", "orgid" }).sum("factamt").finish();
		Iterator<Row> periodIterator = groupPeriodDataSet.copy().iterator();
		while (periodIterator.hasNext()) {
			// 累加期末余额
			BigDecimal journalSum = periodIterator.next().getBigDecimal("factamt");
			cashBalanceAmount = cashBalanceAmount.add(dealBigDecimal(journalSum));
		}
		DataSet finalJournalDataSet = null;
		try {
			if (EmptyUtil.isNoEmpty(period)) {
				QFilter[] journalFilters = { new QFilter("accountcash", QCP.in, accountCashIds), 
						new QFilter("currency", QCP.equals,  currencyId), new QFilter("bookdate", QCP.large_equals,  period.getDate("begindate")),
						new QFilter("bookdate", QCP.less_equals, endDate) };
				// Cash journal movements for all usable accounts within the period window.
				DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".cashjournal", "cas_cashjournal",
						"org as fundorg, org.id as orgid,debitamount-creditamount as factamt", journalFilters, null);
				finalJournalDataSet = balanceRawDataSet.groupBy(new String[] { "fundorg", "orgid" }).sum("factamt").finish();
				Iterator<Row> iterator = finalJournalDataSet.copy().iterator();
		        while (iterator.hasNext()) {
		        	BigDecimal journalSum = iterator.next().getBigDecimal("factamt");
		        	cashBalanceAmount = cashBalanceAmount.add(dealBigDecimal(journalSum));
		        }
		        String[] resultBankSelector = Arrays.stream(finalJournalDataSet.copy().getRowMeta().getFields()).map(Field :: getAlias).toArray(String[] :: new);
		        if (groupPeriodDataSet.copy().hasNext()) {
		        	cashDataSet = groupPeriodDataSet.copy().join(finalJournalDataSet.copy(), JoinType.LEFT).on("orgid", "orgid").select(resultBankSelector).finish();
		        } else {	
		        	cashDataSet = finalJournalDataSet.copy().join(groupPeriodDataSet.copy(), JoinType.LEFT).on("orgid", "orgid").select(resultBankSelector).finish();
		        }
		        // Grand total over all org rows, written to every row.
		        resultDataSet = cashDataSet.copy().addField(cashBalanceAmount + radixStr, "balance");
			} else {
				resultDataSet = groupPeriodDataSet.copy().addField(cashBalanceAmount +  radixStr, "balance");
			}
		} catch(Exception e) {
			// Logged failures end in a null return, as in the other cash methods.
			LOGGER.error(e);
		}  
		return resultDataSet;
	}
	
	/**
	 * 统计指定日期的银行对账单余额
	 * @param queryParam 查询参数QueryParam
	 */
	public static DataSet countBalanceData(QueryParam queryParam){
		// Statement-based: sums bei_bankbalance amounts whose bizdate lies in the window built
		// from the query date. No opening balance or period is involved.
		List<Long> accountBankIds = queryParam.getAccountIds();
		List<Long> openOrgIds = queryParam.getOpenOrgIds();
		Object currencyId = queryParam.getCurrencyId();
		Date date = queryParam.getDate();
		BigDecimal balanceAmount = BigDecimal.ZERO;
		String radixStr = queryParam.getRadixStr();
		// bizdate is bounded by DateUtils.getDataFormat(date, true) and getDataFormat(date,
		// false), both inclusive, so one date value defines the whole window.
		QFilter qFilter = new QFilter("accountbank", QCP.in, accountBankIds)
				.and(new QFilter("bizdate", QCP.large_equals,  DateUtils.getDataFormat(date, true)))
				.and(new QFilter("bizdate", QCP.less_equals,  DateUtils.getDataFormat(date, false)))
				.and(new QFilter("currency", QCP.equals, currencyId));
		if(openOrgIds != null && openOrgIds.size() > 0){
			qFilter.and(new QFilter("accountbank.bank.id", QCP.in, openOrgIds));
		}
		// company plays the role that org plays in the journal queries; it is aliased fundorg and
		// orgid so the result columns match the journal-based methods.
		DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankbalance", "bei_bankbalance",
                "company as fundorg, company.id as orgid,amount as factamt", new QFilter[] { qFilter }, null);
	    // 指定日期余额
	    DataSet dataSet = balanceRawDataSet.groupBy(new String[] { "fundorg", "orgid" }).sum("factamt").finish();
	    Iterator<Row> iterator = dataSet.copy().iterator();
	    while (iterator.hasNext()) {
	    	BigDecimal amount = iterator.next().getBigDecimal("factamt");
	    	balanceAmount = balanceAmount.add(dealBigDecimal(amount));
	    }
	    // Every row gets the same balance. For example, statement amounts of 80 and 40 across two
	    // companies give "120" + radixStr.
	    return dataSet.copy().addField(balanceAmount + radixStr, "balance");
	}
	/**
	 * 根据组织、开户组织统计银行账户期末金额
	 * @param queryParam 查询参数QueryParam
	 * @return 经过计算后的分录
	 */
	public static DataSet countBalanceOpenOrg(QueryParam queryParam){
		// Like countBalanceData, but also selects and groups by the account's bank as openorgid,
		// giving one row per company and bank.
		List<Long> accountBankIds = queryParam.getAccountIds();
		List<Long> openOrgIds = queryParam.getOpenOrgIds();
		Object currencyId = queryParam.getCurrencyId();
		Date date = queryParam.getDate();
		String radixStr = queryParam.getRadixStr();
		BigDecimal balanceAmount = BigDecimal.ZERO;
		QFilter qFilter = new QFilter("accountbank", QCP.in, accountBankIds)
				.and(new QFilter("bizdate", QCP.large_equals,  DateUtils.getDataFormat(date, true)))
				.and(new QFilter("bizdate", QCP.less_equals,  DateUtils.getDataFormat(date, false)))
				.and(new QFilter("currency", QCP.equals, currencyId));
		if(openOrgIds != null && openOrgIds.size() > 0){
			qFilter.and(new QFilter("accountbank.bank.id", QCP.in, openOrgIds));
		}
		DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankbalance", "bei_bankbalance",
                "company as fundorg, company.id as orgid,accountbank.bank.id as openorgid,amount as factamt", new QFilter[] { qFilter }, null);
	    // 指定日期余额
	    DataSet dataSet = balanceRawDataSet.groupBy(new String[] { "fundorg", "orgid", "openorgid" }).sum("factamt").finish();
	    Iterator<Row> iterator = dataSet.copy().iterator();
	    while (iterator.hasNext()) {
	    	BigDecimal amount = iterator.next().getBigDecimal("factamt");
	    	balanceAmount = balanceAmount.add(dealBigDecimal(amount));
	    }
	    return dataSet.copy().addField(balanceAmount + radixStr, "balance");
	}

	/**
	 * 获取银行对账单期末余额
	 * @param queryParam 查询参数QueryParam	
	 */
	public static DataSet countBankBalanceData(QueryParam queryParam){
		// Like countBalanceData, but for one bank account id matched with equals.
		Long accountBankId = queryParam.getAccountId();
		List<Long> openOrgIds = queryParam.getOpenOrgIds();
		Object currencyId = queryParam.getCurrencyId();
		Date date = queryParam.getDate();
		BigDecimal balanceAmount = BigDecimal.ZERO;
		String radixStr = queryParam.getRadixStr();
		QFilter qFilter = new QFilter("accountbank", QCP.equals, accountBankId)
				.and(new QFilter("bizdate", QCP.large_equals,  DateUtils.getDataFormat(date, true)))
				.and(new QFilter("bizdate", QCP.less_equals,  DateUtils.getDataFormat(date, false)))
				.and(new QFilter("currency", QCP.equals, currencyId));
		if(openOrgIds != null && openOrgIds.size() > 0){
			qFilter.and(new QFilter("accountbank.bank.id", QCP.in, openOrgIds));
		}
		DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankbalance", "bei_bankbalance",
                "company as fundorg, company.id as orgid,amount as factamt", new QFilter[] { qFilter }, null);
	    // 指定日期余额
	    DataSet dataSet = balanceRawDataSet.groupBy(new String[] { "fundorg", "orgid" }).sum("factamt").finish();
	    Iterator<Row> iterator = dataSet.copy().iterator();
	    while (iterator.hasNext()) {
	    	BigDecimal amount = iterator.next().getBigDecimal("factamt");
	    	balanceAmount = balanceAmount.add(dealBigDecimal(amount));
	    }
	    return dataSet.copy().addField(balanceAmount + radixStr, "balance");
	}
	
	/**
	 * Maps null to zero and any zero value, whatever its scale, to BigDecimal.ZERO. For example,
	 * 0.00 becomes 0, while 5.20 is returned unchanged.
	 */
	private static BigDecimal dealBigDecimal(BigDecimal amount){
		if(amount == null){
    		return BigDecimal.ZERO;
    	}else if(amount.compareTo(BigDecimal.ZERO) == 0){
    		return BigDecimal.ZERO;
    	}else {
    		return amount;
    	}
	}
	
	/**
	 * <p>
	 * 获取日期对应的启用期间，返回值要么为当前期间，要么为 endDate 所属期间
	 * </p>
	 *
	 * @param orgId
	 *            核算组织ID
	 * @param cPeriod
	 *            当前期间，currentPeriod
	 * @param endDate
	 *            日期对象
	 * @return endDate 所属期间或当前期间
	 */
	public static DynamicObject getBeginPeriod(Long orgId, DynamicObject cPeriod, Date endDate) {
		// A null current period gives a null result before endDate is touched.
		if (cPeriod == null) {
			return null;
		}
		Date cPeriodEndDate = cPeriod.getDate("enddate");
		// If endDate lies after the current period's enddate, the current period is returned. An
		// endDate on or before that enddate falls through to the lookup of the period that
		// contains it. endDate must not be null here.
		if (endDate.after(cPeriodEndDate)) {
			return cPeriod;
		}
		// orgId is unboxed to long for getPeriodByDate, so a null orgId throws at this call.
		return getPeriodByDate(orgId, endDate);
	}

	/**
	 * 获取日期所属期间
	 */
	public static DynamicObject getPeriodByDate(long orgId, Date date) {
		// The period type comes from the org's cas_cashmgtinit record, or 0 when none is found;
		// with 0 the filter below only matches periods of type 0.
		long periodTypeId = getPeriodTypeId(orgId);
		QFilter[] filters = new QFilter[] {
				new QFilter("begindate", QCP.less_equals, date),
				new QFilter("enddate", QCP.large_equals, date),
				new QFilter("periodtype", QCP.equals, periodTypeId) };
		// Picks the bd_period of that type whose begindate and enddate enclose date, inclusive at
		// both ends.
		return BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
	}

	/**
	 * Falls back to 0 when no period type is found for the org.
	 */
	public static long getPeriodTypeId(long orgId) {
		DynamicObject periodType = getPeriodType(orgId);
		return periodType == null ? 0L : periodType.getLong("id");
	}

	/**
	 * Reads the periodtype reference from the org's cas_cashmgtinit record, and yields null when
	 * that record is missing.
	 */
	public static DynamicObject getPeriodType(long orgId) {
		DynamicObject systemStatusCtrol = getSystemStatusCtrol(orgId);
		return systemStatusCtrol == null ? null : systemStatusCtrol.getDynamicObject("periodtype");
	}

	/**
	 * Loads the org's cas_cashmgtinit record; this is the start of the chain that getPeriodType,
	 * getPeriodTypeId and getPeriodByDate follow.
	 */
	public static DynamicObject getSystemStatusCtrol(long orgId) {
		QFilter[] filters = new QFilter[] { new QFilter("org", QCP.equals, orgId) };
		return BusinessDataServiceHelper.loadSingleFromCache("cas_cashmgtinit", filters);
	}

	/**
	 * 获取属于融资组织内所有可用账户
	 */
	public static List<Long> getUsableAccountPks(Collection<Long> orgIds, List<Long> openOrgIds) {
		// Starts from the base-data filter for the orgs plus acctstatus "normal". When openOrgIds
		// is non-empty it narrows to accounts whose bank is listed; here the path is bank.id
		// because the entity is bd_accountbanks itself.
		QFilter filters = getUsableAccountQFilter(orgIds);
		if(openOrgIds != null && openOrgIds.size() > 0){
			filters.and(new QFilter("bank.id", QCP.in, openOrgIds));
		}
		// Only id is loaded. Each primary key is cast to Long, giving one list entry per matching
		// account.
		DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter[] { filters });
		List<Long> allAccountPks = new ArrayList<Long>(accounts.length);
		for (DynamicObject account : accounts) {
			allAccountPks.add((Long) account.getPkValue());
		}
		return allAccountPks;
	}
	
	/**
	 * 根据银企联参数获取账号
	 */
	public static Map<String, List<Long>> getUsableAccounts(Collection<Long> orgIds) {
		// Splits usable accounts into two lists under the fixed keys "account", for accounts
		// without a bank interface, and "bankInterface". Both keys are always present, possibly
		// with empty lists.
		Map<String, List<Long>> result = new HashMap<>(16);
		// Uses the two-filter array form, and no openOrgIds narrowing is applied here.
		QFilter[] filters = getUsableAccountFilter(orgIds);
		DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks", "id, issetbankinterface", filters);
		List<Long> account = new ArrayList<Long>(accounts.length);
		List<Long> bankInterface = new ArrayList<Long>(accounts.length);
		for (DynamicObject accountObject : accounts) {
			// The issetbankinterface flag alone decides which list an account goes to.
			Boolean isBankInterface = accountObject.getBoolean("issetbankinterface");
			if (isBankInterface) {
				bankInterface.add((Long) accountObject.getPkValue());
			} else {
				account.add((Long) accountObject.getPkValue());
			}
		}
		result.put("account", account);
		result.put("bankInterface", bankInterface);
		return result;
	}
	
	/**
	 * 根据组织获取银企联账户及普通账户
	 * 
	 * */
	public static Map<String, List<Long>> getInterNormalAccountPks(Collection<Long> orgIds, List<Long> openOrgIds) {
		// Same split as getUsableAccounts, but with the optional openOrgIds narrowing and the keys
		// "interface" and "normal"; callers must use these key names, which differ from
		// getUsableAccounts.
		Map<String, List<Long>> accountIds = new HashMap<>(2);
		QFilter filters = getUsableAccountQFilter(orgIds);
		if(openOrgIds != null && openOrgIds.size() > 0){
			filters.and(new QFilter("bank.id", QCP.in, openOrgIds));
		}
		// Loads id and the interface flag for every account that passes the combined filter.
		DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks", "id, issetbankinterface", new QFilter[] { filters });
		List<Long> bankInterfaceAccountPks = new ArrayList<Long>(accounts.length);
		List<Long> normalAccountPks = new ArrayList<Long>(accounts.length);
		for (DynamicObject account : accounts) {
			Boolean isSetBankInterface = account.getBoolean("issetbankinterface");
			if (isSetBankInterface) {
				bankInterfaceAccountPks.add((Long) account.getPkValue());
			} else {
				normalAccountPks.add((Long) account.getPkValue());
			}
		}
		accountIds.put("interface", bankInterfaceAccountPks);
		accountIds.put("normal", normalAccountPks);
		return accountIds;
	}
	
	/**
	 * 获取银行账号过滤条件
	 * */
	public static QFilter[] getUsableAccountFilter(Collection<Long> orgIds) {
		// Two separate filters, which load applies together with AND; this gives the same
		// selection as getUsableAccountQFilter's single filter.
		return new QFilter[] { getAccountBankFilterByOrg(orgIds), getUsableFilter() };
	}
	
	/**
	 * 获取过滤账号过滤条件
	 * */
	public static QFilter getUsableAccountQFilter(Collection<Long> orgIds) {
		// Combines the org filter and the status filter into one QFilter, for callers that add
		// further conditions with and.
		return getAccountBankFilterByOrg(orgIds).and(getUsableFilter());
	}

	/**
	 * 根据组织，获取银行账号权限过滤条件
	 */
	public static QFilter getAccountBankFilterByOrg(Collection<Long> orgIDs) {
		// orgIDs is copied into an ArrayList for BaseDataServiceHelper, so a null collection
		// throws a NullPointerException in that constructor.
		return BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", new ArrayList<Long>(orgIDs), true);
	}

	/**
	 * 获取账户状态为正常的银行账户过滤条件
	 */
	public static QFilter getUsableFilter() {
		// Builds a new filter on each call, so callers that and more conditions onto the result
		// don't affect each other.
		return new QFilter("acctstatus", QCP.equals, "normal");
	}
	
	/**
	 * 根据组织获取可用的现金账户
	 * 
	 * @param orgIds 财务组织id
	 * @return cashIds 可用现金账号
	 */
	public static List<Long> getUsableCashAccount(Collection<Long> orgIds) {
		// Selects cash accounts of the orgs that pass three status checks: closestatus "0", enable
		// "1" and status "C". The list is empty when none match.
		QFilter companyQf = new QFilter("org", QCP.in, orgIds);
		companyQf.and(new QFilter("closestatus", QCP.equals, "0"));
		companyQf.and(new QFilter("enable", QCP.equals, "1"));
		companyQf.and(new QFilter("status", QCP.equals, "C"));
		// Only ids are loaded. journalCashBalanceAmount and cashBalanceAmountOpenOrg use this list
		// as their account filter.
		DynamicObject[] accts = BusinessDataServiceHelper.load("cas_accountcash","id",new QFilter[] {companyQf});
		List<Long> cashIds = new ArrayList<Long>(accts.length);
		for (DynamicObject acct : accts) {
			cashIds.add((Long) acct.getPkValue());
		}
		return cashIds;
	}
	
	/**
	 * 获取现金账号
	 * @param orgIds 组织id集合
	 * @return cashIds
	 */
	public static List<DynamicObject> getCashAccount(Collection<Long> orgIds) {
		// Same filter as getUsableCashAccount, but returns the loaded objects with id and name
		// instead of ids only.
		QFilter companyQf = new QFilter("org", QCP.in, orgIds);
		companyQf.and(new QFilter("closestatus", QCP.equals, "0"));
		companyQf.and(new QFilter("enable", QCP.equals, "1"));
		companyQf.and(new QFilter("status", QCP.equals, "C"));
		DynamicObject[] accts = BusinessDataServiceHelper.load("cas_accountcash","id, name", new QFilter[] {companyQf});
		List<DynamicObject> cashAccounts = new ArrayList<DynamicObject>(accts.length);
		for (DynamicObject acct : accts) {
			cashAccounts.add(acct);
		}
		return cashAccounts;
	}

}
