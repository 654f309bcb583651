/*
 * Builds a fund daily report whose rows are grouped by fund organisation, owning organisation,
 * bank or cash account and opening bank, by filling in the hooks of AbstractFundDailyReport.
 * addCompareMap records a key for each journal row, and the bank and cash balance methods look
 * those keys up. Where an account already has journal rows for the day, those rows are joined with
 * its opening balance and collected into sameDataSet, which joinExistData later attaches to the
 * journal data. Where it has none, addNewRowsDataSet adds a zero-amount row to listDateSet that
 * carries the balance. calculateBalance adds a per-account daily average column afterwards.
 */
package kd.tmc.mon.report.form.funddaily;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
 *  资金日报 - 汇总开户行账户
 */
public class FundDailyConvergeOpenOrgAcc extends AbstractFundDailyReport {

    /**
     * Output columns of the join in addNewRowsDataSet; fundorg and balance come from the balance
     * data set, because the one-row set built there has neither.
     */
    private static final String[] selector = {
            "fundorg",
            "orgid",
            "orgname",
            "accountbankid",
            "accountbankname",
            "openorgid",
            "openorgname",
            "bookdate",
            "creditamount",
            "debitamount",
            "balance"
    };

    /**
     * 汇总分组字段（资金组织、收支小计行、开户银行账户、开户银行）
     */
    @Override
    protected String[] groupByFields(Map<String, List<String>> addColumns, Boolean isEndDeal) {
        // The seven fixed grouping fields are the same ones, in the same order, that
        // groupToConvert returns.
        List<String> groupByList = new ArrayList<>(16);
        groupByList.add("fundorg");
        groupByList.add("orgid");
        groupByList.add("orgname");
        groupByList.add("accountbankid");
        groupByList.add("accountbankname");
        groupByList.add("openorgid");
        groupByList.add("openorgname");

        // Extra columns are appended in the map's iteration order, one field per list value; a
        // null map adds nothing.
        if (addColumns != null) {
            for (Map.Entry<String, List<String>> entry : addColumns.entrySet()) {
                List<String> values = entry.getValue();
                for (String value : values) {
                    groupByList.add(value);
                }
            }
        }
        // When isEndDeal is false, bookdate is grouped on too, so each day gets its own row; when
        // it is true, all days of a group collapse into one row.
        if (!isEndDeal) {
            groupByList.add("bookdate");
        }
        return groupByList.toArray(new String[0]);
    }


    /**
     * 汇总数据,无流水的账户,铺底期初数据,借贷发生额为0.
     */
    @Override
    protected void addNewRowsDataSet(List<DataSet> listDateSet, NewRowsParam newRowsParam) {
        // An account with no balance data gets no seeded row at all.
        DataSet balanceData = newRowsParam.getBalanceData();
        if (balanceData == null) {
            return;
        }
        Map<Long, String> orgNames = newRowsParam.getOrgNames();
        Date date = newRowsParam.getDate();
        DynamicObject account = newRowsParam.getAccount();
        Boolean isCash = newRowsParam.getCash();
        Long orgId = newRowsParam.getOrgId();

        List<Field> field = new ArrayList<>(16);
        field.add(new Field("bookdate", DataType.DateType));
        field.add(new Field("creditamount", DataType.BigDecimalType));
        field.add(new Field("debitamount", DataType.BigDecimalType));
        field.add(new Field("orgid", DataType.LongType));
        field.add(new Field("orgname", DataType.StringType));
        field.add(new Field("accountbankid", DataType.LongType));
        field.add(new Field("accountbankname", DataType.StringType));
        field.add(new Field("openorgid", DataType.LongType));
        field.add(new Field("openorgname", DataType.StringType));

        // The positions in rowData must match the order of the Field list above, for example index
        // 5 is accountbankid and index 8 is openorgname.
        Object[] rowData = new Object[9];
        rowData[0] = date;
        rowData[1] = BigDecimal.ZERO;
        rowData[2] = BigDecimal.ZERO;
        rowData[3] = orgId;
        rowData[4] = orgNames.get(orgId);
        rowData[5] = account.getLong("id");
        // Cash accounts show their "name" field, while bank accounts show "acctname".
        if (isCash) {
            rowData[6] = account.getString("name");
        } else {
            rowData[6] = account.getString("acctname");
        }

        // 如果是现金账户则特殊处理，开户银行：现金
        if (!isCash) {
            rowData[7] = account.getLong("bank.id");
            rowData[8] = account.getString("bank.name");
        } else {
            // Cash accounts have no bank, so they all share this fixed openorgid and the localized
            // label 现金 (cash). This makes them group together as one opening bank.
            rowData[7] = -9999999L;
            rowData[8] = ResManager.loadKDString("现金", "FundDailyQueryBankImpl_01",
                    "tmc-mon-report", new Object[0]);
        }
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        //创建新行结果集
        Algo algo = Algo.create("mon_getDataSet");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        dsBuilder.append(rowData);
        DataSet newDataSet = dsBuilder.build();
        //获取当前期初数据
        listDateSet.add(balanceData
                .copy()
                .join(newDataSet, JoinType.LEFT)
                .on("orgid",  "orgid")
                .select(selector)
                .finish());
    }

