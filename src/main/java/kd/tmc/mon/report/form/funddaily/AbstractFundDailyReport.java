/*
 * Builds a fund daily report. Amounts come from a query bean picked by data source, are summed per
 * organization and day, are optionally completed with daily balances, and are then pivoted so each
 * day becomes a group of inflow, outflow and balance columns on one row per grouping key. query
 * runs this pipeline and records the generated column names per day in addColumns; query's caller
 * receives them as resultColumns and passes them to getColumns as newColumns, while treeDataSet
 * reads addColumns directly. Query parameters are parsed once and cached in the paramMap field, so
 * treeDataSet and the private helpers depend on getParams having run first. Subclasses supply the
 * grouping fields, row filters and balance calculations through the abstract hooks.
 */
package kd.tmc.mon.report.form.funddaily;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;
import kd.tmc.mon.report.form.funddaily.dao.ComputeBalanceParam;
import kd.tmc.mon.report.form.funddaily.dao.NewRowsParam;
import kd.tmc.mon.report.helper.AcceptanceBillDataHelper;
import kd.tmc.mon.report.helper.CountBalanceHelper;
import kd.tmc.mon.report.helper.FundDailyCurrencyEnum;
import kd.tmc.mon.report.helper.FundDailyHelper;

/**
 * Keeps mutable state in instance fields, so the cached parameters, the amount divisor and the
 * generated columns carry over between calls made on the same instance.
 */
public abstract class AbstractFundDailyReport implements IFundDailyConverge {

    protected static final Log logger = LogFactory.getLog(AbstractFundDailyReport.class);
    /**
     * Maps a yyyyMMdd day string to the generated column names for that day, such as
     * creditamount_20200408_67; handleContext fills it while pivoting, and query, treeDataSet and
     * computeAvgBalance flatten it into the list of amount columns.
     */
    Map<String, List<String>> addColumns = new HashMap<>(32);
    /**
     * Matches one character in the CJK unified ideograph range; getColumns strips such characters
     * from a day label to get the key used in newColumns.
     */
    private static String REGEX_CHINESE = "[\u4e00-\u9fa5]";
    /**
     * Filled by getParams on first use; methods that read this field directly rely on query or
     * getColumns having run before them.
     */
    Map<String, Object> paramMap = null;
    /**
     * Appended as plain text after each amount column in the select expression, so the default
     * gives "creditamount /1 as creditamount"; once a query sets it, the value stays for later
     * calls on this instance.
     */
    protected String radixStr = "/1";//金额单位除数，默认为1


    /**
     * Order in which rebuilt per-day columns are added: inflow (debitamount), outflow
     * (creditamount), then balance.
     */
    private static final String[] arrayColumn = {"debitamount", "creditamount", "balance"};
    /**
     * Field mapping for the organization tree: the report's orgname stays orgname, and its orgid
     * is matched as rowid.
     */
    private static final Map<String, String> V_TREE_BASE_COMPANY_MAP = new HashMap<>(2);
    /**
     * Captions for placeholder day columns, keyed by context: output is outflow, input is inflow,
     * balance is balance.
     */
    private static final Map<String, String> CONTEXT_MAP;
    /**
     * Keyed by each unit's own radix string, so a lookup with a filter value returns the enum
     * whose getRadix equals that value.
     */
    private static final Map<String, FundDailyCurrencyEnum> CURRENCY_UNIT_MAP;

    static {
        V_TREE_BASE_COMPANY_MAP.put("orgname", "orgname");
        V_TREE_BASE_COMPANY_MAP.put("orgid", "rowid");
        CONTEXT_MAP = new HashMap<>(3);
        CONTEXT_MAP.put("output", ResManager.loadKDString("流出", "AbstractFundDailyReport_02", "tmc-mon-report", new Object[0]));
        CONTEXT_MAP.put("input", ResManager.loadKDString("流入", "AbstractFundDailyReport_01", "tmc-mon-report", new Object[0]));
        CONTEXT_MAP.put("balance", ResManager.loadKDString("余额", "AbstractFundDailyReport_03", "tmc-mon-report", new Object[0]));
        CURRENCY_UNIT_MAP = Collections.unmodifiableMap(new HashMap<String, FundDailyCurrencyEnum>(8) {
            {
                put(FundDailyCurrencyEnum.BILLION.getRadix(), FundDailyCurrencyEnum.BILLION);
                put(FundDailyCurrencyEnum.MILLION.getRadix(), FundDailyCurrencyEnum.MILLION);
                put(FundDailyCurrencyEnum.TENTHOUSAND.getRadix(), FundDailyCurrencyEnum.TENTHOUSAND);
                put(FundDailyCurrencyEnum.THOUSAND.getRadix(), FundDailyCurrencyEnum.THOUSAND);
                put(FundDailyCurrencyEnum.ORIGINAL.getRadix(), FundDailyCurrencyEnum.ORIGINAL);
            }
        });
    }


