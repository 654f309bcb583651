/*
 * Calls the report module's public helpers the way other modules would, on entity-store data reset
 * before every test, and checks the values, filters and messages they produce. One test runs three
 * host scenarios and collects their messages; the others call the helpers in-process. journal()
 * queries bank journals by a filter string, rows() turns a DataSet into a map keyed by its first
 * field, billnos() lists the bill numbers a filter matches, and param() builds a ReportQueryParam
 * from alternating filter names and values.
 */
package kd.tmc.mon.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.host.EntityStore;
import kd.bos.host.HostRunner;
import kd.bos.host.HostModel;
import kd.bos.host.HostView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mon.report.helper.AcceptanceBillFilterParamHelper;
import kd.tmc.mon.report.helper.AccountMoneyDataHelper;
import kd.tmc.mon.report.helper.ExpireBizWarnHelper;
import kd.tmc.mon.report.helper.FinReportHelper;
import kd.tmc.mon.report.helper.FundDailyHelper;
import kd.tmc.mon.report.helper.MonReportHelper;
import kd.tmc.mon.report.helper.ReportCommonHelper;
import kd.tmc.mon.report.helper.ReportQueryInfo;

/** Public calls that other modules make: report utilities and filter builders, on data of the store. */
class PublicCallsTest {
    private static final Path DIR = Path.of("src/test/resources/scenarios");

    @BeforeEach
    void store() {
        // The request context is set ahead of the store reset so each test starts from the same
        // context and data.
        RequestContext.set(1L, 101L);
        // Reloading the store undoes anything a previous test changed, such as the empty store
        // left by the last test.
        EntityStore.reset("public-calls-data.json", DIR);
    }

