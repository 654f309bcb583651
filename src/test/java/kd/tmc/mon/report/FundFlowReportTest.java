package kd.tmc.mon.report;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.tmc.mon.report.PrintedTables.row;
import static kd.tmc.mon.report.PrintedTables.run;
import static kd.tmc.mon.report.PrintedTables.table;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.HostRunner;

/**
 * Fund flow (R14) with its drill-downs to the counterparty distribution (R5) and the
 * financial-institution evaluation (R11), through the stand-in host. The data are dated relative to
 * today: this month's journal, one payment last month, one receipt last year.
 */
class FundFlowReportTest {
    private static final String TODAY = LocalDate.now().toString();

    /** The row whose column holds the value, as "debitamount creditamount amount". */
    private static String amounts(List<Map<String, String>> rows, String column, String value) {
        Map<String, String> row = row(rows, column, value);
        return row.get("debitamount") + " " + row.get("creditamount") + " " + row.get("amount");
    }

    @Test
    void fundFlowByDimensionPeriodAndDataSource() throws Exception {
        HostRunner.Result r = run("fund-flow.json");
        // this month by currency: CNY in its own amounts (the inner account's 8 left out), USD at rate 7 in the totals
        List<Map<String, String>> byCurrency = table(r, 2);
        assertEquals("¥9.20 ¥0.00 ¥9.20", amounts(byCurrency, "currency", "1 CNY"));
        assertEquals("$0.00 $0.20 $0.20", amounts(byCurrency, "currency", "2 USD"));
        assertEquals("¥9.20 ¥1.40 ¥10.60", amounts(byCurrency, "createdate", TODAY + "CNY合计"));
        assertEquals("¥9.20 ¥1.40 ¥10.60", amounts(byCurrency, "createdate", "报告币别总计"));
        // subtotals per settlement type, receipt/payment type (no type: other) and fund-flow item (entries split the payment)
        assertEquals("¥1.20 ¥1.40 ¥2.60", amounts(table(r, 4), "settlementtypenameshow", "DraftCNY小计"));
        List<Map<String, String>> byType = table(r, 6);
        assertEquals("¥8.00 ¥0.00 ¥8.00", amounts(byType, "descriptionshow", "Sales receiptCNY小计"));
        assertEquals("¥1.20 ¥0.00 ¥1.20", amounts(byType, "descriptionshow", "CNY小计"));
        List<Map<String, String>> byItem = table(r, 8);
        assertEquals("¥3.00 ¥1.05 ¥4.05", amounts(byItem, "fundflowitemnameshow", "OperatingCNY小计"));
        assertEquals("¥0.00 ¥0.35 ¥0.35", amounts(byItem, "fundflowitemnameshow", "InvestingCNY小计"));
        // today by hour, hours before 8 folded into 08:00; last month, last year, this year and a custom day
        List<Map<String, String>> byHour = table(r, 10);
        assertEquals("¥3.00 ¥0.00 ¥3.00", amounts(byHour, "createdate", "08:00时"));
        assertEquals("$0.00 $0.20 $0.20", amounts(byHour, "createdate", "14:00时"));
        assertEquals("¥0.00 ¥4.00 ¥4.00", amounts(table(r, 12), "createdate", LocalDate.now().minusMonths(1) + "CNY合计"));
        assertEquals("¥2.00 ¥0.00 ¥2.00", amounts(table(r, 14), "createdate", YearMonth.now().minusYears(1) + "CNY合计"));
        String thisYear = LocalDate.now().getMonthValue() == 1 ? "¥9.20 ¥1.40 ¥10.60" : "¥9.20 ¥5.40 ¥14.60";
        assertEquals(thisYear, amounts(table(r, 16), "createdate", "报告币别总计"));
        assertEquals("¥0.00 ¥4.00 ¥4.00", amounts(table(r, 18), "createdate", "报告币别总计"));
        // bank statements (their credit is income), direct accounts from statements and the rest from the journal, inner accounts
        assertEquals("¥4.50 ¥0.35 ¥4.85", amounts(table(r, 20), "createdate", "报告币别总计"));
        assertEquals("¥8.70 ¥1.40 ¥10.10", amounts(table(r, 22), "createdate", "报告币别总计"));
        assertEquals("¥17.20 ¥1.40 ¥18.60", amounts(table(r, 24), "createdate", "报告币别总计"));
    }

