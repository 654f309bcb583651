/*
 * Builds a per-organisation fund account balance dataset for a report in one of two ways, chosen
 * by the caller's parameters. The first way takes the latest bank balance record of each account
 * and currency on or before the query date. The second computes a journal balance for the query
 * date, one organisation at a time. It takes each account's opening balance of its latest period,
 * adds journal movements from the period's begin date up to the query date to get the day's
 * opening balance, and then adds that day's movements. The intermediate datasets share one column
 * layout so they can be unioned, and both ways end with org, orgname, dpt_balance, finorginfo,
 * finorginfoname and currency.
 */
package kd.tmc.mon.report.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 多组织资金账户余额查询
 */
public class BalanceQueryServiceHelper {
	/**
	 * Account field path shared by the period balance and journal queries, where it is a grouping
	 * and join key, so changing it here changes all of them together.
	 */
	private static String accountField = "accountbank.id";

    /**
     * 账户查询：查询多组织账户的日记账余额(余额)或实时余额(银行余额)
     *
     * @param paramMap 调用公共查询功能时传入的自定义参数
     * @return 包含账户余额、开户银行、币种等信息的组合数据集
     */
    public static DataSet queryAcctBalance(Map<String, Object> paramMap) {
    	// All three values are read by cast, so filter_org must hold a List of Long and
    	// filter_querydate a Date, or a ClassCastException is thrown.
    	String dataSource = (String) paramMap.get("filter_datasource");
    	Date bizDate = (Date) paramMap.get("filter_querydate");
    	List<Long> orgIds = (List<Long>) paramMap.get("filter_org");
    	
    	// Any other datasource, including null, takes the journal path.
    	if ("bankbalance".equals(dataSource)) {
    		return getBankBalanceDs(paramMap, bizDate);
    	} else {
    		// Currency is passed as null, so the journal path applies no currency condition,
    		// unlike the bank balance path.
    		return getJournalBalance_ByDate(orgIds, getAccountIds(paramMap), null, bizDate);
    	}
	}
    
    
    /**
     * Unions the per-organisation results into one dataset. The first organisation's dataset is
     * kept even when empty, and later empty ones are skipped.
     */
    private static DataSet getJournalBalance_ByDate(List<Long> orgIds, Set<Long> acctBankId, Long currencyId, Date bizDate) {
		DataSet ds = null;
		for (Long orgId : orgIds) {
			DataSet tempDs = getJournalBalance_ByDate(orgId, acctBankId, currencyId, bizDate);
			if (ds == null) {
				ds = tempDs;
			} else {
				if (!tempDs.isEmpty()) {
					ds = ds.union(tempDs);
				}
				IOUtils.closeQuietly(tempDs);
			}
		}
		// An empty orgIds list, or no rows at all, yields null rather than an empty dataset.
		if (null == ds || ds.isEmpty()) {
			return null;
		}
		return ds.select(new String[] { "org", "orgname", "dpt_balance", "finorginfo", "finorginfoname", "currency" });
	}
    
