package kd.tmc.mon.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.tmc.mon.report.PrintedTables.assertRow;
import static kd.tmc.mon.report.PrintedTables.row;
import static kd.tmc.mon.report.PrintedTables.run;
import static kd.tmc.mon.report.PrintedTables.table;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;

/**
 * Bank deposit balance (R4), credit-line structure (R6), financing structure (R13) and
 * letter-of-credit balance (R19): reports that build their own tree, subtotal and total rows.
 */
class BalanceStructureReportTest {
    /** The last query's row named so in orgname holds these amounts. */
    private static void assertAmounts(HostRunner.Result r, String orgname, String... fieldValues) {
        HugeFundFlowReportTest.assertAmounts(r.rows.stream().filter(m -> orgname.equals(m.get("orgname"))).findFirst()
                .orElseThrow(() -> new AssertionError("no row " + orgname + " in\n" + r.text)), fieldValues);
    }

    @Test
    void bankDepositByOrgTreeFinancialInstitutionAndCurrency() throws Exception {
        HostRunner.Result r = run("bank-deposit.json");
        assertEquals(List.of("tip: 基期日期不能大于期末日期。"), r.notifications);
        // org tree: HQ holds East and West; USD at 7, the closed account and the April balance left out
        assertRow(r, "101", "0", "1", "1", "1300.00", "210.00", "700.00", "2210.00", "1800.00", "350.00", "1400.00", "3550.00", "1340.00", "HQ");
        assertRow(r, "102", "101", "0", "2", "300.00", "0.00", "700.00", "1000.00", "300.00", "0.00", "1400.00", "1700.00", "700.00", "East Co", "70.00");
        // banks under their categories, the trust company under its type, each column in place
        assertRow(r, "302", "0", "1", "1", "0.00", "210.00", "700.00", "910.00", "0.00", "350.00", "1400.00", "1750.00", "840.00", "Foreign banks");
        assertRow(r, "204", "11", "0", "2", "300.00", "0.00", "0.00", "300.00", "300.00", "0.00", "0.00", "300.00", "0.00", "CITIC Trust");
        // currency: rates are shares of the total row
        assertEquals(3, r.rows.size());
        assertAmounts(r, "USD", "baseamt", "910", "endamt", "1750", "changerate", "92.31", "endgatrate", "100", "endrate", "49.30");
        assertAmounts(r, "合计", "sumlevel", "2", "baseamt", "2210", "endamt", "3550", "changeamount", "1340");
    }

    @Test
    void bankDepositFromJournalBalancesFlatInHundreds() throws Exception {
        HostRunner.Result r = run("bank-deposit-journal.json");
        // opening balance plus journal up to each date; West, without a balance at either date, is left out when flat
        assertEquals(List.of("HQ", "East Co", "合计"), r.rows.stream().map(m -> m.get("orgname")).collect(Collectors.toList()));
        assertAmounts(r, "HQ", "basechinamt", "10", "endchinamt", "14", "changerate", "40");
        assertAmounts(r, "East Co", "basegatamt", "7", "endgatamt", "4.2", "changeamount", "-2.8", "endrate", "23.08");
    }

    @Test
    void bankDepositKeepsBanksUnderTheirCategoryAndFlatOrgsByNameWithOnlyACutoffBalance() throws Exception {
        HostRunner.Result r = run("bank-deposit.json");
        // base 18 January: ICBC and Citi NY hold a balance only at the cutoff
        assertRow(r, "201", "301", "0", "2", "0.00", "0.00", "0.00", "0.00", "1500.00", "0.00", "0.00", "1500.00", "1500.00", "ICBC");
        assertRow(r, "302", "0", "1", "1", "0.00", "0.00", "700.00", "700.00", "0.00", "350.00", "1400.00", "1750.00", "1050.00", "Foreign banks");
        // flat by org, the same dates: their owners HQ and West keep their names
        assertRow(r, "0_101", "0", "0", "1", "0.00", "0.00", "0.00", "0.00", "1500.00", "0.00", "0.00", "1500.00", "1500.00", "HQ");
        assertRow(r, "0_103", "0", "0", "1", "0.00", "0.00", "0.00", "0.00", "0.00", "350.00", "0.00", "350.00", "350.00", "West Co");
    }

