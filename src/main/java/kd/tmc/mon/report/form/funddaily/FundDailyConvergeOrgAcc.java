/*
 * Specializes the fund daily report to group by organization and by bank or cash account,
 * supplying the hooks the base report calls. addCompareMap records which org, account and day keys
 * already have journal rows. computeBankBalance and computeCashBalance check those keys to decide
 * how each computed balance is used: it is either left-joined onto that day's journal rows or
 * added as a zero-amount placeholder row. joinExistData then left-joins the matched balances back
 * onto the journal data by org, account and book date. calculateBalance adds a per-account average
 * of the balance columns and registers it as a count column.
 */
package kd.tmc.mon.report.form.funddaily;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.mon.report.form.funddaily.dao.ComputeBalanceParam;
import kd.tmc.mon.report.form.funddaily.dao.NewRowsParam;
import kd.tmc.mon.report.form.funddaily.dao.QueryParam;
import kd.tmc.mon.report.helper.CountBalanceHelper;
import kd.tmc.mon.report.helper.FundDailyHelper;

/**
 * 资金日报表 按组织 + 账户 合并
 */
public class FundDailyConvergeOrgAcc extends AbstractFundDailyReport {

    /**
     * Returns the grouping keys in this order: the five org and account columns, then every value
     * list in addColumns in the map's iteration order, then bookdate unless isEndDeal is true.
     * Leaving bookdate out lets end-of-period results merge all days into one row per account.
     */
    @Override
    protected String[] groupByFields(Map<String, List<String>> addColumns, Boolean isEndDeal) {
        List<String> groupByList = new ArrayList<>(16);

        groupByList.add("fundorg");
        groupByList.add("orgid");
        groupByList.add("orgname");
        groupByList.add("accountbankid");
        groupByList.add("accountbankname");
        // A null addColumns adds nothing; a value that appears in several lists is added each
        // time.
        if (addColumns != null) {
            for (Map.Entry<String, List<String>> entry : addColumns.entrySet()) {
                List<String> values = entry.getValue();
                for (String value : values) {
                    groupByList.add(value);
                }
            }
        }
        if (!isEndDeal) {
            groupByList.add("bookdate");
        }
        return groupByList.toArray(new String[0]);
    }

    /**
     * Handles an account that has a balance but no journal rows on the date. It builds a one-row
     * set with zero credit and debit, the org, its name from orgNames and the account. balanceData
     * is the left side of the join, so each of its rows is kept and picks up the placeholder's
     * columns where orgid matches. The result is appended to listDateSet, and nothing happens when
     * balanceData is null.
     */
    @Override
    protected void addNewRowsDataSet(List<DataSet> listDateSet, NewRowsParam newRowsParam) {
        DataSet balanceData = newRowsParam.getBalanceData();
        if (balanceData == null) {
            return;
        }
        Map<Long, String> orgNames = newRowsParam.getOrgNames();
        Date date = newRowsParam.getDate();
        Long orgId = newRowsParam.getOrgId();
        DynamicObject account = newRowsParam.getAccount();
        Boolean isCash = newRowsParam.getCash();

        List<Field> field = new ArrayList<>(8);
        field.add(new Field("bookdate", DataType.DateType));
        field.add(new Field("creditamount", DataType.BigDecimalType));
        field.add(new Field("debitamount", DataType.BigDecimalType));
        field.add(new Field("orgid", DataType.LongType));
        field.add(new Field("orgname", DataType.StringType));
        field.add(new Field("accountbankid", DataType.LongType));
        field.add(new Field("accountbankname", DataType.StringType));
        // Values must follow the field order above: date, credit, debit, org id, org name, account
        // id, account name.
        Object[] rowData = new Object[7];
        rowData[0] = date;
        rowData[1] = BigDecimal.ZERO;
        rowData[2] = BigDecimal.ZERO;
        rowData[3] = orgId;
        rowData[4] = orgNames.get(orgId);
        rowData[5] = account.getLong("id");
        // Cash accounts are labelled by name; bank accounts by acctname, the field
        // computeBankBalance loads.
        if (isCash) {
            rowData[6] = account.getString("name");
        } else {
            rowData[6] = account.getString("acctname");
        }

        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        Algo algo = Algo.create("mon_getDataSet");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        dsBuilder.append(rowData);
        DataSet newDataSet = dsBuilder.build();

        listDateSet.add(balanceData.copy().join(newDataSet, JoinType.LEFT).on("orgid", "orgid")
                .select(new String[]{"fundorg","orgid","orgname","accountbankid","accountbankname",
                        "bookdate","creditamount","debitamount","balance"}).finish());
    }

