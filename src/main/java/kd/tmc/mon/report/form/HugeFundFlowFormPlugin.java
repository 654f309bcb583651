/*
 * Filter-form logic for a large-fund-flow report. It reruns the query when the statistics
 * dimension or bank level changes, and it clears the custom start and end dates when the period
 * type is not the custom one. A query is blocked until currency, period type, custom dates (for
 * the custom type) and data source are set. beforeQuery then copies the statistics dimension into
 * the filter, turns the period code into filter_startdate and filter_enddate, and fills
 * filter_openbank with bank keys, plus filter_bankacct with account keys for source B.
 * HugeFundFlowSumFormPlugin calls this beforeQuery first and then adds its own items to the same
 * filter.
 */
package kd.tmc.mon.report.form;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.common.enums.StatisCycleEnum;

/**
 * <p>HugeFundFlowFormPlugin</p>
 * 表单插件：大额资金流向统计表
 { @link HugeFundFlowSumFormPlugin }
 */
public class HugeFundFlowFormPlugin extends AbstractReportFormPlugin {

    /**
     * Only filter_statdim, filter_banklevel and filter_date get handling here; every other field
     * falls to the default branch and does nothing.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String field = e.getProperty().getName();

        switch (field) {
            case "filter_statdim":
            case "filter_banklevel":
                autoSearch();
                break;
            case "filter_date":
                // A cleared period type reads as null; Optional turns it into an empty string, so
                // the equals check never gets null and a cleared type also clears the dates.
                String dateType = Optional.ofNullable((String) getModel().getValue("filter_date")).orElse("");
                if (!StatisCycleEnum.CONSTOM.getCode().equals(dateType)) {
                    // resetDateRange reads start_date and end_date only for code 99 and derives
                    // the range itself for every other code, so clearing them keeps leftover
                    // custom dates out of the filter.
                    getModel().setValue("start_date", null);
                    getModel().setValue("end_date", null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The checks run in a fixed order and stop at the first failure, which shows one tip and
     * returns false. The currency is read from the model, while the period type, the custom dates
     * and the data source come from the query filter. The base class check decides only after all
     * of them pass.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();

        DynamicObject statCurrency = (DynamicObject) getModel().getValue("filter_statcurrency");
        if (EmptyUtil.isEmpty(statCurrency)) {
            getView().showTipNotification(ResManager.loadKDString("统计币别不能为空。", "HugeFundFlowFormPlugin_10", "tmc-mon-report", new Object[0]));
            return false;
        }

        String dateType = filter.getString("filter_date");
        if (EmptyUtil.isEmpty(dateType)) {
            getView().showTipNotification(ResManager.loadKDString("交易日期范围不能为空。", "HugeFundFlowFormPlugin_2", "tmc-mon-report", new Object[0]));
            return false;
        }
        // Both bounds are required for the custom type because resetDateRange takes them as they
        // are for that case instead of deriving them.
        if (StatisCycleEnum.CONSTOM.getCode().equals(dateType)) {
            Date startDate = filter.getDate("start_date");
            Date endDate = filter.getDate("end_date");
            if (EmptyUtil.isEmpty(startDate) || EmptyUtil.isEmpty(endDate)) {
                getView().showTipNotification(ResManager.loadKDString("日期范围不能为空。", "HugeFundFlowFormPlugin_3", "tmc-mon-report", new Object[0]));
                return false;
            }
        }

        String dataSource = filter.getString("filter_datasource");
        if (EmptyUtil.isEmpty(dataSource))   {
            getView().showTipNotification(ResManager.loadKDString("数据来源不能为空。", "HugeFundFlowFormPlugin_4", "tmc-mon-report", new Object[0]));
            return false;
        }

        return super.verifyQuery(queryParam);
    }

    /**
     * super runs first, then the dimension, the date range and the bank items are added.
     * addBankAcctFilter reads filter_datasource from this same filter, so the source must already
     * be in the filter.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();
        // 统计维度
        filter.addFilterItem("filter_statdim", getModel().getValue("filter_statdim"));
        // 交易日期范围
        resetDateRange(filter);
        // 银行账户
        addBankAcctFilter(filter);
    }

    /**
     * 交易日期范围：04-当月 06-最近3个月 07-最近6个月 08-最近12个月 99-自定义，其他按当月处理
     * @param filter
     */
    private void resetDateRange(FilterInfo filter) {

        // endDate starts as today truncated by DateUtils.truncateDate. For 04 and any unknown
        // code, start is the first day of that month: a run on the 15th gives the 1st of the month
        // through today. For 99, the user's dates replace both bounds.
        String dateType = filter.getString("filter_date");
        Date startDate;
        Date endDate = DateUtils.truncateDate(new Date());

        // Switching on a null String throws, and verifyQuery rejects an empty filter_date.
        switch (dateType) {
            case "04":
                startDate = DateUtils.getFirstDayOfMonth(endDate);
                break;
            case "06":
                startDate = DateUtils.getLastMonth(endDate, 3);
                break;
            case "07":
                startDate = DateUtils.getLastMonth(endDate, 6);
                break;
            case "08":
                startDate = DateUtils.getLastMonth(endDate, 12);
                break;
            case "99":
                startDate = filter.getDate("start_date");
                endDate = filter.getDate("end_date");
                break;
            default:
                startDate = DateUtils.getFirstDayOfMonth(endDate);
                break;
        }

        filter.addFilterItem("filter_startdate", startDate);
        // The stored end item is endDate passed through DateUtils.getNextDay with 1, not endDate
        // itself, so consumers of filter_enddate must read it with that shift in mind.
        filter.addFilterItem("filter_enddate", DateUtils.getNextDay(endDate, 1));
    }

