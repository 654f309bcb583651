package kd.tmc.mon.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.tmc.mon.report.PrintedTables.assertRow;
import static kd.tmc.mon.report.PrintedTables.run;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.host.HostRunner;

/** Fund daily report, one scenario per summary type (run and assertRow shared with the large fund flow test); day
 * columns are named after the first org (101). */
class FundDailyReportTest {

    /** The first row of the last query whose field holds the value. */
    private static Map<String, Object> row(HostRunner.Result r, String field, Object value) {
        return r.rows.stream().filter(m -> String.valueOf(value).equals(String.valueOf(m.get(field)))).findFirst()
                .orElseThrow(() -> new AssertionError("no row " + field + " = " + value + " in\n" + r.text));
    }

    /** Inflow, outflow and balance of 2 March, then of 3 March, then the average balance. */
    private static void assertDays(Map<String, Object> row, String... amounts) {
        String[] fields = {"debitamount_20260302_101", "creditamount_20260302_101", "balance_20260302_101",
            "debitamount_20260303_101", "creditamount_20260303_101", "balance_20260303_101", "avgbalance"};
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] != null) {
                assertEquals(0, new BigDecimal(amounts[i]).compareTo((BigDecimal) row.get(fields[i])), fields[i] + " of " + row);
            }
        }
    }

    private static String describe(List<AbstractReportColumn> cols) {
        return cols.stream().map(c -> c.getFieldKey() + (c.isHide() ? "-" : "") + (c instanceof ReportColumnGroup
                ? ((ReportColumnGroup) c).getChildren().stream().map(k -> k.getFieldKey() + " " + k.getCaption())
                        .collect(Collectors.joining(", ", "[", "]")) : "")).collect(Collectors.joining("; "));
    }

    @Test
    void byOrgBuildsTheOrgTreeFromJournalOrInterfaceBalances() throws Exception {
        HostRunner.Result r = run("fund-daily-org.json");
        assertTrue(r.text.contains("filter_company = [101 HQ]\n  filter_currencies = 1 CNY"), r.text);
        assertEquals(List.of("tip: 开始日期不能大于结束日期", "tip: 资金组织不能为空。"), r.notifications);
        // West Co is authorized but has no cash-management initialization
        assertTrue(r.text.contains("list of bos_org filters [id in [101, 102]]"), r.text);
        assertEquals("orgname; openorgname-; accountbankname-; avgbalance; 2026年03月03日[debitamount_20260303_101 流入, "
                + "creditamount_20260303_101 流出, balance_20260303_101 余额]; 2026年03月02日[debitamount_20260302_101 流入, "
                + "creditamount_20260302_101 流出, balance_20260302_101 余额]", describe(r.columns));
        // journal: HQ opens at 1000 bank + 50 cash, 100 in on 1 March; USD rows left out; East's balance from its journal
        assertRow(r, "300.00", "0.00", "1450.00", "20.00", "120.00", "1350.00", "1400.00", "HQ", "101", "101");
        assertRow(r, "0.00", "80.00", "420.00", "0.00", "0.00", "420.00", "420.00", "East Co", "102", "102");
        // interface: East's flows from transaction details, its balance from the bank statement of each day
        assertDays(row(r, "rowid", 102), "0", "0", "420", "50", "0", "470", "445");
        assertDays(row(r, "rowid", 101), "300", "0", "1870", "70", "120", "1820", "1845");
        assertEquals(5, r.rows.size());
    }

    @Test
    void byOrgAndAccountShowsOnlyTheChosenContents() throws Exception {
        HostRunner.Result r = run("fund-daily-org-acc.json");
        assertTrue(r.text.contains("filter_company = [102 East Co]"), r.text);
        assertEquals(List.of("tip: 币别不能为空。", "tip: 查询内容不能为空。",
                "tip: 查询结果将超过3列，数据量过大，请减少查询内容或缩短日期间隔"), r.notifications);
        // without balance the average balance column is hidden too
        assertTrue(r.text.contains("accountbankname \"accountbankname\", avgbalance \"avgbalance\" hidden"), r.text);
        assertEquals("orgname; openorgname-; accountbankname; avgbalance; 2026年03月03日[debitamount_20260303_101 流入, "
                + "balance_20260303_101 余额]; 2026年03月02日[debitamount_20260302_101 流入, balance_20260302_101 余额]",
                describe(r.columns));
        Map<String, Object> hq = row(r, "accountbankid", 401);
        assertEquals("HQ ICBC", hq.get("accountbankname"));
        assertDays(hq, "300", null, "1400", "0", null, "1280", "1340");
        assertDays(row(r, "accountbankid", 402), "0", null, "420", "50", null, "470", "445");
        assertDays(row(r, "rowid", 101), "300", null, "1820", "50", null, "1750", "1785");
    }

    @Test
    void byOpeningBankListsBanksAndCashFlatWithTotal() throws Exception {
        HostRunner.Result r = run("fund-daily-bank.json");
        assertEquals(List.of("tip: 开始日期不能为空。", "tip: 结束日期不能为空。"), r.notifications);
        assertEquals("orgname-; openorgname; accountbankname-; avgbalance",
                describe(r.columns).substring(0, describe(r.columns).indexOf("; 2026")));
        // usable accounts: interface accounts' journal left out of the flows but kept in the balance
        assertRow(r, "CMB", "0.00", "0.00", "420.00", "50.00", "0.00", "420.00", "420.00");
        assertRow(r, "合计", "", "", "300.00", "0.00", "1870.00", "70.00", "120.00", "1770.00", "1820.00", "1");
        // interface balances, ordered by opening bank descending
        assertEquals(List.of("202", "201", "-9999999"), r.rows.subList(0, 3).stream()
                .map(m -> String.valueOf(m.get("openorgid"))).collect(Collectors.toList()));
        assertDays(r.rows.get(0), "0", "0", "420", "50", "0", "470", "445");
        assertDays(row(r, "openorgname", "现金"), "0", "0", "50", "20", "0", "70", "60");
        Map<String, Object> total = row(r, "orgname", "合计");
        assertEquals(1L, ((Number) total.get("summarytype")).longValue());
        assertDays(total, "300", "0", "1870", "70", "120", "1820", "1845");
    }

    @Test
    void byOpeningBankKeepsEachOrgsBalancesAtOneBank() throws Exception {
        HostRunner.Result r = run("fund-daily-bank-orgs.json");
        // HQ and East Co both bank with ICBC and keep cash: each row holds its own org's balance on each day
        assertRow(r, "HQ", "201", "ICBC", "300.00", "0.00", "1300.00", "0.00", "0.00", "1300.00", "1300.00");
        assertRow(r, "East Co", "201", "ICBC", "0.00", "0.00", "500.00", "0.00", "80.00", "420.00", "460.00");
        assertRow(r, "HQ", "-9999999", "现金", "0.00", "0.00", "50.00", "20.00", "0.00", "70.00", "60.00");
        assertRow(r, "East Co", "-9999999", "现金", "0.00", "0.00", "30.00", "0.00", "10.00", "20.00", "25.00");
        assertRow(r, "合计", "", "", "300.00", "0.00", "1880.00", "20.00", "90.00", "1810.00", "1845.00");
    }

    @Test
    void byOrgAccountAndBankOverAnOrgViewInThousands() throws Exception {
        HostRunner.Result r = run("fund-daily-org-acc-bank.json");
        // the current org (999) is not authorized: the first authorized org is the default
        assertTrue(r.text.contains("filter_company = [101 HQ]"), r.text);
        assertEquals(List.of("tip: 资金管理组织视图不能为空"), r.notifications);
        assertRow(r, "0.00", "0.00", "0.42", "0.05", "0.00", "0.47", "0.445", "East Co", "102", "102", "CMB");
        assertRow(r, "0.30", "0.00", "1.87", "0.07", "0.12", "1.82", "1.845", "HQ", "101", "0");
        // only ICBC accounts; cash stays
        assertTrue(r.rows.stream().noneMatch(m -> "402".equals(String.valueOf(m.get("accountbankid")))), r.text);
        assertDays(row(r, "accountbankid", 401), "0.3", "0", "1.4", "0", "0.12", "1.28", "1.34");
        assertDays(row(r, "accountbankid", 601), "0", "0", "0.05", "0.02", "0", "0.07", "0.06");
        assertDays(row(r, "rowid", 101), "0.3", "0", "1.45", "0.02", "0.12", "1.35", "1.4");
    }
}