    /**
     * For each row, sums the balanceColumn values, counting null as zero, and divides by the
     * number of balance columns to four decimals, half up. For example, 100, null and 50 over
     * three columns give 50.0000. balanceColumn must not be empty, because a zero divisor makes
     * BigDecimal.divide throw.
     */
    @Override
    protected DataSet calculateBalance(DataSet transDataSet, List<String> countColumn, List<String> balanceColumn) {
        DataSet avgBalanceDataSet = null;
        int balanceColumnSize = balanceColumn.size();
        // Iterates a copy because transDataSet is filtered and joined again below.
        Iterator<Row> iterator = transDataSet.copy().iterator();

        while (iterator.hasNext()) {
            Row row = iterator.next();
            Long orgId = row.getLong("orgid");
            BigDecimal count = BigDecimal.ZERO;
            for (String balance : balanceColumn) {
                if (row.getBigDecimal(balance) == null) {
                    count = count.add(BigDecimal.ZERO);
                } else {
                    count = count.add(row.getBigDecimal(balance));
                }
            }
            BigDecimal avgBalance = count.divide(new BigDecimal(balanceColumnSize), 4, RoundingMode.HALF_UP);
            Long accountBankId = row.getLong("accountbankid");
            String accountBankName = row.getString("accountbankname");
            // The average is added as a constant avgbalance column to all rows with the same org,
            // account id and account name. The results are unioned across loop passes. A name
            // holding a single quote is put in double quotes.
            String quote = accountBankName != null && accountBankName.contains("'") ? "\"" : "'";
            DataSet filterDataSet = transDataSet.copy().filter("orgid = " + orgId + " and " +
                    "accountbankid = " + accountBankId + " and accountbankname = " + quote + accountBankName + quote).addField(avgBalance.toString(), "avgbalance");
            if (avgBalanceDataSet == null) {
                avgBalanceDataSet = filterDataSet.copy();
            } else {
                avgBalanceDataSet = avgBalanceDataSet.union(filterDataSet.copy());
            }
        }

        // No rows means no average: the input is returned as is, and avgbalance is not added to
        // countColumn.
        if (avgBalanceDataSet == null) {
            return transDataSet;
        }

        // The selector comes from the averaged set, so the output keeps the journal columns plus
        // avgbalance.
        String[] selector = Arrays.stream(avgBalanceDataSet.copy().getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        DataSet finishDataSet = transDataSet.copy().join(avgBalanceDataSet).on("orgid","orgid")
                .on("accountbankid","accountbankid").on("accountbankname","accountbankname")
                .select(selector).finish();

        // This changes the caller's list, so later totals also cover the average column.
        countColumn.add("avgbalance");
        return finishDataSet;
    }

    /**
     * For each usable bank account of the org, computes the balance on the date. If that day
     * already has journal rows, the balance is attached to them and they are unioned into
     * sameDataSet. Otherwise a placeholder row is added through addNewRowsDataSet. sameDataSet
     * starts as the caller's value and may stay null; it is returned for joinExistData.
     */
    @Override
    protected DataSet computeBankBalance(DataSet resultBankJournalData, List<DataSet> listDateSet, DataSet sameDataSet,
                                         ComputeBalanceParam param) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        DynamicObject period = param.getPeriod();
        Long orgId = param.getOrgId();
        Long currencyId = param.getCurrencyId();
        Date date = param.getDate();
        String source = param.getSource();
        Set<String> compareOrgDate = param.getCompareOrgDate();
        Map<Long, String> orgName = param.getOrgName();

        List<Long> orgIds = new ArrayList<>(16);
        orgIds.add(orgId);
        orgIds.add(orgId);

        QFilter filters = CountBalanceHelper.getUsableAccountQFilter(orgIds);
        // An empty bank selection leaves the account query unrestricted by bank.
        DynamicObjectCollection bankOrgDoc = (DynamicObjectCollection) paramMap.get("filter_bankorg");
        List<Long> openOrgIdList = FundDailyHelper.getIdList(bankOrgDoc);
        if (openOrgIdList.size() > 0) {
            filters.and(new QFilter("bank.id", "in", openOrgIdList));
        }
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks",
                "id, acctname, issetbankinterface", new QFilter[]{filters});
        // Interface balances are used only when source is "2" and the account has
        // issetbankinterface set. Otherwise the balance comes from the period and org through
        // bankBalanceAmountOrgAcc.
        Boolean isInterface = "2".equals(source);
        // Captures the journal column list so the joins below keep those columns and add only
        // balance.
        String[] resultBankSelector = Arrays.stream(resultBankJournalData.copy().getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        DynamicObjectCollection openOrgDoc = (DynamicObjectCollection) paramMap.get("filter_bankorg");
        List<Long> openOrgIds = FundDailyHelper.getIdList(openOrgDoc);

        for (DynamicObject account : accounts) {
            DataSet balanceData = null;
            if (isInterface && account.getBoolean("issetbankinterface")) {
                QueryParam queryParam = new QueryParam().setAccountId(account.getLong("id"))
                        .setOpenOrgIds(openOrgIds).setCurrencyId(currencyId).setDate(date).setRadixStr(radixStr);
                balanceData = CountBalanceHelper.countBankBalanceData(queryParam);
            } else {
                QueryParam queryParam = new QueryParam().setPeriod(period).setOrgId(orgId)
                        .setCurrencyId(currencyId).setDate(date).setRadixStr(radixStr)
                        .setAccountId(account.getLong("id")).setOpenOrgIds(openOrgIds);
                balanceData = CountBalanceHelper.bankBalanceAmountOrgAcc(queryParam);
            }
            String strDay = format.format(date);
            // Uses the same key shape addCompareMap builds: org 7 and account 42 give 7_42_
            // followed by the yyyyMMdd day. A match means the journal already has rows for that
            // account and day.
            String key = orgId + "_" + account.getLong("id") + "_" + strDay;
            Boolean isOldData = false;
            if (balanceData!=null && compareOrgDate.contains(key)) {
                Date bDate = DateUtils.getDataFormat(date,true);
                Date eDate = DateUtils.getDataFormat(date,false);
                // Keeps this org and account's journal rows from the lower day bound (inclusive)
                // to the upper day bound (exclusive), as returned by DateUtils.getDataFormat.
                DataSet filterDataSet = resultBankJournalData.copy().filter("orgid = " + orgId + " and bookdate >= to_date('" + sdf.format(bDate)
                        + "','yyyy-MM-dd HH:mm:ss.SSS')  and bookdate < to_date('" + sdf.format(eDate) + "','yyyy-MM-dd HH:mm:ss.SSS') and accountbankid = " + account.getLong("id"));
                // The left join on orgid keeps every journal row and adds balance, which stays
                // null where balanceData has no row for the org.
                filterDataSet = filterDataSet.copy().join(balanceData.copy(), JoinType.LEFT).on("orgid", "orgid")
                        .select(resultBankSelector, new String[]{"balance"}).finish();
                // If the filter finds nothing despite a matching key, the account falls through to
                // the placeholder path.
                if (filterDataSet.copy().hasNext()) {
                    if (sameDataSet == null) {
                        sameDataSet = filterDataSet;
                    } else {
                        sameDataSet = sameDataSet.union(filterDataSet.copy());
                    }
                    isOldData = true;
                }
            }
            if (!isOldData) {
                NewRowsParam newRowsParam = new NewRowsParam().setBalanceData(balanceData)
                        .setOrgNames(orgName).setDate(date).setOrgId(orgId).setAccount(account);
                addNewRowsDataSet(listDateSet, newRowsParam);
            }
        }
        return sameDataSet;
    }

