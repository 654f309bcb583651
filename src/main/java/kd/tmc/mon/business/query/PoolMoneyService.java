package kd.tmc.mon.business.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.mon.report.helper.MonReportHelper;

/**
 * 资金池余额查询服务
 *
 * Fund-pool balances for the fund-pool statistics report and its charts. A fund pool is an
 * am_accountgroup row: its pool account (accountbank), its currency and its sub-accounts
 * (entryentity.subaccount). The pool account's balance in the pool currency is pooled, and so are
 * the sub-accounts' balances in the pool currency when sub-accounts count as pooled. Balance rows
 * are those of {@link AccountMoneyService}.
 */
public class PoolMoneyService {

    private static final String ACCOUNT_GROUP = "am_accountgroup";

    private PoolMoneyService() {
    }

    /**
     * Ids of the bank accounts in scope of the balance currencies, banks and orgs.
     */
    public static Set<Long> queryAcctIds(DynamicObjectCollection balanceCurrency, DynamicObjectCollection bankFi,
                                         List<Long> orgIds, boolean statsInnerAcct) {
        return new HashSet<>(AccountMoneyService.getAcctIds(balanceCurrency, bankFi, null, null, null, orgIds, statsInnerAcct));
    }

    /**
     * Account groups (fund pools, each with its accountbank and currency) whose pool account is in
     * scope, and the ids of their sub-accounts in scope.
     */
    public static Map<DynamicObject, Set<Long>> queryAcctGroups(DynamicObjectCollection balanceCurrency,
                                                                DynamicObjectCollection bankFi, List<Long> orgIds,
                                                                boolean statsInnerAcct) {
        Set<Long> acctIds = queryAcctIds(balanceCurrency, bankFi, orgIds, statsInnerAcct);
        QFilter filter = new QFilter("accountbank", QCP.in, acctIds);
        List<Long> curIds = AccountMoneyService.ids(balanceCurrency);
        if (!curIds.isEmpty()) {
            filter.and(new QFilter("currency", QCP.in, curIds));
        }
        Map<DynamicObject, Set<Long>> groups = new LinkedHashMap<>();
        for (DynamicObject group : BusinessDataServiceHelper.load(ACCOUNT_GROUP, "accountbank, currency, entryentity.subaccount",
                filter.toArray())) {
            groups.put(group, group.getDynamicObjectCollection("entryentity").stream()
                    .map(e -> e.getDynamicObject("subaccount").getLong("id")).filter(acctIds::contains).collect(Collectors.toSet()));
        }
        return groups;
    }