    private static Date day(String d) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(d);
    }

    private static DataSet journal(String where) {
        // Fields are fixed and rows are ordered by billno; the where text is parsed by QFilter.of.
        return QueryServiceHelper.queryDataSet("test", "cas_bankjournal", "billno,org,currency,debitamount",
                new QFilter[] {QFilter.of(where)}, "billno");
    }

    /** Each row's field values, keyed by the first field. */
    private static Map<Object, List<Object>> rows(DataSet ds) {
        // A TreeMap gives a stable key order when the map is printed in an assertion message.
        Map<Object, List<Object>> m = new TreeMap<>();
        for (Row r : ds) {
            List<Object> values = new ArrayList<>();
            // Starts at index 1 because field 0 is the key.
            for (int i = 1; i < ds.getRowMeta().getFieldNames().length; i++) {
                // BigDecimal.equals compares scale, so 2.50 would not equal 2.5; stripping
                // trailing zeros lets the expected maps use plain numbers.
                values.add(r.get(i) instanceof BigDecimal ? ((BigDecimal) r.get(i)).stripTrailingZeros() : r.get(i));
            }
            // Rows sharing a first-field value overwrite one another, keeping the last.
            m.put(r.get(0), values);
        }
        return m;
    }

    private static List<Object> billnos(String entity, QFilter filter) {
        return QueryServiceHelper.query(entity, "billno", new QFilter[] {filter}, "billno").stream()
                .map(o -> o.get("billno")).collect(Collectors.toList());
    }

    /**
     * Items alternate name, value; a value may be null, as filter_orgview is for the by-org query.
     */
    private static ReportQueryParam param(Object... items) {
        ReportQueryParam p = new ReportQueryParam();
        for (int i = 0; i < items.length; i += 2) {
            p.getFilter().addFilterItem((String) items[i], items[i + 1]);
        }
        return p;
    }

    @Test
    void everyPublicCallRunsFromTheHostWithItsMessages() throws Exception {
        List<String> shown = new ArrayList<>();
        // The three scenarios run in this order, so their messages appear in the expected list in
        // the same order.
        for (String s : new String[] {"public-calls-utilities.json", "public-calls-filters.json", "public-calls-no-permission.json"}) {
            HostRunner.Result r = HostRunner.run(DIR.resolve(s));
            shown.addAll(r.notifications);
            // Any exception is added as a line of its own, so it makes the comparison fail and is
            // shown in the message.
            r.exceptions.forEach(t -> shown.add("exception: " + t));
        }
        assertEquals(List.of("error: North Co找不到EUR兑CNY的汇率", "tip: 请配置汇率表", "tip: 资金组织视图对应的组织为空",
                "error: 当前用户没有该报表查询权限的资金组织"), shown);
    }

    @Test
    void reportUtilitiesConvertRatesUnitsDatesAndColumns() throws Exception {
        Date date = day("2026-03-01");
        // changeUnit with TenThousand rescales debitamount, so the two journals read 2.5 and 3 in
        // units of ten thousand; org and currency pass through unchanged.
        assertEquals(Map.of("J1", List.of(101L, 1L, new BigDecimal("2.5")), "J2", List.of(101L, 2L, new BigDecimal("3"))),
                rows(MonReportHelper.changeUnit(journal("org = 101"), "TenThousand", List.of("debitamount"))));
        DataSet north = journal("org = 101");
        // One row per currency of the journals: currency id as key, then the target currency 1 and
        // the rate, which is 1 for currency 1 and 7 for currency 2.
        assertEquals(Map.of(1L, List.of(1L, BigDecimal.ONE), 2L, List.of(1L, new BigDecimal("7"))),
                rows(MonReportHelper.buildExchRateFromCashInit(north, 101L, 1L, date)));
        // Taking every journal brings in a currency the org has no rate for, and the helper throws
        // rather than leaving the rate out.
        KDBizException noRate = assertThrows(KDBizException.class, () -> MonReportHelper.buildExchRateFromCashInit(journal("1 = 1"), 101L, 1L, date));
        assertEquals("North Co找不到EUR兑CNY的汇率", noRate.getMessage());
        assertEquals(0, new BigDecimal("7").compareTo(MonReportHelper.getExchangeRate(2L, 1L, 101L, date)));
        // getExchangeRate returns null instead of throwing when the org has no rate table.
        assertNull(MonReportHelper.getExchangeRate(2L, 1L, 102L, date)); // South Co has no rate table
        assertTrue(MonReportHelper.isEmpty(journal("debitamount > 100000")) && !MonReportHelper.isEmpty(north));
        assertEquals(Map.of(1L, List.of(BigDecimal.ONE), 2L, List.of(new BigDecimal("7"))),
                rows(FinReportHelper.getExChangeDataSet(north.select("currency"), null, 1L, 101L, date)));

        // With a step of 2 from 2026-03-01 the dates are the 1st, 3rd and 5th, and the end date
        // 6th is still listed although it is off the step.
        assertEquals(List.of("20260301", "20260303", "20260305", "20260306"),
                FundDailyHelper.getStringDatesBetweenDate(date, day("2026-03-06"), 2));
        // A range of one day with step 1 yields just that day.
        assertEquals(List.of("20260301"), FundDailyHelper.getStringDatesBetweenDate(date, date, 1));

        ReportList list = new ReportList();
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (String caption : new String[] {"Org", "Currency", "Amount"}) {
            ReportColumn c = new ReportColumn();
            c.setFieldKey(caption.toLowerCase());
            c.setCaption(new LocaleString(caption));
            columns.add(c);
        }
        list.setColumns(columns);
        // Only columns named in the array are kept, matched after trimming and without regard to
        // case, in the array's order; "bank" has no column and is skipped.
        AccountMoneyDataHelper.rebuildColumn(new String[] {" amount", "ORG", "bank"}, list);
        assertEquals(List.of("amount", "org"), list.getColumns().stream().map(AbstractReportColumn::getFieldKey).collect(Collectors.toList()));

        ReportQueryParam p = param("filter_currencyunit", "TenThousand", "filter_org", List.of(101L));
        // The filter items come back as a plain name-to-value map, and FundDailyHelper gives the
        // same map.
        assertEquals(Map.of("filter_currencyunit", "TenThousand", "filter_org", List.of(101L)), AccountMoneyDataHelper.transQueryParam(p));
        assertEquals(AccountMoneyDataHelper.transQueryParam(p), FundDailyHelper.transQueryParam(p));

        // printDataSet is called with the kd.log property set and System.err captured; both are
        // restored in finally so later tests print normally.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setProperty("kd.log", "true");
        try {
            System.setErr(new PrintStream(log, true, "UTF-8"));
            AccountMoneyDataHelper.printDataSet(north);
        } finally {
            System.setErr(err);
            System.clearProperty("kd.log");
        }
        assertTrue(log.toString("UTF-8").contains("J2"), log::toString);
        // The DataSet can still be read for both rows after it has been printed.
        assertEquals(2, rows(north).size()); // still readable after printing
    }

    @Test
    void orgResolutionFillsTheQueryOrTellsWhatIsMissing() {
        List<String> shown = new ArrayList<>();
        ReportShowParameter sp = new ReportShowParameter();
        sp.setFormId("mon_somereport");
        sp.setAppId("mon");
        // The view's notifications go to shown, so the tips from dealCompanyView can be checked in
        // order.
        HostView view = new HostView(sp, new HostModel("mon_somereport", new HashMap<>()), new HashMap<>(), shown::add);

        ReportQueryParam byOrg = param("filter_queryway", "org", "filter_orgview", null, "filter_org", List.of(101L, 102L));
        // Querying by org succeeds and writes the org list, rate table id 9 and the root org id as
        // the string "101" into the filter.
        assertTrue(MonReportHelper.dealCompanyView(byOrg, view));
        assertEquals(List.of(101L, 102L), byOrg.getFilter().getValue("org"));
        assertEquals(9L, byOrg.getFilter().getValue("EXCHANGETABELID"));
        assertEquals("101", byOrg.getFilter().getValue("orgRootId"));

        // the view's root (Group HQ) has no rate table, and neither has the root of view 08
        ReportQueryParam byView = param("filter_queryway", "orgview", "filter_orgview", BusinessDataServiceHelper.loadSingle(8L, "bos_org_viewschema", "number"));
        // Querying by view 8 returns false with a rate-table tip, yet the view's orgs and its id
        // (in place of the loaded object) are still written.
        assertFalse(MonReportHelper.dealCompanyView(byView, view));
        assertEquals(List.of(100L, 101L, 102L), byView.getFilter().getValue("org"));
        assertEquals(8L, byView.getFilter().getValue("filter_orgview"));
        // View 7 fails as well, this time with the empty-organization tip.
        assertFalse(MonReportHelper.dealCompanyView(
                param("filter_queryway", "orgview", "filter_orgview", BusinessDataServiceHelper.loadSingle(7L, "bos_org_viewschema", "number")), view));
        assertEquals(List.of("tip: 请配置汇率表", "tip: 资金组织视图对应的组织为空"), shown);

        // The query info for view 8 reports root 100, the three orgs of the view and view id 8.
        ReportQueryInfo info = ReportCommonHelper.getReportQueryInfoExchageRate(
                param("filter_queryway", "orgview", "filter_orgview", BusinessDataServiceHelper.loadSingle(8L, "bos_org_viewschema", "number")),
                "mon", "mon_somereport");
        assertEquals("100", info.getOrgRootId());
        assertEquals(List.of(100L, 101L, 102L), info.getOrgIds());
        assertEquals(8L, info.getCompanyViewId());
    }

    @Test
    void filterBuildersNarrowToOrgsDatesAndPermittedOrgs() throws Exception {
        // Both keys narrow the payable bills: orgids through the default org field and
        // filter_company_ID through company.id as mapped, giving P1 and P3.
        assertEquals(List.of("P1", "P3"), billnos("cdm_payablebill", AcceptanceBillFilterParamHelper.initOrgFilter(
                Map.of("orgids", List.of(101L), "filter_company_ID", List.of(102L)), Map.of("filter_company", "company.id"))));
        // With no field map the company ids still narrow the journals, here to J3, the bill South
        // Co (102) yields below.
        assertEquals(List.of("J3"), billnos("cas_bankjournal", AcceptanceBillFilterParamHelper.initOrgFilter(Map.of("filter_company_ID", List.of(102L)), null)));
        // An empty map adds no narrowing, so every payable bill is listed.
        assertEquals(List.of("P1", "P2", "P3"), billnos("cdm_payablebill", AcceptanceBillFilterParamHelper.initOrgFilter(Map.of(), null)));
        // Only P1 falls between the start and end dates given.
        assertEquals(List.of("P1"), billnos("cdm_payablebill", AcceptanceBillFilterParamHelper.initStartAndEndDateFilter(
                Map.of("filter_startdate", day("2026-01-01"), "filter_enddate", day("2026-06-30")))));

        // A collection holding org 102 limits the debit journals to South Co's J3.
        DynamicObjectCollection south = new DynamicObjectCollection(List.of(BusinessDataServiceHelper.loadSingle(102L, "bos_org", "name")));
        assertEquals(List.of("J3"), billnos("cas_bankjournal", ExpireBizWarnHelper.getOrgFilter(QFilter.of("debitamount > 0"), south, "org", "mon")));
        // none chosen: the orgs the user is authorized for (J4's org 103 is not one of them)
        assertEquals(List.of("J1", "J2", "J3"), billnos("cas_bankjournal",
                ExpireBizWarnHelper.getOrgFilter(QFilter.of("debitamount > 0"), new DynamicObjectCollection(), "org", "mon")));
        // The overload taking org ids gives the same kind of narrowing for org 101.
        assertEquals(List.of("J1", "J2"), billnos("cas_bankjournal", ExpireBizWarnHelper.getOrgFilter(QFilter.of("debitamount > 0"), List.of(101L), "org", "mon")));

        // Reset with no data file, so the user has no org to be authorized for.
        EntityStore.reset(null, DIR); // no org to be authorized for
        // With none chosen and none authorized, getOrgFilter throws instead of returning a filter
        // that matches nothing.
        KDBizException none = assertThrows(KDBizException.class, () -> ExpireBizWarnHelper.getOrgFilter(QFilter.of("1 = 1"), List.of(), "org", "mon"));
        assertEquals("当前用户没有该报表查询权限的资金组织", none.getMessage());
    }
}
