/*
 * Builds a bank deposit report with balances at a base date and a cut-off date, split into three
 * region columns (R1, R2, R3) and grouped by organization, bank or currency according to
 * filter_statdim. query reads the filter parameters, and queryBankDataSet loads account rows and
 * two balance snapshots, taken either from bank balance records or from journal balances. Each
 * amount is converted into the statistics currency at the rate for its own date, then the regions
 * are pivoted into columns. The chosen dimension shapes the rows into an org tree, bank-category
 * and institution-type trees, or flat currency rows. reDealResultDataSet then adds change amounts,
 * change rates and each row's share of the sumlevel 2 total row.
 */
package kd.tmc.mon.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.common.enums.QueryTypeEnum;
import kd.tmc.mon.report.helper.AcctBalanceServiceHelper;
import kd.tmc.mon.report.helper.FinReportHelper;
import kd.tmc.mon.report.helper.MonReportHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description 银行存款报表多维度取数逻辑
 **/

public class BankDepositDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * Dotted aliases carried by the balance DataSets; groupByBankAccountDataSet groups and joins
     * on ACCOUNTBANKID and CURRENCYID to pick each account's latest balance per currency.
     */
    private static final String CURRENCYID = "currency.id";
    private static final String ACCOUNTBANKID = "accountbank.id";
    private static final String REGION = "region";
    private static final String FINORGTYPE = "finorgtype";
    /**
     * Column name spliced into select strings, so it must match the rowid column of the tree
     * DataSets.
     */
    private static final String ROWID = "rowid";
    /**
     * Key under which query stores the organization ids; the account filters and the journal
     * balance path read the list back from it.
     */
    private static final String ORGIDS = "orgids";
    private static final String ORGNAME = "orgname";

    /**
     * Returns null; the rows of this report are built by query.
     */
    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        return null;
    }

    /**
     * Runs the full pipeline: parameters, balance query by dimension, tree shaping, then the two
     * inherited row helpers and the rate columns; a null or empty balance set is returned as it
     * is, before any tree work.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        // Copies filter_statdim into the stored query parameter because isNeedOrgTree reads it
        // from there, not from paramMap.
        getQueryParam().getCustomParam().put("filter_statdim", paramMap.get("filter_statdim"));
        // Custom parameters are merged after the converted ones, so a custom key with the same
        // name overwrites the converted value.
        paramMap.putAll(queryParam.getCustomParam());
        paramMap.put(ORGIDS, getQueryOrgIds(queryParam));
        Long tarCurrencyId = (Long) paramMap.get("filter_statcurrency");
        String statDim = (String) paramMap.get("filter_statdim");
        DataSet dataSet = queryBankDataSet(paramMap);
        if (dataSet == null || dataSet.isEmpty()) {
            return dataSet;
        }
        // statcurrency becomes a Long literal such as "12L" for currency id 12, and every base row
        // gets sumlevel 0; calculationAddRate later treats sumlevel 2 as the total row.
        dataSet = dataSet.addFields(new String[]{tarCurrencyId + "L", "0"}, new String[]{"statcurrency", "sumlevel"});
        if ("org".equals(statDim)) {
            String showType = (String) paramMap.get("filter_showttype");
            // Only the "step" show type builds an organization tree through addOrgViewTree; every
            // other show type gives flat organization rows.
            if ("step".equals(showType)) {
                dataSet = addOrgViewTree(dataSet, paramMap, queryParam);
            } else {
                // Flat organization rows with zero balance at both dates are dropped, and each
                // kept row becomes a leaf under pid '0' at level 1, e.g. org 123 gets rowid
                // "0_123".
                dataSet = dataSet.filter("baseamt != 0.0 or endamt != 0.0");
                dataSet = dataSet.addFields(new String[]{"sumlevel + '_' + org", "'0'", "1", "'0'"}, new String[]{"rowid", "pid", "level", "isgroupnode"});
            }
        } else {
            // The bank and currency branches take rowid and pid from base data, so they are cast
            // to String to have the same type as the string ids built in the organization branch.
            dataSet = dataSet.updateFields(new String[]{"rowid", "pid"}, new String[]{"cast(rowid as String)", "cast(pid as String)"});
        }
        dataSet = addSubRowDataSet(dataSet, paramMap);
        dataSet = addSumRowDataSet(dataSet, paramMap);
        // statcurrency is set again after the two row helpers so every row of the result carries
        // the target currency id.
        dataSet = dataSet.updateField("statcurrency", tarCurrencyId + "L");
        return reDealResultDataSet(dataSet, queryParam);
    }

    /**
     * Adds changeamount = endamt - baseamt and changerate as a percentage of abs(baseamt); for
     * example, base -200 and end 100 give change 300 and rate 300*100/200 = 150. A zero base gives
     * 0.00. The share columns come from calculationAddRate.
     */
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        dataSet = dataSet.addField("endamt-baseamt", "changeamount");
        dataSet = dataSet.addField("case when baseamt=0 then 0.00 else changeamount*100/abs(baseamt) end", "changerate");
        dataSet = calculationAddRate(dataSet);
        return dataSet;
    }

    /**
     * @return 查询银行存款报表
     */
    private DataSet queryBankDataSet(Map<String, Object> paramMap) {
        // Account rows supply bank, finorgtype, region and company name for each balance row; rows
        // with no finorgtype are removed because the bank branch splits on that field.
        DataSet acctBankDs = getAcctBankDs(paramMap);
        acctBankDs = acctBankDs.where("finorgtype IS NOT NULL");
        // Index 0 is the base-date snapshot and index 1 the cut-off snapshot, the order that both
        // balance sources return.
        List<DataSet> dataSets = getDateBalanceDs(paramMap, (Date) paramMap.get("filter_basedate"), (Date) paramMap.get("filter_cutoffdate"));
        DataSet baseDateBalanceDs = dataSets.get(0);
        // acctBankDs is joined twice below; the first join reads a copy so the second join can
        // still read the original.
        DataSet endDateBalanceDs = dataSets.get(1);
        // 基准期初
        DataSet baseJoinDs = baseDateBalanceDs.leftJoin(acctBankDs.copy()).on(ACCOUNTBANKID, "id")
                .select(new String[]{"org.id org", "org.name orgname", "currency.id currency", "currency.id currencyid", "currency currencyname", "endBalance amount"},
                        new String[]{"id", "bank", FINORGTYPE, REGION, "company.name company"}).finish();
        // 截止期末
        DataSet endJoinDs = endDateBalanceDs.leftJoin(acctBankDs).on(ACCOUNTBANKID, "id")
                .select(new String[]{"org.id org", "org.name orgname", "currency.id currency", "currency.id currencyid", "currency currencyname", "endBalance amount"},
                        new String[]{"id", "bank", FINORGTYPE, REGION, "company.name company"}).finish();

        // Region and currencyid exist only after the joins, as region comes from the account rows
        // and currencyid from the select alias, so both filters run here on each snapshot.
        baseJoinDs = filterRegion(baseJoinDs, paramMap);
        endJoinDs = filterRegion(endJoinDs, paramMap);

        baseJoinDs = filterCurrency(baseJoinDs, paramMap);
        endJoinDs = filterCurrency(endJoinDs, paramMap);
        Long tarCurrencyId = (Long) paramMap.get("filter_statcurrency");
        String statDim = (String) paramMap.get("filter_statdim");
        DataSet resultDs;
        // "org" gives organization rows, "finorgname" gives the two category trees, and any other
        // value, including null, gives currency rows.
        if ("org".equals(statDim)) {
            resultDs = getDsByStatDimOrg(baseJoinDs, endJoinDs, paramMap);
        } else if ("finorgname".equals(statDim)) {
            DataSet dsFromGroup = getDsByStatDimBank(baseJoinDs, endJoinDs, paramMap);
            resultDs = dealDataSetByBank(dsFromGroup, tarCurrencyId);
            // sumField is a field name held by the parent class; it is removed only when rows
            // exist, so an empty set is returned unchanged.
            resultDs = resultDs.isEmpty() ? resultDs : resultDs.removeFields(new String[]{sumField});
        } else {
            DataSet dsFromGroup = getDsByStatDimCurrency(baseJoinDs, endJoinDs, paramMap);
            resultDs = dealDataSetByCurrency(dsFromGroup, tarCurrencyId);
        }
        return resultDs;
    }


    /**
     * Stamps the target currency on every row, then builds a separate tree for finorgtype '0' rows
     * and for all other rows, and merges whichever trees are not empty.
     */
    private DataSet dealDataSetByBank(DataSet dataSet, Long tarCurrencyId) {
        dataSet = dataSet.addField(tarCurrencyId + "L", "currency");
        // With the flag true, splitByFilter returns the rows matching finorgtype = '0' at index 0
        // and all remaining rows at index 1.
        DataSet[] dataSets = dataSet.splitByFilter(new String[]{"finorgtype = '0'"}, true);
        // 银行类别树
        DataSet bankTreeDs = createBankTree(dataSets[0].removeFields(new String[]{FINORGTYPE}), tarCurrencyId);
        // 金融机构类别树
        DataSet finOrgTreeDs = createFinOrgTree(dataSets[1].removeFields(new String[]{FINORGTYPE}), tarCurrencyId);
        if (bankTreeDs.isEmpty() && finOrgTreeDs.isEmpty()) {
            // When neither tree has rows, MonReportHelper.createEmptyDs supplies the result
            // instead of a union of two empty sets.
            return MonReportHelper.createEmptyDs();
        }
        DataSet allDataSets;
        if (finOrgTreeDs.isEmpty()) {
            allDataSets = bankTreeDs;
        } else if (bankTreeDs.isEmpty()) {
            allDataSets = finOrgTreeDs;
        } else {
            // bankTreeDs is reordered to the column order that createFinOrgTree fixes, so the
            // union lines up each column with its counterpart.
            allDataSets = bankTreeDs.select(finOrgTreeDs.getRowMeta().getFieldNames()).union(finOrgTreeDs);
        }
        return allDataSets;
    }

    /**
     * Gives each currency row its currency name in the orgname column, makes it a leaf through
     * isgroupnode '0', and takes rowid, pid and level from the bd_currency base data rows; the
     * currency column is replaced by the target currency id as text.
     */
    private DataSet dealDataSetByCurrency(DataSet dataSet, Long tarCurrencyId) {
        Set<Long> currencyIds = getDataSetFieldIds(dataSet, "currency");
        DataSet currencyDs = FinReportHelper.getBaseDataDs(currencyIds, "bd_currency");
        currencyDs = currencyDs.updateField("isgroupnode", "'0'");
        return dataSet.leftJoin(currencyDs).on("currency", "id")
                .select(new String[]{"name orgname", "basechinamt", "basegatamt", "baseabroadamt",
                        "baseamt", "endchinamt", "endgatamt", "endabroadamt", "endamt", "rowid", "pid",
                        "isgroupnode", "level", "'" + tarCurrencyId + "'currency"}).finish();
    }

    /**
     * @description 按组织维度获取数据集
     */
    private DataSet getDsByStatDimOrg(DataSet baseJoinDs, DataSet endJoinDs, Map<String, Object> paramMap) {
        // Sums raw amounts per org, region and source currency, then getDsConverEx converts them
        // and sums again per org and region, merging currencies.
        DataSet baseGroupDs = baseJoinDs.groupBy(new String[]{"org", "orgname", "currency", REGION}).sum("amount").finish();
        DataSet baseSumDs = getDsConverEx(baseGroupDs, paramMap, true, new String[]{"org", ORGNAME, REGION});
        // 截止期末
        DataSet endGroupDs = endJoinDs.groupBy(new String[]{"org", ORGNAME, "currency", REGION}).sum("amount").finish();
        // End-date columns get a "1" suffix so the full join can tell them apart from the
        // base-date columns.
        DataSet endSumDs = getDsConverEx(endGroupDs, paramMap, false, new String[]{"org", ORGNAME, REGION}).select(new String[]{"org org1", "region region1", "amount amount1", "orgname orgname1"});
        // The full join on org and region keeps pairs present at only one date; each case
        // expression takes the non-null key, so an org with an R1 balance only at the cut-off date
        // keeps its id with amount null and amount1 set.
        DataSet baseAndEndDs = baseSumDs.fullJoin(endSumDs).on("org", "org1").on(REGION, "region1").
                select(new String[]{"( case when org=null then org1 else org end ) org", "( case when region=null then region1 else region end ) region",
                        "amount", "amount1", "( case when orgname=null then orgname1 else orgname end ) orgname"}).finish();
        // baseamt and endamt are the sums of the three region columns, which getDsFromGroupOrg has
        // already set from null to 0.
        return getDsFromGroupOrg(baseAndEndDs).select(new String[]{"org", ORGNAME,
                "basechinamt", "basegatamt", "baseabroadamt", "basechinamt+basegatamt+baseabroadamt baseamt",
                "endchinamt", "endgatamt", "endabroadamt", "endchinamt+endgatamt+endabroadamt endamt"});
    }

    /**
     * @description 按银行维度获取数据集
     */
    private DataSet getDsByStatDimBank(DataSet baseJoinDs, DataSet endJoinDs, Map<String, Object> paramMap) {
        // 基准期初
        DataSet baseGroupDs = baseJoinDs.groupBy(new String[]{"bank", REGION, FINORGTYPE, "currency"}).sum("amount").finish();
        // Same steps as getDsByStatDimOrg, keyed by bank and region; finorgtype travels with each
        // bank so dealDataSetByBank can later split the banks.
        DataSet baseSumDs = getDsConverEx(baseGroupDs, paramMap, true, new String[]{"bank", REGION, FINORGTYPE});
        // 截止期末
        DataSet endGroupDs = endJoinDs.groupBy(new String[]{"bank", REGION, FINORGTYPE, "currency"}).sum("amount").finish();
        DataSet endSumDs = getDsConverEx(endGroupDs, paramMap, false, new String[]{"bank", REGION, FINORGTYPE}).select(new String[]{"bank bank1", "region region1", "amount amount1", "finorgtype finorgtype1"});
        DataSet baseAndEndDs = baseSumDs.fullJoin(endSumDs).on("bank", "bank1").on(REGION, "region1")
                .select(new String[]{"( case when bank=null then bank1 else bank end ) bank ", "( case when region=null then region1 else region end ) region", "amount", "amount1", "( case when finorgtype=null then finorgtype1 else finorgtype end ) finorgtype"}).finish();
        DataSet dsFromGroup = getDsFromGroupBank(baseAndEndDs).select(new String[]{"bank", FINORGTYPE,
                "basechinamt", "basegatamt", "baseabroadamt", "basechinamt+basegatamt+baseabroadamt baseamt",
                "endchinamt", "endgatamt", "endabroadamt", "endchinamt+endgatamt+endabroadamt endamt"});
        // Banks whose balances are zero at both dates are left out of the trees.
        return dsFromGroup.filter("baseamt!=0 or endamt!=0");
    }

    //按货币
    private DataSet getDsByStatDimCurrency(DataSet baseJoinDs, DataSet endJoinDs, Map<String, Object> paramMap) {

        // Same steps keyed by currency and region; converted amounts are kept per source currency,
        // so each currency row shows its value in the target currency.
        DataSet baseGroupDs = baseJoinDs.groupBy(new String[]{"currency", REGION}).sum("amount").finish();
        DataSet baseSumDs = getDsConverEx(baseGroupDs, paramMap, true, new String[]{REGION, "currency"});
        // 截止期末
        DataSet endGroupDs = endJoinDs.groupBy(new String[]{"currency", REGION}).sum("amount").finish();
        DataSet endSumDs = getDsConverEx(endGroupDs, paramMap, false, new String[]{REGION, "currency"}).select(new String[]{"currency currency1", "region region1", "amount amount1"});
        DataSet baseAndEndDs = baseSumDs.fullJoin(endSumDs).on("currency", "currency1").on(REGION, "region1")
                .select(new String[]{"( case when currency=null then currency1 else currency end ) currency ", "( case when region=null then region1 else region end ) region", "amount", "amount1"}).finish();
        DataSet dsFromGroupCurrency = getDsFromGroupCurrency(baseAndEndDs).select(new String[]{"currency",
                "basechinamt", "basegatamt", "baseabroadamt", "basechinamt+basegatamt+baseabroadamt baseamt",
                "endchinamt", "endgatamt", "endabroadamt", "endchinamt+endgatamt+endabroadamt endamt"});

        return dsFromGroupCurrency.filter("baseamt!=0 or endamt!=0");
    }

    /**
     * @param bankDs 银行数据集
     * @return 银行类别树
     */
    private DataSet createBankTree(DataSet bankDs, Long tarCurrencyId) {
        // Bank rows become leaves under category nodes from bd_bankcgsetting, then getSumDataSet
        // rolls the amounts up the tree.
        Set<Long> bankIds = getDataSetFieldIds(bankDs, "bank");
        // The bank_cate lookup gives, for each bank id, the tree columns read below: id, rowid,
        // name, pid, isgroupnode and level.
        DataSet bdFinorgInfoDs = FinReportHelper.getBdFinorgInfo(bankIds, "bank_cate");
        String[] fieldNames = bankDs.getRowMeta().getFieldNames();
        // bd_bankcgsetting
        Set<Long> bankTypeIds = getDataSetFieldIds(bdFinorgInfoDs, "pid");
        // Category nodes carry zero amounts and the target currency, and their columns are listed
        // in the same order as creditorDs's columns so the union lines them up.
        DataSet bankcgSettingDs = FinReportHelper.getBaseDataDs(bankTypeIds, "bd_bankcgsetting").addField(tarCurrencyId + "L", "currency")
                .select("0 bank,0 basechinamt,0 basegatamt,0 baseabroadamt,0 baseamt,0 endchinamt,0 endgatamt,0 endabroadamt,0 endamt,currency,0 changeamount,id," + ROWID + ",name orgname,pid,isgroupnode,level,0 sumlevel");
        // Bank rows take their tree position from the lookup; rows whose pid is 0 have no category
        // parent and are dropped.
        DataSet creditorDs = bankDs.leftJoin(bdFinorgInfoDs).on("bank", "id")
                .select(fieldNames, new String[]{"endamt-baseamt as changeamount", "id", ROWID, "name orgname", "pid", "isgroupnode", "level", "0 sumlevel"}).finish().filter("pid!=0");
        DataSet bankTreeDs = creditorDs.union(bankcgSettingDs);
        return getSumDataSet(bankTreeDs);
    }

    /**
     * @param finorgDs 金融机构数据集
     * @return 金融机构类别树
     */
    private DataSet createFinOrgTree(DataSet finorgDs, Long tarCurrencyId) {
        // Same as createBankTree, using the finorgtype lookup and bd_finorgtype nodes, without the
        // pid filter.
        Set<Long> bankIds = getDataSetFieldIds(finorgDs, "bank");
        DataSet bdFinorgInfoDs = FinReportHelper.getBdFinorgInfo(bankIds, FINORGTYPE);
        String[] fieldNames = finorgDs.getRowMeta().getFieldNames();
        Set<Long> finTypeIds = getDataSetFieldIds(bdFinorgInfoDs, "pid");
        DataSet finorgTypeds = FinReportHelper.getBaseDataDs(finTypeIds, "bd_finorgtype").addField(tarCurrencyId + "L", "currency")
                .select("0 bank,0 basechinamt,0 basegatamt,0 baseabroadamt,0 baseamt,0 endchinamt,0 endgatamt,0 endabroadamt,0 endamt,currency,0 changeamount," +
                        "id," + ROWID + ",name orgname,pid,isgroupnode,level,0 sumlevel");
        DataSet creditorDs = finorgDs.leftJoin(bdFinorgInfoDs).on("bank", "id")
                .select(fieldNames, new String[]{"endamt-baseamt as changeamount", "id", ROWID, "name orgname", "pid", "isgroupnode", "level",
                        "0 sumlevel"}).finish();
        DataSet finOrgTreeDs = creditorDs.union(finorgTypeds);
        DataSet sumDataSet = getSumDataSet(finOrgTreeDs);
        // Fixes the column order that dealDataSetByBank copies onto the bank tree before the
        // union.
        return sumDataSet.select(new String[]{ROWID, "pid", "isgroupnode", "level", "sumlevel",
                "basechinamt", "baseabroadamt", "basegatamt", "baseamt",
                "endchinamt", "endabroadamt", "endgatamt", "endamt", "changeamount", ORGNAME, "currency", "changerate"});
    }

    /**
     * Reads a copy so the caller's DataSet can still be iterated; the set removes duplicate ids.
     */
    private Set<Long> getDataSetFieldIds(DataSet dataSet, String field) {
        Set<Long> ids = new HashSet<>(16);
        dataSet.copy().forEach(o -> ids.add(o.getLong(field)));
        return ids;
    }

    // 按地区分组后合并
    private DataSet getDsFromGroupOrg(DataSet baseAndEndDs) {
        // Pivots region rows into columns: R1 amounts go to the chin columns, R2 to the gat
        // columns and R3 to the abroad columns. For example, org 7 with R1 base 100 and end 120,
        // and R3 base 50 and end 0, gives one row with basechinamt 100, baseabroadamt 50,
        // endchinamt 120 and zeros elsewhere.
        DataSet regionR1Group = baseAndEndDs.filter(REGION + "='R1'").select(new String[]{"org org1", "amount basechinamt", "amount1 endchinamt", ORGNAME});
        DataSet regionR2Group = baseAndEndDs.filter(REGION + "='R2'").select(new String[]{"org org2", "amount basegatamt", "amount1 endgatamt", "orgname orgname2"});
        DataSet regionR3Group = baseAndEndDs.filter(REGION + "='R3'").select(new String[]{"org org3", "amount baseabroadamt", "amount1 endabroadamt", "orgname orgname3"});
        // The R1/R2 full join keeps orgs found in either region; the nulls it leaves are set to 0
        // before joining R3.
        DataSet groupR12Ds = regionR1Group.fullJoin(regionR2Group).on("org1", "org2").select(new String[]{"(case when org1=null then org2 else org1 end ) org12", "basechinamt", "basegatamt", "endchinamt", "endgatamt", "(case when orgname=null then orgname2 else orgname end ) orgname"}).finish();
        groupR12Ds = updateFieldDs(groupR12Ds);
        DataSet ds = groupR12Ds.fullJoin(regionR3Group).on("org12", "org3").select(new String[]{"( case when org12=null then org3 else org12 end ) org", "basechinamt", "basegatamt", "baseabroadamt",
                "endchinamt", "endgatamt", "endabroadamt", "(case when orgname=null then orgname3 else orgname end ) orgname"}).finish();
        // The R3 join can add orgs with no R1 or R2 data, so all six amount columns are set from
        // null to 0 again.
        return updateRegionField(ds);

    }

    /**
     * Same pivot as getDsFromGroupOrg, keyed by bank, carrying finorgtype from whichever region
     * row has it.
     */
    private DataSet getDsFromGroupBank(DataSet baseAndEndDs) {
        DataSet regionR1Group = baseAndEndDs.filter(REGION + "='R1'").select(new String[]{"bank bank1", "amount basechinamt", "amount1 endchinamt", FINORGTYPE});
        DataSet regionR2Group = baseAndEndDs.filter(REGION + "='R2'").select(new String[]{"bank bank2", "amount basegatamt", "amount1 endgatamt", "finorgtype finorgtype2"});
        DataSet regionR3Group = baseAndEndDs.filter(REGION + "='R3'").select(new String[]{"bank bank3", "amount baseabroadamt", "amount1 endabroadamt", "finorgtype finorgtype3"});
        DataSet groupR12Ds = regionR1Group.fullJoin(regionR2Group).on("bank1", "bank2").select(new String[]{"(case when bank1=null then bank2 else bank1 end ) bank12", "basechinamt", "basegatamt",
                "endchinamt", "endgatamt", "(case when finorgtype=null then finorgtype2 else finorgtype end ) finorgtype"}).finish();
        groupR12Ds = updateFieldDs(groupR12Ds);
        DataSet ds = groupR12Ds.fullJoin(regionR3Group).on("bank12", "bank3")
                .select(new String[]{"( case when bank12=null then bank3 else bank12 end ) bank", "basechinamt", "basegatamt", "baseabroadamt",
                        "endchinamt", "endgatamt", "endabroadamt", "(case when finorgtype=null then finorgtype3 else finorgtype end ) finorgtype"}).finish();
        return updateRegionField(ds);
    }

    /**
     * Same pivot keyed by currency, with the null-to-zero updates written inline rather than
     * through the two helpers.
     */
    private DataSet getDsFromGroupCurrency(DataSet baseAndEndDs) {
        DataSet regionR1Group = baseAndEndDs.filter(REGION + "='R1'").select(new String[]{"currency currency1", "amount basechinamt", "amount1 endchinamt"});
        DataSet regionR2Group = baseAndEndDs.filter(REGION + "='R2'").select(new String[]{"currency currency2", "amount basegatamt", "amount1 endgatamt"});
        DataSet regionR3Group = baseAndEndDs.filter(REGION + "='R3'").select(new String[]{"currency currency3", "amount baseabroadamt", "amount1 endabroadamt"});
        DataSet groupR12Ds = regionR1Group.fullJoin(regionR2Group).on("currency1", "currency2").select(new String[]{"(case when currency1=null then currency2 else currency1 end ) currency12", "basechinamt", "basegatamt",
                "endchinamt", "endgatamt"}).finish().updateField("basechinamt", "case when basechinamt=null then 0 else basechinamt end ")
                .updateField("basegatamt", "case when basegatamt=null then 0 else basegatamt end ")
                .updateField("endchinamt", "case when endchinamt=null then 0 else endchinamt end ")
                .updateField("endgatamt", "case when endgatamt=null then 0 else endgatamt end ");
        return groupR12Ds.fullJoin(regionR3Group).on("currency12", "currency3").select(new String[]{"( case when currency12=null then currency3 else currency12 end ) currency", "basechinamt", "basegatamt", "baseabroadamt",
                "endchinamt", "endgatamt", "endabroadamt"}).finish()
                .updateField("basechinamt", "case when basechinamt=null then 0 else basechinamt end ")
                .updateField("basegatamt", "case when basegatamt=null then 0 else basegatamt end")
                .updateField("baseabroadamt", "case when baseabroadamt=null then 0 else baseabroadamt end")
                .updateField("endchinamt", "case when endchinamt=null then 0 else endchinamt end ")
                .updateField("endgatamt", "case when endgatamt=null then 0 else endgatamt end ")
                .updateField("endabroadamt", "case when endabroadamt=null then 0 else endabroadamt end ");
    }

    /**
     * Sets the R1 and R2 columns left null by a full join to 0, so later sums such as
     * basechinamt+basegatamt+baseabroadamt do not use null.
     */
    private DataSet updateFieldDs(DataSet groupR12Ds) {
        return groupR12Ds.updateField("basechinamt", "case when basechinamt=null then 0 else basechinamt end ")
                .updateField("basegatamt", "case when basegatamt=null then 0 else basegatamt end ")
                .updateField("endchinamt", "case when endchinamt=null then 0 else endchinamt end ")
                .updateField("endgatamt", "case when endgatamt=null then 0 else endgatamt end ");
    }

    /**
     * Sets all six region columns from null to 0 after the final full join.
     */
    private DataSet updateRegionField(DataSet ds) {
        return ds.updateField("basechinamt", "case when basechinamt=null then 0 else basechinamt end ")
                .updateField("basegatamt", "case when basegatamt=null then 0 else basegatamt end")
                .updateField("baseabroadamt", "case when baseabroadamt=null then 0 else baseabroadamt end")
                .updateField("endchinamt", "case when endchinamt=null then 0 else endchinamt end ")
                .updateField("endgatamt", "case when endgatamt=null then 0 else endgatamt end ")
                .updateField("endabroadamt", "case when endabroadamt=null then 0 else endabroadamt end ");
    }


    /**
     * @param srcGroupDs  原始分组DataSet
     * @param paramMap    参数Map
     * @param isBase      是否为汇率基准期
     * @param resultNames 结果字段
     * @return 转换金额
     */
    private DataSet getDsConverEx(DataSet srcGroupDs, Map<String, Object> paramMap, boolean isBase, String[] resultNames) {
        // Converts grouped amounts into the statistics currency: it lists the distinct source
        // currencies, fetches their rates for the base or cut-off date according to isBase, scales
        // each amount, and sums per resultNames.
        Long tarCurrencyId = (Long) paramMap.get("filter_statcurrency");
        DataSet currencyDataSet = srcGroupDs.copy().groupBy(new String[]{"currency"}).finish();
        Date baseDate = (Date) paramMap.get("filter_basedate");
        Date endDate = (Date) paramMap.get("filter_cutoffdate");
        // The org parameter is read through its text form; a missing value gives the text "null"
        // and parseLong throws.
        long orgId = Long.parseLong(String.valueOf(paramMap.get("org")));
        List<Long> currencyIdList = new ArrayList<>(10);
        currencyDataSet.copy().iterator().forEachRemaining(v -> currencyIdList.add(v.getLong("currency")));
        String queryWay = (String) paramMap.get("filter_queryway");
        // The last argument is true unless filter_queryway is an org-view query type.
        DataSet exChangeDataSet = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, tarCurrencyId, orgId, isBase ? baseDate : endDate, !QueryTypeEnum.isOrgview(queryWay));
        String unit = (String) paramMap.get("filter_currencyunit");
        // The unit text is placed into the expression, so with unit "10000", amount 50000 and rate
        // 1 the result is 5; the final group merges rows that differed only in currency.
        return srcGroupDs.leftJoin(exChangeDataSet).on("currency", "tarcurrency")
                .select(resultNames, new String[]{"tarcurrency", String.format("amount*rate/%s", unit) + " amount"}).finish()
                .groupBy(resultNames).sum("amount").finish();
    }


    /**
     * filter_region is a comma-separated list with blank items dropped, so "R1,,R3" gives region
     * in ('R1','R3'); a null or empty value leaves the rows unfiltered.
     */
    private DataSet filterRegion(DataSet dataSet, Map<String, Object> paramMap) {
        String regionsStr = (String) paramMap.get("filter_region");

        if (EmptyUtil.isNoEmpty(regionsStr)) {
            List<String> regions = Arrays.stream(regionsStr.split(",")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
            StringBuilder expr = new StringBuilder();
            expr.append(" region in (");
            for (int i = 0; i < regions.size(); i++) {
                if (i == regions.size() - 1) {
                    expr.append("'").append(regions.get(i)).append("'");
                } else {
                    expr.append("'").append(regions.get(i)).append("',");
                }
            }
            expr.append(") ");
            dataSet = dataSet.where(expr.toString());
        }
        return dataSet;
    }

    /**
     * Builds currencyid in (...) from the selected currency ids, e.g. ids 1 and 2 give currencyid
     * in (1,2).
     */
    private DataSet filterCurrency(DataSet dataSet, Map<String, Object> paramMap) {
        DynamicObjectCollection currencyDoc;
        if (paramMap.get("filter_currency") != null) {
            currencyDoc = (DynamicObjectCollection) paramMap.get("filter_currency");
            if (EmptyUtil.isNoEmpty(currencyDoc)) {
                StringBuilder expr = new StringBuilder();
                expr.append(" currencyid in (");
                for (int i = 0; i < currencyDoc.size(); i++) {
                    if (i == currencyDoc.size() - 1) {
                        expr.append(currencyDoc.get(i).getString("id"));
                    } else {
                        expr.append(currencyDoc.get(i).getString("id")).append(',');
                    }
                }
                expr.append(") ");
                dataSet = dataSet.where(expr.toString());
            }
        }
        // Rows with currencyid 0 are removed in every case, with or without a currency filter.
        return dataSet.where("currencyid != 0");
    }

    /**
     * @param paramMap 参数map
     * @return 获取银行账户
     */
    private DataSet getAcctBankDs(Map<String, Object> paramMap) {
        // Loads account rows for the selected companies and maps the country number of each
        // account's bank to a region code.
        QFilter queryQFilter = getAccountBankFilter(paramMap);
        // Country number '001' or null maps to R1, '003', '004' and '005' map to R2, and any other
        // value maps to R3.
        DataSet acctBankDs = QueryServiceHelper.queryDataSet("query_accountbank",
                "bd_accountbanks",
                "id, company.id, company.name, bank, bank.name, finorgtype, bank.country.number as region", new QFilter[]{queryQFilter}, null);
        // 地区转换
        return acctBankDs.updateField(REGION, "case when region = '001' or region = null then 'R1' when region in ('003','004','005') then 'R2' else 'R3' end");
    }

    /**
     * @param paramMap 获取组织参数
     * @return 获取账户的过滤参数
     */
    private QFilter getAccountBankFilter(Map<String, Object> paramMap) {
        // Restricts accounts to the companies in ORGIDS; closed accounts are excluded unless
        // filter_includeclose is true, and the cast unboxes, so a missing flag throws.
        QFilter queryQFilter = new QFilter("company", "in", paramMap.get(ORGIDS));
        boolean isInclude = (boolean) paramMap.get("filter_includeclose");
        if (!isInclude) {
            queryQFilter = queryQFilter.and(new QFilter("acctstatus", "!=", "closed"));
        }
        return queryQFilter;
    }

    /**
     * @param paramMap 获取组织参数
     * @return 获取账户数据集, bd_accountbanks
     */
    private DataSet getAccountBankDs(Map<String, Object> paramMap) {

        // The aliases give account rows the same dotted names as the balance rows, such as
        // accountbank.id, org.id and currency.id, for the journal balance helper.
        QFilter queryQFilter = getAccountBankFilter(paramMap);
        final String selectFields = "id accountbank.id, company org.id, company.name org.name, currency.fbasedataid currency.id, currency.fbasedataid.name currency";
        return QueryServiceHelper.queryDataSet("getAccountBankIds", "bd_accountbanks", selectFields,
                queryQFilter.toArray(), null);
    }

    /**
     * @param paramMap  参数
     * @param beginDate 开始日期
     * @param endDate 结束日期
     * @return dataSets ,第一个为基准期初DataSet，第二个为截止期末DataSet
     */
    private List<DataSet> getDateBalanceDs(Map<String, Object> paramMap, Date beginDate, Date endDate) {
        // "bankbalance" reads bei_bankbalance records; any other data source asks
        // AcctBalanceServiceHelper for journal balances of the filtered accounts and currencies.
        String dataSource = (String) paramMap.get("filter_datasource");
        if ("bankbalance".equals(dataSource)) {
            return getBankBalanceDs(paramMap, beginDate, endDate);
        }
        List<Long> allOrgIds = (List<Long>) paramMap.get(ORGIDS);
        return AcctBalanceServiceHelper.getJournalBalanceByDate(allOrgIds, getAccountBankDs(paramMap),
                getCurrencyIs(paramMap), beginDate, endDate);
    }

    /**
     * @param paramMap  参数
     * @param beginDate 开始日期
     * @param endDate 结束日期
     * @return dataSets ,第一个为基准期初DataSet，第二个为截止期末DataSet
     */
    private List<DataSet> getBankBalanceDs(Map<String, Object> paramMap, Date beginDate, Date endDate) {
        // One query reads every record up to the cut-off date; the base snapshot filters those
        // same rows to bizdate on or before the base date, comparing fixed-width yyyyMMdd text.
        List<Long> allOrgIds = (List<Long>) paramMap.get(ORGIDS);
        QFilter qFilter = new QFilter("company", "in", allOrgIds);
        qFilter = qFilter.and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(endDate, true)));
        qFilter = getOtherFilter(paramMap, qFilter);
        String selectFields = "id, company.id org.id, company.name org.name, company.name, accountbank.id, currency.id, currency, lstbalance, amount endBalance, bizdate";
        DataSet endDataSet = QueryServiceHelper.queryDataSet("getBankBalanceDs", "bei_bankbalance", selectFields, qFilter.toArray(), null);
        DataSet beginDataSet = endDataSet.filter("to_char(bizdate, 'yyyyMMdd')<=" + DateUtils.formatString(beginDate, "yyyyMMdd"));
        // Both snapshots are reduced to the latest record of each account and currency before
        // being returned, base first.
        endDataSet = groupByBankAccountDataSet(endDataSet);
        beginDataSet = groupByBankAccountDataSet(beginDataSet);
        return Arrays.asList(beginDataSet, endDataSet);
    }

    // 取每个账户、币别最近一天的余额
    private DataSet groupByBankAccountDataSet(DataSet endDataSet) {
        // Finds the latest bizdate per account and currency, then joins back on all three keys to
        // recover that day's balance row.
        DataSet balanceDataSetLastGroup = endDataSet.groupBy(new String[]{ACCOUNTBANKID, CURRENCYID}).max("bizdate").finish();
        return balanceDataSetLastGroup.join(endDataSet, JoinType.LEFT).on(ACCOUNTBANKID, ACCOUNTBANKID)
                .on(CURRENCYID, CURRENCYID).on("bizdate", "bizdate")
                .select(new String[]{"id", "org.id", "org.name", "company.name", ACCOUNTBANKID, CURRENCYID, "currency", "endBalance", "bizdate"}).finish();
    }

    /**
     * Adds the closed-account condition and, when currencies are selected, a currency condition to
     * the bank balance filter.
     */
    private QFilter getOtherFilter(Map<String, Object> paramMap, QFilter qFilter) {
        qFilter = getAccountBankFilter(paramMap, qFilter);
        List<Long> currencyIds = getCurrencyIs(paramMap);
        if (!CollectionUtils.isEmpty(currencyIds)) {
            qFilter.and(new QFilter(CURRENCYID, "in", currencyIds));
        }
        return qFilter;
    }

    /**
     * Uses the accountbank.acctstatus path because this filter runs against balance records, not
     * account rows.
     */
    private QFilter getAccountBankFilter(Map<String, Object> paramMap, QFilter qFilter) {
        // 是否包含已销户的账户
        boolean isInclude = (boolean) paramMap.get("filter_includeclose");
        if (!isInclude) {
            qFilter = qFilter.and(new QFilter("accountbank.acctstatus", "!=", "closed"));
        }
        return qFilter;
    }

    /**
     * @param paramMap 参数Map
     * @return 获取过滤币别
     */
    private List<Long> getCurrencyIs(Map<String, Object> paramMap) {

        // Returns the ids of the selected currencies, or an empty list when filter_currency is
        // null or empty.
        DynamicObjectCollection currencyDoc = (DynamicObjectCollection) paramMap.get("filter_currency");
        if (!CollectionUtils.isEmpty(currencyDoc)) {
            return currencyDoc.stream().map(b -> b.getLong("id")).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * getSumDataSetByLevel receives a copy, the nine sumFields and "orgname,currency"; changerate
     * is then rounded to two places, e.g. change 30 on base 200 gives 15.00.
     */
    private DataSet getSumDataSet(DataSet treeData) {
        treeData = getSumDataSetByLevel(treeData.copy(), sumFields(), "orgname,currency");
        return treeData.addField("case when baseamt=0 then 0.00 else round(changeamount*100/abs(baseamt), 2) end ", "changerate");
    }

    private DataSet calculationAddRate(DataSet sumDataSet) {
        // Rows with sumlevel 2 act as the total row; without one, the remaining rows are returned
        // with no share columns.
        DataSet[] dataSets = sumDataSet.splitByFilter(new String[]{"sumlevel = 2"}, true);
        DataSet totalAmtds = dataSets[0];
        if (totalAmtds.isEmpty()) {
            return dataSets[1];
        }
        // Amounts of the first total row become the fixed divisors in the share expressions, e.g.
        // a total basechinamt of 800 gives a row with 200 a basechinrate of 25, and the total row
        // itself gets 100.
        Row row = totalAmtds.copy().next();
        sumDataSet = dataSets[1].union(totalAmtds).select(new String[]{ROWID, "pid", "isgroupnode", "level",
                        "basechinamt", "baseabroadamt", "basegatamt", "baseamt",
                        "endchinamt", "endabroadamt", "endgatamt", "endamt",
                        "changeamount", ORGNAME, "changerate", "sumlevel", "statcurrency",
                        converfield("basechinamt", "basechinrate", row.getBigDecimal("basechinamt")),
                        converfield("basegatamt", "basegatrate", row.getBigDecimal("basegatamt")),
                        converfield("baseabroadamt", "baseabroadrate", row.getBigDecimal("baseabroadamt")),
                        converfield("baseamt", "baserate", row.getBigDecimal("baseamt")),
                        converfield("endchinamt", "endchinrate", row.getBigDecimal("endchinamt")),
                        converfield("endgatamt", "endgatrate", row.getBigDecimal("endgatamt")),
                        converfield("endabroadamt", "endabroadrate", row.getBigDecimal("endabroadamt")),
                        converfield("endamt", "endrate", row.getBigDecimal("endamt"))
                })
                .orderBy(orderByFields().toArray(new String[0]));
        return formatDsRate(sumDataSet);
    }


    /**
     * Builds one select expression that gives a column as a percentage of the total row. For
     * example, total 2000 and field endamt give "endamt*100/2000 endrate", so a row with endamt
     * 500 gets 25. A null or zero total, such as 0.00, gives a constant "0.0" column, which
     * avoids dividing by zero. A total below one, such as 0.75, is still used as the divisor.
     */
    private String converfield(String field, String fieldRate, BigDecimal total) {
        if (total == null || total.compareTo(BigDecimal.ZERO) == 0) {
            return "0.0 " + fieldRate;
        }
        return field + "*100/" + total.toPlainString() + " " + fieldRate;
    }

    /**
     * Nine fields, changeamount included, summed up the category trees by getSumDataSet.
     */
    private List<String> sumFields() {
        List<String> fields = new ArrayList<>();
        fields.add("basechinamt");
        fields.add("baseabroadamt");
        fields.add("basegatamt");
        fields.add("baseamt");
        fields.add("endchinamt");
        fields.add("endabroadamt");
        fields.add("endgatamt");
        fields.add("endamt");
        fields.add("changeamount");
        return fields;
    }

    /**
     * @param unionDs 含占比字段的DataSet
     * @return 占比保留两位小数后的DataSet
     */
    private DataSet formatDsRate(DataSet unionDs) {
        // Each rate becomes 0.00 when it is zero or null and is otherwise rounded to two places.
        return unionDs.updateField("basechinrate", " case when basechinrate=0 or basechinrate=null then 0.00 else round(basechinrate,2) end ")
                .updateField("basegatrate", " case when basegatrate=0 or basegatrate=null then 0.00 else round(basegatrate,2) end ")
                .updateField("baseabroadrate", " case when baseabroadrate=0 or baseabroadrate=null then 0.00 else round(baseabroadrate,2) end ")
                .updateField("baserate", " case when baserate=0 or baserate=null then 0.00 else round(baserate,2) end ")
                .updateField("endchinrate", " case when endchinrate=0 or endchinrate=null then 0.00 else round(endchinrate,2) end ")
                .updateField("endgatrate", " case when endgatrate=0 or endgatrate=null then 0.00 else round(endgatrate,2) end ")
                .updateField("endabroadrate", " case when endabroadrate=0 or endabroadrate=null then 0.00 else round(endabroadrate,2) end")
                .updateField("endrate", " case when endrate=0 or endrate=null then 0.00 else round(endrate,2) end")
                .updateField("changerate", " case when changerate=0 or changerate=null then 0.00 else round(changerate,2) end ");
    }

    /**
     * Reads filter_statdim from the stored custom parameter that query sets, so only the
     * organization dimension asks for an org tree.
     */
    @Override
    protected boolean isNeedOrgTree() {
        String statdim = (String) this.getQueryParam().getCustomParam().get("filter_statdim");
        return "org".equals(statdim);
    }

    /**
     * Returns true in every case.
     */
    @Override
    protected boolean isOrgNeedAddRootNode() {
        return true;
    }

    /**
     * Returns an empty list.
     */
    @Override
    protected List<String> orinalAmountField() {
        return Collections.emptyList();
    }

    /**
     * Eight amount fields; unlike sumFields it leaves out changeamount.
     */
    @Override
    public List<String> sumAmountFields() {
        List<String> sumFields = new ArrayList<>(10);
        sumFields.add("basechinamt");
        sumFields.add("baseabroadamt");
        sumFields.add("basegatamt");
        sumFields.add("baseamt");
        sumFields.add("endchinamt");
        sumFields.add("endabroadamt");
        sumFields.add("endgatamt");
        sumFields.add("endamt");
        return sumFields;
    }

    /**
     * Names the report's org id and org name columns.
     */
    @Override
    public Pair<String, String> getBizAndReportOrgProp() {
        return Pair.of("org", ORGNAME);
    }

    /**
     * Appends "_report" to a field name, e.g. "endamt" becomes "endamt_report".
     */
    @Override
    protected String getReportField(String field) {
        return field + "_report";
    }

}