    /**
     * @Description 查询报表数据
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Map<String, List<String>> resultColumns) throws Throwable {
        //获取所有的查询参数
        Map<String, Object> paramMap = getParams(queryParam);


        //获取报表金额单位
        String currencyUnit = (String) paramMap.get("filter_currencyunit");
        // Only a non-empty unit replaces the divisor; the unit must be a key of CURRENCY_UNIT_MAP,
        // and the resulting text is "/" followed by that same radix.
        if (StringUtils.isNotEmpty(currencyUnit)) {
            //从枚举对象中获取金额单位的除数，并拼接字符串
            radixStr = "/" + CURRENCY_UNIT_MAP.get(currencyUnit).getRadix();
        }

        //查询方式
        String filterType = (String) paramMap.get("filter_searchtype");
        //组织id、组织名称
        Map<String, Object> orgMap = null;
        //查询方式：queryorg按组织查询
        if ("queryorg".equals(filterType)) {
            //获取查询筛选条件-企业
            DynamicObjectCollection orgDoc = (DynamicObjectCollection) paramMap.get("filter_company");
            //获取组织id、组织名称的对象集合
            orgMap = FundDailyHelper.getOrgMap(orgDoc);
        } else {
            //按组织视图查询
            //获取查询筛选条件-组织视图
            DynamicObject dynamicObject = (DynamicObject) paramMap.get("filter_compview");
            orgMap = FundDailyHelper.getOrgMap(dynamicObject);
        }

        //获取数据来源
        String source = (String) paramMap.get("filter_source");
        //获取过滤条件
        List<QFilter> filters = FundDailyHelper.baseFilter(paramMap);
        //公共查询字段
        String commonSelectFields = "id, org as fundorg, org.id as orgid,  org.name as orgname, creditamount " + radixStr + " as creditamount, debitamount " + radixStr + " as debitamount, bookdate as bdate";


        // The data source filter chooses which query bean fetches the raw rows; every bean gets
        // the same filters and select list, with the divided amounts and bookdate aliased as
        // bdate.
        IFundDailyQuery fundDailyQuery = FundDailyQueryFactory.getInstance().getQueryBean(source);
        DataSet endDealtDataSet = fundDailyQuery.queryBaseData(filters, commonSelectFields, paramMap);
        //汇总用的分组字段
        String[] groupByFields = groupByFields(null, false);
        DataSet unionDataSet = null;
        //获取查询筛选条件-交易期间的开始日期
        Date beginDate = (Date) paramMap.get("filter_begindate");
        Date endDate = (Date) paramMap.get("filter_enddate");
        //按天获取起止期间内的日期
        List<Date> dates = FundDailyHelper.getDatesBetweenDate(beginDate, endDate, 1);
        // Milliseconds are kept so the day boundaries passed to to_date are exact.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        //按日期拆分数据
        for (Date date : dates) {
            //当天的开始时间和结束时间
            Date bDate = DateUtils.getDataFormat(date, true);
            Date eDate = DateUtils.getDataFormat(date, false);
            // Each day takes a fresh copy of the base set, keeps rows with bdate in the half-open
            // range [bDate, eDate) and stamps them with a constant bookdate of that day, so the
            // later grouping by bookdate sums per calendar day rather than per timestamp.
            DataSet dataSet = endDealtDataSet.copy().filter("bdate >= to_date('" + sdf.format(bDate) + "','yyyy-MM-dd HH:mm:ss.SSS') and bdate < to_date('" + sdf.format(eDate) + "','yyyy-MM-dd HH:mm:ss.SSS')").addField("to_date('" + sdf.format(date) + "','yyyy-MM-dd')", "bookdate");
            if (unionDataSet == null) {
                unionDataSet = dataSet;
            } else {
                // Day slices are appended one at a time; they all share the same fields because
                // each adds the same bookdate column.
                unionDataSet = unionDataSet.copy().union(dataSet);
            }
        }
        // The order of steps matters: sums must exist before balances are filled in, and balances
        // before the pivot. The pivot must run before the rest because it fills addColumns, which
        // the average, the total and the column list below read.
        if (unionDataSet != null && unionDataSet.copy() != null) {
            //按分组字段汇总流入、流出金额
            GroupbyDataSet sumCreditDebit = unionDataSet.copy().groupBy(groupByFields).sum("creditamount").sum("debitamount");
            //按日期倒序排列
            DataSet resultSumData = sumCreditDebit.finish().orderBy(new String[]{ "bookdate DESC" });
            //计算余额
            DataSet computeBalanceData = computeBalance(resultSumData, orgMap);
            //行转列处理
            DataSet transDataSet = transRows2Columns(computeBalanceData);
            List<String> countColumn = new ArrayList<>(16);
            for (Map.Entry<String, List<String>> colum : addColumns.entrySet()) {
                List<String> col = colum.getValue();
                countColumn.addAll(col);
            }
            // The flattened list holds every generated column across all days; summarytype 0 marks
            // these as detail rows before the total rows are built and merged.
            DataSet avgDataSet = computeAvgBalance(transDataSet, countColumn).addField("0", "summarytype");
            //生成合计行
            DataSet totalDataSet = FundDailyHelper.buildTotalDataSet(avgDataSet, "orgname", countColumn);
            //合并明细行与合计行

            DataSet mergeTotalDataSet = FundDailyHelper.mergeTotalDataSet(avgDataSet, totalDataSet, getClass().getName());


            // Hands the per-day column names back to the caller, which passes them to getColumns
            // as newColumns.
            resultColumns.putAll(addColumns);
            return mergeTotalDataSet;
        }
        // Reached only when the date range yields no days; the unsplit, ungrouped base set is
        // returned and resultColumns is left untouched.
        return endDealtDataSet;
    }

    /**
     * @Description 构造组织树形数据集
     */
    @Override
    public DataSet treeDataSet(DataSet mergeTotalDataSet, AbstractTmcListDataPlugin tAbstractTmcListDataPlugin) {
        // Rebuilds the flattened amount column list from addColumns, so this must run after query
        // on the same instance.
        List<String> countColumn = new ArrayList<>(16);
        for (Map.Entry<String, List<String>> colum : addColumns.entrySet()) {
            List<String> col = colum.getValue();
            countColumn.addAll(col);
        }
        Boolean balance = isContext("balance");
        if (balance) {
            // avgbalance is added as a statistic column only when balance is selected, matching
            // computeAvgBalance and the column hiding in getColumns.
            countColumn.add("avgbalance");
        }
        // Reads the cached field directly, so getParams must have been called earlier on this
        // instance.
        String sumType = (String) paramMap.get("filter_sumtype");
        // Bank-org summaries use a separate tree builder and do not use the statistic column list.
        if ("sumbankorg".equals(sumType)) {
            return AcceptanceBillDataHelper.getBizDsUpOrgTree(mergeTotalDataSet);
        }
        if ("queryorg".equals(paramMap.get("filter_searchtype"))) {
            // Organization queries have no view, so the tree is limited to bank organizations the
            // current user is authorized for; view queries instead pass the chosen view's id and
            // no id list.
            List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "mon", "mon_funddaily", "47150e89000000ac");
            return getTreeDataSet(mergeTotalDataSet, null, orgIdList, countColumn, tAbstractTmcListDataPlugin);
        }
        DynamicObject dynamicObject = (DynamicObject) paramMap.get("filter_compview");
        Long companyViewId = dynamicObject.getLong("id");
        return getTreeDataSet(mergeTotalDataSet, companyViewId, null, countColumn, tAbstractTmcListDataPlugin);
    }

    /**
     * Builds the tree in three steps: derive the business field mapping, attach each row to its
     * node in the org tree by rowid and orgid, then sum the statistic columns up the tree.
     */
    private DataSet getTreeDataSet(DataSet bizDs, Long companyViewId, List<Long> orgIdList, List<String> statList, AbstractTmcListDataPlugin tAbstractTmcListDataPlugin) {
        Map<String, String> vTreeBaseMap = V_TREE_BASE_COMPANY_MAP;
        Map<String, String> vbizBaseMap = AcceptanceBillDataHelper.getBizBaseMap(bizDs, statList, vTreeBaseMap);
        bizDs = AcceptanceBillDataHelper.getBizDsWithOrgTree(bizDs, "rowid", "orgid", statList, vTreeBaseMap, vbizBaseMap, companyViewId, orgIdList);
        bizDs = AcceptanceBillDataHelper.getSumDataSet(bizDs, statList, true, tAbstractTmcListDataPlugin);
        return bizDs;
    }


    /**
     * @Description 构造报表列
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns, ReportQueryParam queryParam, Map<String, List<String>> newColumns) throws Throwable {
        Map<String, Object> paramMap = getParams(queryParam);
        //获取查询筛选条件-交易期间的开始日期
        Date beginDate = (Date) paramMap.get("filter_begindate");
        Date endDate = (Date) paramMap.get("filter_enddate");
        // Day labels come as strings here, while query works with Date values for the same range.
        List<String> dayList = FundDailyHelper.getDateBetweenDate(beginDate, endDate, 1);
        //汇总方式
        String sumType = (String) paramMap.get("filter_sumtype");
        //是否有余额
        Boolean balance = isContext("balance");
        // Fixed columns are hidden by sum type: per-org hides opening org and bank,
        // per-org-account hides only opening org, and per-bank-org hides org name and bank;
        // avgbalance is hidden whenever balance is not selected.
        for (AbstractReportColumn column : columns) {
            //列唯一标识
            String field = ((ReportColumn) column).getFieldKey();
            if ("sumorg".equals(sumType)) {
                if ("openorgname".equals(field) || "accountbankname".equals(field)) {
                    ((ReportColumn) column).setHide(true);
                }
            } else if ("sumorgaccount".equals(sumType)) {
                if ("openorgname".equals(field)) {
                    ((ReportColumn) column).setHide(true);
                    // Moves on to the next column; later columns, including avgbalance, are
                    // still examined for this sum type.
                    continue;
                }
            } else if ("sumbankorg".equals(sumType)) {
                if ("orgname".equals(field) || "accountbankname".equals(field)) {
                    ((ReportColumn) column).setHide(true);
                }
            }
            if (!balance && "avgbalance".equals(field)) {
                ((ReportColumn) column).setHide(true);
            }
        }
        //日期去重列表
        List<String> existDay = new ArrayList<>(16);
        //动态生成列：通过遍历日期，得到每一天都有流入、流出、余额列，
        for (int i = dayList.size() - 1; i >= 0; i--) {
            // Walking the labels from last to first puts the newest day leftmost, which matches
            // the bookdate DESC order of the data; existDay skips repeated labels.
            String day = dayList.get(i);
            if (!existDay.contains(day)) {
                existDay.add(day);
                //新增列组
                ReportColumnGroup columnGroup = new ReportColumnGroup();
                //展示标题
                columnGroup.setCaption(new LocaleString(day));
                //根据日期设置列组唯一标志，方便动态设置值
                columnGroup.setFieldKey(day);
                // newColumns is keyed by the yyyyMMdd text built in handleContext, so only a label
                // that reduces to that text after its CJK characters are removed finds its
                // generated columns.
                String date = day.replaceAll(REGEX_CHINESE, "");
                if (newColumns.containsKey(date)) {
                    //获取该日期下动态添加的列
                    List<String> col = newColumns.get(date);
                    // Each generated name is classified by substring; a day has at most one name
                    // per context, because handleContext reuses the first org's name for every org
                    // on that day.
                    Map<String, String> mapColumn = new HashMap<>(32);
                    for (String str : col) {
                        //按字段名归类列类型
                        if (str.contains("creditamount")) {
                            mapColumn.put("creditamount", str);
                        } else if (str.contains("debitamount")) {
                            mapColumn.put("debitamount", str);
                        } else {
                            mapColumn.put("balance", str);
                        }
                    }
                    //根据各个字段添加对应列
                    addNewColumnName(columnGroup, mapColumn, arrayColumn);
                } else {
                    // A day with no generated columns, such as one with no rows in the pivot, gets
                    // placeholder columns named context plus label, added in input, output,
                    // balance order.
                    List<String> order = new ArrayList<>();
                    //是否需要增加流入列
                    if (isContext("input")) {
                        order.add("input");
                    }
                    //是否需要增加流出列
                    if (isContext("output")) {
                        order.add("output");
                    }
                    //是否需要增加余额列
                    if (isContext("balance")) {
                        order.add("balance");
                    }
                    for (String context : order) {
                        addReportColumn(columnGroup, context + day, CONTEXT_MAP.get(context));

                    }
                }
                // Every day gets a group, even when it holds no child columns.
                columns.add(columnGroup);
            }
        }
        return columns;
    }

    /**
     * Captions follow the selectedContext mapping, with debitamount as inflow and creditamount as
     * outflow; a type missing from mapColumn is skipped, so the group holds only columns that
     * exist in the data.
     */
    private void addNewColumnName(ReportColumnGroup columnGroup, Map<String, String> mapColumn, String[] arrayColumn) {
        for (String colum : arrayColumn) {
            String columName = "";
            if (colum.equals("debitamount")) {
                columName = ResManager.loadKDString("流入", "AbstractFundDailyReport_01", "tmc-mon-report", new Object[0]);
            } else if (colum.equals("creditamount")) {
                columName = ResManager.loadKDString("流出", "AbstractFundDailyReport_02", "tmc-mon-report", new Object[0]);
            } else {//余额
                columName = ResManager.loadKDString("余额", "AbstractFundDailyReport_03", "tmc-mon-report", new Object[0]);
            }
            if (mapColumn.containsKey(colum)) {
                String str = mapColumn.get(colum);
                addReportColumn(columnGroup, str, columName);
            }
        }
    }

    /**
     * 添加新列
     */
    private void addReportColumn(ReportColumnGroup columnGroup, String fieldKey, String caption) {
        ReportColumn col = new ReportColumn();
        //动态字段唯一标识
        col.setFieldKey(fieldKey);
        //字段类型
        col.setFieldType("amount");
        // Zero amounts are shown rather than left blank, and the amount format takes its currency
        // from the row's report_currency field.
        col.setZeroShow(true);
        //展示标题
        col.setCaption(new LocaleString(caption));
        //币种字段
        col.setCurrencyField("report_currency");
        columnGroup.getChildren().add(col);
    }

    /**
     * @Description 计算余额
     */
    private DataSet computeBalance(DataSet bankJournalData, Map<String, Object> orgMap) throws ParseException {
        // With balance not selected, the summed rows pass through with no balance field.
        if (!isContext("balance")) {
            return bankJournalData;
        }
        //查询来源主体组织id对象，主体名称
        List<Long> orgIds = (List<Long>) orgMap.get("list");
        Map<Long, String> orgName = (Map<Long, String>) orgMap.get("map");
        //查询来源
        String source = (String) paramMap.get("filter_source");
        //新建对照表
        Set<String> compareOrgDate = new HashSet<>(16);
        //迭代产生对照表
        Iterator<Row> iterator = bankJournalData.copy().iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            addCompareMap(row, compareOrgDate);
        }
        //结果表
        DataSet resultBankJournalData = bankJournalData.copy();
        //是否现金
        Boolean isCash = (Boolean) paramMap.get("filter_iscash");
        //已存在的记录
        DataSet sameDataSet = null;
        //获取查询筛选条件
        Date beginDate = (Date) paramMap.get("filter_begindate");
        Date endDate = (Date) paramMap.get("filter_enddate");
        // A single currency is read from the filter and applied to every org and day.
        DynamicObject currency = (DynamicObject) paramMap.get("filter_currencies");
        //以天为粒度获取期间内的日期
        List<Date> dayList = FundDailyHelper.getDatesBetweenDate(beginDate, endDate, 1);
        // The balance hooks may append data sets here; each one is unioned onto the result at the
        // end.
        List<DataSet> listDateSet = new ArrayList<>(16);

        //批量查询各组织的现金管理初始化数据
        DynamicObject[] inits = BusinessDataServiceHelper.load("cas_cashmgtinit", "org,isfinishinit,startperiod,currentperiod,entrybank.bank_journalbalance", new QFilter[]{new QFilter("org", "in",orgIds)});

        //按组织id缓存初始化数据
        Map<Long,DynamicObject> orgInitMap = new HashMap<>(inits.length);
        // Cash management init records are loaded in one query and indexed by org id; an org with
        // no record gets a null begin period.
        for (DynamicObject init : inits) {
            DynamicObject org = init.getDynamicObject("org");
            Long orgId = org.getLong("id");
            orgInitMap.put(orgId,init);
        }

        //循环组织+日期+币种 进行余额补全
        for (Long orgId : orgIds) {
            for (Date date : dayList) {
                Long currencyId = currency.getLong("id");

                DynamicObject init = orgInitMap.get(orgId);
                DynamicObject beginPeriod = null;
                if (init != null) {
                    beginPeriod = CountBalanceHelper.getBeginPeriod(orgId, init.getDynamicObject("currentperiod"), date);
                }
                ComputeBalanceParam param = new ComputeBalanceParam().setPeriod(beginPeriod).setOrgId(orgId).setCurrencyId(currencyId).setDate(date).setCash(isCash).setSource(source).setCompareOrgDate(compareOrgDate).setOrgName(orgName);
                // sameDataSet is threaded through every call, so each hook receives the previous
                // result and returns the new one; cash balances run after bank balances for the
                // same org and day, and only when the cash filter is on.
                sameDataSet = computeBankBalance(resultBankJournalData, listDateSet, sameDataSet, param);
                if (isCash) {
                    sameDataSet = computeCashBalance(resultBankJournalData, listDateSet, sameDataSet, param);
                }
            }
        }

        Boolean containBalance = false;
        // The hooks' accumulated set is joined onto the summed rows before any extra rows are
        // appended.
        resultBankJournalData = joinExistData(sameDataSet, resultBankJournalData);
        String[] resultSelectors = Arrays.stream(resultBankJournalData.copy().getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        for (String selector : resultSelectors) {
            if ("balance".equals(selector)) {
                containBalance = true;
                break;
            }
        }
        // When the joined rows lack a balance field but extra rows exist, a zero balance column is
        // added so both sides of the union below carry a balance field.
        if (!containBalance && listDateSet.size() > 0) {
            resultBankJournalData = resultBankJournalData.copy().addField(BigDecimal.ZERO.toString(), "balance");
        }
        for (DataSet ds : listDateSet) {
            resultBankJournalData = resultBankJournalData.copy().union(ds);
        }
        return resultBankJournalData;
    }

    /**
     * @Description 行转列：按资金组织和日期生成动态列，再按分组字段合并为一行
     **/
    private DataSet transRows2Columns(DataSet dataSet) {

        //列转行标志：资金组织 + 日期 例：组织1 + 日期1 = 行1；组织1 + 日期2 = 行1；组织2 + 日期1 = 行2；组织2 + 日期2 = 行2
        //分组字段
        String[] groupOrgSelectFields = Arrays.stream(dataSet.copy().getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        // Every current field, including bookdate and balance, is passed on as a base select
        // column for each pivot slice.
        String groupFieldName = String.join(",", groupOrgSelectFields);
        //生成带动态列的数据集
        Map<String, DataSet> mapDataSet = addNewColumns(dataSet, groupFieldName);

        //行转列
        DataSet newDataSet = convertRowsToColumns(dataSet, mapDataSet);
        // The subclass grouping with needColumns true gives the fields to keep, including the
        // generated columns; finishing with no aggregate yields one row per distinct combination.
        String[] groupByFields = groupByFields(addColumns, true);

        GroupbyDataSet groupbyDataSet = newDataSet.groupBy(groupByFields);
        return groupbyDataSet.finish();
    }


    /**
     * @Description 按行生成带动态列的数据集
     */
    private Map<String, DataSet> addNewColumns(DataSet dataSet, String groupFieldName) {
        // The copy is walked row by row, and each row becomes a filtered select on a fresh copy of
        // the full set.
        DataSet tempData = dataSet.copy();
        //固定字段名称(流入、流出、余额)+日期+组织
        //如：debitamount_20201103_201
        Map<String, String> fieldDays = new HashMap<>(16);
        //相同动态列的数据集维护在一起
        Map<String, DataSet> mapDataSet = new HashMap<>(16);
        // There is one iteration per summed row, so the number of filtered selects grows with the
        // row count.
        while (tempData.hasNext()) {
            Row row = tempData.next();
            //行过滤条件
            String filter = filterToNewColumn(row);
            //动态列标识
            StringBuffer subData = new StringBuffer();
            //保留原先基础字段
            StringBuffer selectFields = new StringBuffer();
            selectFields.append(groupFieldName);
            // Appends the aliased amount columns to the select list and their names to subData,
            // for example ", debitamount as debitamount_20201103_201".
            handleContext(row, fieldDays, subData, selectFields);
            // subData joins the generated names together, so rows that produce the same column set
            // share one key and their slices are unioned, leaving one data set per schema.
            if (mapDataSet.containsKey(subData.toString())) {
                DataSet existingDs = mapDataSet.get(subData.toString());
                DataSet rowDs = dataSet.copy().filter(filter).select(selectFields.toString());
                DataSet union = rowDs.union(existingDs);
                mapDataSet.put(subData.toString(), union);
            } else {
                DataSet rowDs = dataSet.copy().filter(filter).select(selectFields.toString());
                mapDataSet.put(subData.toString(), rowDs);
            }
        }
        return mapDataSet;
    }

    /**
     * @Description 行转列
     */
    private DataSet convertRowsToColumns(DataSet dataSet, Map<String, DataSet> mapDataSet) {
        //在分组字段基础上关联各动态列数据集
        String groupFieldName = groupToConvert();
        //分组字段基础数据集
        DataSet resultDataSet = dataSet.copy().select(groupFieldName).groupBy(groupFieldName.split(",")).finish();
        // Each slice is left-joined onto the distinct grouping rows, so every grouping row is kept
        // and gets null in a day's columns when it has no row for that day. For example, with base
        // rows for orgs 1 and 2 and a slice holding only debitamount_20201103_1 for org 1, org 2
        // gets null in that column.
        for (Map.Entry<String, DataSet> dataSetMap : mapDataSet.entrySet()) {
            DataSet dataSetTemp = dataSetMap.getValue();
            if (resultDataSet == null) {
                resultDataSet = dataSetTemp;
            } else {
                //合并两边的字段
                List<String> fieldNameList = new ArrayList<>(16);
                // The slice's fields come first, followed by any base field not already present,
                // so the joined select names each field once.
                Collections.addAll(fieldNameList, dataSetTemp.getRowMeta().getFieldNames());
                for (String fieldName : resultDataSet.getRowMeta().getFieldNames()) {
                    if (!fieldNameList.contains(fieldName)) {
                        fieldNameList.add(fieldName);
                    }
                }

                // Joins on every field from groupToConvert, trimmed because the list comes from a
                // comma-separated string, with the same name used on both sides.
                JoinDataSet joinDataSet = resultDataSet.join(dataSetTemp, JoinType.LEFT);
                for (String groupField : groupFieldName.split(",")) {
                    //on中字段名，两边字段必须相同
                    joinDataSet = joinDataSet.on(groupField.trim(), groupField.trim());
                }
                resultDataSet = joinDataSet.select(fieldNameList.toArray(new String[fieldNameList.size()])).finish();
            }

        }
        return resultDataSet;
    }


    /**
     * @Description 根据选中的汇总内容生成动态列的字段key
     */
    private void handleContext(Row row, Map<String, String> fieldDays, StringBuffer subData, StringBuffer selectFields) {
        // Generated names use yyyyMMdd, the same key getColumns gets by stripping CJK characters
        // from its day labels.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Long fundOrg = row.getLong("fundorg");
        Date bookDate = row.getDate("bookdate");
        String date = format.format(bookDate);
        //动态列的字段
        String dateField = "";
        String dateOrgFile = "";
        //动态查询的字段
        String appendSelector = "";
        // Lists persist in addColumns across rows, so each date's list grows, without duplicates,
        // as more rows of that date are seen.
        List<String> column = addColumns.get(date);
        //同一日期的动态列维护在同一list
        if (column == null) {
            column = new ArrayList<>(32);
        }

        //查询汇总字段
        String[] contexts = configContext();
        for (String context : contexts) {
            if (!isContext(context)) {
                //没有选中的，不动态加
                addColumns.put(date, column);
                continue;
            }
            // dateField is the context's amount field plus the date, for example
            // creditamount_20200408.
            dateField = selectedContext(context) + "_" + date;
            //唯一标识
            dateOrgFile = dateField + "_" + fundOrg;
            // The first org seen on a date fixes the column name. If org 67 comes first on
            // 20200408, the name is creditamount_20200408_67, and a later row of org 201 on that
            // day reuses it, so all orgs share one column per day and context and differ only by
            // row.
            if (!fieldDays.containsKey(dateField)) {
                fieldDays.put(dateField, dateOrgFile);
            } else {
                dateOrgFile = fieldDays.get(dateField);
            }
            if (!column.contains(dateOrgFile)) {
                column.add(dateOrgFile);
            }
            //如 : , creditamount as creditamount_20200408_67
            appendSelector = ", " + selectedContext(context) + " as " + dateOrgFile;

            //选择字段
            selectFields.append(appendSelector);
            // subData is keyed by the same names appended to the select list, in context order.
            subData.append(dateOrgFile);
            addColumns.put(date, column);
        }
    }

    /**
     * Maps a context key to its amount field; any key other than input or output maps to balance.
     */
    private String selectedContext(String context) {
        if ("input".equals(context)) {
            return "debitamount";
        }
        if ("output".equals(context)) {
            return "creditamount";
        }
        return "balance";

    }

    /**
     * @Description 查询参数中选中的汇总内容
     **/
    private String[] configContext() {
        //流入、流出、余额，去掉首尾括号后按逗号拆分
        String searchContext = (String) paramMap.get("filter_searchcontext");
        // Expects a bracketed, comma-separated list: "[input,balance]" gives input and balance.
        // The value must be at least two characters long, and items are not trimmed, so later
        // matching is exact.
        String splitContext = searchContext.substring(1, searchContext.length() - 1);
        return splitContext.split(",");
    }

    /**
     * @Description 根据传入的汇总参数字段，判断是否选中。
     * @Param txt 传入的汇总字段参数
     */
    protected Boolean isContext(String txt) {
        // Re-parses the parameter on every call, and the match is exact and case-sensitive.
        String[] contexts = configContext();
        List<String> listContext = new ArrayList<>(contexts.length);
        Collections.addAll(listContext, contexts);
        if (listContext.contains(txt)) {
            return true;
        }
        return false;
    }

    /**
     * @Description 统一获取查询参数，供全局调用
     **/
    private Map<String, Object> getParams(ReportQueryParam queryParam) {
        // The first queryParam seen is cached, and later calls on the same instance return it even
        // when a different queryParam is passed.
        if (paramMap == null) {
            paramMap = FundDailyHelper.transQueryParam(queryParam);
        }
        return paramMap;
    }

    /**
     * @Description 计算平均余额
     */
    private DataSet computeAvgBalance(DataSet transDataSet, List<String> countColumn) {
        //是否选中余额
        if (!isContext("balance")) {
            //无需计算
            return transDataSet;
        }
        //获取每一个日期的余额列
        List<String> balanceColumn = new ArrayList<>(16);
        // Collects every generated name containing "balance", across all days; both lists then go
        // to the subclass hook that computes the average.
        for (Map.Entry<String, List<String>> colum : addColumns.entrySet()) {
            List<String> col = colum.getValue();
            for (String c : col) {
                if (c.contains("balance")) {
                    balanceColumn.add(c);
                }
            }
        }
        //计算每一行的余额
        return calculateBalance(transDataSet, countColumn, balanceColumn);
    }


    //=======================================
    //  抽象线
    //=======================================

    /**
     * @Description 分组字段
     */
    protected abstract String[] groupByFields(Map<String, List<String>> newColumns, Boolean needColumns);

    /**
     * @Description 补充新行数据集
     */
    protected abstract void addNewRowsDataSet(List<DataSet> dataSets, NewRowsParam param);

    /**
     * @Description 计算平均余额
     */
    protected abstract DataSet calculateBalance(DataSet dataSet, List<String> countColumns, List<String> balanceColumns);

    /**
     * @Description 计算银行余额
     * @param param 计算余额参数封装
     */
    protected abstract DataSet computeBankBalance(DataSet bankJournalData, List<DataSet> dataSetList, DataSet sameDataSet, ComputeBalanceParam param);

    /**
     * @Description 计算现金余额
     * @param param 计算余额参数封装
     */
    protected abstract DataSet computeCashBalance(DataSet bankJournalData, List<DataSet> dataSetList, DataSet sameDataSet, ComputeBalanceParam param);

    /**
     * @Description 获取记录对照结果表
     */
    protected abstract DataSet joinExistData(DataSet sameDataSet, DataSet bankJournalData);

    /**
     * @Description 组装对照表
     */
    protected abstract void addCompareMap(Row row, Set<String> compareOrgDate);

    /**
     * @Description 行转列,记录相同数据的分组字段，即原先字段就有的
     */
    protected abstract String groupToConvert();

    /**
     * @Description 行转列，行过滤条件，即产生新的列的过滤条件
     */
    protected abstract String filterToNewColumn(Row row);

}
