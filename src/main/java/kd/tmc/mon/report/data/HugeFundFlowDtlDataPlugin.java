/*
 * Builds the detail rows of the large fund flow report from bank transaction details (source "A")
 * or bank journal entries, with each row's inflow and outflow in original currency and later in
 * converted currency. queryDataSet loads the filter parameters into fields and builds the database
 * filters: description, date range, organizations, bank or account, direction and
 * original-currency amount bounds. It then runs the query. The base tree report converts the
 * amounts, and this class then applies converted-currency bounds. statDim picks the grouping, row
 * labels and sort order, and reDealResultDataSet adds net inflow on summary rows.
 */
package kd.tmc.mon.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

public class HugeFundFlowDtlDataPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * Columns for bei_transdetail: credit is inflow and debit is outflow. direction is '1' when
     * credit is nonzero and debit is zero or null, else '2', so a row with both sides nonzero
     * counts as outflow.
     */
    private static final String TRANSDETAIL_SELECT = "company.name as org,bank.name as bank,currency,currency.name as currencyname,biztime as bizdate,"
        + "description,case when creditamount!=0 and (debitamount=0 or debitamount=null) then '1' else '2' end as direction,"
        + "creditamount as oriflowinamt,debitamount as oriflowoutamt";

    /**
     * Columns for cas_bankjournal, with the sides reversed: debit is inflow and credit is outflow.
     * direction is '1' when debit is nonzero, else '2' when credit is nonzero, else an empty
     * string.
     */
    private static final String BANKJOURNAL_SELECT = "org.name as org,accountbank.bank.name as bank,currency,currency.name as currencyname,bookdate as bizdate,description,"
        + "case when debitamount!=0 then '1' when creditamount!=0 then '2' else '' end as direction,"
        + "debitamount as oriflowinamt,creditamount as oriflowoutamt";

    private String statDim;  // o 组织归集,b 银行归集,c 币种归集
    /**
     * "ori" compares the bounds with original amounts in the database query, and "exc" compares
     * them with converted amounts after conversion. Any other value applies no amount bound at
     * all.
     */
    private String amtType;
    private BigDecimal startAmt;
    private BigDecimal endAmt;
    /**
     * Comma-separated direction codes such as "1", "2" or "1,2". The string is split again each
     * time it is used.
     */
    private String direction;

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        // initParams fills the fields that the overridden hooks below read, such as statDim in
        // groupFields and amtType and direction in addExchangeRateAndCurrencyUnit.
        Map<String, Object> paraMap = transQueryParam(queryParam);
        initParams(paraMap);
        List<QFilter> qFilters = buildQueryFilters(paraMap, getQueryOrgIds(queryParam));
        return queryPrimaryData(qFilters, paraMap);
    }

    private void initParams(Map<String, Object> paraMap) {
        statDim = (String) paraMap.get("filter_statdim");
        amtType = (String) paraMap.get("filter_amttype");
        startAmt = (BigDecimal) paraMap.get("filter_startamt");
        endAmt = (BigDecimal) paraMap.get("filter_endamt");
        direction = (String) paraMap.get("filter_direction");
    }

    @Override
    protected DataSet addExchangeRateAndCurrencyUnit(DataSet bizDataSet, Map<String, Object> paramMap) {
        DataSet dataSet = super.addExchangeRateAndCurrencyUnit(bizDataSet, paramMap);
        //按折算金额再次过滤
        if (StringUtils.equals("exc", amtType)) {
            // filter_direction must be present, or split throws. Converted-amount bounds are
            // applied here because exc amounts exist only after conversion, and before the subtotal
            // and total rows are built. Original-amount bounds were already applied in the query by
            // buildAmtQfilter.
            List<String> directionList = Arrays.asList(direction.split(","));
            if (EmptyUtil.isNoEmpty(startAmt)) {
                // Example: direction "1" and startAmt 1000 give the expression "excflowinamt >=
                // 1000". With "1,2", a row passes only if its one nonzero side meets the bound.
                dataSet = dataSet.filter(this.buildQfilterByAmt(directionList, ">=", startAmt));
            }
            if (EmptyUtil.isNoEmpty(endAmt)) {
                dataSet = dataSet.filter(this.buildQfilterByAmt(directionList, "<=", endAmt));
            }
        }
        return dataSet;
    }

    @Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        // A null or empty result is returned unchanged, with no net column. Otherwise excpureamt
        // starts at 0, and only summary rows (sumlevel not 0) get inflow minus outflow, e.g. a
        // subtotal with 500 in and 200 out shows 300. Detail rows keep 0.
        if (dataSet == null || dataSet.isEmpty()) {
            return dataSet;
        }
        //计算净流入
        dataSet = dataSet.addField("0 as excpureamt", "excpureamt")
            .updateField("excpureamt", "case when sumlevel!=0 then excflowinamt-excflowoutamt else excpureamt end");
        return dataSet;
    }

    @Override
    protected List<String> orinalAmountField() {
        // These are the original-amount columns. getReportField gives each one's converted name.
        return Arrays.asList("oriflowinamt", "oriflowoutamt");
    }

    @Override
    protected String getReportField(String field) {
        // Maps e.g. "oriflowinamt" to "excflowinamt". Every "ori" substring in the name is
        // replaced.
        return field.replace("ori", "exc");
    }

    @Override
    public String subNameField() {
        // Detail rows are labeled by bank when grouping by organization, and by organization for
        // the bank and currency groupings.
        String subNameField = "org";
        if ("o".equals(statDim)) {
            subNameField = "bank";
        }
        return subNameField;
    }

    @Override
    public String sumNameField() {
        // The summary label follows the dimension: bank for "b", currencyname for "c", and org for
        // "o" or any unmatched value.
        String sumNameField = "org";
        if ("b".equals(statDim)) {
            sumNameField = "bank";
        } else if ("c".equals(statDim)) {
            sumNameField = "currencyname";
        }
        return sumNameField;
    }

    @Override
    public List<String> groupFields() {
        List<String> groupFields = new ArrayList<>(2);
        // A null statDim makes the string switch throw NullPointerException. An unmatched value
        // leaves the list empty.
        switch (statDim) {
            case "o":
                groupFields.add("org");
                break;
            case "b":
                groupFields.add("bank");
                break;
            case "c":
                groupFields.add("currencyname");
                break;
        }
        return groupFields;
    }

    @Override
    public List<String> sumAmountFields() {
        return Arrays.asList("excflowinamt", "excflowoutamt");
    }

    @Override
    public List<String> orderByFields() {
        String orderByField = "";
        // Each order keeps a group's rows together, then sorts by sumlevel, then by converted
        // inflow and outflow descending, with the detail label last as a tie-breaker.
        switch (statDim) {
            case "o":
                orderByField = "org,sumlevel,excflowinamt desc,excflowoutamt desc,bank";
                break;
            case "b":
                orderByField = "bank,sumlevel,excflowinamt desc,excflowoutamt desc,org";
                break;
            case "c":
                orderByField = "currencyname,sumlevel,excflowinamt desc,excflowoutamt desc,org";
                break;
        }
        return Arrays.asList(orderByField.split(","));
    }

    /**
     * Source "A" reads bei_transdetail, and any other value, null included, reads cas_bankjournal.
     * Both selects produce the same column names, so later steps work the same for either source.
     */
    private DataSet queryPrimaryData(List<QFilter> qFilters, Map<String, Object> paraMap) {
        DataSet dataSet;
        //银行交易明细数据
        if ("A".equals(paraMap.get("filter_datasource"))) {
            dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bei_transdetail", TRANSDETAIL_SELECT,
                qFilters.toArray(new QFilter[0]), "");
        } else {
            //银行日记账数据
            dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_bankjournal", BANKJOURNAL_SELECT,
                qFilters.toArray(new QFilter[0]), "");
        }
        return dataSet;
    }

    private List<QFilter> buildQueryFilters(Map<String, Object> paraMap, List<Long> orgIds) {
        List<QFilter> qFilters = new ArrayList<>(8);
        String description = (String) paraMap.get("filter_description");
        if (EmptyUtil.isNoEmpty(description)) {
            // A full-text like match is applied only when a description is given.
            qFilters.add(new QFilter("description", "ftlike", description));
        }
        String direction = (String) paraMap.get("filter_direction");
        // filter_direction must be present here as well, since a null value throws on split before
        // any query runs.
        List<String> directionList = Arrays.asList(direction.split(","));
        this.buildAmtQfilter(paraMap, directionList, qFilters);
        this.buildSpecialQfilter(paraMap, directionList, qFilters, orgIds);
        return qFilters;
    }

    private void buildSpecialQfilter(Map<String, Object> paraMap, List<String> directionList, List<QFilter> qFilters, List<Long> orgIds) {
        Date startDate = (Date) paraMap.get("filter_startdate");
        Date endDate = (Date) paraMap.get("filter_enddate");
        //数据源：A 查询 bei_transdetail，否则查询 cas_bankjournal
        String dataSource = (String) paraMap.get("filter_datasource");
        // Field names differ by source. bei_transdetail uses bank, company and biztime, while
        // cas_bankjournal uses accountbank, org and bookdate.
        if ("A".equals(dataSource)) {
            //开户银行
            List<Object> bankIds = (List<Object>) paraMap.get("filter_openbank");
            if (EmptyUtil.isNoEmpty(bankIds)) {
                qFilters.add(new QFilter("bank", "in", bankIds));
            }
            //公司
            qFilters.add(new QFilter("company", "in", orgIds));
            //交易时间
            qFilters.add(new QFilter("biztime", ">=", startDate));
            // The date range is half-open: start inclusive, end exclusive, so an end at midnight
            // leaves out that whole day.
            qFilters.add(new QFilter("biztime", "<", endDate));
            //方向：1收入，2支出
            if (directionList.contains("1") && !directionList.contains("2")) {
                qFilters.add(new QFilter("creditamount", "!=", 0));
            } else if (directionList.contains("2") && !directionList.contains("1")) {
                qFilters.add(new QFilter("debitamount", "!=", 0));
            }
        } else {
            //银行账户
            List<Object> bankAcctIds = (List<Object>) paraMap.get("filter_bankacct");
            if (EmptyUtil.isNoEmpty(bankAcctIds)) {
                qFilters.add(new QFilter("accountbank", "in", bankAcctIds));
            }
            qFilters.add(new QFilter("org", "in", orgIds));
            //记账日期
            qFilters.add(new QFilter("bookdate", ">=", startDate));
            qFilters.add(new QFilter("bookdate", "<", endDate));
            //方向：1收入，2支出
            if (directionList.contains("1") && !directionList.contains("2")) {
                qFilters.add(new QFilter("debitamount", "!=", 0));
            } else if (directionList.contains("2") && !directionList.contains("1")) {
                qFilters.add(new QFilter("creditamount", "!=", 0));
            }
        }
    }

    //按照原币过滤
    private void buildAmtQfilter(Map<String, Object> paraMap, List<String> directionList, List<QFilter> qFilters) {
        // Only "ori" bounds go into the database query. "exc" bounds wait for
        // addExchangeRateAndCurrencyUnit.
        if (!StringUtils.equals("ori", (String) paraMap.get("filter_amttype"))) {
            return;
        }
        // A missing bound adds nothing. When both bounds are given, together they form a range.
        BigDecimal startAmt = (BigDecimal) paraMap.get("filter_startamt");
        String dataSource = (String) paraMap.get("filter_datasource");
        //数据源A，收入：creditamount，支出：debitamount；其他数据源，收入：debitamount，支出：creditamount
        if (EmptyUtil.isNoEmpty(startAmt)) {
            QFilter startAmtFilter = buildQfilterByAmt(dataSource, directionList, ">=", startAmt);
            qFilters.add(startAmtFilter);
        }

        BigDecimal endAmt = (BigDecimal) paraMap.get("filter_endamt");
        if (EmptyUtil.isNoEmpty(endAmt)) {
            QFilter endAmtFilter = buildQfilterByAmt(dataSource, directionList, "<=", endAmt);
            qFilters.add(endAmtFilter);
        }
    }

    // 按金额构建数据库查询过滤条件
    private QFilter buildQfilterByAmt(String dataSource, List<String> directionList, String compareCode, BigDecimal amt) {
        // The filter starts as always-true, so a direction list with neither code leaves amounts
        // unbounded.
        QFilter amtFilter = QFilter.of("1=1");
        // With a single direction, the source's inflow or outflow column is compared, e.g. source
        // "A", direction "1", ">=" and 1000 give creditamount >= 1000.
        if (directionList.contains("1") && !directionList.contains("2")) {
            amtFilter = new QFilter(this.getFilterColIn(dataSource), compareCode, amt);
        } else if (directionList.contains("2") && !directionList.contains("1")) {
            amtFilter = new QFilter(this.getFilterColOut(dataSource), compareCode, amt);
        } else if (directionList.contains("1") && directionList.contains("2")) {
            // With both directions, a row passes if its one nonzero side meets the bound. The two
            // branches are symmetric in the raw columns, so they hold for either source.
            QFilter debitFilter = new QFilter("creditamount", "=", 0);
            debitFilter.and(new QFilter("debitamount", compareCode, amt));
            QFilter creditFilter = new QFilter("debitamount", "=", 0);
            creditFilter.and(new QFilter("creditamount", compareCode, amt));
            amtFilter = debitFilter.or(creditFilter);
        }
        return amtFilter;
    }

    // 按金额构建结果集过滤表达式
    private String buildQfilterByAmt(List<String> directionList, String compareCode, BigDecimal amt) {
        // Works on converted column names, so it applies only to the converted result set. It
        // falls back to "1=1" when neither direction code is present.
        String filter = "1=1";
        // 1收入
        if (directionList.contains("1") && !directionList.contains("2")) {
            filter = String.format("excflowinamt %1$s %2$s", compareCode, amt);
            // 2支出
        } else if (directionList.contains("2") && !directionList.contains("1")) {
            filter = String.format("excflowoutamt %1$s %2$s", compareCode, amt);
        } else if (directionList.contains("1") && directionList.contains("2")) {
            // Example: "<=" with 5000 gives (excflowinamt <= 5000 and excflowoutamt=0) or
            // (excflowoutamt <= 5000 and excflowinamt=0).
            filter = String.format("(excflowinamt %1$s %2$s and excflowoutamt=0) or (excflowoutamt %1$s %2$s and excflowinamt=0)", compareCode, amt);
        }
        return filter;
    }

    private String getFilterColIn(String dataSource) {
        // The inflow column is credit for bei_transdetail and debit for cas_bankjournal, matching
        // the select aliases.
        return "A".equals(dataSource) ? "creditamount" : "debitamount";
    }

    private String getFilterColOut(String dataSource) {
        // The outflow column is the mirror of getFilterColIn.
        return "A".equals(dataSource) ? "debitamount" : "creditamount";
    }

}
