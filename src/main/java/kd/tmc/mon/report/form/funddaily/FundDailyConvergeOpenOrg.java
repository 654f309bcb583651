/*
 * Report strategy that summarises fund daily journal rows by org and bank org, with cash treated
 * as a pseudo bank org whose id is -9999999 and whose name is the localized cash label.
 * addCompareMap fills compareOrgDate from journal rows, and computeBankBalance and
 * computeCashBalance look up those keys, so it needs to run on the journal before them. Those two
 * methods either attach each day's balance to the matching journal rows, gathered in the
 * sameDataSet they return, or append a synthetic zero-amount row to listDateSet through
 * addNewRowsDataSet. joinExistData merges the gathered balances back into the journal, and
 * calculateBalance adds an avgbalance column per org and bank org.
 */
package kd.tmc.mon.report.form.funddaily;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.mon.report.form.funddaily.dao.ComputeBalanceParam;
import kd.tmc.mon.report.form.funddaily.dao.NewRowsParam;
import kd.tmc.mon.report.form.funddaily.dao.QueryParam;
import kd.tmc.mon.report.helper.CountBalanceHelper;
import kd.tmc.mon.report.helper.FundDailyHelper;

/**
 * 汇总方式为按银行机构汇总
 */
public class FundDailyConvergeOpenOrg extends AbstractFundDailyReport {

	/**
	 * Keys are built in a fixed order: the five org and bank org fields, then every column name
	 * from each addColumns entry, then bookdate only when isEndDeal is false, so rows are kept per
	 * day unless end-of-period processing is asked for.
	 */
	@Override
	protected String[] groupByFields(Map<String, List<String>> addColumns, Boolean isEndDeal) {
		List<String> groupByList = new ArrayList<>(16);
		groupByList.add("fundorg");
		groupByList.add("orgid");
		groupByList.add("orgname");
		groupByList.add("openorgid");
		groupByList.add("openorgname");
		
		if(addColumns != null) {
			for (Map.Entry<String, List<String>> map : addColumns.entrySet()) {
				List<String> values = map.getValue();
				for (String value : values) {
					groupByList.add(value);
				}
			}
		}
		if(!isEndDeal) {
			groupByList.add("bookdate");
		}
		
		return groupByList.toArray(new String[0]);
	}
	
	/**
	 * Builds a one-row dataset with zero credit and debit for the day, then left-joins balanceData
	 * to it on orgid so every balance row gains the date, org and bank org fields; an empty
	 * balanceData yields no added row.
	 */
	@Override
	protected void addNewRowsDataSet(List<DataSet> listDateSet, NewRowsParam newRowsParam) {
		DataSet balanceData = newRowsParam.getBalanceData();
		Map<Long, String> orgNames = newRowsParam.getOrgNames();
		Date date = newRowsParam.getDate();
		Long orgId = newRowsParam.getOrgId();
		DynamicObject org = newRowsParam.getOpenOrg();
		
		// The field order here fixes the meaning of rowData slots 0 to 6, so both lists have to
		// change together.
		List<Field> field = new ArrayList<>(8);
		field.add(new Field("bookdate", DataType.DateType));
		field.add(new Field("creditamount", DataType.BigDecimalType));
		field.add(new Field("debitamount", DataType.BigDecimalType));
		field.add(new Field("orgid", DataType.LongType));
		field.add(new Field("orgname", DataType.StringType));
		field.add(new Field("openorgid", DataType.LongType));
		field.add(new Field("openorgname", DataType.StringType));
		
		Object[] rowData = new Object[7];
		rowData[0] = date;
		rowData[1] = BigDecimal.ZERO;
		rowData[2] = BigDecimal.ZERO;
		rowData[3] = orgId;
		rowData[4] = orgNames.get(orgId);
		
		// The open org object is only read for bank rows; cash rows use the -9999999 marker, which
		// matches the key used by computeCashBalance and addCompareMap.
		if (!newRowsParam.getCash()) {
			rowData[5] = org.getLong("id");
			rowData[6] = org.getString("name");
		} else {// 现金
			rowData[5] = -9999999L;
			rowData[6] = ResManager.loadKDString("现金", "FundDailyQueryBankImpl_01", "tmc-mon-report");
		}
		RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
		Algo algo = Algo.create("mon_getDataSet");
		DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
		dsBuilder.append(rowData);
		DataSet newDataSet = dsBuilder.build();

		DataSet addFields = balanceData.copy().join(newDataSet, JoinType.LEFT).on("orgid", "orgid")
				.select(new String[] { "fundorg", "orgid", "orgname", "openorgid", "openorgname", "bookdate",
						"creditamount", "debitamount", "balance" })
				.finish();
		listDateSet.add(addFields);
	}