    /**
     * 计算日均余额
     */
    @Override
    protected DataSet calculateBalance(DataSet transDataSet, List<String> countColumn, List<String> balanceColumn) {
        // Stays null until the first row is processed; an empty input is handled after the loop.
        DataSet avgBalanceDataSet = null;
        int balanceColumnSize = balanceColumn.size();
        Iterator<Row> iterator = transDataSet.copy().iterator();
        while (iterator.hasNext()) {
            // 获取当前行数据
            Row row = iterator.next();
            // 获取分组字段值
            Long orgId = row.getLong("orgid");
            // Sums every balance column of the row, counting a null as zero, then divides by the
            // number of columns. For example, 100, 200 and null over three columns give 300 / 3 =
            // 100.0000. An empty balanceColumn makes divide throw ArithmeticException.
            BigDecimal count = BigDecimal.ZERO;
            // 计算日均余额
            for (String balance : balanceColumn) {
                // 若余额字段为空则需置为0
                if (row.getBigDecimal(balance) == null) {
                    count = count.add(BigDecimal.ZERO);
                } else {
                    count = count.add(row.getBigDecimal(balance));
                }
            }

            // 保留4位小数
            BigDecimal avgBalance = count.divide(new BigDecimal(balanceColumnSize), 4, RoundingMode.HALF_UP);
            Long accountBankId = row.getLong("accountbankid");
            Long openOrgId = row.getLong("openorgid");
            String accountBankName = row.getString("accountbankname");
            // Tags every row of this account group with the computed average as a literal column.
            // The account name is quoted inside the filter expression, in double quotes when it
            // holds a single quote.
            String quote = accountBankName != null && accountBankName.contains("'") ? "\"" : "'";
            // The filter selects the rows of this row's group by orgid, accountbankid, openorgid
            // and accountbankname. addField then adds the average as a literal expression such as
            // 100.0000, named avgbalance.
            DataSet filterDataSet =
                    transDataSet.copy()
                    .filter("orgid = " + orgId + " and " +
                            "accountbankid = " + accountBankId + " and " +
                            "openorgid = " + openOrgId + " and " +
                            "accountbankname = " + quote + accountBankName + quote)
                    .addField(avgBalance.toString(), "avgbalance");

            // The first matching set starts the accumulated result, and each later one is unioned
            // onto it.
            if (avgBalanceDataSet == null) {
                avgBalanceDataSet = filterDataSet.copy();
            } else {
                avgBalanceDataSet = avgBalanceDataSet.union(filterDataSet.copy());
            }

        }

        // No rows means no averages; the input is returned as is, and countColumn is not extended.
        if (avgBalanceDataSet == null) {
            return transDataSet;
        }

        // This local selector shadows the class field and takes every column of the averaged set,
        // avgbalance included.
        String[] selector = Arrays.stream(avgBalanceDataSet.copy().getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        // Joins back on the same four keys used in the filter above, with no JoinType given.
        DataSet finishDataSet = transDataSet.copy()
                .join(avgBalanceDataSet)
                .on("orgid", "orgid")
                .on("accountbankid", "accountbankid")
                .on("openorgid", "openorgid")
                .on("accountbankname", "accountbankname")
                .select(selector)
                .finish();

        // Mutates the caller's list so that later totalling also covers avgbalance.
        countColumn.add("avgbalance");
        return finishDataSet;
    }

    /**
     * 计算银行账户的期初余额
     */
    @Override
    protected DataSet computeBankBalance(DataSet resultBankJournalData, List<DataSet> listDateSet, DataSet sameDataSet,
                                         ComputeBalanceParam param) {
        // A fresh SimpleDateFormat is made on each call, so no instance is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        DynamicObject period = param.getPeriod();
        Long orgId = param.getOrgId();
        Long currencyId = param.getCurrencyId();
        Date date = param.getDate();
        String source = param.getSource();
        Set<String> compareOrgDate = param.getCompareOrgDate();
        Map<Long, String> orgName = param.getOrgName();

        String[] resultBankSelector =
                Arrays.stream(resultBankJournalData.copy().getRowMeta().getFields())
                        .map(Field::getAlias).toArray(String[]::new);
        //计算期初银行账户.
        List<Long> orgIds = new ArrayList<>(16);
        orgIds.add(orgId);
        orgIds.add(orgId);
        // Selects usable accounts for orgId through CountBalanceHelper.
        QFilter filters = CountBalanceHelper.getUsableAccountQFilter(orgIds);
        DynamicObjectCollection bankOrgDoc = (DynamicObjectCollection) paramMap.get("filter_bankorg");
        List<Long> openOrgIdList = FundDailyHelper.getIdList(bankOrgDoc);
        // When opening banks were chosen in the filter_bankorg parameter, only accounts at those
        // banks are loaded; an empty choice leaves the bank unrestricted.
        if (openOrgIdList.size() > 0) {
            filters.and(new QFilter("bank.id", "in", openOrgIdList));
        }
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks",
                "id, acctname, bank, issetbankinterface",
                new QFilter[]{filters});

        // Groups the loaded accounts by opening bank id. The set is written back under its key on
        // every pass, so both the new and the existing-key cases end up stored.
        Map<Long, Set<DynamicObject>> openOrg = new HashMap<>(32);
        for (DynamicObject account : accounts) {
            Long openOrgId = account.getLong("bank.id");
            Set<DynamicObject> accountList = new HashSet<>();
            if (openOrg.containsKey(openOrgId)) {
                accountList = openOrg.get(openOrgId);
                accountList.add(account);
            } else {
                accountList.add(account);
            }
            openOrg.put(openOrgId, accountList);
        }


        DynamicObjectCollection openOrgDoc = (DynamicObjectCollection) paramMap.get("filter_bankorg");
        List<Long> openOrgIds = FundDailyHelper.getIdList(openOrgDoc);
        // When source is "2" and the account has issetbankinterface set, the balance comes from
        // countBankBalanceData. Otherwise it comes from bankBalanceAmountOrgAcc, which is also
        // given the period and orgId.
        Boolean isBankInterface = "2".equals(source);
        for (Map.Entry<Long, Set<DynamicObject>> entry : openOrg.entrySet()) {
            Set<DynamicObject> accountObject = entry.getValue();
            Long openOrgId = entry.getKey();
            for (DynamicObject account : accountObject) {
                DataSet balanceData = null;
                Long accountId = account.getLong("id");
                if (isBankInterface && account.getBoolean("issetbankinterface")) {
                    QueryParam queryParam = new QueryParam()
                            .setAccountId(account.getLong("id"))
                            .setOpenOrgIds(openOrgIds)
                            .setCurrencyId(currencyId)
                            .setDate(date)
                            .setRadixStr(radixStr);
                    balanceData = CountBalanceHelper.countBankBalanceData(queryParam);
                } else {
                    QueryParam queryParam = new QueryParam()
                            .setPeriod(period)
                            .setOrgId(orgId)
                            .setCurrencyId(currencyId)
                            .setDate(date)
                            .setRadixStr(radixStr)
                            .setAccountId(account.getLong("id"))
                            .setOpenOrgIds(openOrgIds);
                    balanceData = CountBalanceHelper.bankBalanceAmountOrgAcc(queryParam);
                }


                String strDay = format.format(date);
                // Same layout as compareKey in addCompareMap, for example 10_20_30_ followed by
                // the yyyyMMdd day. A key is only found if a journal row for this org, bank,
                // account and day was recorded.
                String key = orgId + "_" + openOrgId + "_" + accountId + "_" + strDay;
                Boolean isOldData = false;
                // A match requires both a balance and a recorded journal key. The day's journal
                // rows for this account are then taken between the two bounds that
                // DateUtils.getDataFormat returns for true and false, lower bound inclusive and
                // upper bound exclusive.
                if (balanceData != null && compareOrgDate.contains(key)) {
                    Date bDate = DateUtils.getDataFormat(date, true);
                    Date eDate = DateUtils.getDataFormat(date, false);
                    DataSet filterDataSet = resultBankJournalData
                            .copy()
                            .filter("orgid = " + orgId + " and bookdate >= to_date('" + sdf.format(bDate) + "','yyyy-MM-dd HH:mm:ss.SSS') " +
                                    " and bookdate < to_date('" + sdf.format(eDate) + "','yyyy-MM-dd HH:mm:ss.SSS') " +
                                    "and accountbankid = " + account.getLong("id"));

                    // Adds the balance column to those journal rows by a left join on orgid. Rows
                    // without a matching balance keep a null balance.
                    filterDataSet = filterDataSet.copy()
                            .join(balanceData.copy(), JoinType.LEFT)
                            .on("orgid","orgid")
                            .select(resultBankSelector, new String[]{"balance"})
                            .finish();

                    // Only a non-empty result counts as existing data. Otherwise the account falls
                    // through and gets a seeded row, just as an account with no journal key does.
                    if (filterDataSet.copy().hasNext()) {
                        if (sameDataSet == null) {
                            sameDataSet = filterDataSet;
                        } else {
                            sameDataSet = sameDataSet.union(filterDataSet.copy());
                        }
                        isOldData = true;
                    }
                }

                // No cash flag is set here, so the row is built with bank-account fields.
                if (!isOldData) {
                    NewRowsParam newRowsParam = new NewRowsParam()
                            .setBalanceData(balanceData)
                            .setOrgNames(orgName)
                            .setDate(date)
                            .setOrgId(orgId)
                            .setAccount(account);

                    addNewRowsDataSet(listDateSet, newRowsParam);
                }

            }

        }

        // The accumulated set is returned so the caller can pass it on to the cash step and to
        // joinExistData.
        return sameDataSet;
    }