    /**
     * Balances of the accounts on the balance date, from the bank balance or the journal; empty
     * when there are none.
     */
    public static DataSet queryBalanceDataSet(String datasource, Date balanceDate, DynamicObjectCollection balanceCurrency,
                                              DynamicObjectCollection bankFi, List<Long> orgIds, List<Long> acctIds) {
        DataSet balance = AccountMoneyService.queryBalanceData(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
        return balance == null ? createEmptyDataSet() : balance;
    }

    /**
     * Detail rows of the balances of those accounts.
     */
    public static DataSet getDetailDataSet(DataSet balance, Set<Long> acctIds) {
        return balance.join(idSet(acctIds.stream().map(id -> new Object[]{id}).collect(Collectors.toList()), "acct"))
                .on("acctid", "acct").select(AccountMoneyService.DETAIL_FIELDS).finish();
    }

    /**
     * Detail rows split by the pool map (account id -> the currencies it counts as pooled in):
     * [0] the pooled rows, [1] the rows outside the pool.
     */
    public static DataSet[] getDetailDataSet(DataSet balance, Set<Long> acctIds, Map<Long, Set<Long>> poolMap) {
        List<Object[]> pairs = new ArrayList<>();
        poolMap.forEach((acct, curs) -> curs.forEach(cur -> pairs.add(new Object[]{acct, cur})));
        DataSet marked = getDetailDataSet(balance, acctIds).leftJoin(idSet(pairs, "poolacct", "poolcur"))
                .on("acctid", "poolacct").on("cur", "poolcur")
                .select(AccountMoneyService.DETAIL_FIELDS, new String[]{"poolacct"}).finish();
        String[] pool = {"poolacct"};
        return new DataSet[]{marked.copy().filter("poolacct != null").removeFields(pool),
                marked.filter("poolacct = null").removeFields(pool)};
    }

    /**
     * The pooled rows of the account groups (sort 0, from which the report takes the sumlevel): the
     * pool accounts' rows in the pool currency and, when sonacctispool, the sub-accounts' rows in
     * the pool currency.
     */
    public static DataSet getAcctGroupDataSet(boolean sonacctispool, Map<DynamicObject, Set<Long>> acctGroupMap,
                                              DataSet groupDetail, DataSet subDetail) {
        Map<Long, Set<Long>> poolMap = new HashMap<>();
        acctGroupMap.forEach((group, subIds) -> {
            Long cur = group.getDynamicObject("currency").getLong("id");
            List<Long> pooled = new ArrayList<>(sonacctispool ? subIds : Collections.emptySet());
            pooled.add(group.getDynamicObject("accountbank").getLong("id"));
            pooled.forEach(id -> poolMap.computeIfAbsent(id, k -> new HashSet<>()).add(cur));
        });
        Set<Long> subOnlyIds = new HashSet<>(poolMap.keySet());
        acctGroupMap.keySet().forEach(group -> subOnlyIds.remove(group.getDynamicObject("accountbank").getLong("id")));
        DataSet rows = sonacctispool ? groupDetail.union(getDetailDataSet(subDetail, subOnlyIds)) : groupDetail;
        return getDetailDataSet(rows, poolMap.keySet(), poolMap)[0].addField("0", "sort");
    }

    /**
     * The report rows summed by currency, converted into the report currency and unit.
     */
    public static DataSet queryByCurrency(DynamicObject reportCurrency, Date balanceDate, long orgId, DataSet acctAmtData,
                                          String[] sortFields, Long exchangeRateTableId, String currencyUnit) {
        return report(acctAmtData, new String[]{"cur", "currency"}, reportCurrency, balanceDate, sortFields,
                exchangeRateTableId, currencyUnit);
    }

    /**
     * The report rows summed by another calculation style (bank, company) and currency, in the
     * report currency and unit.
     */
    public static DataSet queryByOthers(String calculateStyle, DynamicObject reportCurrency, Date balanceDate,
                                        String[] sortFields, long orgId, DataSet acctAmtData, Long exchangeRateTableId,
                                        String currencyUnit) {
        return report(acctAmtData, AccountMoneyService.groupFields(calculateStyle), reportCurrency, balanceDate, sortFields,
                exchangeRateTableId, currencyUnit);
    }

    /**
     * An empty data set with the report's columns.
     */
    public static DataSet createEmptyDataSet() {
        DataType[] types = {DataType.LongType, DataType.StringType, DataType.LongType, DataType.StringType,
                DataType.StringType, DataType.LongType, DataType.StringType, DataType.BigDecimalType};
        return Algo.create(PoolMoneyService.class.getName()).createDataSet(new ArrayList<>(),
                new RowMeta(AccountMoneyService.DETAIL_FIELDS, types));
    }

    private static DataSet report(DataSet data, String[] groupFields, DynamicObject reportCurrency, Date balanceDate,
                                  String[] sortFields, Long exchangeRateTableId, String currencyUnit) {
        DataSet sums = AccountMoneyService.sum(data, groupFields, "amount");
        DataSet converted = AccountMoneyService.withRate(sums, reportCurrency.getLong("id"), balanceDate, exchangeRateTableId)
                .updateField("amount", "amount * rate").removeFields(new String[]{"rate"});
        return AccountMoneyService.ordered(MonReportHelper.changeUnit(converted, currencyUnit,
                Collections.singletonList("amount")), sortFields);
    }

    /** A data set of the rows, with a Long column for each name. */
    private static DataSet idSet(List<Object[]> rows, String... names) {
        DataType[] types = new DataType[names.length];
        Arrays.fill(types, DataType.LongType);
        return Algo.create(PoolMoneyService.class.getName()).createDataSet(rows, new RowMeta(names, types));
    }
}
