package kd.tmc.mon.report;

import static kd.tmc.mon.report.PrintedTables.assertRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.tmc.fbp.common.util.DateUtils;

/** Deposits vs liabilities (R8), through the stand-in host. */
class DepositLiabReportTest {

    @Test
    void depositsAgainstLiabilitiesByOrgAndInstitution() throws Exception {
        HostRunner.Result r = HostRunner.run(Path.of("src/test/resources/scenarios/deposit-liab.json"));
        assertTrue(r.exceptions.isEmpty(), () -> r.text);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertTrue(r.text.contains("filter_querydate = " + day.format(DateUtils.getCurrentDate()) + "\n  disabled: filter_querydate"), r.text);
        assertTrue(r.text.contains("filter_querydate = " + day.format(DateUtils.getLastDay(DateUtils.getCurrentDate(), 1))), r.text);
        assertEquals(List.of("tip: 查询日期不能为空。"), r.notifications);
        // by org, journal balances, in 100000 CNY: North deposits 500000 less 200000 released plus 340000 in its account;
        // South 100000 USD deposited plus 25000 USD in its account at rate 7; the inner institution's deposit is left out
        // a letter of credit and a loan of North, each paid off in two parts by the query date, add nothing
        assertRow(r, "101", "North Co", "10.50", "6.40", "1", "1", "0", "101", "100");
        assertRow(r, "102", "South Co", "10.10", "8.75", "1", "1", "0", "102", "100");
        assertRow(r, "", "合计", "20.60", "15.15", "", "1", "2");
        assertTrue(r.text.contains("60.9523809524 |"), r.text);
        // by institution (searched again on the change), journal then bank balances
        assertRow(r, "7", "Bank A", "7.00", "6.40", "1", "0", "0", "7", "71");
        assertRow(r, "71", "State banks", "13.90", "15.15", "1", "1", "0", "71", "0");
        assertRow(r, "10", "Finance Co", "3.00", "0.00");
        assertRow(r, "999", "其他", "0.50", "0.00");
        // journal balances for Bank C alone, which holds no account: no account balance of another bank
        assertRow(r, "", "合计", "3.20", "0.00", "1", "0", "2");
        assertRow(r, "7", "Bank A", "7.00", "6.60", "1", "0", "0", "7", "71");
        assertRow(r, "", "合计", "20.60", "13.60", "1", "0", "2");
        assertEquals(8, r.rows.size());
    }
}
