/*
 * These tests run financing-cost scenarios through PrintedTables.run and check the results. table
 * picks one printed result by its index; row finds a row by a column value; assertAmounts compares
 * named fields; hidden checks column visibility. One scenario can query several statistic
 * dimensions in turn, so the table index chooses which one to check. The last query stays in
 * r.rows and r.columns. The tests cover four statistic views, the list layout, the analysis page
 * built from a cached query and the creditor filter panel.
 */
package kd.tmc.mon.report;

import static kd.tmc.mon.report.PrintedTables.assertAmounts;
import static kd.tmc.mon.report.PrintedTables.hidden;
import static kd.tmc.mon.report.PrintedTables.row;
import static kd.tmc.mon.report.PrintedTables.run;
import static kd.tmc.mon.report.PrintedTables.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostRunner;

/** Financing cost calculation (R10), its analysis page and the creditor filter panel, through the stand-in host. */
class FinCostCalReportTest {

    @Test
    void costByOrgCurrencyCreditorAndCreditorOrg() throws Exception {
        HostRunner.Result r = run("fin-cost-cal.json");
        // The default range runs from the first day of the current month to today.
        assertTrue(r.text.contains("filter_startdate = " + LocalDate.now().withDayOfMonth(1)
                + "\n  filter_cutoffdate = " + LocalDate.now()), r.text);
        assertEquals(List.of("tip: 请选择区域", "tip: 日期范围相差要大于等于1天"), r.notifications);

        // by org (tree): March, 30 days; the USD loan from 16 March counts 15 days at rate 7
        List<Map<String, String>> org = table(r, 6);
        assertEquals(3, org.size());
        // Worked numbers: avedayinst 70 = 2100 / 30 days. aveyaerrate 7.2 agrees with 2100 /
        // 350000 × 360 / 30 as a percent.
        assertAmounts(row(org, "orgname", "East Co"), "daybalance", "350000", "totalinstamt", "2100", "avedayinst", "70",
                "averate", "0.2", "aveyaerrate", "7.2", "days", "30", "pid", "101");
        assertAmounts(row(org, "orgname", "HQ"), "daybalance", "2150000", "totalinstamt", "8083.33", "isgroupnode", "1");
        // The CNY row is 1800000 of HQ's 2150000, which leaves 350000 for the USD row.
        assertAmounts(row(table(r, 7), "currencyname", "CNY"), "daybalance", "1800000", "totalinstamt", "5983.33");

        // by creditor: bank categories and institution types above their creditors, a subtotal per type
        List<Map<String, String>> creditor = table(r, 8);
        assertEquals(11, creditor.size());
        assertAmounts(row(creditor, "textcreditor", "ICBC"), "daybalance", "1400000", "totalinstamt", "4583.331", "pid", "301");
        assertAmounts(row(creditor, "textcreditor", "State banks"), "daybalance", "1400000", "isgroupnode", "1");
        // 1600000 = ICBC's 1400000 plus CMB's 200000. sumlevel 1 marks this as a subtotal row.
        assertAmounts(row(creditor, "textcreditor", "银行小计"), "daybalance", "1600000", "totalinstamt", "5149.998", "sumlevel", "1");
        assertAmounts(row(creditor, "textcreditor", "非银行小计"), "daybalance", "350000");
        assertAmounts(row(creditor, "textcreditor", "其他小计"), "daybalance", "200000", "totalinstamt", "833.332");
        // Worked numbers: 1600000 + 350000 + 200000 = 2150000, and 5149.998 + 833.332 + 2100 =
        // 8083.33, the same as HQ's org total.
        assertAmounts(row(creditor, "textcreditor", "合计"), "daybalance", "2150000", "totalinstamt", "8083.33");

        // by creditor and org
        assertEquals(5, r.rows.size());
        assertEquals("CMB", r.rows.get(0).get("textcreditor"));
        // aveyaerrate 3.4 agrees with 566.67 / 200000 × 360 / 30 as a percent.
        assertAmounts(r.rows.get(0), "org", "101", "daybalance", "200000", "totalinstamt", "566.67", "averate", "0.0944", "aveyaerrate", "3.4");
        // In the creditor-and-org view the org and creditor columns show, but the currency column
        // is hidden.
        assertTrue(!hidden(r.columns, "orgname") && !hidden(r.columns, "textcreditor") && hidden(r.columns, "currencyname"));
    }

