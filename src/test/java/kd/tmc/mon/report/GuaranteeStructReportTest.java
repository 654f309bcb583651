package kd.tmc.mon.report;

import static kd.tmc.mon.report.PrintedTables.assertRow;
import static kd.tmc.mon.report.PrintedTables.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.tmc.fbp.common.util.DateUtils;

/** Guarantee structure (R15) and letter-of-guarantee structure (R20), through the stand-in host. */
class GuaranteeStructReportTest {

    @Test
    void guaranteeStructureByOrgTreeAndWayConvertedOnce() throws Exception {
        HostRunner.Result r = run("guarantee-struct.json");
        assertEquals(List.of("tip: 请选择统计维度", "tip: 请选择期末日期", "tip: 基期日期不能大于期末日期", "tip: 请选择货币单位"),
                r.notifications);
        assertEquals(DateUtils.getCurrentDate(), r.model.get("filter_cutoffdate"));
        // org tree, in-group, ten-thousands: USD 100000 at 7 for West Co comes after the base date
        assertRow(r, "HQ", "HQ", "1", "101", "300.00", "370.00", "70.00");
        assertRow(r, "700000.00", "-", "West Co", "West Co", "1", "103", "0.00", "70.00", "70.00");
        assertRow(r, "23.33", "合计", "合计", "", "", "300.00", "370.00", "70.00");
        // by guarantee way, the ways of a contract sorted; out of the group only East Co's own
        assertRow(r, "credit,pledge", "0.00", "700000.00");
        assertEquals(2, r.rows.size());
        assertEquals("credit", r.rows.get(0).get("guaranteeway"));
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) r.rows.get(1).get("be_amount_report")));
    }

    @Test
    void guaranteeStructureByOrgKeepsOnlyPickedOrgs() throws Exception {
        HostRunner.Result r = run("guarantee-struct-orgpick.json");
        // East Co and West Co picked: HQ stays as their parent, without its own guarantee
        assertRow(r, "HQ", "HQ", "", "101", "200.00", "270.00", "70.00");
        assertRow(r, "East Co", "East Co", "1", "102", "200.00", "200.00", "0.00");
        assertRow(r, "West Co", "West Co", "1", "103", "0.00", "70.00", "70.00");
        assertRow(r, "合计", "合计", "", "", "200.00", "270.00", "70.00");
    }

    @Test
    void letterOfGuaranteeStructureByEachDimension() throws Exception {
        HostRunner.Result r = run("letter-of-gua-structure.json");
        assertEquals(List.of("tip: 请选择统计维度", "tip: 基期日期不能大于期末日期"), r.notifications);
        assertTrue(r.text.contains("page cache filter_finorginfo = 201,202,203,204"), r.text);
        // apply org tree: HQ's letter was cancelled before the cut-off; Other Bank's is not chosen
        assertRow(r, "101", "HQ", "100.00", "140.00", "100.00", "100.00", "40.00", "40");
        assertRow(r, "103", "West Co", "0.00", "70.00", "0.00", "50.00", "70.00", "-");
        // banks under their categories, the non-bank at the top, then the total
        assertRow(r, "301", "0", "1", "1", "0", "50.00", "120.00", "70.00", "140");
        assertRow(r, "0", "", "", "0", "20.00", "20.00", "0.00", "0", "20.00");
        assertRow(r, "2", "100.00", "140.00", "40.00", "40", "100.00", "100.00", "", "合计");
        assertRow(r, "2", "USD", "0.00", "70.00", "0.00", "50.00", "70.00", "-");
        // two dimensions at once: joined on both keys
        assertRow(r, "1", "2", "CNY", "Bid", "20.00", "20.00");
        assertEquals("tile", r.model.get("filter_showttype"));
        assertEquals(3, r.rows.size());
        assertEquals("Performance", r.rows.get(0).get("guaranteetypetext"));
        assertEquals("-37.5", r.rows.get(0).get("changerate"));
        assertEquals("350", r.rows.get(1).get("changerate"));
    }
}