    @Test
    void fundFlowFormChecksChoosesColumnsFormatsAndDrawsCharts() throws Exception {
        HostRunner.Result r = run("fund-flow-form.json");
        assertEquals(List.of("tip: 资金组织不能为空。", "tip: 统计维度条件不能为空。", "tip: 汇率表中没有维护以下币别的汇率：EUR-CNY"), r.notifications);
        assertEquals(List.of("createdate", "descriptionshow", "currency", "amountgroup", "countgroup"),
                r.columns.stream().map(c -> c.getFieldKey()).collect(Collectors.toList()));
        Map<String, Object> usd = r.rows.get(4);
        assertEquals("$0.20", usd.get("creditamount"));
        assertEquals("¥10.60", r.rows.get(r.rows.size() - 1).get("amount"));
        assertTrue(r.text.contains("series 收入金额: " + TODAY + ": 9.2\n"), r.text);
        assertTrue(r.text.contains("series : Sales receipt: 8, Purchase payment: 1.4, 其他: 1.2\n"), r.text);
        // the amount/count switch redraws the bar chart by count
        assertTrue(r.text.contains("labelap = count\n  chart histogramchartap:\n    series 支出笔数: " + TODAY + ": 1\n    series 收入笔数: " + TODAY + ": 3\n"), r.text);
        assertTrue(r.text.endsWith("filter_queryway = orgview\n  filter_org not must-input\n"), r.text);
    }

    @Test
    void fundFlowOpensCounterpartyAndInstitutionReportsWithItsFilters() throws Exception {
        HostRunner.Result r = run("fund-flow-drill.json");
        FormShowParameter cp = r.forms.get(0);
        assertEquals("mon_evalution", cp.getFormId());
        assertEquals("mon_finevaluation", r.forms.get(1).getFormId());
        assertEquals("mon_fundflow-pagesupevaluate", cp.getPageId());
        assertArrayEquals(new Object[]{101L}, (Object[]) cp.getCustomParams().get("filter_org_id"));
        assertEquals(1L, cp.getCustomParams().get("filter_repcurrency_id"));
        // the counterparty report takes this month, HQ and CNY from the fund flow: Gamma (East Co) and USD stay out
        HostRunner.Result counterparty = r.opened.get(0);
        assertEquals("04", counterparty.model.get("stattype"));
        assertEquals("[{recpayer=Alpha Trading, sortnum=1, amout=3.00, currencyfield=1}, {recpayer=Delta Co, sortnum=2, amout=1.20, currencyfield=1}]",
                table(counterparty, 1).toString());
        // the institution report: HQ's CNY settlement 4.2, the bank's credit line and loan; the USD line stays out
        List<Map<String, String>> institutions = table(r.opened.get(1), 1);
        assertEquals(1, institutions.size());
        assertEquals("0 4.20 100.00 200.00", institutions.get(0).get("finorgtype") + " " + institutions.get(0).get("amount_set")
                + " " + institutions.get(0).get("amount_credit") + " " + institutions.get(0).get("amount_loan"));
    }

    @Test
    void fundFlowHandsItsCustomPeriodToTheOpenedReports() throws Exception {
        HostRunner.Result r = run("fund-flow-drill-custom.json");
        // last year's receipt only: the counterparty report reads the handed dates as its own range
        HostRunner.Result counterparty = r.opened.get(0);
        assertEquals("[{recpayer=Gamma Ltd, sortnum=1, amout=2.00, currencyfield=1}]", table(counterparty, 1).toString());
        // the institution report queries the same period (the dates arrive as epoch milliseconds after JSON)
        assertEquals("[0 2.00]", table(r.opened.get(1), 1).stream().map(m -> m.get("finorgtype") + " " + m.get("amount_set"))
                .collect(Collectors.toList()).toString());
    }