    @Test
    void bankDepositFlatKeepsAnOrgWithOnlyACutoffBalanceAndCountsAnAccountWithoutOpeningBalance() throws Exception {
        HostRunner.Result r = run("bank-deposit-journal.json");
        // cutoff 30 April: West's opening balance is 0, its April journal gives 1.40
        assertRow(r, "0_103", "0", "0", "1", "0.00", "0.00", "0.00", "0.00", "0.00", "1.40", "0.00", "1.40", "1.40", "West Co");
        // East's trust account has no opening-balance row; its April journal adds 0.50
        assertRow(r, "0_102", "0", "0", "1", "0.00", "0.00", "7.00", "7.00", "0.50", "0.00", "4.20", "4.70", "-2.30", "East Co");
    }

    @Test
    void creditStructureResolvesOrgsAndCountsUsesAroundTheDates() throws Exception {
        HostRunner.Result r = run("credit-structure.json");
        assertEquals(List.of("tip: 资金组织视图[09]配置异常，请检查。", "tip: 请选择期末日期", "tip: 请选择分析要素"), r.notifications);
        // view 08: HQ 100 credit with 60 free at the end; at the start the use returned later counts
        // as used and the use made later does not (60 - 10 + 15 = 65); HSBC's USD limit starts later
        assertRow(r, "101", "0", "1", "1", "HQ", "150.00", "100.00", "115.00", "100.00", "35.00", "100.00", "220.00", "100.00", "138.00");
        assertRow(r, "201", "301", "0", "2", "ICBC", "100.00");
        assertRow(r, "204", "11", "0", "2", "CITIC Trust", "50.00");
        assertRow(r, "1", "0", "0", "1", "CNY", "150.00", "100.00", "115.00", "100.00", "35.00", "100.00", "150.00");
        // org query way: the chosen orgs only; without a start date, flat by org, then by currency
        assertRow(r, "0_102", "0", "0", "1", "East Co", "0", "0.00", "0", "0.00", "0", "0.00", "70.00");
        assertEquals(3, r.rows.size());
        assertAmounts(r, "USD", "creditendamt", "70", "surplusendamt", "28", "useendamt", "42", "useendrate", "100", "creditstartamt", "0");
        assertAmounts(r, "合计", "creditendamt", "120", "creditendrate", "100", "useendamt", "42", "creditchangeamt", "120");
        assertTrue(r.text.contains("creditamtgroup \"creditamtgroup\" [creditend \"creditend\" [creditendamt \"creditendamt\", creditendrate"), r.text);
    }

    @Test
    void creditStructureByCurrencyCountsCreditOnlyAtTheEndFromZero() throws Exception {
        // currency view with a start date: HSBC's USD limit starts after it, so its start amounts are 0
        HostRunner.Result r = run("credit-structure.json");
        List<Map<String, String>> currency = table(r, 10);
        PrintedTables.assertAmounts(row(currency, "orgname", "合计"), "creditchangeamt", "70", "surpluschangeamt", "23", "usechangeamt", "47");
        PrintedTables.assertAmounts(row(currency, "orgname", "USD"), "creditstartamt", "0", "usestartamt", "0", "creditchangeamt", "70", "surpluschangeamt", "28", "usechangeamt", "42");
        // in millions the total credit is 0.22, below one: the shares stay the same
        PrintedTables.assertAmounts(row(table(r, 12), "orgname", "USD"), "creditendamt", "0.07", "creditendrate", "31.82");
    }

    @Test
    void creditStructureWithoutPermittedOrgsStops() {
        HostRunner.Result r = HostRunner.run("{\"context\": {\"userId\": 1, \"orgId\": 101, \"appId\": \"mon\"},"
                + "\"formPlugin\": \"kd.tmc.mon.report.form.CreditStructureFormPlugin\","
                + "\"dataPlugin\": \"kd.tmc.mon.report.data.CreditStructureDataListPlugin\","
                + "\"model\": {\"filter_queryway\": \"org\", \"filter_org\": null}, \"steps\": [\"query\"]}", null);
        assertEquals(List.of("tip: 当前用户没有该报表查询权限的资金组织。"), r.notifications);
    }