	/**
	 * Reads bei_bankbalance records of the selected companies dated on or before the query date,
	 * for accounts that are not closed, and keeps only the latest record for each account and
	 * currency.
	 */
	private static DataSet getBankBalanceDs(Map<String, Object> paramMap, Date date) {
		Object allOrgIds = paramMap.get("filter_org");
		
		QFilter qFilter = new QFilter("company", QCP.in, allOrgIds);
		qFilter.and(new QFilter("bizdate", QCP.less_equals, DateUtils.getDataFormat(date, Boolean.TRUE)));
		qFilter.and(new QFilter("accountbank.acctstatus", QCP.not_equals, "closed"));
		// Unboxing a missing filter_containinner value throws NullPointerException, so the key
		// must always be set. When it is false, only accounts with acctclassify "B" are kept.
		boolean containInner = (boolean) paramMap.get("filter_containinner");// 包含内部账户
		
		if (!containInner) {
			// 非内部账户
			qFilter.and(new QFilter("accountbank.acctclassify", QCP.equals, "B"));
		}

		Object finOrgInfos = paramMap.get("filter_finorginfo");
		// The bank condition is added only when a non-empty bank selection was passed.
		if (EmptyUtil.isNoEmpty(finOrgInfos)) {
			qFilter = qFilter.and(new QFilter("accountbank.bank", QCP.in, finOrgInfos));
		}

		// The currency selection is a collection of base data objects whose ids feed an in
		// condition; an empty or absent selection leaves all currencies in.
		DynamicObjectCollection currencyDoc = (DynamicObjectCollection) paramMap.get("filter_currency");
		if (!CollectionUtils.isEmpty(currencyDoc)) {
			List<Long> ids = new ArrayList<>(16);

			for (DynamicObject currency : currencyDoc) {
				ids.add(currency.getLong("id"));
			}

			qFilter.and(new QFilter("currency", QCP.in, ids));
		}

		String selectFields = "id, company.id as org, company.name as orgname,accountbank.bank as finorginfo,accountbank.bank.name as finorginfoname, accountbank.id, currency.id, currency, lstbalance, amount endBalance, bizdate";
		DataSet balanceDataSet = QueryServiceHelper.queryDataSet("getbankbalanceDs", "bei_bankbalance",
				selectFields, qFilter.toArray(), null);
		
		// 取每个账户、币种最近一天的银行余额
		DataSet balanceDataSetLastGroup = balanceDataSet.copy().groupBy(new String[] {
				"accountbank.id", "org", "orgname", "finorginfo", "finorginfoname", "currency.id" }).max("bizdate").finish();

		// Joining back on account, currency and that max bizdate picks the endBalance of the last
		// day. accountbank.id is dropped from the output, so rows stay one per account and
		// currency and are not summed per organisation.
		return balanceDataSetLastGroup.join(balanceDataSet, JoinType.LEFT)
				.on("accountbank.id", "accountbank.id").on("currency.id", "currency.id").on("bizdate", "bizdate")
				.select(new String[] { "org", "orgname", "endBalance as dpt_balance", "finorginfo", "finorginfoname",
						"currency" }).finish();
	}
    
    /**
     * Unions the day's opening rows, which carry only monthbalance, with the query day's journal
     * rows, which carry only debit and credit. It then sums monthbalance + debitamount -
     * creditamount per org, bank and currency. Example: opening 1000, debits 200 and credits 50
     * give 1000 + 200 - 50 = 1150.
     */
    private static DataSet getJournalBalance_ByDate(Long orgId, Set<Long> acctBankId, Long currencyId, Date bizDate) {
		DataSet beginBalanceDs = getDayBeginBalance(orgId, acctBankId, currencyId, bizDate);// 查询日的期初余额
		// The upper bound is exclusive, so the range from bizDate to the next day covers the query
		// day alone.
		DataSet ds = getRangeJournal(orgId, acctBankId, currencyId, bizDate, DateUtils.getNextDay(bizDate, 1));
		DataSet dsData = ds;
		
		// When there is no opening balance, only the day's journal rows remain.
		if (!beginBalanceDs.isEmpty()) {
			if (ds.isEmpty()) {
				dsData = beginBalanceDs;
			} else {
				dsData = ds.union(beginBalanceDs);
			}
		}

		// "currency.id as currency" makes the currency column of the journal result hold the
		// currency id.
		DataSet result = dsData
				.addField("monthbalance + debitamount - creditamount", "dpt_balance")
				.groupBy(new String[] { "org", "orgname", "finorginfo", "finorginfoname", "currency.id as currency" })
				.sum("dpt_balance")
				.finish();
		
		IOUtils.closeAllQuietly(beginBalanceDs, ds, dsData);
		return result;
    }