	/**
	 * For each row the average is the sum of its balance columns, with nulls counted as zero,
	 * divided by the number of balance columns; that value is then added to every row sharing the
	 * row's orgid and openorgid, and the unioned result is joined back onto the source on those
	 * two keys.
	 */
	@Override
	protected DataSet calculateBalance(DataSet transDataSet, List<String> countColumn, List<String> balanceColumn) {
		
		// 平均余额
		DataSet avgBalanceDataSet = null;
		int balanceColumnSize = balanceColumn.size();
		Iterator<Row> iterator = transDataSet.copy().iterator();
		while(iterator.hasNext()) {
			Row row = iterator.next();
			Long orgId = row.getLong("orgid");
			// 总余额 = 各余额列的和
			BigDecimal count = BigDecimal.ZERO;
			for (String balance : balanceColumn) {
				if(row.getBigDecimal(balance) == null) {
					count = count.add(BigDecimal.ZERO);
				} else {
					count = count.add(row.getBigDecimal(balance));
				}
			}
			// Example: three balance columns holding 100, null and 50 give 150 / 3 = 50.0000,
			// rounded half-up to four decimals.
			BigDecimal avgBalance = count.divide(new BigDecimal(balanceColumnSize), 4, RoundingMode.HALF_UP);
			
			Long openOrgId = row.getLong("openorgid");
			DataSet filterDataSet = transDataSet.copy().filter("orgid = " + orgId + " and openorgid = " + openOrgId)
					.addField(avgBalance.toString(), "avgbalance");
			if(avgBalanceDataSet == null) {
				avgBalanceDataSet = filterDataSet.copy();
			} else {
				avgBalanceDataSet = avgBalanceDataSet.union(filterDataSet.copy());
			}
		}
		
		// An empty input leaves the dataset unchanged and avgbalance is not added to countColumn.
		if(avgBalanceDataSet == null) {
			return transDataSet;
		}
		// 求解后的平均余额和源数据集合并
		String[] selector = Arrays.stream(avgBalanceDataSet.copy().getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
		DataSet finishDataSet = transDataSet.copy().join(avgBalanceDataSet).on("orgid", "orgid").on("openorgid", "openorgid").select(selector).finish();
		
		// countColumn is changed in place so the caller's list now also sums the new avgbalance
		// column.
		countColumn.add("avgbalance");
		
		return finishDataSet;
	}
	
	/**
	 * Loads the org's usable bank accounts, narrowed to the bank orgs chosen in filter_bankorg
	 * when any are chosen, and groups them by bank org. For each bank org it queries the day's
	 * balance, attaches it to that org, bank org and day's journal rows when compareOrgDate has
	 * the key, and otherwise adds a synthetic row.
	 */
	@Override
	protected DataSet computeBankBalance(DataSet resultBankJournalData, List<DataSet> listDateSet, DataSet sameDataSet, ComputeBalanceParam param) {
	
		DynamicObject period = param.getPeriod();
		Long orgId = param.getOrgId();
		Long currencyId = param.getCurrencyId();
		Date date = param.getDate();
		String source = param.getSource();
		Set<String> compareOrgDate = param.getCompareOrgDate();
		Map<Long, String> orgName = param.getOrgName();
		
		String[] resultBankSelector = Arrays.stream(resultBankJournalData.copy().getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
		
		List<Long> orgIds = new ArrayList<>(32);
		orgIds.add(orgId);
		orgIds.add(orgId);
		QFilter filters = CountBalanceHelper.getUsableAccountQFilter(orgIds);
		DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) paramMap.get("filter_bankorg");
		List<Long> openOrgIdList = FundDailyHelper.getIdList(dynamicObjectCollection);
		if (openOrgIdList.size() > 0) {
			filters.and(new QFilter("bank.id", "in", openOrgIdList));
		}
		DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks", "id, acctname, bank, issetbankinterface",
				new QFilter[] {filters});
		
		// openOrg collects accounts per bank org id, while openOrgMap keeps one bank object per id
		// for naming synthetic rows.
		Map<Long, List<DynamicObject>> openOrg = new HashMap<>(16);
		Map<Long, DynamicObject> openOrgMap = new HashMap<>(16);
		// Source "2" splits accounts with issetbankinterface set from the others, and their
		// balance comes from countBalanceOpenOrg instead.
		Boolean isBankInterface = "2".equals(source);
		for(DynamicObject account : accounts) {
			Long openOrgId = account.getLong("bank.id");
			openOrgMap.put(openOrgId, account.getDynamicObject("bank"));
			List<DynamicObject> accountList = new ArrayList<>(32);
			if(openOrg.containsKey(openOrgId)) {
				accountList = openOrg.get(openOrgId);
				accountList.add(account);
			} else {
				accountList.add(account);
			}
			openOrg.put(openOrgId, accountList);
		}
		DynamicObjectCollection openOrgDoc = (DynamicObjectCollection) paramMap.get("filter_bankorg");
		List<Long> getOpenOrgIds = FundDailyHelper.getIdList(openOrgDoc);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		//筛选出每个银行机构及机构下的账户
		for(Map.Entry<Long, List<DynamicObject>> map : openOrg.entrySet()) {
			List<DynamicObject> accountObject = map.getValue();
			Long openOrgId = map.getKey();
			List<Long> accountIds = new ArrayList<>(16);
			List<Long> bankAccountIds = new ArrayList<>(16);
			for (DynamicObject dynamicObject : accountObject) {
				if(dynamicObject.getBoolean("issetbankinterface")) {
					bankAccountIds.add(dynamicObject.getLong("id"));
					continue;
				}
				accountIds.add(dynamicObject.getLong("id"));
			}
			// With any other source the interface accounts are merged back, so one
			// bankBalanceAmountOpOrg query covers every account of the bank org.
			if(!isBankInterface) {
				accountIds.addAll(bankAccountIds);
			}
			QueryParam queryParam = new QueryParam().setPeriod(period).setOrgId(orgId).setCurrencyId(currencyId)
					.setDate(date).setRadixStr(radixStr).setAccountIds(accountIds).setOpenOrgIds(getOpenOrgIds);
			DataSet balanceData = CountBalanceHelper.bankBalanceAmountOpOrg(queryParam);
			// 只查询接口数据的统计余额
			if(isBankInterface) {
				QueryParam qParam = new QueryParam().setAccountIds(bankAccountIds).setOpenOrgIds(getOpenOrgIds)
						.setCurrencyId(currencyId).setDate(date).setRadixStr(radixStr);
				DataSet bankBalanceData = CountBalanceHelper.countBalanceOpenOrg(qParam);
				// 合并数据集
				balanceData = balanceData.union(bankBalanceData);
				// 对机构进行分组求和
				balanceData = balanceData.copy().groupBy(new String[] {"fundorg", "orgid", "openorgid"}).sum("balance").finish();
			}
			
			// 某个机构某个日期
			String strDay = format.format(date);
			String key = orgId + "_" + openOrgId + "_" + strDay;
			Boolean isOldData = false;
			// compareOrgDate holds keys of days that have journal rows: org 7 and bank org 42 give "7_42_"
			// followed by the yyyyMMdd day.
			if(balanceData != null && compareOrgDate.contains(key)) {
				// The filter keeps journal rows with bookdate from bDate inclusive to eDate
				// exclusive, both taken from DateUtils.getDataFormat for this date.
				Date bDate = DateUtils.getDataFormat(date, true);
				Date eDate = DateUtils.getDataFormat(date, false);
				DataSet filterDataSet = resultBankJournalData.copy().filter("orgid = " + orgId + " and openorgid = " + openOrgId + " and bookdate >= to_date('"
						+ sdf.format(bDate) + "','yyyy-MM-dd HH:mm:ss.SSS')  and bookdate < to_date('" + sdf.format(eDate) + "','yyyy-MM-dd HH:mm:ss.SSS') ");
				// The left join on openorgid adds the balance column to each kept journal row; a
				// row with no matching balance keeps a null balance.
				filterDataSet = filterDataSet.copy().join(balanceData.copy(), JoinType.LEFT).on("openorgid", "openorgid").select(resultBankSelector, new String[] {"balance"}).finish();
				
				// 该机构存在对应日期的历史数据，则需与填充好余额的历史数据进行合并，否则需生成新的行补充至流水下
				if(filterDataSet.copy().hasNext()) {
					if(sameDataSet == null) {
						sameDataSet = filterDataSet;
					} else {
						sameDataSet = sameDataSet.union(filterDataSet.copy());
					}
					isOldData = true;
				}
			}
			
			// Reached when the key is absent or no journal row falls on that day, so the balance
			// is carried by a new zero-amount row instead.
			if(!isOldData) {
				NewRowsParam newRowsParam = new NewRowsParam().setBalanceData(balanceData).setOrgNames(orgName)
						.setDate(date).setOrgId(orgId).setOpenOrg(openOrgMap.get(openOrgId));
				addNewRowsDataSet(listDateSet, newRowsParam);
			}
		}
		// sameDataSet is reassigned locally, so the caller has to keep the returned dataset and
		// pass it into the next call to keep accumulating.
		return sameDataSet;
	}