    /**
     * Follows the same flow as computeBankBalance, but for the org's cash accounts. Balances
     * always come from cashBalanceAmount, with no source check or bank filter, and the cash
     * account id fills the accountbankid slot in the filter and the key.
     */
    @Override
    protected DataSet computeCashBalance(DataSet resultBankJournalData, List<DataSet> listDateSet, DataSet sameDataSet,
                                         ComputeBalanceParam param) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        DynamicObject period = param.getPeriod();
        Long orgId = param.getOrgId();
        Long currencyId = param.getCurrencyId();
        Date date = param.getDate();
        Set<String> compareOrgDate = param.getCompareOrgDate();
        Map<Long, String> orgName = param.getOrgName();

        List<Long> orgIds = new ArrayList<>(16);
        orgIds.add(orgId);
        List<DynamicObject> cashAccount = CountBalanceHelper.getCashAccount(orgIds);
        String[] resultBankSelector = Arrays.stream(resultBankJournalData.copy().getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        for (DynamicObject account : cashAccount) {
            QueryParam queryParam = new QueryParam().setPeriod(period)
                    .setCashCountId(account.getLong("id")).setCurrencyId(currencyId).setDate(date).setRadixStr(radixStr);
            DataSet balanceData = CountBalanceHelper.cashBalanceAmount(queryParam);

            String strDay = format.format(date);
            String key = orgId + "_" + account.getLong("id") + "_" + strDay;
            Boolean isOldData = false;
            if (balanceData!=null && compareOrgDate.contains(key)) {
                Date bDate = DateUtils.getDataFormat(date,true);
                Date eDate = DateUtils.getDataFormat(date,false);
                DataSet filterDataSet = resultBankJournalData.copy().filter("orgid = " + orgId + " and bookdate >= to_date('" + sdf.format(bDate)
                        + "','yyyy-MM-dd HH:mm:ss.SSS')  and bookdate < to_date('" + sdf.format(eDate) + "','yyyy-MM-dd HH:mm:ss.SSS') and accountbankid = " + account.getLong("id"));

                filterDataSet = filterDataSet.copy().join(balanceData.copy(), JoinType.LEFT).on("orgid", "orgid")
                        .select(resultBankSelector, new String[]{"balance"}).finish();
                if (filterDataSet.copy().hasNext()) {
                    if (sameDataSet == null) {
                        sameDataSet = filterDataSet;
                    } else {
                        sameDataSet = sameDataSet.union(filterDataSet.copy());
                    }
                    isOldData = true;
                }
            }
            if (!isOldData) {
                NewRowsParam newRowsParam = new NewRowsParam().setBalanceData(balanceData)
                        .setOrgNames(orgName).setDate(date).setOrgId(orgId).setAccount(account).setCash(true);
                addNewRowsDataSet(listDateSet, newRowsParam);
            }
        }
        return sameDataSet;
    }