    @Test
    void finStructureByOrgCreditorAndCurrency() throws Exception {
        HostRunner.Result r = run("fin-structure.json");
        assertEquals(List.of("tip: 债权人类型不能为空"), r.notifications);
        // org tree less repayments: HQ 700 loan + 250 customer + 1000 bond, East 500 abroad, West 2000 + 300
        assertRow(r, "101", "0", "1", "1", "0", "4250.00", "500.00", "0.00", "4750.00", "4250.00", "500.00", "850.00", "5600.00", "850.00", "HQ");
        assertRow(r, "102", "0", "0", "1", "0", "0.00", "500.00", "0.00", "500.00", "0.00", "500.00", "850.00", "1350.00", "850.00", "East Co", "1", "170.00");
        // creditor: syndicated shares and bond investors by bank, each creditor kind with its subtotal
        assertRow(r, "201", "301", "0", "2", "0", "2500.00", "0.00", "0.00", "2500.00", "2300.00", "0.00", "0.00", "2300.00", "-200.00", "ICBC");
        assertRow(r, "202", "302", "0", "2", "0", "800.00", "0.00", "0.00", "800.00", "600.00", "0.00", "700.00", "1300.00", "500.00", "HSBC HK");
        for (String sub : new String[]{"银行小计", "非银行小计", "结算中心小计", "内部单位小计", "其他小计"}) {
            assertTrue(r.text.contains(sub), sub);
        }
        assertRow(r, "650.00", "0.00", "0.00", "650.00", "650.00", "0.00", "0.00", "650.00", "0.00", "客商小计");
        // currency
        assertAmounts(r, "CNY", "baseamt", "4750", "endamt", "4900", "changerate", "3.16");
        assertAmounts(r, "USD", "endgatamt", "700", "endamt", "700");
        assertEquals("12.5", r.rows.get(1).get("endrate"));
        assertAmounts(r, "合计", "sumlevel", "2", "endamt", "5600", "changeamount", "850");
    }

    @Test
    void letterCreditWithAndWithoutBaseDate() throws Exception {
        HostRunner.Result r = run("letter-credit.json");
        assertEquals(1L, ((DynamicObject) r.model.get("filter_statcurrency")).getPkValue());
        assertEquals(List.of("tip: 基期日期不能大于期末日期。"), r.notifications);
        // unpaid (arrival less paid) and paid at the base date and the cut-off, HQ holding East and West
        assertRow(r, "101", "0", "1", "1", "0", "1100.00", "1300.00", "400.00", "900.00", "200.00", "HQ", "1", "18.18");
        assertRow(r, "204", "11", "0", "2", "0", "500.00", "300.00", "0.00", "200.00", "-200.00", "CITIC Trust", "1", "-40", "45.45", "23.08", "0.00", "22.22");
        assertRow(r, "600.00", "1000.00", "400.00", "700.00", "400.00", "银行小计");
        assertRow(r, "CNY", "600.00", "1100.00", "900.00", "400.00", "100", "46.15");
        // no base date, total hidden, flat by org: only the cut-off columns stay
        assertEquals(List.of("HQ", "East Co", "West Co"), r.rows.stream().map(m -> m.get("orgname")).collect(Collectors.toList()));
        assertAmounts(r, "HQ", "endarrivalamt", "300", "endarrpayamt", "700", "basearrivalamt", "0");
        assertEquals("-", r.rows.get(0).get("arrivalchangerate"));
        assertTrue(r.text.contains("unpaidamtgroup \"unpaidamtgroup\" [unpaidendgroup \"unpaidendgroup\" [endarrivalamt \"endarrivalamt\", endarrivalrate \"endarrivalrate\"]]\n"), r.text);
    }
}
