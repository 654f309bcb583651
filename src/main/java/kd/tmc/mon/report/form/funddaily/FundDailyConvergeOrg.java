/*
 * Specializes the fund daily report to aggregate by organization, keyed on fundorg, orgid and
 * orgname. For one org and date, computeBankBalance queries account balances, adding
 * bank-interface and cash balances when the parameters ask for them. It then either attaches that
 * balance to the org's existing rows for the day, collected in sameDataSet, or appends a
 * zero-amount row carrying the balance to listDateSet through addNewRowsDataSet. joinExistData
 * later copies the collected balances onto the merged data by orgid and bookdate. addCompareMap
 * fills the orgid_yyyyMMdd keys that computeBankBalance checks, so without those keys every org
 * and date is treated as having no rows.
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
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.mon.report.form.funddaily.dao.ComputeBalanceParam;
import kd.tmc.mon.report.form.funddaily.dao.NewRowsParam;
import kd.tmc.mon.report.form.funddaily.dao.QueryParam;
import kd.tmc.mon.report.helper.CountBalanceHelper;
import kd.tmc.mon.report.helper.FundDailyHelper;

public class FundDailyConvergeOrg extends AbstractFundDailyReport {


    /**
     * Group keys start with the org fields, followed by every added column in map iteration order.
     * bookdate is appended only when isEndDeal is false, so end processing merges all dates of an
     * org into one group. Example: addColumns {a=[x,y]} with isEndDeal false gives fundorg, orgid,
     * orgname, x, y, bookdate.
     */
    @Override
    protected String[] groupByFields(Map<String, List<String>> addColumns,Boolean isEndDeal) {
        List<String> groupByList = new ArrayList<>(16);
        groupByList.add("fundorg");
        groupByList.add("orgid");
        groupByList.add("orgname");
        if (addColumns != null){
            for (Map.Entry<String , List<String >> map : addColumns.entrySet()){
                List<String> values = map.getValue();
                for (String value : values){
                    groupByList.add(value);
                }
            }
        }
        if (!isEndDeal){
            groupByList.add("bookdate");
        }
        return groupByList.toArray(new String[0]);
    }

    /**
     * Builds a one-row dataset holding the date, zero credit and debit amounts, the orgId and its
     * name from orgNames. It then left-joins the balance data to it on orgid, so the org's balance
     * rows pick up that date and the zero amounts. Balance rows with another orgid get nulls for
     * those fields. The result is appended to listDateSet for later merging.
     */
    @Override
    protected void addNewRowsDataSet(List<DataSet> listDateSet, NewRowsParam newRowsParam) {
        DataSet balanceData = newRowsParam.getBalanceData();
        Map<Long, String> orgNames = newRowsParam.getOrgNames();
        Date date = newRowsParam.getDate();
        Long orgId = newRowsParam.getOrgId();
        // single row with zero amounts for the org on this date
        List<Field> field = new ArrayList<>(8);
        field.add(new Field("bookdate",DataType.DateType));
        field.add(new Field("creditamount",DataType.BigDecimalType));
        field.add(new Field("debitamount",DataType.BigDecimalType));
        field.add(new Field("orgid",DataType.LongType));
        field.add(new Field("orgname",DataType.StringType));
        Object[] rowData = new Object[]{date , BigDecimal.ZERO ,
                BigDecimal.ZERO ,orgId ,orgNames.get(orgId)};
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        Algo algo = Algo.create("mon_getDataSet");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        dsBuilder.append(rowData);
        DataSet newDataSet = dsBuilder.build();
        // combine the computed balance with the empty row and add it to the data to be merged
        DataSet addFields = balanceData.copy().join(newDataSet, JoinType.LEFT)
                .on("orgid", "orgid")
                .select(new String[]{"fundorg", "orgid",
                        "orgname", "bookdate", "creditamount", "debitamount",
                        "balance"})
                .finish();
        listDateSet.add(addFields);
    }

    /**
     * Returns the input untouched unless the balance context is active. Each row's balanceColumn
     * values are summed, with nulls counted as zero, and divided by the number of those columns to
     * 4 decimals, HALF_UP. Example: 10, null and 5 give 15 / 3 = 5.0000. That value becomes a
     * constant avgbalance column on the rows of the same orgid, and these slices are unioned.
     */
    @Override
    protected DataSet calculateBalance(DataSet transDataSet,List<String> countColumn, List<String> balanceColumn) {
        if (!isContext("balance")) {
            return transDataSet;
        }
        // Each use works on a copy of transDataSet, because it is read again below for filtering
        // and for the final join.
        Iterator<Row> iterator = transDataSet.copy().iterator();
        DataSet avgBalanceDataSet = null;
        int balanceColumnSize = balanceColumn.size();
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
            // add the average balance as a new column
            DataSet filterDataSet = transDataSet.copy().filter("orgid" + " = " + orgId).addField(avgBalance.toString(), "avgbalance");
            if (avgBalanceDataSet == null) {
                avgBalanceDataSet = filterDataSet.copy();
            } else {
                avgBalanceDataSet = avgBalanceDataSet.union(filterDataSet.copy());
            }
        }
        // With no rows there is no average to add, so the input is returned and countColumn is
        // left unchanged.
        if(avgBalanceDataSet == null) {
            return transDataSet;
        }
        // merge the average balance back into the source data
        String[] selector = Arrays.stream(avgBalanceDataSet.copy().getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        DataSet finishDataSet = transDataSet.copy().join(avgBalanceDataSet)
                .on("orgid", "orgid")
                .select(selector).finish();
        countColumn.add("avgbalance");
        return finishDataSet;
    }

    @Override
    protected DataSet computeBankBalance(DataSet resultBankJournalData, List<DataSet> listDateSet, DataSet sameDataSet, ComputeBalanceParam param) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        DynamicObject period = param.getPeriod();
        Long orgId = param.getOrgId();
        Long currencyId = param.getCurrencyId();
        Date date = param.getDate();
        Boolean isCash = param.getCash();
        String source = param.getSource();
        Set<String> compareOrgDate = param.getCompareOrgDate();
        Map<Long, String> orgName = param.getOrgName();
        // Captures the merged data's column names, so the balance join below keeps exactly these
        // columns plus balance.
        String[] resultBankSelector = Arrays.stream(resultBankJournalData.copy().getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        // paramMap and radixStr come from the base report. filter_bankorg holds the open-org
        // filter, which is turned into an id list that limits every account and balance query.
        DynamicObjectCollection openOrgDoc = (DynamicObjectCollection)paramMap.get("filter_bankorg");
        List<Long> getOpenOrgIds = FundDailyHelper.getIdList(openOrgDoc);
        // source "2" means balances come from the bank interface
        Boolean isInterface = "2".equals(source);
        List<Long> accountIds = null;
        List<Long> bankList = null;
        List<Long> orgIds = new ArrayList<>(16);
        orgIds.add(orgId);
        // Outside interface mode, only usable accounts are queried. In interface mode, accounts
        // are split: normal ones get their balance from getBalanceAmount, and interface ones are
        // counted by countBalanceData.
        if (!isInterface) {
            accountIds = CountBalanceHelper.getUsableAccountPks(orgIds,getOpenOrgIds);
        } else {
            Map<String, List<Long>> accountMap = CountBalanceHelper.getInterNormalAccountPks(orgIds,getOpenOrgIds);
            accountIds = accountMap.get("normal");
            bankList = accountMap.get("interface");
        }
        QueryParam queryParam = new QueryParam()
                .setPeriod(period)
                .setOrgId(orgId)
                .setCurrencyId(currencyId)
                .setDate(date)
                .setAccountIds(accountIds)
                .setRadixStr(radixStr)
                .setOpenOrgIds(getOpenOrgIds);
        DataSet balanceData = CountBalanceHelper.getBalanceAmount(queryParam);
        if (isInterface) {
            QueryParam sParam = new QueryParam()
                    .setAccountIds(bankList)
                    .setOpenOrgIds(getOpenOrgIds)
                    .setCurrencyId(currencyId)
                    .setDate(date)
                    .setRadixStr(radixStr);
            DataSet bankDataSet = CountBalanceHelper.countBalanceData(sParam);
            balanceData = balanceData.copy().union(bankDataSet);
            // The union followed by a regroup on fundorg and orgid leaves one row per org, whose
            // factamt and balance are the sums of both sources.
            balanceData = balanceData.copy().groupBy(new String[]{"fundorg", "orgid"}).sum("factamt").sum("balance").finish();
        }
        if (isCash) {
            QueryParam qParam = new QueryParam()
                    .setPeriod(period)
                    .setOrgIds(orgIds)
                    .setCurrencyId(currencyId)
                    .setDate(date)
                    .setRadixStr(radixStr);
            DataSet cashData = CountBalanceHelper.journalCashBalanceAmount(qParam);
            balanceData = balanceData.copy().union(cashData);
            // This regroup keeps only fundorg, orgid and the summed balance, so the cash balance
            // is added into the account balance.
            balanceData = balanceData.copy().groupBy(new String[]{"fundorg", "orgid"}).sum("balance").finish();
        }
        String strDay = format.format(date);
        // Same orgid, underscore, yyyyMMdd format as addCompareMap, so the key matches only when
        // the org already had rows on that day.
        String key = orgId + "_" + strDay;
        Boolean isOldData = false;
        if (balanceData != null && compareOrgDate.contains(key)) {
            Date bDate = DateUtils.getDataFormat(date, true);
            Date eDate = DateUtils.getDataFormat(date, false);
            // rows of this org on this date in the merged data
            DataSet filterDataSet = resultBankJournalData.copy()
                    .filter("orgid" + " = " + orgId + " and " + "bookdate" + " >= "
                            + "to_date('" + sdf.format(bDate) + "','yyyy-MM-dd HH:mm:ss.SSS') "
                            + " and " + "bookdate" + " < "
                            + "to_date('" + sdf.format(eDate) + "','yyyy-MM-dd HH:mm:ss.SSS') ");
            // replace the balance of these rows with the computed one
            filterDataSet = filterDataSet.copy().join(balanceData.copy(), JoinType.LEFT)
                    .on("orgid", "orgid")
                    .select(resultBankSelector, new String[]{"balance"})
                    .finish();
            // Only a non-empty match counts as existing data. If nothing matches, a new row is
            // added below even though the key was present.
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
            // no existing row for this org and date: add one with zero daily amounts
            NewRowsParam newRowsParam = new NewRowsParam()
                    .setBalanceData(balanceData)
                    .setOrgNames(orgName)
                    .setDate(date)
                    .setOrgId(orgId);
            addNewRowsDataSet(listDateSet, newRowsParam);
        }
        // sameDataSet is threaded through successive calls and gathers each org and day's rows for
        // joinExistData.
        return sameDataSet;
    }

    /**
     * Cash balances are already folded into computeBankBalance when isCash is set, so this only
     * passes the gathered rows through.
     */
    @Override
    protected DataSet computeCashBalance(DataSet resultBankJournalData, List<DataSet> listDateSet, DataSet sameDataSet, ComputeBalanceParam param) {
        return sameDataSet;
    }

    /**
     * The left join keeps every merged row. Rows matching an orgid and exact bookdate in
     * sameDataSet take its balance, and other rows get a null balance. Exact matches work because
     * the gathered rows kept their original bookdate.
     */
    @Override
    protected DataSet joinExistData(DataSet sameDataSet, DataSet resultBankJournalData) {
        if (sameDataSet == null) {
            return resultBankJournalData;
        } else {
            String[] resultSelectors = Arrays.stream(resultBankJournalData.copy().getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
            return resultBankJournalData.copy().join(sameDataSet, JoinType.LEFT)
                    .on("orgid", "orgid")
                    .on("bookdate", "bookdate")
                    .select(resultSelectors, new String[]{"balance"})
                    .finish();
        }
    }

    /**
     * Records one orgid_yyyyMMdd key per row, so computeBankBalance can tell whether an org
     * already has rows on a given day. Rows on the same day collapse into one key.
     */
    @Override
    protected void addCompareMap(Row row, Set<String> compareOrgDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Long orgId = row.getLong("orgid");
        Date date = row.getDate("bookdate");
        String bookDateStr = format.format(date);
        String compareKey = orgId + "_" + bookDateStr;
        compareOrgDate.add(compareKey);
    }

    /**
     * Comma-separated org fields, matching the leading group keys from groupByFields.
     */
    @Override
    protected String groupToConvert() {
        return "fundorg,orgid,orgname";
    }

    /**
     * Builds a filter expression for rows of the same fundorg inside the row's book date day.
     * Example: fundorg 7 gives fundorg = 7 and bookdate >= to_date(day start) and bookdate <
     * to_date(day end). The half-open range keeps the next day's midnight out.
     */
    @Override
    protected String filterToNewColumn(Row row) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Long fundOrg = row.getLong("fundorg");
        Date bookDate = row.getDate("bookdate");
        // start and end of the book date's day
        Date bDate = DateUtils.getDataFormat(bookDate, true);
        Date eDate = DateUtils.getDataFormat(bookDate, false);

        return "fundorg" + " = " + fundOrg + " and " + "bookdate" + "  >= "
                + "to_date('" + sdf.format(bDate) + "','yyyy-MM-dd HH:mm:ss.SSS') "
                + "and " + "bookdate" + " < "
                + "to_date('" + sdf.format(eDate) + "','yyyy-MM-dd HH:mm:ss.SSS')";
    }
}
