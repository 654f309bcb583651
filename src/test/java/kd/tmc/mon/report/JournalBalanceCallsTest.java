/*
 * Calls the journal balance methods of AcctBalanceServiceHelper directly, on entity-store data
 * loaded from a scenario file, and compares each returned DataSet with expected text lines. The
 * store is reset once at the start of the test, so all three queries and the period lookup read
 * the same fixture. rows() turns a DataSet into "field=value" lines in the order of the fields
 * asked for, which makes a whole result one list comparison.
 */
package kd.tmc.mon.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;
import kd.tmc.mon.report.helper.AcctBalanceServiceHelper;

/** The public journal balance calls of AcctBalanceServiceHelper, as another module would make them. */
class JournalBalanceCallsTest {

    /** The rows as "field=value, ..." lines, printed. */
    private static List<String> rows(DataSet ds, String... fields) {
        List<String> lines = new ArrayList<>();
        for (Row row : ds) {
            StringJoiner line = new StringJoiner(", ");
            for (String f : fields) {
                Object v = row.get(f);
                // Amounts are stripped of trailing zeros and printed plainly, so 6000.00 and 6000
                // both give "6000" and the expected lines do not depend on scale; other values go
                // through string concatenation, so a null prints as "null".
                line.add(f + "=" + (v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v));
            }
            lines.add(line.toString());
        }
        // The lines are echoed so a failing comparison can be read against what the helper
        // returned.
        System.out.println(String.join("\n", lines));
        return lines;
    }

    @Test
    void balancesAtADayFromPeriodOpeningsAndJournals() throws Exception {
        // Must run before any helper call, because every query below reads whatever this reset
        // loads.
        EntityStore.reset("debt-balance-data.json", Path.of("src/test/resources/scenarios"));
        Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2026-06-30");
        // cash: June opening 5000, 1000 in before the day, 500 out on it
        DataSet cash = AcctBalanceServiceHelper.getJournalBalance_ByDate(List.of(101L, 102L), null, null, day, true);
        // The final true asks for cash accounts; monthbalance already folds in journals before the
        // day (5000 + 1000 = 6000) and endBalance then takes the day's credit off (6000 - 500 =
        // 5500). Only org 101 has a row here.
        assertEquals(List.of("org.id=101, accountcash.id=81, currency=CNY, monthbalance=6000, creditamount=500, endBalance=5500"),
                rows(cash, "org.id", "accountcash.id", "currency", "monthbalance", "creditamount", "endBalance"));
        // banks: June opening 300000 (May's is older), 30000 net before the day, 10000 in on it; July's journal is later
        DataSet bank = AcctBalanceServiceHelper.getJournalBalance_ByDate(List.of(101L, 102L), null, null, day, false);
        // The same call with false reads bank accounts: 300000 + 30000 = 330000 before the day,
        // plus the day's 10000 debit gives 340000; South Co has no movement, so both its balances
        // are 25000.
        assertEquals(List.of("org.name=North Co, accountbank.id=61, currency.id=1, monthbalance=330000, debitamount=10000, endBalance=340000",
                "org.name=South Co, accountbank.id=62, currency.id=2, monthbalance=25000, debitamount=0, endBalance=25000"),
                rows(bank, "org.name", "accountbank.id", "currency.id", "monthbalance", "debitamount", "endBalance"));

        DynamicObject june = AcctBalanceServiceHelper.getPeriodByYearAndNumber(1L, 2026, 6);
        // The fixture's period id for year 2026, number 6 is 202606.
        assertEquals(202606L, june.getLong("id"));

        // journal sums up to the day, without period openings
        DataSet sums = AcctBalanceServiceHelper.getJournalBalanceByDate(List.of(101L, 102L), null, null, day);
        // Without openings only journal sums count: 60000 debit less 20000 credit gives 40000 for
        // North Co, and South Co's 5000 has no credit against it.
        assertEquals(List.of("org.name=North Co, accountbank.id=61, currency=CNY, debitamount=60000, creditamount=20000, endBalance=40000",
                "org.name=South Co, accountbank.id=62, currency=USD, debitamount=5000, creditamount=0, endBalance=5000"),
                rows(sums, "org.name", "accountbank.id", "currency", "debitamount", "creditamount", "endBalance"));
    }
}
