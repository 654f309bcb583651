package kd.tmc.mon.report;

import static kd.tmc.mon.report.PrintedTables.assertAmounts;
import static kd.tmc.mon.report.PrintedTables.hidden;
import static kd.tmc.mon.report.PrintedTables.row;
import static kd.tmc.mon.report.PrintedTables.run;
import static kd.tmc.mon.report.PrintedTables.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

/** Payable acceptance-bill statistics (R3), through the stand-in host. */
class AcceptanceBillReportTest {

    @Test
    void fiveGroupTypesOfOpenBillsAtBaseAndEndDate() throws Exception {
        HostRunner.Result r = run("acceptance-bill.json");
        LocalDate lastMonth = LocalDate.now().minusMonths(1);
        assertTrue(r.text.contains("filter_org = [101 HQ]\n  filter_exratetable = 5 Standard rates\n  filter_statcurrency = 1 CNY"), r.text);
        assertTrue(r.text.contains("filter_startdate = " + lastMonth.withDayOfMonth(1)), r.text);
        assertTrue(r.text.contains("filter_enddate = " + lastMonth.withDayOfMonth(lastMonth.lengthOfMonth())), r.text);

        // by organization: the USD bill (100 at 7) is open at the base date only; HQ sums its tree
        List<Map<String, String>> org = table(r, 3);
        assertEquals(3, org.size());
        assertAmounts(row(org, "company", "East Co"), "sgroupa_report", "900", "egroupa_report", "200", "egroupa_minus", "-700", "pid", "101");
        assertAmounts(row(org, "company", "HQ"), "sgroupa_report", "2300", "egroupa_report", "2400", "egroupa_minus", "100", "isgroupnode", "1");

        // by security: surety before pledge/mortgage/guarantee, credit only without a guarantee, other alone
        List<Map<String, String>> security = table(r, 4);
        assertAmounts(row(security, "company", "East Co"), "sgroupc_mortgage", "200", "sgroupc_credit", "700", "sgroupc_sum", "900",
                "egroupc_mortgage", "200", "egroupc_sum", "200");
        assertAmounts(row(security, "company", "West Co"), "sgroupc_guarantee", "400", "egroupc_pledge", "500", "egroupc_sum", "900");
        assertAmounts(row(security, "company", "HQ"), "sgroupc_surety", "1000", "egroupc_other", "300", "sgroupc_sum", "2300", "egroupc_sum", "2400");

        // by discount: bank (settlement type 6) or business (5) acceptance, shares and changes
        Map<String, String> east = row(table(r, 5), "company", "East Co");
        assertAmounts(east, "sdbank_d_report", "200", "sdbusiness_d_report", "700", "sdsum_d_report", "900", "edbusiness_d_minus", "-700");
        assertTrue(east.get("sdbank_d_ratio").startsWith("22.222"), east::toString);

        List<Map<String, String>> acceptor = table(r, 6);
        assertEquals(3, acceptor.size());
        assertAmounts(row(acceptor, "acceptername", "Acme"), "sgroupa_report", "1100", "egroupa_report", "700", "egroupa_minus", "-400");
        assertAmounts(row(acceptor, "acceptername", "合计"), "sgroupa_report", "2300", "egroupa_report", "2400");

        // by currency, last: original and converted amounts, the other groupings' columns hidden
        assertAmounts(r.rows.get(1), "currency", "2", "sgroupb_amount", "100", "sgroupb_report", "700", "egroupb_minus", "-700");
        assertAmounts(r.rows.get(2), "sumlevel", "2", "sgroupb_report", "2300", "egroupb_report", "2400");
        assertTrue(hidden(r.columns, "company") && hidden(r.columns, "sgroupc_sum") && hidden(r.columns, "edsum_d_report"));
        assertTrue(!hidden(r.columns, "currencyname") && !hidden(r.columns, "egroupb_minus"));
    }

    @Test
    void queryChecksAcceptorTypesUnitAndOrgList() throws Exception {
        HostRunner.Result r = run("acceptance-bill-filters.json");
        assertEquals(List.of("tip: 汇率表条件不能为空。", "tip: 基准日期不能晚于期末日期", "tip: 承兑人不能为空"), r.notifications);
        // two companies named East Co keep their own amounts; an acceptor "O'Hara Bank " keeps its amounts
        List<Map<String, String>> org = table(r, 7);
        assertAmounts(row(org, "rowid", "102"), "sgroupa_report", "0.9", "egroupa_report", "0.2");
        assertAmounts(row(org, "rowid", "104"), "sgroupa_report", "0.6", "egroupa_report", "0.6");
        assertAmounts(row(table(r, 8), "acceptername", "O'Hara Bank"), "sgroupa_report", "0.8", "egroupa_report", "0.8");
        // type A: the financial-institution acceptor; amounts in thousands
        List<Map<String, String>> fi = table(r, 12);
        assertEquals(2, fi.size());
        assertAmounts(row(fi, "acceptername", "ICBC"), "sgroupa_report", "1.2", "egroupa_report", "1.7", "egroupa_minus", "0.5");
        // type B: by name; the other acceptor field is cleared and hidden
        assertEquals("Acme", r.rows.get(0).get("acceptername"));
        assertAmounts(r.rows.get(0), "sgroupa_report", "1.1", "egroupa_report", "0.7");
        assertEquals(2, r.rows.size());
        assertNull(r.model.get("filter_accepter_fi"));
        assertTrue(r.text.contains("shown: filter_acceptername\n  filter_acceptername must-input\n  hidden: filter_accepter_fi"), r.text);
        // the org list offers the orgs with cash management set up
        assertTrue(r.text.endsWith("list of bos_org filters [id in [101]]\n"), r.text);
    }
}
