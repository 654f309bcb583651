/*
 * Builds the rows for a transaction-monitoring report. It reads bank-journal rows and
 * monitored-transaction rows under filters built from the same parameters, and unions them. It
 * then rewrites each row into a monitor-type text, a debit/credit direction and an amount. Rows
 * whose `recpaytype` names a receipt or payment bill-type entity are joined to that entity to get
 * its display name, and all other rows get an empty type. The three groups are reunited and sorted
 * by date, newest first.
 */
package kd.tmc.mon.report.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.common.enums.MonitorTypeEnum;
import kd.tmc.mon.report.helper.ReportCommonHelper;

/**
 * Tree report data plugin: the report rows are produced in `query`, while `queryDataSet` returns
 * null.
 */
public class MonitorResultDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    private static final Log logger = LogFactory.getLog(MonitorResultDataListPlugin.class);

    /**
     * `bookdate` is already text in `yyyy-MM-dd` form when sorted, so string order matches date
     * order, e.g. "2023-05-02" sorts before "2023-04-30" under desc.
     */
    private final static String[] orderFields = new String[]{"bookdate desc", "sourcebillnumber asc"};

    /**
     * Output columns kept from the left side of both bill-type joins; `rightJoin` adds the joined
     * entity's `name` under the `recpaytype` column.
     */
    private final static String[] leftJoin = "sourcebillnumber,montype,org,direction,currency,amount, bookdate,oppunit,oppacctnumber"
            .split(",");
    private final static String[] rightJoin = new String[]{"name as recpaytype"};

    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        return null;
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(reportQueryParam);
        // The same report parameters yield two filter arrays, because only the journal variant
        // also restricts receipt/payment types.
        QFilter[] filters = initQFilter(paramMap, "bankjournal");
        QFilter[] transDetailFilters = initQFilter(paramMap, "transdetail");

        // `amount` is debit plus credit, so a row with debit 500 and credit 0 carries amount 500.
        DataSet result = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cas_bankjournal",
                "sourcebillnumber,islargeamount,issensitive,isattention,isdoubt,org,recpaytype,recpaytypeid,currency,debitamount,creditamount,(debitamount+creditamount) as amount,to_char(bookdate,'yyyy-MM-dd') as bookdate,oppunit,oppacctnumber",
                filters, "");

        // Transaction rows fill `recpaytype` with a blank and `recpaytypeid` with 0 so their
        // columns line up for the union, and later they fall into the "other" group.
        DataSet transBeiDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "mon_transaction_bei",
                "sourcebillnumber,islargeamount,issensitive,isattention,isdoubt,org,' ' as recpaytype,0 as recpaytypeid,currency,debitamount,creditamount,(debitamount+creditamount) as amount,to_char(bookdate,'yyyy-MM-dd') as bookdate,oppunit,oppacctnumber",
                transDetailFilters, "");
        result = result.union(transBeiDs);

        // Builds `montype` by concatenating one localized label per true flag, with a comma placed
        // inside each literal after the first, e.g. large-amount and sensitive give
        // "label1,label2". Direction is the debit label when `debitamount` > 0, otherwise the
        // credit label.
        result = result.select(new StringBuilder("sourcebillnumber,concat(case when islargeamount then '")
                .append(ResManager.loadKDString("大额交易", "MonitorResultDataListPlugin_0", "tmc-mon-report", new Object[0])).append("'  else '' end, case when issensitive then '").append(",")
                .append(ResManager.loadKDString("敏感交易", "MonitorResultDataListPlugin_1", "tmc-mon-report", new Object[0])).append("'  else '' end,case when isattention then '").append(",")
                .append(ResManager.loadKDString("关注交易", "MonitorResultDataListPlugin_2", "tmc-mon-report", new Object[0])).append("'  else '' end,case when isdoubt then '").append(",")
                .append(ResManager.loadKDString("可疑交易", "MonitorResultDataListPlugin_3", "tmc-mon-report", new Object[0]))
                .append("'  else '' end) as montype,org,recpaytype,recpaytypeid,case when debitamount > 0 then '")
                .append(ResManager.loadKDString("借", "MonitorResultDataListPlugin_4", "tmc-mon-report", new Object[0])).append("' else '")
                .append(ResManager.loadKDString("贷", "MonitorResultDataListPlugin_5", "tmc-mon-report", new Object[0])).append("' end as direction,currency,amount, bookdate,oppunit,oppacctnumber").toString());

        DataSet receivingDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cas_receivingbilltype",
                "id,name", new QFilter[]{}, null);
        // Receipt-type rows take their displayed type from the receipt bill-type name looked up by
        // `recpaytypeid`. A LEFT join keeps rows whose id has no match.
        DataSet receiveResult = result.where(" recpaytype = 'cas_receivingbilltype' ")
                .join(receivingDataSet, JoinType.LEFT).on("recpaytypeid", "id")
                .select(leftJoin, rightJoin).finish();
        DataSet paymentDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cas_paymentbilltype",
                "id,name", new QFilter[]{}, null);
        DataSet paymentResult = result.where(" recpaytype = 'cas_paymentbilltype' ")
                .join(paymentDataSet, JoinType.LEFT).on("recpaytypeid", "id")
                .select(leftJoin, rightJoin).finish();

        // Every row not of the two bill types, including all transaction rows, keeps its columns
        // but shows an empty type name.
        DataSet otherDataSet = result.select("sourcebillnumber,montype,org,direction,currency,amount, bookdate,oppunit,oppacctnumber,recpaytype")
                .where(" recpaytype not in ('cas_receivingbilltype' , 'cas_paymentbilltype') ")
                .select("sourcebillnumber,montype,org,direction,currency,amount, bookdate,oppunit,oppacctnumber,'' as recpaytype");
        // Unions the three groups, which share the same column list, and applies the report
        // ordering.
        DataSet lastDataSet = receiveResult.union(paymentResult, otherDataSet).orderBy(orderFields);

        return lastDataSet;
    }

    /**
     * 过滤日记账和交易明细的公共的查询条件
     * @param paramMap 查询条件
     * @param type "bankjournal" || "transdetail"
     */
    private QFilter[] initQFilter(Map<String, Object> paramMap, String type) {
        // Collects the monitor-type filter, the date range, currency, organization and, for
        // journals, receipt/payment type filters, then returns them as an array for the query.
        List<QFilter> filters = new ArrayList<QFilter>(10);
        // `montypeselect` is checked by substring for each monitor-type code, and every code that
        // is present ORs one more flag condition into a single filter, e.g. codes for large-amount
        // and doubt give `islargeamount=1 OR isdoubt=1`.
        String montype = (String) paramMap.get("montypeselect");
        QFilter montypeFilter = null;
        if (montype.contains(MonitorTypeEnum.ISLARGEAMOUNT.getCode())) {
            montypeFilter = new QFilter("islargeamount", "=", "1");
        }
        if (montype.contains(MonitorTypeEnum.ISSENSITIVE.getCode())) {
            QFilter sensitiveFilter = new QFilter("issensitive", "=", "1");
            if (EmptyUtil.isEmpty(montypeFilter)) {
                montypeFilter = sensitiveFilter;
            } else {
                montypeFilter = montypeFilter.or(sensitiveFilter);
            }
        }
        if (montype.contains(MonitorTypeEnum.ISDOUBT.getCode())) {
            QFilter doubtFilter = new QFilter("isdoubt", "=", "1");
            if (EmptyUtil.isEmpty(montypeFilter)) {
                montypeFilter = doubtFilter;
            } else {
                montypeFilter = montypeFilter.or(doubtFilter);
            }
        }
        if (montype.contains(MonitorTypeEnum.ISATTENTION.getCode())) {
            QFilter attentionFilter = new QFilter("isattention", "=", "1");
            if (EmptyUtil.isEmpty(montypeFilter)) {
                montypeFilter = attentionFilter;
            } else {
                montypeFilter = montypeFilter.or(attentionFilter);
            }
        }
        filters.add(montypeFilter);
        Date startdate = (Date) paramMap.get("startdate");
        if (EmptyUtil.isNoEmpty(startdate)) {
            // Start date is inclusive. An empty value leaves the lower bound open.
            QFilter startDateFilter = new QFilter("bookdate", ">=", startdate);
            filters.add(startDateFilter);
        }
        Date endDate = (Date) paramMap.get("enddate");
        if (EmptyUtil.isNoEmpty(endDate)) {
            // The end date is passed through `DateUtils.getDataFormat` before the inclusive `<=`
            // compare.
            QFilter endDateFilter = new QFilter("bookdate", "<=", DateUtils.getDataFormat(endDate, false));
            filters.add(endDateFilter);
        }

        Object trancurrency = paramMap.get("currencyfield");
        if (EmptyUtil.isNoEmpty(trancurrency)) {
            DynamicObjectCollection currencyid = (DynamicObjectCollection) trancurrency;
            // Only non-empty currency entries contribute their ids to the IN list.
            QFilter currencyFilter = new QFilter("currency", "in",
                    currencyid.stream().filter(EmptyUtil::isNoEmpty).map(e -> e.getLong("id")).collect(Collectors.toList()));
            filters.add(currencyFilter);
        }
        // Organization ids come from the base class for the current query parameters, are logged,
        // and always restrict `org`.
        List<Long> orgIds = getQueryOrgIds(this.getQueryParam());
        logger.info("有权限的组织id："+orgIds);
        filters.add(new QFilter("org", "in", orgIds));

        // Receipt and payment type filters apply only to the journal variant, because transaction
        // rows carry no bill type.
        if ("bankjournal".equals(type)) {
            DynamicObjectCollection filterIntype = (DynamicObjectCollection) paramMap.get("intype");
            DynamicObjectCollection filterOuttype = (DynamicObjectCollection) paramMap.get("outtype");
            if(EmptyUtil.isNoEmpty(filterIntype) || EmptyUtil.isNoEmpty(filterOuttype)){
                QFilter qFilterRecpaytype = null;
                List<Long> recpaytypeList = null;
                if(EmptyUtil.isNoEmpty(filterIntype)){
                    recpaytypeList = filterIntype.stream().filter(EmptyUtil::isNoEmpty)
                            .map(e -> e.getLong("id")).collect(Collectors.toList());
                    // Receipt types are matched by both id and entity name, since a receipt type
                    // and a payment type may share an id value.
                    qFilterRecpaytype = new QFilter("recpaytypeid", "in", recpaytypeList)
                            .and(new QFilter("recpaytype", "=", "cas_receivingbilltype"));
                }
                if(EmptyUtil.isNoEmpty(filterOuttype)){
                    recpaytypeList = filterOuttype.stream().filter(EmptyUtil::isNoEmpty)
                            .map(e -> e.getLong("id")).collect(Collectors.toList());
                    QFilter qFilterPaymenttype = new QFilter("recpaytypeid", "in", recpaytypeList).
                            and(new QFilter("recpaytype", "=", "cas_paymentbilltype"));
                    if (qFilterRecpaytype!=null){
                        qFilterRecpaytype.or(qFilterPaymenttype);
                    }else{
                        qFilterRecpaytype = qFilterPaymenttype;
                    }
                }
                filters.add(qFilterRecpaytype);
            }
        }
        QFilter[] qFilters = new QFilter[filters.size()];
        filters.toArray(qFilters);
        return qFilters;
    }
}
