package kd.tmc.mon.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.tmc.mon.report.PrintedTables.assertRow;
import static kd.tmc.mon.report.PrintedTables.run;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;

/** Account real-time balance (R1) and fund-pool statistics with its charts (R2), through the stand-in host. */
class BalanceReportsTest {

    private static String cells(Map<String, Object> row, String... fields) {
        return Arrays.stream(fields).map(f -> row.get(f) instanceof BigDecimal
                ? ((BigDecimal) row.get(f)).stripTrailingZeros().toPlainString() : String.valueOf(row.get(f)))
                .collect(Collectors.joining(" "));
    }

    @Test
    void accountBalanceByCurrencyOrgTreeAndBank() throws Exception {
        HostRunner.Result r = run("account-money.json");
        assertEquals(List.of("tip: 资金组织（使用公司）不能为空。"), r.notifications);
        assertEquals(1L, ((DynamicObject) r.model.get("exratetable")).getLong("id"));
        // bank balances on 03-31: the latest row of each account, the inner account 404 left out; USD at 7
        assertRow(r, "2", "USD", "170.00", "1190.00");
        assertRow(r, "1", "CNY", "2000.00", "2000.00");
        // the org tree: HQ holds its own 1200 CNY and 100 USD under a group row, East and West roll up
        assertRow(r, "101", "0", "1", "1", "0", "3190.00", "HQ");
        assertRow(r, "103", "101", "1", "2", "0", "790.00", "West Co");
        assertRow(r, "0", "700.00", "HQ", "101", "2", "100.00", "USD");
        // bank CMB East with inner accounts, by bank category
        assertRow(r, "Joint-stock banks", "1", "CNY", "1300.00", "1300.00");
        // the journal up to the end of 03-31, in ten thousands, with the account number column
        assertEquals(List.of("USD 30 0.021", "CNY 600 0.06"),
                r.rows.stream().map(row -> cells(row, "currency", "amount", "reportamt")).collect(Collectors.toList()));
        assertEquals(List.of("currency", "org", "bank", "amount", "reportamt", "acctnumber"),
                r.columns.stream().map(c -> c.getFieldKey()).collect(Collectors.toList()));
    }

    @Test
    void poolStatisticsWithAndWithoutSubAccounts() throws Exception {
        HostRunner.Result r = run("pool-money.json");
        assertEquals(List.of("tip: 余额日期不能为空。"), r.notifications);
        // pool 501 (account 401, CNY) and pool 502 (account 405, USD 20 at 7)
        assertRow(r, "1", "CNY", "1200.00");
        assertRow(r, "2", "USD", "140.00");
        // sub-accounts 402 and 403 pooled in CNY
        assertRow(r, "1", "CNY", "2000.00");
        assertEquals(List.of("Joint-stock banks CNY 500", "State banks CNY 1500", "Joint-stock banks USD 140"),
                r.rows.stream().map(row -> cells(row, "bank", "currency", "amount")).collect(Collectors.toList()));
        assertEquals(List.of("bank", "currency", "org", "amount"),
                r.columns.stream().map(c -> c.getFieldKey()).collect(Collectors.toList()));
    }

    @Test
    void poolAccountThatIsAnotherPoolsSubAccountCountsOnce() throws Exception {
        HostRunner.Result r = run("pool-money-nested.json");
        // account 402 is pool 502's account (USD 20 at 7) and pool 501's sub-account, as the charts count it
        assertRow(r, "2", "USD", "140.00");
        assertRow(r, "1", "CNY", "1000.00");
    }

    @Test
    void poolChartsShowConcentrationPooledAmountsAndTopOutOfPool() throws Exception {
        String text = run("pool-money.json").text;
        // pooled 1340 of 3190; then 2140 with the sub-accounts
        for (String shown : List.of("hidden: flexpanelap21", "series 资金集中度: 42.01", "series 池内资金: CNY: 0.12, USD: 0.01",
                "label cur: CNY", "label nopoolsum: 0.19", "series : USD: 0.11, CNY: 0.08", "shown: flexpanelap21",
                "series 资金集中度: 67.08", "label nopoolsum: 0.11",
                "series 池内资金: State banks: 0.15, Joint-stock banks: 0.06", "series : State banks: 0.11\n")) {
            assertTrue(text.contains(shown), () -> shown + " not in\n" + text);
        }
    }
}
