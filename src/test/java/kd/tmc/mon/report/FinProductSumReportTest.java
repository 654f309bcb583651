package kd.tmc.mon.report;

import static kd.tmc.mon.report.GuaranteeStructReportTest.assertRow;
import static kd.tmc.mon.report.GuaranteeStructReportTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostRunner;

/** Financing product summary (R12) and its analysis page, through the stand-in host. */
class FinProductSumReportTest {

    @Test
    void summaryPivotsRegionsIntoTheirColumns() throws Exception {
        HostRunner.Result r = run("fin-product-sum.json");
        assertEquals("tip: 截止日期必须小于等于当前日期", r.notifications.get(0));
        // ten-thousands: the working-capital loan less its repayment up to the cut-off, USD at 7,
        // the syndicated shares less their part of the repayment, the bond abroad
        assertRow(r, "bond", "3", "Corporate bond", "0.00", "0.00", "300.00", "300.00", "50.00", "300.00");
        assertRow(r, "loan", "1", "Working capital", "80.00", "70.00", "0.00", "150.00", "25.00", "150.00");
        assertRow(r, "loan", "", "小计", "230.00", "70.00", "0.00", "", "50.00", "300.00");
        assertRow(r, "", "", "合计", "230.00", "70.00", "300.00", "", "100.00", "600.00");
        // one region: the other region columns and the balance are hidden
        assertEquals(List.of("p_3584", "p_3585", "balance"), r.columns.stream().filter(c -> c.isHide())
                .map(c -> c.getFieldKey()).collect(Collectors.toList()));
        assertEquals(4, r.rows.size());
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) r.rows.get(1).get("p_3583")));
    }

    @Test
    void analysisPageShowsTheReportRowsByName() throws Exception {
        HostRunner.Result r = run("fin-product-sum-qing.json");
        FormShowParameter page = r.forms.get(0);
        assertEquals("mon_finproductsumqing", page.getFormId());
        ReportQueryParam param = SerializationUtils.deSerializeFromBase64((String) page.getCustomParam("queryparam"));
        assertEquals("10000", param.getFilter().getFilterItem("filter_currencyunit").getValue());
        String start = ((String) page.getCustomParam("queryparam")).substring(0, 40);
        assertTrue(r.text.contains("page cache queryparam = " + start) && r.text.contains("page cache qFilter = " + start), r.text);
        // the total row is left out; the subtotals per financing source stay
        List<Map<String, Object>> rows = r.qingRows;
        assertEquals(5, rows.size());
        assertEquals(List.of("finsource", "finproductname", "p_3583", "p_3585", "rowsumamt", "ratio"), List.copyOf(rows.get(0).keySet()));
        assertEquals("Bond", rows.get(0).get("finsource"));
        assertEquals("Bank loan", rows.get(4).get("finsource"));
        assertEquals(0, new BigDecimal("230").compareTo((BigDecimal) rows.get(4).get("p_3583")));
    }
}
