/*
 * Each test runs an expiring-business warning scenario through HostRunner and checks what comes
 * back: result rows, the form model, tips and opened forms. Two tests load scenario files from
 * DIR. The middle test passes its scenario as inline JSON, with DIR as the second argument to run.
 * The amount helper finds subtotal and total rows by their billtype and biztype labels, so money
 * checks need no fixed row positions.
 */
package kd.tmc.mon.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.host.HostRunner;

/** Expiring-business warning (R9): the query and its drill-down. */
class ExpireBizWarnReportTest {
    /**
     * Scenario folder. The inline scenario names its data file by bare name and is run against
     * this folder.
     */
    private static final Path DIR = Path.of("src/test/resources/scenarios");

    /**
     * Returns expireamountex of the first row matching both keys, or null when none matches.
     * billtype goes through Objects.equals so that null finds the grand-total row, which carries
     * no bill type. biztype must be non-null.
     */
    private static BigDecimal amount(HostRunner.Result r, String billtype, String biztype) {
        return r.rows.stream().filter(row -> Objects.equals(row.get("billtype"), billtype) && biztype.equals(row.get("biztype")))
                .map(row -> (BigDecimal) row.get("expireamountex")).findFirst().orElse(null);
    }

    @Test
    void queryConvertsAmountsAndAddsSubtotalsAndTotal() throws Exception {
        HostRunner.Result r = HostRunner.run(DIR.resolve("expire-biz-warn.json"));
        assertTrue(r.exceptions.isEmpty(), () -> r.text);
        // The form's default bill-type filter: six types, with a trailing comma.
        assertEquals("cfm_loanbill_b_l,cfm_loanbill_e_l,cdm_payablebill,lc_arrival,gm_letterofguarantee,cim_finsubscribe,",
                r.model.get("filter_billtype"));
        // Only the first tip is pinned, so later tips do not break this check.
        assertEquals("tip: 请填写“截止日期”。", r.notifications.get(0));
        // LN-003 is renewed past the cut-off and left out; LN-004, renewed within it, stays
        List<Object> billnos = r.rows.stream().map(row -> row.get("billno")).collect(Collectors.toList());
        assertTrue(!billnos.contains("LN-003") && billnos.contains("LN-004"), () -> r.text);
        // 80000 USD at 7 in ten-thousands; subscriptions count only when redeemed by amount
        assertEquals(0, new BigDecimal("56").compareTo(amount(r, "cfm_loanbill_e_l", "Entrusted loan")));
        assertEquals(0, new BigDecimal("29").compareTo(amount(r, "cdm_payablebill", "小计")));
        assertEquals(0, new BigDecimal("4").compareTo(amount(r, "cim_finsubscribe", "小计")));
        // The grand total has a null billtype and 合计 as biztype.
        assertEquals(0, new BigDecimal("274").compareTo(amount(r, null, "合计")));
        assertEquals("DA到单", r.rows.stream().filter(row -> "LA-001".equals(row.get("billno"))).findFirst().get().get("biztype"));
    }

    /**
     * Here the model gives both a cut-off date and a narrower bill-type filter. Only the query
     * step runs.
     */
    @Test
    void loansBondsAndLeasesLeaveEntrustedLoansOut() throws Exception {
        // sl, loan, bond, fl and finlease make 5 loan types: not every loan kind, so loantype still filters;
        // FR-003's lease is renewed past the cut-off and left out
        HostRunner.Result r = HostRunner.run("{\"context\": {\"userId\": 1, \"orgId\": 101, \"appId\": \"mon\"},"
                + "\"formPlugin\": \"kd.tmc.mon.report.form.ExpireBizWarnFormPlugin\","
                + "\"dataPlugin\": \"kd.tmc.mon.report.data.ExpireBizWarnDataListPlugin\","
                + "\"fields\": {\"filter_statcurrency\": \"bd_currency\"}, \"data\": \"expire-biz-warn-data.json\","
                + "\"model\": {\"filter_statcurrency\": 1, \"filter_currencyunit\": \"TenThousand\", \"filter_cutoffdate\": \"2027-03-31\","
                + "\"filter_billtype\": \"cfm_loanbill_b_l,cfm_loanbill_bond,fl_receiptbill\"}, \"steps\": [\"query\"]}", DIR);
        List<Object> billnos = r.rows.stream().map(row -> row.get("billno")).collect(Collectors.toList());
        // LN-002 must be absent while LN-001 and FR-001 stay.
        assertTrue(billnos.contains("LN-001") && billnos.contains("FR-001") && !billnos.contains("LN-002") && !billnos.contains("FR-003"), () -> r.text);
    }

    @Test
    void hyperlinksOpenBillAndLeaseContractOrTip() throws Exception {
        HostRunner.Result r = HostRunner.run(DIR.resolve("expire-biz-warn-drill.json"));
        assertTrue(r.exceptions.isEmpty(), () -> r.text);
        // Each opened form is printed as "formId pkId status". The cast assumes every opened form
        // is a BillShowParameter; any other kind would throw ClassCastException.
        List<String> opened = r.forms.stream().map(f -> f.getFormId() + " " + ((BillShowParameter) f).getPkId()
                + " " + ((BillShowParameter) f).getStatus()).collect(Collectors.toList());
        // Order matters: the loan bill opens first, then the lease contract.
        assertEquals(List.of("cfm_loanbill 204 VIEW", "fl_leasecontractbill 81 VIEW"), opened);
        // A hyperlink whose bill cannot be found opens nothing and gives this tip instead.
        assertEquals(List.of("tip: 单据编号[LC-02]的单据不存在，请刷新后重试"), r.notifications);
    }
}