    @Test
    void listSubtotalIsOverTheOrgsOwnRowsAndDraftRepaymentLeavesTheInterest() throws Exception {
        // shown as a list, April: HQ's node rolls up its CNY and USD rows and East Co below it;
        // HQ's subtotal is over its own two rows only
        HostRunner.Result r = run("fin-cost-cal-list.json");
        // 2720000 = HQ's own 2020000 plus East Co's 700000 below it.
        assertAmounts(r.rows.get(0), "org", "101", "isgroupnode", "1", "daybalance", "2720000");
        assertEquals("小计", r.rows.get(3).get("orgname"));
        assertAmounts(r.rows.get(3), "org", "101", "daybalance", "2020000");
        // L6, USD 60000 at 6% from 1 April, has an unaudited repayment of 20000 on 15 April
        assertAmounts(r.rows.get(2), "org", "101", "currency", "2", "daybalance", "420000", "totalinstamt", "2030", "aveyaerrate", "6");
    }

    @Test
    void analysisPageShowsTheCachedResult() throws Exception {
        HostRunner.Result r = run("fin-cost-cal-qing.json");
        FormShowParameter page = r.forms.get(0);
        assertEquals("mon_fincostcalqing", page.getFormId());
        // The page gets the query as a Base64-serialized ReportQueryParam. Its filter keeps the
        // chosen statistic dimension.
        ReportQueryParam param = (ReportQueryParam) SerializationUtils.deSerializeFromBase64((String) page.getCustomParam("queryparam"));
        assertEquals("textcreditor", param.getFilter().getString("filter_statdim"));
        assertEquals(11, r.qingRows.size());
        // The key order is fixed, and it has no pid, isgroupnode or sumlevel.
        assertEquals(List.of("textcreditor", "daybalance", "days", "totalinstamt", "avedayinst", "averate"),
                List.copyOf(r.qingRows.get(0).keySet()));
        // The 11 rows follow the by-creditor table, so row 4 is the bank subtotal and row 10 is
        // the total.
        assertEquals("银行小计", r.qingRows.get(4).get("textcreditor"));
        assertAmounts(r.qingRows.get(10), "daybalance", "2150000", "totalinstamt", "8083.33");
    }

    @Test
    void creditorPanelNarrowsTypesAndPicksCreditors() throws Exception {
        HostRunner.Result r = run("mon-creditor.json");
        // The type options depend on the context, so both option sets are expected in the output.
        assertTrue(r.text.contains("filter_creditortype options: settlecenter,innerunit"), r.text);
        assertTrue(r.text.contains("filter_creditortype options: bank,finorg,custom,other"), r.text);
        assertEquals(List.of("tip: 请先选择债权人类型。"), r.notifications);
        assertEquals(1, r.forms.size());   // the "other" type has no list
        // Only finance-institution types other than 0 and 1 are listed, and only enabled ones. The
        // pick comes back through the named callback.
        assertTrue(r.text.contains("list of bd_finorginfo filters [finorgtype.type not in [0, 1], enable = '1'] callback REPORT_BD_F7ACTIONID"), r.text);
        assertTrue(r.text.contains("filter_creditor = Trust Co;\n  filter_creditorid = 203;"), r.text);
        // the query keeps the chosen creditor's loans
        assertEquals(2, r.rows.size());
        assertAmounts(r.rows.get(0), "creditor", "203", "daybalance", "350000");
        // Switching to the "other" type clears the chosen creditor and its id.
        assertTrue(r.text.contains("filter_creditortype = other\n  filter_creditor = null\n  filter_creditorid = null"), r.text);
        assertEquals("Settle Center", r.model.get("filter_creditor"));
        assertEquals("205", r.model.get("filter_creditorid"));
        // The output must end with this line, so hiding these two fields is the last action.
        assertTrue(r.text.endsWith("hidden: filter_creditortype, filter_creditor\n"), r.text);
    }
}