    /**
     * 计算现金账户的期初余额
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

        String[] resultBankSelector =
                Arrays.stream(resultBankJournalData.copy().getRowMeta().getFields())
                        .map(Field::getAlias).toArray(String[]::new);
        //计算期初现金账户.
        List<Long> orgIds = new ArrayList<>(16);
        orgIds.add(orgId);
        // Cash accounts are fetched for this one organisation only.
        List<DynamicObject> cashAccount = CountBalanceHelper.getCashAccount(orgIds);

        for (DynamicObject account : cashAccount) {
            // 现金数据
            Long accountId = account.getLong("id");
            QueryParam queryParam = new QueryParam()
                    .setPeriod(period)
                    .setCashCountId(account.getLong("id"))
                    .setCurrencyId(currencyId)
                    .setDate(date)
                    .setRadixStr(radixStr);
            // Each cash account gets its balance from cashBalanceAmount, keyed by its own id as
            // the cash count id.
            DataSet balanceData = CountBalanceHelper.cashBalanceAmount(queryParam);

            String strDay = format.format(date);
            // 组织id+账户id+日期作为比较键
            String key = orgId + "_" + accountId + "_" + strDay;
            Boolean isOldData = false;

            // Same existing-row check as for bank accounts: the day's journal rows for this
            // account are left-joined with the balance on orgid.
            if (balanceData != null && compareOrgDate.contains(key)) {
                Date bDate = DateUtils.getDataFormat(date, true);
                Date eDate = DateUtils.getDataFormat(date, false);
                DataSet filterDataSet = resultBankJournalData
                        .copy()
                        .filter("orgid = " + orgId + " and bookdate >= to_date('" + sdf.format(bDate) + "','yyyy-MM-dd HH:mm:ss.SSS') " +
                                " and bookdate < to_date('" + sdf.format(eDate) + "','yyyy-MM-dd HH:mm:ss.SSS') " +
                                "and accountbankid = " + account.getLong("id"));

                filterDataSet = filterDataSet.copy()
                        .join(balanceData.copy(), JoinType.LEFT)
                        .on("orgid", "orgid")
                        .select(resultBankSelector, new String[]{"balance"})
                        .finish();

                if (filterDataSet.copy().hasNext()) {
                    if (sameDataSet == null) {
                        sameDataSet = filterDataSet;
                    } else {
                        sameDataSet = sameDataSet.union(filterDataSet.copy());
                    }
                    isOldData = true;
                }

            }

            // setCash(true) makes addNewRowsDataSet use the account name and the cash opening
            // bank.
            if (!isOldData) {
                NewRowsParam newRowsParam = new NewRowsParam()
                        .setBalanceData(balanceData)
                        .setOrgNames(orgName)
                        .setDate(date)
                        .setOrgId(orgId)
                        .setAccount(account)
                        .setCash(true);

                addNewRowsDataSet(listDateSet, newRowsParam);
            }

        }

        return sameDataSet;
    }

    /**
     * 关联已有余额数据
     */
    @Override
    protected DataSet joinExistData(DataSet sameDataSet, DataSet resultBankJournalData) {
        // With no collected balances, the journal data is returned unchanged and gains no balance
        // column.
        if (sameDataSet == null) {
            return resultBankJournalData;
        }
        String[] resultSelectors =
                Arrays.stream(resultBankJournalData.copy().getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        // Left join on org, opening bank, account and bookdate, so each journal row gets the
        // balance for its exact day; unmatched rows keep a null balance.
        return resultBankJournalData.copy()
                .join(sameDataSet, JoinType.LEFT)
                .on("orgid","orgid")
                .on("openorgid","openorgid")
                .on("accountbankid","accountbankid")
                .on("bookdate","bookdate")
                .select(resultSelectors, new String[]{"balance"})
                .finish();
    }

    /**
     * 增加比较用map值
     */
    @Override
    protected void addCompareMap(Row row, Set<String> compareOrgDate) {
        // The day format must stay identical to the one used by the balance methods, or their key
        // lookups will miss.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Long orgId = row.getLong("orgid");
        Date date = row.getDate("bookdate");
        String bookDateStr = format.format(date);
        Long accountId = row.getLong("accountbankid");
        Long openOrgId = row.getLong("openorgid");

        // Both key forms are stored for every row, so a single set serves bank lookups, which
        // include the opening bank, and cash lookups, which do not. For example, org 10, bank 20
        // and account 30 give 10_20_30_day and 10_30_day.
        String compareKey = orgId + "_" + openOrgId +"_" + accountId + "_" + bookDateStr;
        String compareKeyForCash = orgId +"_" + accountId + "_" + bookDateStr;

        compareOrgDate.add(compareKey);
        compareOrgDate.add(compareKeyForCash);
    }

    /**
     *  分组转换字段（所属组织、收支小计行、开户银行账户、开户银行）
     */
    @Override
    protected String groupToConvert() {
        // A comma-separated list of the same seven fields that groupByFields starts with.
        return "fundorg,orgid,orgname,accountbankid,accountbankname,openorgid,openorgname";
    }

    /**
     * 新增列过滤条件（资金组织、开户银行账户、开户银行、记账日期）
     */
    @Override
    protected String filterToNewColumn(Row row) {
        // Builds an expression matching rows with this row's fundorg, account and opening bank
        // whose bookdate lies in the same day bounds used by the balance methods. Note that it
        // matches on fundorg rather than orgid.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Long fundOrg = row.getLong("fundorg");
        Date bookDate = row.getDate("bookdate");
        Date bDate = DateUtils.getDataFormat(bookDate, true);
        Date eDate = DateUtils.getDataFormat(bookDate, false);
        Long accountId = row.getLong("accountbankid");
        Long openOrgId = row.getLong("openorgid");
        // 新增列的过滤条件
        return "fundorg = " + fundOrg + " and " +
                "accountbankid = " + accountId + " and " +
                "openorgid = " + openOrgId + " and " +
                "bookdate " + " >= to_date('" + sdf.format(bDate) + "','yyyy-MM-dd HH:mm:ss.SSS') and " +
                "bookdate" + " < to_date('" + sdf.format(eDate) + "','yyyy-MM-dd HH:mm:ss.SSS')";
    }



}