    /**
     * Bank ids come from the rows selected in filter_finorginfo. When none are selected, they come
     * from a query of enabled bd_finorginfo records whose finorgtype.type equals the BANK value.
     * The resulting list always goes into filter_openbank.
     */
    private void addBankAcctFilter(FilterInfo filter) {

        DynamicObjectCollection openBankCols = filter.getDynamicObjectCollection("filter_finorginfo");
        List<Object> bankIds;
        if (EmptyUtil.isNoEmpty(openBankCols)) {
            // 按查询条件选择的开户银行查询
            bankIds = openBankCols.stream().map(r -> r.getPkValue()).collect(Collectors.toList());
        } else {
            // 全部开户银行
            QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
            qFilter.and(new QFilter("finorgtype.type", "=", FinOrgTypeEnum.BANK.getValue()));  // 类型：银行
            bankIds = QueryServiceHelper.queryPrimaryKeys("bd_finorginfo", new QFilter[] { qFilter }, "", -1);
        }

        // 将开户银行作为查询条件
        filter.addFilterItem("filter_openbank", bankIds);

        String dataSource = filter.getString("filter_datasource");

        // 数据来源为B时，按开户银行查询银行账户
        if ("B".equals(dataSource)) {
            // Only data source B adds filter_bankacct, holding bd_accountbanks keys whose bank is
            // in the same bankIds list. Any other source leaves the filter with open banks but no
            // account list.
            List<Object> bankAcctIds = QueryServiceHelper.queryPrimaryKeys("bd_accountbanks", new QFilter[] { new QFilter("bank", "in", bankIds) }, "", -1);
            filter.addFilterItem("filter_bankacct", bankAcctIds);
        }
    }

    /**
     * Reruns the report through the reportfilterap filter control. A missing control means nothing
     * happens, and a KDBizException from search is shown as an error notification instead of
     * propagating.
     */
    protected void autoSearch() {
        ReportFilter rptFilter = this.getControl("reportfilterap");
        if (!EmptyUtil.isEmpty(rptFilter)) {
            try {
                rptFilter.search();
            } catch (KDBizException bizEx) {
                this.getView().showErrorNotification(bizEx.getMessage());
            }
        }
    }
}