    /**
     * 功能描述：
     *     获取查询日的期初余额（单组织）：期间期初余额加上期间开始日至查询日之前的发生额
     * 参数：
     *     orgId 资金组织ID；acctBankId 账户ID；currencyId 币种ID；bizDate 查询日期
     * 返回值：
     *     返回组织资金账户对应的查询日期初余额
     */
    private static DataSet getDayBeginBalance(Long orgId, Set<Long> acctBankId, Long currencyId, Date bizDate) {
		DataSet periodBalance = getPeriodBalance(orgId, acctBankId, currencyId, bizDate);
		DataSet beginBalanceDs = periodBalance.removeFields(new String[] { "period.id" });
		// Journal movements are summed from the date AcctBalanceServiceHelper.getBeginDate returns
		// up to, but excluding, bizDate. Movements of the query day itself are therefore left to
		// the caller.
		Date newBeginDate = AcctBalanceServiceHelper.getBeginDate(orgId, bizDate);
		DataSet ds = getRangeJournal(orgId, acctBankId, currencyId, newBeginDate, bizDate);
		DataSet dsData = ds;
		if (ds.isEmpty()) {
			dsData = beginBalanceDs;
		}
		// When opening rows exist they are always unioned with the range rows, even if the range
		// is empty.
		if (!beginBalanceDs.isEmpty()) {
			dsData = ds.union(beginBalanceDs);
		}
		DataSet dataSet = dsData
				.groupBy(new String[] { "org", "orgname", accountField, "finorginfo", "finorginfoname", "currency.id", "currency" })
				.sum("monthbalance")
				.sum("debitamount")
				.sum("creditamount")
				.finish();
		// Folds the summed movements into monthbalance and zeroes debit and credit, keeping
		// getRangeJournal's column layout so the caller can union the two. Example: monthstart 800
		// with debit 300 and credit 100 gives monthbalance 1000.
		DataSet result = dataSet.select(new String[] { "org", "orgname", accountField, "finorginfo", "finorginfoname",
				"currency.id", "currency", "monthbalance+debitamount-creditamount monthbalance", "0 debitamount",
				"0 creditamount" });
		IOUtils.closeAllQuietly(beginBalanceDs, ds, dataSet, dsData);
		return result;
    }

    /**
     * 功能描述：
     *     获取当前期间的期初余额（单组织）
     * 参数：
     *     orgId 资金组织ID；acctBankId 账户ID；currencyId 币种ID；query_day 查询日期
     * 返回值：
     *     返回组织资金账户对应的期初余额
     */
    private static DataSet getPeriodBalance(Long orgId, Set<Long> acctBankId, Long currencyId, Date query_day) {
    	DynamicObject period = AcctBalanceServiceHelper.getPeriodByDate(orgId, query_day);
    	// Only records of type "2" with a non-zero account are read. When no period is found for
    	// the date, no period bound is added.
    	QFilter filter = new QFilter("org.id", QCP.equals, orgId)
    			.and(new QFilter(accountField, QCP.not_equals, 0))// 非现金账户筛掉
    			.and(new QFilter("type", QCP.equals, "2"));
    	if (EmptyUtil.isNoEmpty(period)) {
    		Long periodId = period.getLong("id");
    		filter = filter.and("period.id", QCP.less_equals, periodId);
		}
		if (acctBankId != null) {
			filter = filter.and(new QFilter(accountField, QCP.in, acctBankId));
		}
		if (currencyId != null) {
			filter = filter.and(new QFilter("currency.id", QCP.equals, currencyId));
		}
		DataSet journalBalDs = QueryServiceHelper.queryDataSet("journalBallance", "cas_journalbalance",
				"org.id as org,org.name as orgname,accountbank.bank as finorginfo,accountbank.bank.name as finorginfoname,"+accountField+",currency.id,currency.name currency,period.id,monthstart as monthbalance", new QFilter[] { filter }, null);
		
		// Finds, for each org, account and currency, the highest period id not after the current
		// one. The inner join below keeps only that period's monthstart, so an account with no
		// record in the current period takes the record of its latest earlier period.
		DataSet currentPeriodDs = QueryServiceHelper.queryDataSet("currentPeriodBal", "cas_journalbalance",
				"org.id as org,org.name as orgname,accountbank.bank as finorginfo,accountbank.bank.name as finorginfoname,"+accountField+",currency.id,currency.name currency,period.id",
				new QFilter[] { filter }, null)
				.groupBy(new String[] { "org", accountField, "finorginfo", "finorginfoname", "currency.id", "currency" })
				.max("period.id").finish();

		DataSet resultDs = journalBalDs.join(currentPeriodDs, JoinType.INNER)
				.on("org", "org")
				.on(accountField, accountField)
				.on("currency.id", "currency.id")
				.on("period.id", "period.id")
				.select(new String[] { "org", "orgname", accountField, "finorginfo", "finorginfoname", "currency.id",
						"currency", "period.id", "monthbalance", "0 debitamount", "0 creditamount" })
				.finish();

		IOUtils.closeQuietly(journalBalDs);
		IOUtils.closeQuietly(currentPeriodDs);
		return resultDs;
    }

