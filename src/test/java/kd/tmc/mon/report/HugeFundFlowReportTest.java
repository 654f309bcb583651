package kd.tmc.mon.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.HostRunner;

/** Large fund flow summary (R16) and detail (R17), through the stand-in host. */
class HugeFundFlowReportTest {

    static HostRunner.Result run(String name) throws Exception {
        HostRunner.Result r = HostRunner.run(Path.of("src/test/resources/scenarios", name));
        assertTrue(r.exceptions.isEmpty(), () -> r.text);
        return r;
    }

    /** A printed table row holding these cells one after another. */
    static void assertRow(HostRunner.Result r, String... cells) {
        String re = Arrays.stream(cells).map(Pattern::quote).collect(Collectors.joining("\\s*\\|\\s*", "\\|\\s*", "\\s*\\|"));
        assertTrue(Pattern.compile(re).matcher(r.text).find(), () -> "no row " + Arrays.toString(cells) + " in\n" + r.text);
    }

    static void assertAmounts(Map<String, Object> row, String... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            assertEquals(0, new BigDecimal(fieldValues[i + 1]).compareTo(new BigDecimal(String.valueOf(row.get(fieldValues[i])))),
                    fieldValues[i] + " of " + row);
        }
    }

    @Test
    void summaryByOrgTreeBankLevelAndCurrencyOpensDetail() throws Exception {
        HostRunner.Result r = run("huge-fund-flow-sum.json");
        assertEquals("tip: 日期范围不能为空。", r.notifications.get(0));
        // org tree (source A): HQ holds its own 500 plus East and West; USD 100 and 200 at rate 7
        assertRow(r, "HQ", "101", "2600.00", "500.00", "2100.00");
        assertRow(r, "East Co", "102", "700.00", "300.00", "400.00");
        // bank level 1: ICBC North and ICBC South under one category
        assertRow(r, "State banks", "301", "2600.00", "200.00", "2400.00");
        // currency (source B): the settlement-center account is left out
        List<Map<String, Object>> rows = r.rows;
        assertEquals(3, rows.size());
        assertEquals("CNY", rows.get(0).get("dyncol"));
        assertAmounts(rows.get(0), "flowinamount", "1000", "flowoutamount", "400", "pureamount", "600");
        assertAmounts(rows.get(1), "flowoutamount", "350", "pureamount", "-350");
        assertAmounts(rows.get(2), "sumlevel", "2", "flowinamount", "1000", "flowoutamount", "750", "pureamount", "250");

        FormShowParameter detail = r.forms.get(r.forms.size() - 1);
        assertEquals("mon_hugefundflowdtlrpt", detail.getFormId());
        Map<String, Object> p = detail.getCustomParams();
        assertEquals("true", p.get("fromSumReport"));
        assertEquals("B", p.get("filter_datasource"));
        assertEquals("c", p.get("filter_statdim"));
        assertEquals(1L, ((Number) p.get("filter_statcurrency")).longValue());
        assertTrue(p.get("end_date") instanceof Date);
        assertNull(r.model.get("start_date"));   // a preset range clears the custom dates
    }

    @Test
    void detailFromSummaryByDirectionAndAmountRange() throws Exception {
        HostRunner.Result r = run("huge-fund-flow-dtl.json");
        // opened from the summary: every in-range row by org, with the total and net flow
        assertRow(r, "West Co", "小计", "", "", "", "", "", "", "", "1400.00", "200.00");
        assertRow(r, "合计", "", "", "", "", "", "", "", "", "2600.00", "500.00");
        assertEquals("tip: 【金额范围到】需大于等于【金额范围从】。", r.notifications.get(0));
        // journal, outflow 300..1000 in original amounts: USD 50 (350 converted) stays out
        assertRow(r, "West Co", "ICBC South", "1", "CNY", "2026-03-18", "tax", "2", "0", "400");
        assertTrue(!r.text.contains("import payment"), r.text);

        // transaction detail, inflow 300..1000 in converted amounts, by bank
        assertEquals("bank", r.columns.get(0).getFieldKey());
        assertEquals(1, r.columns.stream().filter(c -> "org".equals(c.getFieldKey())).count());
        List<Map<String, Object>> rows = r.rows;
        assertEquals(4, rows.size());
        assertAmounts(rows.get(0), "oriflowinamt", "100", "excflowinamt", "700");
        assertAmounts(rows.get(2), "sumlevel", "1", "excflowinamt", "1200", "excpureamt", "1200");
        assertAmounts(rows.get(3), "sumlevel", "2", "excflowinamt", "1200", "excpureamt", "1200");
    }
}
