package kd.tmc.mon.business.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.mon.report.helper.AcctBalanceServiceHelper;
import kd.tmc.mon.report.helper.MonReportHelper;

/**
 * 账户余额查询服务
 *
 * Real-time account balances for the account balance report. The accounts are bd_accountbanks rows
 * (company, bank, bankaccountnumber, multi-select currency, acctprop, accttype, acctuser, inneracct).
 * A balance row holds orgid, org, acctid, acctnumber, bank (the opening bank's category, else the
 * bank), cur, currency and amount, one per account and currency.
 */
public class AccountMoneyService {

    private static final String ACCOUNT = "bd_accountbanks";

    static final String[] DETAIL_FIELDS = {"orgid", "org", "acctid", "acctnumber", "bank", "cur", "currency", "amount"};

    private AccountMoneyService() {
    }

    /**
     * Ids of the bank accounts of the orgs matching the currency, bank, property, type and user
     * filters (an empty filter matches all); inner accounts only when statsInnerAcct.
     */
    public static List<Long> getAcctIds(DynamicObjectCollection balanceCurrency, DynamicObjectCollection bankFi,
                                        String acctPropFi, String acctTypeFi, DynamicObjectCollection acctUserFi,
                                        List<Long> orgIds, boolean statsInnerAcct) {
        QFilter filter = new QFilter("company", QCP.in, orgIds);
        andIn(filter, "currency.fbasedataid", ids(balanceCurrency));
        andIn(filter, "bank", ids(bankFi));
        andIn(filter, "acctprop", comboValues(acctPropFi));
        andIn(filter, "accttype", comboValues(acctTypeFi));
        andIn(filter, "acctuser", ids(acctUserFi));
        if (!statsInnerAcct) {
            filter.and(new QFilter("inneracct", QCP.equals, 0L));
        }
        return QueryServiceHelper.query(ACCOUNT, "id", filter.toArray()).stream()
                .map(a -> a.getLong("id")).distinct().collect(Collectors.toList());
    }

    /**
     * Balances of the accounts on the balance date; null when there are none. Datasource
     * "bankbalance": the latest bank balance of each account and currency on or before the date;
     * otherwise the journal balance at the end of that day.
     */
    public static DataSet queryBalanceData(String datasource, Date balanceDate, DynamicObjectCollection balanceCurrency,
                                           List<Long> orgIds, List<Long> acctIds) {
        HashSet<Long> accts = new HashSet<>(acctIds);
        List<Long> curIds = ids(balanceCurrency);
        DataSet balance;
        if ("bankbalance".equals(datasource)) {
            QFilter filter = new QFilter("company", QCP.in, orgIds).and(new QFilter("accountbank", QCP.in, accts))
                    .and(new QFilter("bizdate", QCP.less_equals, balanceDate));
            andIn(filter, "currency", curIds);
            DataSet rows = QueryServiceHelper.queryDataSet("bankBalance", "bei_bankbalance",
                    "company orgid, company.name org, accountbank acctid, currency cur, currency.name currency, amount, bizdate",
                    filter.toArray(), null);
            DataSet latest = rows.copy().groupBy(new String[]{"acctid", "cur"}).max("bizdate").finish();
            balance = rows.join(latest).on("acctid", "acctid").on("cur", "cur").on("bizdate", "bizdate")
                    .select(new String[]{"orgid", "org", "acctid", "cur", "currency", "amount"}).finish();
        } else {
            DataSet journal = AcctBalanceServiceHelper.getJournalBalance_ByDate(orgIds, accts, null, balanceDate, false);
            if (journal == null) {
                return null;
            }
            balance = journal.select(new String[]{"org.id orgid", "org.name org", "accountbank.id acctid", "currency.id cur",
                    "currency", "endBalance amount"});
            if (!curIds.isEmpty()) {
                balance = balance.filter("cur in (" + curIds.stream().map(String::valueOf).collect(Collectors.joining(",")) + ")");
            }
        }
        if (balance.copy().isEmpty()) {
            return null;
        }
        DataSet accounts = QueryServiceHelper.queryDataSet("balanceAccounts", ACCOUNT,
                "id, bankaccountnumber acctnumber, case when bank.bank_cate.name is null then bank.name else bank.bank_cate.name end bank",
                new QFilter[]{new QFilter("id", QCP.in, accts)}, null);
        return balance.join(accounts).on("acctid", "id").select(DETAIL_FIELDS).finish();
    }