	/**
	 * 功能描述：
	 *     获取某日期范围内的日记账汇总信息（单组织）
	 * 参数：
	 *     orgId 资金组织ID；acctBankId 账户ID；currencyId 币种ID；beginDate 开始日期；endDate 结束日期；
	 * 返回值：
	 *     包含发生额、开户银行、币种等信息的汇总数据集
	 */
    private static DataSet getRangeJournal(Long orgId, Set<Long> acctBankId, Long currencyId, Date beginDate, Date endDate) {
    	// <开始日期, 结束日期)
		QFilter filter = new QFilter("org.id", QCP.equals, orgId).and("bookdate", QCP.less_than, endDate);
		// A null beginDate leaves no lower bound, so every journal entry before endDate is summed.
		if (beginDate != null) {
			filter.and("bookdate", QCP.large_equals, beginDate);
		}
		if (acctBankId != null) {
			filter = filter.and(new QFilter(accountField, QCP.in, acctBankId));
		}
		if (currencyId != null) {
			filter = filter.and(new QFilter("currency.id", QCP.equals, currencyId));
		}
		// Journal rows get a constant 0 monthbalance so they match the columns of the balance rows
		// they are later unioned with.
		DataSet dataSet = QueryServiceHelper.queryDataSet("bankJournal", "cas_bankjournal",
				"org.id as org,org.name as orgname,accountbank.bank as finorginfo,accountbank.bank.name as finorginfoname,"+accountField+",currency.id,currency.name currency,0 monthbalance,debitamount,creditamount",
				filter.toArray(), null);
		DataSet result = dataSet
				.groupBy(new String[] { "org", "orgname", accountField, "finorginfo", "finorginfoname", "currency.id", "currency" })
				.sum("monthbalance")
				.sum("debitamount")
				.sum("creditamount")
				.finish();
		
		IOUtils.closeQuietly(dataSet);
		return result;
    }

    /**
     * 功能描述：
     *     根据查询条件获取账户ID
     * 参数：
     *     customParam 调用公共查询功能时传入的自定义参数
     * 返回值：
     *     返回符合条件的账户ID，无结果时返回空集合
     */
    private static Set<Long> getAccountIds(Map<String, Object> customParam) {
        // Uses the same account conditions as the bank balance path, applied to am_accountbank to
        // collect account ids; organisation and currency are not part of this filter.
        QFilter filter = new QFilter("acctstatus", QCP.not_equals, "closed");
        boolean containInner = (boolean) customParam.get("filter_containinner");
        if (!containInner) {
            filter.and(new QFilter("acctclassify", QCP.equals, "B"));
        }
        Object finOrgInfos = customParam.get("filter_finorginfo");
        if (EmptyUtil.isNoEmpty(finOrgInfos)) {
            filter.and(new QFilter("bank", QCP.in, finOrgInfos));
        }

        DataSet acctDS = QueryServiceHelper.queryDataSet("getAccountIds", "am_accountbank",
                "id", filter.toArray(), null);
        // An empty set means no account matched; passed on, it matches no account downstream.
        if (null == acctDS || acctDS.isEmpty()) {
            IOUtils.closeQuietly(acctDS);
            return new HashSet<>();
        }
        Set<Long> accountIds = new HashSet<>();
        for (Row row : acctDS) {
            accountIds.add(row.getLong("id"));
        }
        IOUtils.closeQuietly(acctDS);
        return accountIds;
    }
}