    @Test
    void counterpartiesRankedByTypePeriodAndDataSource() throws Exception {
        HostRunner.Result r = run("cp-evaluation.json");
        assertEquals(List.of("tip: 请选择自定义时间范围统计币别", "tip: 汇率表中没有维护以下币别的汇率：EUR-CNY"), r.notifications);
        // this year's top 2 customers, the third summed into 其他; the captions follow the type
        assertEquals("[{recpayer=Gamma Ltd, sortnum=1, amout=5.00, currencyfield=1}, {recpayer=Alpha Trading, sortnum=2, amout=3.00, currencyfield=1}]",
                table(r, 7).toString());
        assertTrue(r.text.contains("series 客户: Gamma Ltd: 5, Alpha Trading: 3, 其他: 1.2\n"), r.text);
        assertTrue(r.text.contains("columns: recpayer \"客户名称\", sortnum \"排名\", amout \"业务量折算CNY(万元)\""), r.text);
        // suppliers last month (switching the type searches), customers last month (none: no pie), last year
        assertEquals("[{recpayer=Beta Supply, sortnum=1, amout=4.00, currencyfield=1}]", table(r, 9).toString());
        assertTrue(r.text.contains("columns: recpayer \"供应商名称\""), r.text);
        assertTrue(table(r, 10).isEmpty() && r.text.contains("hidden: piechart"), r.text);
        assertEquals("Gamma Ltd 2.00", table(r, 12).get(0).get("recpayer") + " " + table(r, 12).get(0).get("amout"));
        // top 3 this month by statements (only names that are customers), by direct accounts, with inner accounts
        assertEquals("[{recpayer=Gamma Ltd, sortnum=1, amout=4.50, currencyfield=1}]", table(r, 17).toString());
        assertEquals(3, table(r, 19).size());
        assertEquals("4.50", table(r, 19).get(0).get("amout"));
        assertEquals("[{recpayer=Alpha Trading, sortnum=1, amout=11.00, currencyfield=1}, {recpayer=Gamma Ltd, sortnum=2, amout=5.00, currencyfield=1}, "
                + "{recpayer=Delta Co, sortnum=3, amout=1.20, currencyfield=1}]", table(r, 21).toString());
    }

    @Test
    void counterpartyPieOfSixteenSlicesAndTheRest() throws Exception {
        HostRunner.Result r = run("cp-evaluation-top16.json");
        assertEquals(16, r.rows.size());
        assertTrue(r.text.contains("series 客户: C01: 1.7, C02: 1.6, C03: 1.5, C04: 1.4, C05: 1.3, C06: 1.2, C07: 1.1, C08: 1, C09: 0.9, "
                + "C10: 0.8, C11: 0.7, C12: 0.6, C13: 0.5, C14: 0.4, C15: 0.3, C16: 0.2, 其他: 0.1\n"), r.text);
        // top 17: a 17th slice, the colours start over after the sixteenth
        assertTrue(r.text.contains("C16: 0.2, C17: 0.1\n"), r.text);
    }

    @Test
    void institutionsByBusinessRangeConvertedOrderedAndCut() throws Exception {
        HostRunner.Result r = run("fin-org-evaluation.json");
        assertEquals(List.of("tip: 统计周期条件不能为空。", "tip: 业务范围条件不能为空。", "tip: 汇率表中没有维护以下币别的汇率：EUR-CNY"), r.notifications);
        // banks: settlement 10.6, credit 100, loan 200 (in-group loan left out), acceptance 30, discount 10;
        // the settlement center: its USD credit line of 100000 at rate 7
        List<Map<String, String>> all = table(r, 8);
        assertEquals("[0, 10.60, 100.00, 200.00, 30.00, 10.00]", List.of(all.get(0).get("finorgtype"), all.get(0).get("amount_set"),
                all.get(0).get("amount_credit"), all.get(0).get("amount_loan"), all.get(0).get("amount_acc"), all.get(0).get("amount_dis")).toString());
        assertEquals("1 70.00 2.00", all.get(1).get("finorgtype") + " " + all.get(1).get("amount_credit") + " " + all.get(1).get("sort_credit"));
        assertTrue(r.text.contains("series 结算量: 银行: 10.6, 结算中心: null\n"), r.text);
        assertTrue(r.text.contains("series : 银行: 350.6, 结算中心: 70\n"), r.text);
        // with inner accounts the settlement center settles 8; credit and loan only, then the top 1
        assertEquals("8.00", table(r, 10).get(1).get("amount_set"));
        assertEquals(2, table(r, 12).size());
        assertEquals("[{finorgtype=0, amount_credit=100.00, sort_credit=1.00, amount_loan=200.00, sort_loan=1.00, currency_rpt=1}]",
                table(r, 13).toString());
        // settlement from bank statements: 45000 in and USD 500 out
        assertEquals("4.85", table(r, 15).get(0).get("amount_set"));
    }
}
