package kd.tmc.mon.report;

import static kd.tmc.mon.report.HugeFundFlowReportTest.assertAmounts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.host.HostRunner;

/** Interest-bearing debt by creditor (R18), through the stand-in host. */
class InDebtsReportTest {

    private static Map<String, Object> row(HostRunner.Result r, String creditor) {
        return r.rows.stream().filter(row -> creditor.equals(row.get("creditortext"))).findFirst()
                .orElseThrow(() -> new AssertionError("no row " + creditor + " in\n" + r.text));
    }

    @Test
    void debtsAtQueryDateByCreditorUnderBankCategories() throws Exception {
        HostRunner.Result r = HostRunner.run(Path.of("src/test/resources/scenarios/in-debts.json"));
        assertTrue(r.exceptions.isEmpty(), () -> r.text);
        assertEquals(List.of("error: 请填写“查询日期”"), r.notifications);
        // bonds only: no creditor is a bank, so the investor is a top-level row
        PrintedTables.assertRow(r, "Finance Co", "10_Finance Co_3", "0", "0", "3", "300000.00");
        // the due range may not start before the query date, nor end before its start
        assertTrue(r.text.contains("filter_startduedate = 2026-06-30\n  filter_endduedate min date 2026-06-30\n"
                + "  filter_endduedate = 2026-06-30\n"), r.text);
        // Bank A: bills 200000 + 100000 (one issued after the query date is left out), loan 500000 less 100000 repaid
        // (the later repayment and the loan cleared before the query date do not count)
        Map<String, Object> bankA = row(r, "Bank A");
        assertEquals("71", bankA.get("pid"));
        assertAmounts(bankA, "cfmrepayamt", "400000", "total", "700000", "limitamt", "1000000",
                "debtspercent", new BigDecimal("70000000").divide(new BigDecimal("2140000"), MathContext.DECIMAL128).toPlainString());
        // Bank B: 30000 USD of the letter of credit still unpaid at rate 7, its 60% share of the syndicated loan less 60% of 200000
        assertAmounts(row(r, "Bank B"), "cfmrepayamt", "480000", "total", "690000", "limitamt", "700000");
        assertAmounts(row(r, "Bank C"), "total", "320000");
        assertEquals("72", row(r, "Bank C").get("pid"));
        assertAmounts(row(r, "其他"), "total", "50000");
        assertAmounts(row(r, "Finance Co"), "total", "380000");
        assertAmounts(row(r, "State banks"), "total", "1390000", "limitamt", "1700000");
        assertAmounts(row(r, "合计"), "sumlevel", "2", "total", "2140000", "cfmrepayamt", "1330000");
        List<String> captions = r.columns.stream().filter(c -> !c.isHide()).map(c -> String.valueOf(c.getCaption()))
                .collect(Collectors.toList());
        assertEquals(List.of("creditortext", "Corporate bond", "Sight LC", "Commercial acceptance", "Bank acceptance",
                "cfmrepayamt", "total", "debtspercent", "limitamt", "limitpercent"), captions);
        assertTrue(r.columns.stream().filter(AbstractReportColumn::isHide).anyMatch(c -> "cdmamt".equals(c.getFieldKey())));
    }
}
