/*
 * Drives the monitoring-result form plugin through HostRunner scenarios and checks the tips it
 * shows, which source bills it lists and what some row cells hold. run() loads a scenario file and
 * fails at once if the host recorded any exception, showing the host's printed text; column()
 * pulls one field from every row as strings, in row order.
 */
package kd.tmc.mon.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

/** Transaction monitoring result, run through the stand-in host. */
class MonitorResultReportTest {

    private static HostRunner.Result run(String scenario) throws Exception {
        HostRunner.Result result = HostRunner.run(Paths.get("src/test/resources/scenarios", scenario));
        // The message is a supplier, so the full printed text is built only when the assertion
        // fails.
        assertTrue(result.exceptions.isEmpty(), () -> result.text);
        return result;
    }

    private static List<String> column(HostRunner.Result result, String field) {
        // String.valueOf keeps a null cell as "null" instead of throwing.
        return result.rows.stream().map(r -> String.valueOf(r.get(field))).collect(Collectors.toList());
    }

    @Test
    void listsMonitoredTransactionsOfTheChosenTypesAndDates() throws Exception {
        HostRunner.Result result = run("monitor-result.json");
        assertEquals("tip: 请选择交易日期", result.notifications.get(0));
        assertEquals(List.of("PB-2", "PB-3", "BE-6", "RB-1"), column(result, "sourcebillnumber"));
        // Index 3 is RB-1 in the order above; it carries two monitoring types joined by a comma.
        Map<String, Object> receipt = result.rows.get(3);
        assertEquals("大额交易,敏感交易", receipt.get("montype"));
        assertEquals("借", receipt.get("direction"));
        assertEquals("Sales receipt", receipt.get("recpaytype"));
        assertEquals("敏感交易", result.rows.get(0).get("montype"));
        assertEquals("贷", result.rows.get(0).get("direction"));
        assertEquals("Purchase payment", result.rows.get(0).get("recpaytype"));
        // BE-6 has no receipt/payment type, so the cell is an empty string rather than null.
        assertEquals("", result.rows.get(2).get("recpaytype"));
        assertEquals("700", String.valueOf(result.rows.get(2).get("amount")));
    }

    @Test
    void chosenOrgsCurrencyAndReceiptPaymentTypesNarrowTheRows() throws Exception {
        // BE-6 (org 102) is left out by the orgs picked in multiorgs; the types narrow the journal only
        HostRunner.Result result = run("monitor-result-filters.json");
        assertEquals(List.of("PB-3", "RB-1", "RB-5"), column(result, "sourcebillnumber"));
    }

    @Test
    void aStartDateAfterTheEndDateIsClearedWithItsTip() throws Exception {
        // The scenario is given inline as JSON: startdate is preset in the model, then enddate is
        // set to an earlier day, with "." as the base path.
        HostRunner.Result result = HostRunner.run("{\"formPlugin\":\"kd.tmc.mon.report.form.MonitorResultFormListPlugin\","
                + "\"model\":{\"startdate\":\"2026-11-10\"},\"steps\":[\"open\",{\"set\":{\"field\":\"enddate\",\"value\":\"2026-11-01\"}}]}",
                Paths.get("."));
        assertEquals(List.of("tip: 交易日期的范围不正确,请重新填写。"), result.notifications);
        // The out-of-order end date is cleared after its tip, leaving the start date to be kept.
        assertEquals(null, result.model.get("enddate"));
    }
}
