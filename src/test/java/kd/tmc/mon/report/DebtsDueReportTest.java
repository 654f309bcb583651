/*
 * Runs the debts-due report through HostRunner on JSON scenarios under DIR and checks its
 * notifications, pivoted rows, columns and the forms its drill-down opens. Some tests pass a path;
 * one edits the scenario text so that a single file yields several column layouts. Dynamic
 * bill-type columns are found by caption through key. describe turns each opened form into a
 * comparable string.
 */
package kd.tmc.mon.report;

import static kd.tmc.mon.report.HugeFundFlowReportTest.assertAmounts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostRunner;
import kd.bos.list.ListShowParameter;

/** Debts due analysis (R7) and its drill-down, through the stand-in host. */
class DebtsDueReportTest {
    /**
     * A relative path, so the tests must run with the project root as working directory.
     */
    private static final Path DIR = Path.of("src/test/resources/scenarios");

    /** The key of the dynamic column with this caption. */
    private static String key(HostRunner.Result r, String caption) {
        // String.valueOf makes any caption object compare by its text; the first match wins, and a
        // missing caption fails the test with the report's printed text.
        return r.columns.stream().filter(c -> caption.equals(String.valueOf(c.getCaption()))).findFirst()
                .map(AbstractReportColumn::getFieldKey).orElseThrow(() -> new AssertionError("no column " + caption + " in\n" + r.text));
    }

    @Test
    void queryPivotsBillTypesPerDueDateWithSubtotalsAndTotals() throws Exception {
        HostRunner.Result r = HostRunner.run(DIR.resolve("debts-due.json"));
        // Checked first so that a thrown exception fails here with the full printed output rather
        // than at a later assertion.
        assertTrue(r.exceptions.isEmpty(), () -> r.text);
        assertEquals(List.of("error: 自定义到期日开始日期不能为空。", "error: 自定义到期日结束日期不能小于开始日期"), r.notifications);
        // in ten-thousands; PB-4 (due in May) and PB-5 (not registered) are left out
        Map<String, Object> first = r.rows.get(0);
        assertEquals("2027-01-15", first.get("duedate"));
        // Amounts are in ten-thousands: 25 + 10 + 10 gives the converted row total of 45.
        assertAmounts(first, key(r, "Bank acceptance(原币)"), "25", key(r, "Commercial acceptance(原币)"), "10",
                key(r, "Working capital(原币)"), "10", "transtotalamt", "45");
        // letters of credit are merged: 50000 USD (LA-3 unconfirmed is left out) at rate 7
        assertAmounts(r.rows.get(2), "lcamt", "5", "translcamt", "35");
        // 50000 USD is 5 in ten-thousands, and at rate 7 that converts to 35.
        assertAmounts(r.rows.get(3), key(r, "Working capital(利息原币)"), "0.5");
        assertEquals("小计", r.rows.get(4).get("tol_duedate"));
        // The subtotal row carries its label in tol_duedate rather than duedate.
        assertAmounts(r.rows.get(4), "transtotalamt", "35.5");
        // totals of the original amounts per currency, then of the converted ones
        assertAmounts(r.rows.get(7), "inittotalamt", "76.7");
        assertAmounts(r.rows.get(8), "inittotalamt", "5");
        assertEquals("USD", ((DynamicObject) r.rows.get(8).get("currency")).getString("name"));
        // Rows 7 and 8 total original amounts per currency (CNY 76.7, USD 5); row 9 totals the
        // converted amounts for every currency.
        assertAmounts(r.rows.get(9), "transtotalamt", "111.7");
        List<String> hidden = r.columns.stream().filter(AbstractReportColumn::isHide).map(AbstractReportColumn::getFieldKey)
                .collect(Collectors.toList());
        // Fixed columns with no data, such as cdmamt, are hidden, while the merged
        // letter-of-credit column stays visible.
        assertTrue(hidden.contains("cdmamt") && !hidden.contains("lcamt"), hidden::toString);
        assertTrue(r.columns.stream().anyMatch(c -> "Corporate bond(折算币)".equals(String.valueOf(c.getCaption()))));
    }

    @Test
    void amountsOpenTheirBillsAndTotalRowsTellWhy() throws Exception {
        HostRunner.Result r = HostRunner.run(DIR.resolve("debts-due-drill.json"));
        assertTrue(r.exceptions.isEmpty(), () -> r.text);
        List<String> opened = r.forms.stream().map(DebtsDueReportTest::describe).collect(Collectors.toList());
        // a bill type column opens the bills of that type only
        assertEquals(List.of("list cdm_payablebill [301, 303]", "bill cdm_payablebill 302", "list lc_arrival [401, 402]",
                "bill cfm_loanbill 501"), opened);
        // A single error comes from clicking a row that has no bills behind it.
        assertEquals(List.of("error: 该行不支持超链接跳转"), r.notifications);
    }

    @Test
    void currencyTotalRowTellsWhyToo() throws Exception {
        // row 7 totals CNY: no due date, bank or org
        HostRunner.Result r = PrintedTables.run("debts-due-drill-total.json");
        assertEquals(List.of("error: 该行不支持超链接跳转"), r.notifications);
        assertTrue(r.forms.isEmpty());
    }

    private static String describe(FormShowParameter f) {
        if (f instanceof BillShowParameter) {
            // A single bill opens its own form, identified by its primary key.
            return "bill " + f.getFormId() + " " + ((BillShowParameter) f).getPkId();
        }
        ListShowParameter l = (ListShowParameter) f;
        Object ids = l.getListFilterParameter().getQFilters().get(0).getValue();
        // The first QFilter's value holds the bill ids; sorting them keeps the string independent
        // of query order.
        return "list " + l.getBillFormId() + " " + ((java.util.Collection<?>) ids).stream().sorted().collect(Collectors.toList());
    }

    @Test
    void extensionColumnsGroupAfterDueDateAndMustExist() throws Exception {
        String scenario = Files.readString(DIR.resolve("debts-due.json"));
        // The injected column error lands at index 2, after the scenario's two date-validation
        // errors.
        HostRunner.Result before = HostRunner.run(scenario.replace("\"columns\": [\"duedate\",", "\"columns\": [\"billno_ek\", \"duedate\","), DIR);
        assertEquals("error: 报表新增的列billno_ek不能放在统计维度[到期日]字段之前", before.notifications.get(2));
        HostRunner.Result missing = HostRunner.run(scenario.replace("\"columns\": [\"duedate\",", "\"columns\": [\"duedate\", \"nosuch_ek\","), DIR);
        assertEquals("error: 查询被终止,实体[应付票据]不存在nosuch_ek标识", missing.notifications.get(2));
        // An extension column placed after duedate splits each due date into one row per bill, so
        // the order PB-1, PB-2, PB-3, LN-1 can be checked.
        HostRunner.Result split = HostRunner.run(scenario.replace("\"columns\": [\"duedate\",", "\"columns\": [\"duedate\", \"billno_ek\","), DIR);
        assertTrue(split.exceptions.isEmpty(), () -> split.text);
        List<Object> billnos = split.rows.stream().filter(row -> "2027-01-15".equals(row.get("duedate")))
                .map(row -> row.get("billno_ek")).collect(Collectors.toList());
        assertEquals(List.of("PB-1", "PB-2", "PB-3", "LN-1"), billnos.subList(0, 4));
        assertFalse(billnos.contains("PB-5"));
    }
}
