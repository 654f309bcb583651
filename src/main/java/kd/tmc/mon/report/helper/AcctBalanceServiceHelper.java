/*
 * Builds per-organization, per-account and per-currency balance datasets for a report. It combines
 * period opening balances from cas_journalbalance with journal entries from cas_bankjournal or
 * cas_cashjournal. The single-org path takes the newest balance snapshot at or before a date, adds
 * journal totals from that snapshot period's begin date up to the date, then adds that day's
 * entries to get an end balance. The list-based paths split org ids into chunks of 3000, sum bank
 * journals and join them to a caller-supplied account dataset and to each org's start-period
 * balance. The static accountField and isCash are shared state: the synchronized overload sets
 * them, and the period and journal queries of the single-org path read them.
 */
package kd.tmc.mon.report.helper;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AcctBalanceServiceHelper {
	/**
	 * Account id column used by every query in the single-org path, either the cash account or the
	 * bank account field; the chunked org-list path always uses accountbank.id literally.
	 */
	private static String accountField = "accountbank.id";
	/**
	 * Chooses both the journal entity (cas_cashjournal or cas_bankjournal) and the type code ("1"
	 * for cash, "2" for bank) used to filter cas_journalbalance rows.
	 */
	private static boolean isCash = false;
	
	/**
	 * Unions the per-org results; with an empty orgIds list the loop never runs and null is
	 * returned.
	 */
	public static synchronized DataSet getJournalBalance_ByDate(List<Long> orgIds, Set<Long> acctBankId, Long currencyId, Date bizDate, boolean isCash) {
		// Sets the shared static account field and journal kind that every other method here
		// reads, holding the class lock so that a concurrent call cannot change them mid-query.
		// The single-org methods use whatever the last call here stored, which is the bank
		// setting before any call.
		accountField = isCash ? "accountcash.id" : "accountbank.id";
		AcctBalanceServiceHelper.isCash = isCash;
		DataSet ds = null;
		for (Long orgId : orgIds) {
			DataSet tempDs = getJournalBalance_ByDate(orgId, acctBankId, currencyId, bizDate);
			if (ds == null) {
				ds = tempDs;
			} else {
				ds = ds.union(tempDs);
			}
		}
		return ds;
	}
	
	/**
	 * Result rows carry the begin-of-day balance in monthbalance and the bizDate movements in
	 * debitamount and creditamount, plus an endBalance column.
	 */
	public static DataSet getJournalBalance_ByDate(Long orgId, Set<Long> acctBankId, Long currencyId, Date bizDate) {
		DataSet beginBalanceDs = getDayBeginBalance(orgId, acctBankId, currencyId, bizDate);
		
		DataSet ds = getRangeJournal(orgId, acctBankId, currencyId, bizDate, DateUtils.getNextDay(bizDate, 1));
		
		// The union is skipped when the begin balance is empty; when both inputs are empty, the
		// empty journal dataset flows on into the grouping.
		if (!beginBalanceDs.isEmpty()) {
			if (ds.isEmpty()) {
				ds = beginBalanceDs;
			} else {
				ds = ds.union(beginBalanceDs);
			}
		}

		// endBalance is computed per row before grouping, so the sum equals begin balance plus net
		// movement. For example, a balance row (monthbalance 100, debit 0, credit 0) and a journal
		// row (monthbalance 0, debit 30, credit 10) sum to endBalance 120.
		ds = ds.addField("monthbalance + debitamount - creditamount", "endBalance")
				.groupBy(new String[] {"org.id", "org.name", accountField, "currency.id", "currency"})
				.sum("monthbalance")
				.sum("debitamount")
				.sum("creditamount")
				.sum("endBalance")
				.finish();
		
		return ds;
	}
	
	/**
	 * Looks up a bd_period by year, number and period type through the cache; the result may be
	 * null when nothing matches.
	 */
	public static DynamicObject getPeriodByYearAndNumber(long periodtypeId, int periodyear, int periodnumber) {
		QFilter[] filters = {
				new QFilter("periodyear", "=", periodyear), 
				new QFilter("periodnumber", "=", periodnumber),
				new QFilter("periodtype", "=", periodtypeId)};
		return BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
	}
	
	/**
	 * Folds the snapshot opening balance and the earlier journal totals into one monthbalance and
	 * zeroes debit and credit, so the caller counts only bizDate's own entries as movements.
	 */
	public static DataSet getDayBeginBalance(Long orgId, Set<Long> acctBankId, Long currencyId, Date bizDate) {		
		// 取最新计算期间数据作为初始数据
		DataSet beginBalanceDs = getPeriodBalance(orgId, acctBankId, currencyId, bizDate);

		// period.id is dropped so the columns line up with the journal dataset for the union
		// below.
		beginBalanceDs = beginBalanceDs.removeFields(new String[] {"period.id"});
		
		// getBeginDate returns null when no snapshot exists; getRangeJournal then applies no lower
		// bound and sums all entries before bizDate.
		Date newBeginDate = getBeginDate(orgId, bizDate);
		// 获取起始日期到开始日期的流水合计数据
		DataSet ds = getRangeJournal(orgId, acctBankId, currencyId, newBeginDate, bizDate);
		if (ds.isEmpty()) {
			ds = beginBalanceDs;
		} else {
			if (!beginBalanceDs.isEmpty()) {
				ds = ds.union(beginBalanceDs);
			}
		}

		ds = ds.groupBy(new String[] {"org.id", "org.name", accountField, "currency.id", "currency"})
			.sum("monthbalance")
			.sum("debitamount")
			.sum("creditamount")
			.finish();
		// For example, monthbalance 500 with earlier debit 200 and credit 50 becomes a row with
		// monthbalance 650, debitamount 0 and creditamount 0.
		ds = ds.select(new String[] {
			"org.id", "org.name", accountField, "currency.id", "currency",
			"monthbalance+debitamount-creditamount monthbalance", 
			"0 debitamount", "0 creditamount"});
		return ds;
	}
	
	/**
	 * When no period contains bizDate, no upper bound is placed on the period, so the newest
	 * snapshot of any period is used.
	 */
	private static DataSet getPeriodBalance(Long orgId, Set<Long> acctBankId, Long currencyId, Date bizDate) {
		// 根据开始日期获取对应的期间
		DynamicObject period = getPeriodByDate(orgId, bizDate);
		
		QFilter filter = new QFilter("org.id", "=", orgId)
				.and(new QFilter(accountField, "!=", 0))
				.and(new QFilter("type", "=", isCash ? "1" : "2"));
		if (EmptyUtil.isNoEmpty(period)) {
			filter = filter.and("period.id", "<=", period.getLong("id"));
		}
		
		if (acctBankId != null) {
			filter = filter.and(new QFilter(accountField, "in", acctBankId));
		}
		if (currencyId != null) {
			filter = filter.and(new QFilter("currency.id", "=", currencyId));
		}
		
		// The first query returns opening balances for every matching period, and the second finds
		// the highest period id per org, account and currency. The inner join then keeps only the
		// row from that latest period for each key.
		DataSet journalBalDs = QueryServiceHelper.queryDataSet("journalBallance", "cas_journalbalance", 
		"org.id,org.name," + accountField + ",currency.id,currency.name currency,period.id,monthstart as monthbalance", 
		new QFilter[] { filter }, null);
		DataSet currentPeriodDs = QueryServiceHelper.queryDataSet("currentPeriodBal", "cas_journalbalance", 
		"org.id," + accountField + ",currency.id,currency.name currency,period.id", 
		new QFilter[] { filter }, null)
				.groupBy(new String[] {"org.id", accountField, "currency.id", "currency"})
				.max("period.id").finish();

		return journalBalDs.join(currentPeriodDs, JoinType.INNER).on("org.id", "org.id")
				.on(accountField, accountField).on("currency.id", "currency.id").on("period.id", "period.id")
				.select(new String[] {"org.id", "org.name", accountField, "currency.id", "currency", "period.id",
						"monthbalance", "0 debitamount", "0 creditamount"})
				.finish();
	}

	/**
	 * 按日期查询流水
	 */
	public static DataSet getRangeJournal(Long orgId, Set<Long> acctBankId, Long currencyId, Date beginDate, Date endDate) {
		// The end date is exclusive, which lets callers pass the next day to cover all of bizDate.
		QFilter filter = new QFilter("org.id", "=", orgId)
				.and("bookdate", "<", endDate);
		if (beginDate != null) {
			filter.and("bookdate", ">=", beginDate);
		}
		if (acctBankId != null) {
			filter = filter.and(new QFilter(accountField, "in", acctBankId));
		}
		if (currencyId != null) {
			filter = filter.and(new QFilter("currency.id", "=", currencyId));
		}
		
		// Each row gets a constant 0 monthbalance so it has the same columns as balance rows and
		// can be unioned and summed with them.
		return QueryServiceHelper.queryDataSet("bankJournal",
				isCash ? "cas_cashjournal" : "cas_bankjournal", 
				"org.id,org.name," + accountField + ",currency.id,currency.name currency,"
				+ "0 monthbalance,debitamount,creditamount",
				filter.toArray(), null)
				.groupBy(new String[] { "org.id", "org.name", accountField, "currency.id", "currency" })
				.sum("monthbalance").sum("debitamount").sum("creditamount").finish();
	}

	/**
	 * Rows are sorted by period id descending, so the highest period id counts as the latest
	 * snapshot. Its period's begin date becomes the start of the journal range.
	 */
	public static Date getBeginDate(Long orgId, Date bizDate) {
		DynamicObject period = getPeriodByDate(orgId, bizDate);
		QFilter filter = new QFilter("org.id", "=", orgId)
				.and(new QFilter(accountField, "!=", 0))
				.and(new QFilter("type", "=", isCash ? "1" : "2"));
		if (EmptyUtil.isNoEmpty(period)) {
			filter = filter.and("period.id", "<=", period.getLong("id"));
		}
		DynamicObject[] maxPeriod = BusinessDataServiceHelper.load("cas_journalbalance", "period",
				new QFilter[] { filter }, "period.ID DESC");

		if (maxPeriod.length > 0) {
			DynamicObject periodNo = BusinessDataServiceHelper.loadSingle(maxPeriod[0].getLong("period.id"), "bd_period",
					"begindate");
			return periodNo.getDate("begindate");
		}
		return null;
	}
	
	/**
	 * When the org has no cash management init record, the period type id falls back to 0.
	 */
	public static DynamicObject getPeriodByDate(long orgId, Date date) {
		long periodTypeId = getPeriodTypeId(orgId);
		QFilter[] filters = {
				new QFilter("begindate", "<=", date), 
				new QFilter("enddate", ">=", date),
				new QFilter("periodtype", "=", periodTypeId)};
		return BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
	}
	
	/**
	 * 获取当前组织下系统控制参数期间类型ID
	 * @param orgId
	 * @return
	 */
	public static long getPeriodTypeId(long orgId) {
		DynamicObject periodType = getPeriodType(orgId);
		return periodType == null ? 0L : periodType.getLong("id");
	}
	
	/**
	 * 获取当前组织下系统控制参数期间类型
	 * @param orgId
	 * @return
	 */
	public static DynamicObject getPeriodType(long orgId) {
		DynamicObject systemStatusCtrol = getSystemStatusCtrol(orgId);
		return systemStatusCtrol == null ? null : systemStatusCtrol.getDynamicObject("periodtype");
	}
	
	/**
	 * 获取当前组织下的系统控制参数对象
	 * @param orgId
	 * @return
	 */
	public static DynamicObject getSystemStatusCtrol(long orgId) {
		QFilter[] filters = {new QFilter("org", "=", orgId)};
		return BusinessDataServiceHelper.loadSingleFromCache("cas_cashmgtinit", filters);
	}
	
	/**
	 * 按日期查询流水
	 */
	public static List<DataSet> getJournalBalanceByDate(List<Long> orgIds, DataSet acctBankDs, 
			List<Long> currencyId, Date beginDate, Date endDate) {
		// With an empty orgIds list, both list entries are null.
		List<List<Long>> orgIdPart = Lists.partition(orgIds, 3000);
		
		DataSet beginBalanceDs = null;
		DataSet endBalanceDs = null;
		for (List<Long> orgIdList : orgIdPart) {
			// Each chunk receives its own copy of the account dataset, because the same dataset is
			// read once per chunk.
			List<DataSet> dsList = getBankJournalByDate(orgIdList, acctBankDs.copy(), currencyId, beginDate, endDate);
			// Index 0 of the helper's result holds begin balances and index 1 holds end balances;
			// chunk results are unioned in the same order.
			beginBalanceDs = beginBalanceDs == null ? dsList.get(0) : beginBalanceDs.union(dsList.get(0));
			endBalanceDs = endBalanceDs == null ? dsList.get(1) : endBalanceDs.union(dsList.get(1));
		}
		return Arrays.asList(beginBalanceDs, endBalanceDs);
	}
	
	public static DataSet getJournalBalanceByDate(List<Long> orgIds, Set<Long> acctBankId, 
			List<Long> currencyId, Date bizDate) {		
		// No lower date bound is used and bizDate is inclusive. endBalance is the net of all bank
		// journal entries up to bizDate, since monthbalance is always 0 here and no snapshot is
		// added.
		List<List<Long>> orgIdPart = Lists.partition(orgIds, 3000);
		
		DataSet balanceDs = null;
		for (List<Long> orgIdList : orgIdPart) {
			DataSet ds = getBankJournalSumDataSet(orgIdList, acctBankId, currencyId, null, bizDate);
			ds = ds.addField("monthbalance + debitamount - creditamount", "endBalance");
			if (balanceDs == null) {
				balanceDs = ds;
			} else {
				balanceDs = balanceDs.union(ds);
			}
		}
		return balanceDs;
	}
	
	private static List<DataSet> getBankJournalByDate(List<Long> orgIds, DataSet acctBankDs, 
			List<Long> currencyId, Date beginDate, Date endDate) {
		// An empty id set means getBankJournalDataSet adds no account filter.
		Set<Long> acctBankId = getAccountBankIds(acctBankDs);
		// 获取期间结束日期的流水合计数据
		DataSet endDataSet = getBankJournalDataSet(orgIds, acctBankId, currencyId, null, endDate);
		
		// 获取期间开始日期的流水合计数据
		DataSet beginDataSet = endDataSet.copy().filter("to_char(bookdate, 'yyyyMMdd')<=" 
			+ DateUtils.formatString(beginDate, "yyyyMMdd"));
		
		// The begin rows are all entries on or before beginDate, compared as yyyyMMdd text, which
		// sorts in date order. The begin rows are joined against a copy of the account dataset so
		// the original stays available for the end rows.
		beginDataSet = groupByBankJournalDataSet(beginDataSet, acctBankDs.copy());
		endDataSet = groupByBankJournalDataSet(endDataSet, acctBankDs);
		
		// Snapshot opening balances are summed per org, period, account and currency. They are
		// then left-joined to each org's start period, keeping only orgs whose standard currency
		// id is positive, and a missing monthstart becomes 0.
		DataSet balanceDataSet = getJounalBalance(orgIds, acctBankId, currencyId);
		balanceDataSet = balanceDataSet.groupBy(new String[] { "org", "period", "accountbank", "currency" })
				.sum("monthstart")
				.finish();
		
		// 查询初始期间
		DataSet startPeriodDataSet = getStartPeriod(orgIds)
				.filter("standardcurrency > 0");
		
		// 往日初始数据
		DataSet initBalanceDataSet = startPeriodDataSet.copy().leftJoin(balanceDataSet.copy())
				.on("org", "org").on("startperiod", "period")
				.select(new String[] { "org" }, new String[] { "currency", 
						"accountbank", "period", "monthstart" }) 
				.finish()
				.updateField("monthstart", "case when monthstart = null then 0 else monthstart end");
		
		// 期初余额
		beginDataSet = getDataSet(beginDataSet, initBalanceDataSet.copy());
		
		//期末余额
		endDataSet = getDataSet(endDataSet, initBalanceDataSet);
		
		// Both datasets have had the start-period opening balance added to their net journal
		// movement.
		return Arrays.asList(beginDataSet, endDataSet);
	}
	
	/**
	 * For example, a net movement of 200 with a start-period monthstart of 1000 gives endBalance
	 * 1200. Rows without a matching start-period balance keep their movement unchanged.
	 */
	private static DataSet getDataSet(DataSet dataSet, DataSet initBalanceDataSet) {
		return dataSet.leftJoin(initBalanceDataSet)
			.on("org.id", "org").on("currency.id", "currency")
			.on("accountbank.id", "accountbank")
			.select(dataSet.getRowMeta().getFieldNames(), new String[] { "monthstart" }) 
			.finish()
			// 往日余额 = 上期初始余额 + 往日流水
			.updateField("endBalance", "endBalance + case when monthstart = null then 0 else monthstart end")
			.removeFields(new String[] {"monthstart"});
	}
	
	/**
	 * 合计查询流水的流水数据
	 * 
	 * @param dataSet
	 * @param acctBankDs
	 * @return
	 */
	private static DataSet groupByBankJournalDataSet(DataSet dataSet, DataSet acctBankDs) {
		// bookdate must be removed before grouping so that each org, account and currency key
		// collapses to one row.
		dataSet = dataSet.removeFields(new String[] {"bookdate"})
				.groupBy(new String[] { "org.id", "accountbank.id", "currency.id" })
				.sum("debitamount")
				.sum("creditamount")
				.finish();
		
		// 余额 = 借方发生额 - 贷方发生额
		dataSet = dataSet.addField("debitamount - creditamount", "endBalance");
		
		// 将流水数据合并到账户对象
		return getAcctBankJoinJournalDataSet(dataSet, acctBankDs);
	}
	
	/**
	 * 合并流水数据到账户对象
	 * 
	 * @param journalDataSet
	 * @param acctBankDs
	 * @return
	 */
	private static DataSet getAcctBankJoinJournalDataSet(DataSet journalDataSet, DataSet acctBankDs) {
		// The account dataset drives the left join, so every account row appears even with no
		// journal entries. Its debit, credit and balance then read 0. The account dataset must
		// contain org.id, currency.id and accountbank.id columns.
		return acctBankDs.leftJoin(journalDataSet)
				.on("org.id", "org.id").on("currency.id", "currency.id")
				.on("accountbank.id", "accountbank.id")
				.select(acctBankDs.getRowMeta().getFieldNames(),
						new String[] { "debitamount", "creditamount", "endBalance" }) 
				.finish()
				.updateField("debitamount", "case when debitamount = null then 0 else debitamount end")
				.updateField("creditamount", "case when creditamount = null then 0 else creditamount end")
				.updateField("endBalance", "case when endBalance = null then 0 else endBalance end");
	}
	
	/**
	 * 查询账户期间余额
	 */
	private static DataSet getJounalBalance(List<Long> orgIds, Set<Long> acctBankId, 
			List<Long> currencyId) {
		// Without a currency list, rows with a zero currency are excluded by the greater-than-zero
		// filter.
		QFilter filter = new QFilter("org", "in", orgIds);
		if (!EmptyUtil.isEmpty(acctBankId)) {
			filter = filter.and("accountbank", "in", acctBankId);
		}
		if (!EmptyUtil.isEmpty(currencyId)) {
			filter = filter.and("currency", "in", currencyId);
		} else {
			filter = filter.and("currency", ">", 0L);
		}

		return QueryServiceHelper.queryDataSet("getJounalInitBalance", "cas_journalbalance", 
				"id, org, accountbank, currency, period, monthstart", 
				filter.toArray(), null);
	}
	
	/**
	 * 获取现金管理参数
	 * @param orgIds
	 * @return
	 */
	private static DataSet getStartPeriod(List<Long> orgIds) {
		// Returns each org's start period and its standard currency id as plain columns for the
		// joins in getBankJournalByDate.
		QFilter filter = new QFilter("org", "in", orgIds);

		return QueryServiceHelper.queryDataSet("getStartPeriod",
				"cas_cashmgtinit", "id, org, startperiod, standardcurrency.id standardcurrency", 
				filter.toArray(), null);
	}
	/**
	 * 按日期查询流水
	 */
	private static DataSet getBankJournalDataSet(List<Long> orgIds, Set<Long> acctBankId, 
			List<Long> currencyId, Date beginDate, Date endDate) {
		// Unlike getRangeJournal, the end date here is inclusive, and bookdate is returned so
		// callers can filter by day.
		QFilter filter = new QFilter("org.id", "in", orgIds)
				.and("bookdate", "<=", endDate);
		if (beginDate != null) {
			filter.and("bookdate", ">=", beginDate);
		}
		if (!EmptyUtil.isEmpty(acctBankId)) {
			filter = filter.and("accountbank.id", "in", acctBankId);
		}
		if (!EmptyUtil.isEmpty(currencyId)) {
			filter = filter.and("currency.id", "in", currencyId);
		} else {
			filter = filter.and("currency.id", ">", 0L);
		}

		return QueryServiceHelper.queryDataSet("getOrgBankJournal", "cas_bankjournal", 
				"org.id, org.name, accountbank.id, currency.id, currency.name currency, bookdate, 0 monthbalance, debitamount, creditamount", 
				filter.toArray(), null);
	}
	
	/**
	 * 按组织、账户、币种汇总流水
	 */
	private static DataSet getBankJournalSumDataSet(List<Long> orgIds, Set<Long> acctBankId, 
			List<Long> currencyId, Date beginDate, Date endDate) {
		// bookdate is removed so the grouping collapses all dates into one total per key.
		return getBankJournalDataSet(orgIds, acctBankId, currencyId, beginDate, endDate)
				.removeFields(new String[] {"bookdate"})
				.groupBy(new String[] {"org.id", "org.name", "accountbank.id", "currency.id", "currency"})
				.sum("monthbalance")
				.sum("debitamount")
				.sum("creditamount")
				.finish();
	}

	/**
	 * 获取账户id信息
	 * 
	 * @param acctBankDs
	 * @return
	 */
	private static Set<Long> getAccountBankIds(DataSet acctBankDs) {
		// Reads a copy so the caller's dataset can still be iterated afterwards; duplicate account
		// ids collapse in the set.
		Set<Long> ids = new HashSet<>(10);
		for (Row row : acctBankDs.copy()) {
			ids.add(row.getLong("accountbank.id"));
		}
		return ids;
	}
}