    /**
     * Detail rows with reportamt: the amount converted into the report currency (a missing rate
     * counts as 0) and divided by the unit.
     */
    public static DataSet getDetailDataSet(DataSet balanceData, Long rptCurId, Date balanceDate, Long exchangeRateTableId,
                                           String currUnit) {
        DataSet detail = withRate(balanceData, rptCurId, balanceDate, exchangeRateTableId)
                .addField("amount * rate", "reportamt").removeFields(new String[]{"rate"});
        return MonReportHelper.changeUnit(detail, currUnit, Collections.singletonList("reportamt"));
    }

    /**
     * The report rows summed by currency.
     */
    public static DataSet queryByCurrency(DynamicObject rptCur, Date balanceDate, DataSet detailData, String[] sortFields,
                                          Long exchangeRateTableId) {
        return ordered(sum(detailData, new String[]{"cur", "currency"}, "amount", "reportamt"), sortFields);
    }

    /**
     * The report rows summed by another calculation style (org, bank, ...) and currency.
     */
    public static DataSet queryByOthers(String calcStyle, DynamicObject rptCur, Date balanceDate, DataSet detailData,
                                        String[] sortFields, Long exchangeRateTableId) {
        return ordered(sum(detailData, groupFields(calcStyle), "amount", "reportamt"), sortFields);
    }

    /** The grouping of a calculation style with currency; the org style keeps the org id for the org tree. */
    static String[] groupFields(String calcStyle) {
        return "org".equals(calcStyle) ? new String[]{"orgid", "org", "cur", "currency"}
                : new String[]{calcStyle, "cur", "currency"};
    }

    /** The rows grouped by the fields, with the amount fields summed. */
    static DataSet sum(DataSet data, String[] groupFields, String... amountFields) {
        GroupbyDataSet group = data.groupBy(groupFields);
        for (String field : amountFields) {
            group = group.sum(field);
        }
        return group.finish();
    }

    /** The rows ordered by those of the sort fields that they hold. */
    static DataSet ordered(DataSet data, String[] sortFields) {
        List<String> fields = Arrays.asList(data.getRowMeta().getFieldNames());
        String[] order = sortFields == null ? new String[0]
                : Arrays.stream(sortFields).filter(fields::contains).toArray(String[]::new);
        return order.length == 0 ? data : data.orderBy(order);
    }

    /** The rows with a rate column: the rate of their currency (cur) into the report currency, 0 when missing. */
    static DataSet withRate(DataSet data, Long rptCurId, Date date, Long exchangeRateTableId) {
        List<Object[]> rates = new ArrayList<>();
        for (Row row : data.copy().groupBy(new String[]{"cur"}).finish()) {
            Long cur = row.getLong("cur");
            BigDecimal rate = cur.equals(rptCurId) ? BigDecimal.ONE
                    : BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, cur, rptCurId, date);
            rates.add(new Object[]{cur, rate == null ? BigDecimal.ZERO : rate});
        }
        DataSet rateSet = Algo.create(AccountMoneyService.class.getName()).createDataSet(rates,
                new RowMeta(new String[]{"ratecur", "rate"}, new DataType[]{DataType.LongType, DataType.BigDecimalType}));
        return data.join(rateSet).on("cur", "ratecur")
                .select(data.getRowMeta().getFieldNames(), new String[]{"rate"}).finish();
    }

    /** The ids of the chosen base data (a multi-select filter value). */
    static List<Long> ids(DynamicObjectCollection objs) {
        return objs == null ? Collections.emptyList() : objs.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    /** The values of a multi-select combo (",a,b,"). */
    private static List<String> comboValues(String value) {
        return value == null ? Collections.emptyList()
                : Arrays.stream(value.split(",")).filter(v -> !v.trim().isEmpty()).collect(Collectors.toList());
    }

    private static void andIn(QFilter filter, String field, Collection<?> values) {
        if (!values.isEmpty()) {
            filter.and(new QFilter(field, QCP.in, values));
        }
    }
}