	/**
	 * Queries the org's cash balance for the date, tags it with the cash bank org id -9999999, and
	 * either stamps its total onto that day's cash journal rows or adds a synthetic cash row.
	 */
	@Override
	protected DataSet computeCashBalance(DataSet resultBankJournalData, List<DataSet> listDateSet, DataSet sameDataSet, ComputeBalanceParam param) {
		SimpleDateFormat SD_FORMAT = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		
		DynamicObject period = param.getPeriod();
		Long orgId = param.getOrgId();
		Long currencyId = param.getCurrencyId();
		Date date = param.getDate();
		Set<String> compareOrgDate = param.getCompareOrgDate();
		Map<Long, String> orgName = param.getOrgName();
		
		List<Long> orgIds = new ArrayList<>(16);
		orgIds.add(orgId);
		QueryParam queryParam = new QueryParam().setPeriod(period).setOrgIds(orgIds).setCurrencyId(currencyId).setDate(date).setRadixStr(radixStr);
		// The id is added as an expression string so the cash balance rows join and group like
		// bank org rows.
		DataSet balanceData = CountBalanceHelper.cashBalanceAmountOpenOrg(queryParam).addField("-9999999", "openorgid");

		String strDay = SD_FORMAT.format(date);
		String key = orgId + "_-9999999_" + strDay;
		Boolean isOldData = false;
		if(balanceData != null && compareOrgDate.contains(key)) {
			// All balance rows are added into one total; for example rows of 30 and 20 put 50 on
			// every matching cash journal row.
			Iterator<Row> iterator = balanceData.copy().iterator();
			BigDecimal balance = BigDecimal.ZERO;
			while (iterator.hasNext()) {
				Row row = iterator.next();
				BigDecimal bigDecimal = row.getBigDecimal("balance");
				balance = balance.add(bigDecimal);
			}
			Date bDate = DateUtils.getDataFormat(date, true);
			Date eDate = DateUtils.getDataFormat(date, false);
			DataSet filterDataSet = resultBankJournalData.copy().filter("orgid = " + orgId + " and openorgid = -9999999 and bookdate >= to_date('"
					+ SDF.format(bDate) + "','yyyy-MM-dd HH:mm:ss.SSS')  and bookdate < to_date('" + SDF.format(eDate) + "','yyyy-MM-dd HH:mm:ss.SSS') ");
			filterDataSet = filterDataSet.copy().addField(balance.toString(), "balance");
			if(filterDataSet.copy().hasNext()) {
				if(sameDataSet == null) {
					sameDataSet = filterDataSet;
				} else {
					sameDataSet = sameDataSet.union(filterDataSet.copy());
				}
				isOldData = true;
			}
		}
		
		if(!isOldData) {
			NewRowsParam newRowsParam = new NewRowsParam().setBalanceData(balanceData).setOrgNames(orgName)
					.setDate(date).setOrgId(orgId).setCash(true);
			addNewRowsDataSet(listDateSet, newRowsParam);
		}
		return sameDataSet;
	}