    /**
     * Without matched rows, the journal data is returned unchanged. Otherwise it is left-joined to
     * sameDataSet on org, account and exact bookdate, so each journal row keeps its columns and
     * gains balance, which is null where nothing matched.
     */
    @Override
    protected DataSet joinExistData(DataSet sameDataSet, DataSet resultBankJournalData) {
        if (sameDataSet == null) {
            return resultBankJournalData;
        } else {
            String[] resultSelectors = Arrays.stream(resultBankJournalData.copy().getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            resultBankJournalData = resultBankJournalData.copy().join(sameDataSet, JoinType.LEFT).on("orgid", "orgid")
                    .on("accountbankid", "accountbankid").on("bookdate","bookdate")
                    .select(resultSelectors, new String[]{"balance"}).finish();
        }
        return resultBankJournalData;
    }

    /**
     * Records a journal row's org, account and yyyyMMdd day in the key form that
     * computeBankBalance and computeCashBalance look up. Several rows on the same day give one set
     * entry.
     */
    @Override
    protected void addCompareMap(Row row, Set<String> compareOrgDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Long orgId = row.getLong("orgid");
        Date date = row.getDate("bookdate");
        String bookDateStr = format.format(date);
        Long accountId = row.getLong("accountbankid");
        String compareKey = orgId + "_" + accountId + "_" + bookDateStr;
        compareOrgDate.add(compareKey);
    }

    /**
     * Comma-separated list of the grouping keys without bookdate, matching the first five
     * groupByFields entries.
     */
    @Override
    protected String groupToConvert() {
        return "fundorg,orgid,orgname,accountbankid,accountbankname";
    }

    /**
     * Builds a filter for rows with the same fundorg and account whose bookdate falls within the
     * row's day, using the same to_date bounds as the balance methods. It keys on fundorg, not
     * orgid.
     */
    @Override
    protected String filterToNewColumn(Row row) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Long fundOrg = row.getLong("fundorg");
        Date bookDate = row.getDate("bookdate");
        Date bDate = DateUtils.getDataFormat(bookDate,true);
        Date eDate = DateUtils.getDataFormat(bookDate,false);
        Long accountId = row.getLong("accountbankid");

        return "fundorg = " + fundOrg + " and accountbankid = " + accountId + " and bookdate " +
                " >= to_date('" + sdf.format(bDate) + "','yyyy-MM-dd HH:mm:ss.SSS') and bookdate < to_date('" + sdf.format(eDate)
                + "','yyyy-MM-dd HH:mm:ss.SSS')";
    }
}