	/**
	 * With nothing collected, the journal is returned as is. Otherwise balances are summed per
	 * org, bank org and day and left-joined back, so other days keep a null balance.
	 */
	@Override
	protected DataSet joinExistData(DataSet sameDataSet, DataSet resultBankJournalData) {
		if(sameDataSet == null) {
			return resultBankJournalData;
		}
		String[] resultSelectors = Arrays.stream(resultBankJournalData.copy().getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
		// Grouping also sums balances gathered for the same org, bank org and day over several
		// compute calls, so each journal row joins to at most one balance.
		DataSet groupData = sameDataSet.copy().groupBy(new String[] {"orgid", "openorgid", "openorgname", "bookdate"}).sum("balance").finish();
		
		return resultBankJournalData.copy().join(groupData, JoinType.LEFT)
				.on("orgid", "orgid").on("openorgid", "openorgid").on("bookdate", "bookdate").select(resultSelectors, new String[] {"balance"})
				.finish();
	}
	
	/**
	 * Each journal row adds two keys: its own org, bank org and yyyyMMdd day, and the cash key for
	 * the same org and day, so any journal activity of the org on a day makes computeCashBalance
	 * treat that day as having existing rows.
	 */
	@Override
	protected void addCompareMap(Row row, Set<String> compareOrgDate) {
		SimpleDateFormat SD_FORMAT = new SimpleDateFormat("yyyyMMdd");
		Long orgId = row.getLong("orgid");
		Long openOrgId = row.getLong("openorgid");
		Date date = row.getDate("bookdate");
		String bookDateStr = SD_FORMAT.format(date);
		String compareKey = orgId + "_" + openOrgId + "_" + bookDateStr;
		String compareKeyOpen = orgId + "_-9999999_" + bookDateStr;
		compareOrgDate.add(compareKey);
		compareOrgDate.add(compareKeyOpen);
	}

	/**
	 * Comma-separated form of the five fixed keys that groupByFields starts with.
	 */
	@Override
	protected String groupToConvert() {
		return "fundorg,orgid,orgname,openorgid,openorgname";
	}
	
	/**
	 * The filter matches rows of the same bank org whose bookdate lies between the bounds
	 * DateUtils.getDataFormat gives for this row's bookdate, lower inclusive and upper exclusive;
	 * orgid is not part of it, so rows of every org under that bank org match.
	 */
	@Override
	protected String filterToNewColumn(Row row) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Date bookDate = row.getDate("bookdate");
		Date bDate = DateUtils.getDataFormat(bookDate, true);
		Date eDate = DateUtils.getDataFormat(bookDate, false);
		Long openOrgId = row.getLong("openorgid");
		return "openorgid = " + openOrgId + " and bookdate  >= to_date('" + sdf.format(bDate) + "','yyyy-MM-dd HH:mm:ss.SSS') and bookdate < to_date('" +
				sdf.format(eDate) + "','yyyy-MM-dd HH:mm:ss.SSS')";
	}
}
