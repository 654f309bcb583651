/*
 * Builds a debt-due summary report that queries approved rows from cdm_payablebill, lc_arrival,
 * and the repayment and interest plans of cfm_loanbill and cfm_loanbill_bond. It reshapes each
 * source into common duedate, bank, org, currency, countbilltype and count columns, unions them,
 * and pivots bill types into one amount column per type and business. queryDataSet runs the steps
 * in a fixed order: read extension group keys, query, pivot, join exchange rates, scale units and
 * optionally merge per business, then add totals. The name-to-key maps, per-business column lists,
 * merge flags and total field lists are instance state filled during queryDataSet. getColumns,
 * addSumRowDataSet and subAmountFields read that state later, and getColumns leaves columns alone
 * until data was found.
 */
package kd.tmc.mon.report.data;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.common.enums.DebtsBizTypeEnum;
import kd.tmc.mon.report.helper.DebtsReportHelper;

public class DebtsdueSumDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * Keys of pivot columns shown one by one, each followed by its _trans partner. addDynCal2Play
     * fills it only for businesses that are not merged, and getColumns turns each entry into a
     * report column.
     */
    private List<String> dynamicColList = new ArrayList<>(10);
    /**
     * Maps "p_" plus a bill type name to its column key: the SHA-256 hex of that string, an
     * underscore and the business suffix. nameTransSeri fills it and uses it to rewrite
     * countbilltype.
     */
    private Map<String, String> billtypeNameToKeyMap = new HashMap<>(10);
    /**
     * Reverse of billtypeNameToKeyMap. setCaption reads it to rebuild captions, and
     * putColAndName2Cache publishes it to the app cache.
     */
    private Map<String, String> billtypeKeyToNameMap = new HashMap<>(10);
    /**
     * Pivot column keys of each business, sorted by their ending in dealIsMergeData. They decide
     * which amounts are merged, added into totals and which merged columns are hidden.
     */
    private List<String> cdmDynCols = new ArrayList<>(10);
    private List<String> lcDynCols = new ArrayList<>(10);
    private List<String> cfmRepayDynCols = new ArrayList<>(10);
    private List<String> bondRepayDynCols = new ArrayList<>(10);
    private List<String> cfmInstDynCols = new ArrayList<>(10);
    private List<String> bondInstDynCols = new ArrayList<>(10);
    /**
     * Per-business merge switches, overwritten in dealIsMergeData from the filter_is...merge
     * parameters. When one is true, that business's per-type columns are summed into one merged
     * column pair instead of being listed separately.
     */
    private Boolean isCdmMerge = Boolean.FALSE;
    private Boolean isLcMerge = Boolean.FALSE;
    private Boolean isCfmRepayMerge = Boolean.FALSE;
    private Boolean isCfmInstMerge = Boolean.FALSE;
    private Boolean isBondRepayMerge = Boolean.FALSE;
    private Boolean isBondInstMerge = Boolean.FALSE;
    /**
     * Set only after getDataSet returned rows, so getColumns passes the columns through unchanged
     * when the result is empty.
     */
    private boolean isListCal = false;

    /**
     * 支持扩展字段暂存
     */
    private List<String> extendCols = new ArrayList<>(10);
    /**
     *  缺省行转列字段组合字段
      */
    private List<String> dynRow2ColGroupFileds = Arrays.asList("duedate", "bank", "org", "currency");


    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        //查询
        Map<String, Object> paramMap = transQueryParam(queryParam);
        // Must run before getDataSet and before the pivot. It can replace dynRow2ColGroupFileds and
        // fills extendCols, which addNewExtField2Select reads.
        addExtendedColumnKeys(queryParam);
        DataSet data = getDataSet(paramMap);
        // getDataSet returns null when no business produced rows; a one-column dataset named empty
        // is returned then instead of running the pivot.
        if (null == data || EmptyUtil.isEmpty(data)) {
            RowMeta rowMeta = new RowMeta(new String[]{"empty"}, new DataType[]{DataType.StringType});
            return Algo.create("duedate").createDataSetBuilder(rowMeta).build();
        }
        isListCal = true;
        //行转列操作
        List<String> sumGroupCols = new ArrayList<>(dynRow2ColGroupFileds);
        // countbilltype holds the hashed column key from nameTransSeri at this point. Summing
        // count per group fields plus key leaves at most one row per key for each group, which the
        // pivot relies on.
        sumGroupCols.add("countbilltype");
        DataSet resultDataSet = data.groupBy(sumGroupCols.toArray(new String[0])).sum("count").finish();
        // The following steps must keep this order. The pivot creates the per-type columns, and
        // the rate join adds the rate column that dealIsMergeData multiplies by. dealIsMergeData
        // fills the column lists and merge flags that dealSubTotalAndTotal reads.
        resultDataSet = dealRow2Col(resultDataSet);
        // 币别折算
        resultDataSet = dealExchgRateDataSet(resultDataSet, paramMap);
        //是否合并显示处理
        resultDataSet = dealIsMergeData(resultDataSet, paramMap);
        // 小计及总计字段计算
        return dealSubTotalAndTotal(resultDataSet);
    }


    /**
     * 汇总行处理
     * @param bizDs
     * @param paramMap
     * @return
     */
    @Override
    protected DataSet addSumRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        bizDs = bizDs.updateField("pid", "cast(pid as String)");
        // The first total block sums the unconverted fields in initTotalFields over detail rows
        // only (sumlevel = 0), with currency as the grouping field and tol_duedate as the caption
        // field.
        DataSet initTotalSet = this.addAllTotalDataSet(bizDs.copy().filter("sumlevel = 0"),
                initTotalFields, Collections.singletonList("currency"), "tol_duedate");
        // rowid and pid are cast to String to match bizDs (pid is cast above) so the union lines
        // up. sumlevel 1 marks these rows as totals.
        initTotalSet = initTotalSet.updateFields(new String[]{"rowid", "pid", "sumlevel"}, new String[]{"cast(rowid as String)", "cast(pid as String)", "1"});

        // The second block sums the converted fields in sumAmtFields and groups by statcurrency,
        // since converted amounts from different source currencies share that column. Both field
        // lists come from dealSubTotalAndTotal, so queryDataSet must have run before this.
        DataSet totalDateSet = this.addAllTotalDataSet(bizDs.copy().filter("sumlevel = 0"),
                sumAmtFields, Collections.singletonList("statcurrency"), "tol_duedate");
        totalDateSet = totalDateSet.updateFields(new String[]{"rowid", "pid", "sumlevel"}, new String[]{"cast(rowid as String)", "cast(pid as String)", "1"});
        // Result is the detail rows followed by the per-currency unconverted totals and then the
        // converted totals.
        return bizDs.union(initTotalSet).union(totalDateSet);
    }

    @Override
    protected boolean isNeedDimCurrency() {
        return false;
    }

    @Override
    protected boolean isNeedCurrencyUnit() {
        // Unit scaling is applied in addDynCal2Play from filter_currencyunit, so the base class is
        // told not to add its own.
        return false;
    }


    /**
     * 小计，总计要累加的字段集
     */
    private List<String> sumAmtFields;
    /**
     * 未折算汇率小计，总计要累加的字段集
     */
    private List<String> initTotalFields;

    /**
     * Null until dealSubTotalAndTotal has run. After that it holds the converted fields, ending
     * with transtotalamt.
     */
    @Override
    public List<String> subAmountFields() {
        //计算小计字段
        return sumAmtFields;
    }

    @Override
    public String subNameField() {
        // tol_duedate is a copy of duedate added at the end of dealIsMergeData and serves as the
        // caption field of subtotal and total rows.
        return "tol_duedate";
    }


    @Override
    public List<String> groupFields() {
        return Collections.singletonList("duedate");
    }

    @Override
    public List<String> orderByFields() {
        return Collections.singletonList("duedate");
    }

    /**
     * @apiNote 行转列处理
     * @param resultDataSet
     * @return
     */
    private DataSet dealRow2Col(DataSet resultDataSet) {
        // Distinct hashed bill type keys present in the grouped data; each one becomes a pivot
        // column.
        DataSet groupNameDs = resultDataSet.copy().groupBy(new String[]{"countbilltype"}).finish().select("countbilltype");
        List<String> dynColList = new ArrayList<>(100);
        for (Row groupNameD : groupNameDs) {
            dynColList.add(groupNameD.getString("countbilltype"));
        }
        StringBuilder sqlSb = new StringBuilder();
        // Example: with the default group fields and keys K1_lc and K2_cdm, the statement reads
        // "select duedate,bank,org,currency , sum(case when countbilltype='K1_lc' then count else
        // 0 end) as K1_lc,sum(...) as K2_cdm group by duedate,bank,org,currency order by duedate".
        sqlSb.append("select ").append(String.join(",", dynRow2ColGroupFileds) ).append(" , ")
                .append(buildSqlStr(dynColList, "countbilltype", "count")) .append(" group by ")
                .append(String.join(",",dynRow2ColGroupFileds)).append(" order by duedate");
        // Each output row is one combination of group fields, with 0 in the columns of bill types
        // it has no amount for.
        return resultDataSet.executeSql(sqlSb.toString());
    }

    /**
     * @apiNote 动态行转列查询，SQL构造方法
     * @param dynColList 动态行转列查询的维度列，例如时间、币别、资金组织
     * @param baseStr 需要转换的维度列
     * @param amtStr 需要做累计的字段
     * @return
     */
    private String buildSqlStr(List<String> dynColList, String baseStr, String amtStr) {
        StringBuilder sb = new StringBuilder();
        for (String dynCol : dynColList) {
            // Emits one conditional sum per key, so a row contributes its count only to the column
            // named after its own key.
            sb.append("sum(case when ").append(baseStr).append("='")
                    .append(dynCol).append("' then ").append(amtStr)
                    .append(" else 0 end) as ").append(dynCol).append(',');
        }
        // Drops the trailing comma. An empty dynColList makes this throw
        // StringIndexOutOfBoundsException, so callers pass at least one key.
        return sb.substring(0, sb.length() - 1);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // isListCal is false before queryDataSet finds data, so the dynamic column state is empty
        // then.
        if (!isListCal) {
            return columns;
        }
        // Publishes the key-to-name map before columns are built, so code outside this class can
        // resolve a hashed column key to its bill type name.
        putColAndName2Cache();
        for (AbstractReportColumn column : columns) {
            // Hides merged amount columns whose business is not merged or has no columns.
            setColIsHide((ReportColumn) column);
        }
        // Adds one amount column per dynamic key, in the order addDynCal2Play recorded them: each
        // original column directly followed by its _trans column.
        for (String colStr: dynamicColList) {
            ReportColumn cols = new ReportColumn();
            cols.setFieldKey(colStr);
            cols.setFieldType("amount");
            cols.setZeroShow(false);
            // The currency field, link and caption all depend on whether the key ends with _trans.
            setCurreny(cols, colStr);
            setHyperLink(cols, colStr);
            setCaption(cols, colStr);
            columns.add(cols);
        }
        return columns;
    }

    /**
     * 获取报表DataSet
     * @param paramMap
     * @return
     */
    private DataSet getDataSet(Map<String, Object> paramMap) {
        //业务类型
        String bizType = (String)paramMap.get("filter_biztype");
        // Only non-empty sources are collected, so the union below never contains an empty branch.
        List<DataSet> needUnionDataSets = new ArrayList<>();
        //查询应付票据
        if (bizType.contains(DebtsBizTypeEnum.CDM.getCode())) {
            // The builder names the entity-specific due date, bank, org and currency fields that
            // getParmComonFilter filters on.
            DebtsdueDataBuilder debtsBean = DebtsdueDataBuilder.getObjByDebtsType(DebtsBizTypeEnum.CDM.getCode());
            QFilter cdmFilter = getParmComonFilter(paramMap, debtsBean);
            // Every branch aliases the same six columns in the same order and appends the same
            // extension columns, so the final union lines up. The yyyy-MM-dd text makes string
            // order match date order for "order by duedate".
            String cdmFields = "TO_CHAR(draftbillexpiredate,'yyyy-MM-dd') as duedate,draweraccount.bank as bank," +
                    "company as org,currency as currency,draftbilltype.name as countbilltype,amount as count";
            cdmFields = addNewExtField2Select(cdmFields, debtsBean);
            DataSet cdmSrcDataSet = QueryServiceHelper.queryDataSet("cdm_payablebill", "cdm_payablebill",
                    cdmFields, cdmFilter.toArray(), null );
            // A branch is skipped entirely when its query returns no rows, so its bill types never
            // reach the name maps or the pivot.
            if (!cdmSrcDataSet.isEmpty()) {
                DataSet dataSet = nameTransSeri(cdmSrcDataSet, DebtsBizTypeEnum.CDM.getCode());
                needUnionDataSets.add(dataSet);
            }
        }
        //查询信用证
        if (bizType.contains(DebtsBizTypeEnum.LC.getCode())) {
            DebtsdueDataBuilder debtsBean = DebtsdueDataBuilder.getObjByDebtsType(DebtsBizTypeEnum.LC.getCode());
            QFilter lcFilter = getParmComonFilter(paramMap, debtsBean);
            String lcFields = "TO_CHAR(endpaydate,'yyyy-MM-dd') as duedate,lettercredit.bank as bank,org,"
                    + "arrivalcurrency as currency,credittype.name as countbilltype,todoamount as count";
            lcFields = addNewExtField2Select(lcFields, debtsBean);
            DataSet lcSrcDataSet = QueryServiceHelper.queryDataSet("lc_arrival", "lc_arrival",
                    lcFields, lcFilter.toArray(), null);
            if (!lcSrcDataSet.isEmpty()) {
                DataSet dataSet = nameTransSeri(lcSrcDataSet, DebtsBizTypeEnum.LC.getCode());
                ORM.create().toPlainDynamicObjectCollection(dataSet.copy());
                needUnionDataSets.add(dataSet);
            }
        }
        //查询融资-还款
        if (bizType.contains(DebtsBizTypeEnum.CFM.getCode())) {
            // A financing selection yields two sources, repayment and interest, each with its own
            // builder and business suffix.
            DebtsdueDataBuilder debtsBean = DebtsdueDataBuilder.getObjByDebtsType(DebtsBizTypeEnum.CFMREPAY.getCode());
            QFilter cfmRepayFilter = getParmComonFilter(paramMap, debtsBean);
            String cfmRepayFileds = "TO_CHAR(repayplan_entry.exrepaymentdate,'yyyy-MM-dd') as duedate,"
                    + "creditor as bank,org,currency,finproduct.name as countbilltype,repayplan_entry.enotrepayamount as count";
            cfmRepayFileds = addNewExtField2Select(cfmRepayFileds, debtsBean);
            DataSet cfmRepayScrDataSet = QueryServiceHelper.queryDataSet("cfm_loanbill_repay", "cfm_loanbill",
                    cfmRepayFileds, cfmRepayFilter.toArray(), null );
            if (!cfmRepayScrDataSet.isEmpty()) {
                DataSet repayDataSet = nameTransSeri(cfmRepayScrDataSet, DebtsBizTypeEnum.CFMREPAY.getCode());
                ORM.create().toPlainDynamicObjectCollection(repayDataSet.copy());
                needUnionDataSets.add(repayDataSet);
            }
            //查询融资-付息
            DebtsdueDataBuilder debtsInstBean = DebtsdueDataBuilder.getObjByDebtsType(DebtsBizTypeEnum.CFMINST.getCode());
            QFilter cfmInstFilter = getParmComonFilter(paramMap, debtsInstBean);
            String cfmInstFileds = "TO_CHAR(interest_entry.interesdate,'yyyy-MM-dd') as duedate,"
                    + "creditor as bank,org,currency,finproduct.name as countbilltype,interest_entry.interestcalamount as count";
            cfmInstFileds = addNewExtField2Select(cfmInstFileds, debtsBean);
            DataSet cfmInstScrDataSet = QueryServiceHelper.queryDataSet("cfm_loanbill_inst", "cfm_loanbill",
                    cfmInstFileds, cfmInstFilter.toArray(), null );
            if (!cfmInstScrDataSet.isEmpty()) {
                DataSet instDataSet = nameTransSeri(cfmInstScrDataSet, DebtsBizTypeEnum.CFMINST.getCode());
                ORM.create().toPlainDynamicObjectCollection(instDataSet.copy());
                needUnionDataSets.add(instDataSet);
            }
        }
        //查询债券
        if (bizType.contains(DebtsBizTypeEnum.BOND.getCode())) {
            //查询债券-还款
            DebtsdueDataBuilder debtsBean = DebtsdueDataBuilder.getObjByDebtsType(DebtsBizTypeEnum.BONDREPAY.getCode());
            QFilter bondRepayFilter = getParmComonFilter(paramMap, debtsBean);
            String bondRepayFileds = "TO_CHAR(repayplan_entry.exrepaymentdate,'yyyy-MM-dd') as duedate,"
                    + "accountbank.bank as bank,org,currency,finproduct.name as countbilltype,repayplan_entry.enotrepayamount as count";
            bondRepayFileds = addNewExtField2Select(bondRepayFileds, debtsBean);
            DataSet bondRepayScrDataSet = QueryServiceHelper.queryDataSet("cfm_loanbill_bond_repay", "cfm_loanbill_bond",
                    bondRepayFileds, bondRepayFilter.toArray(), null );
            if (!bondRepayScrDataSet.isEmpty()) {
                DataSet repayDataSet = nameTransSeri(bondRepayScrDataSet, DebtsBizTypeEnum.BONDREPAY.getCode());
                ORM.create().toPlainDynamicObjectCollection(repayDataSet.copy());
                needUnionDataSets.add(repayDataSet);
            }

            //查询债券-付息
            DebtsdueDataBuilder debtsInstBean = DebtsdueDataBuilder.getObjByDebtsType(DebtsBizTypeEnum.BONDINST.getCode());
            QFilter bondInstFilter = getParmComonFilter(paramMap, debtsInstBean);
            String bondInstFileds = "TO_CHAR(interest_entry.interesdate,'yyyy-MM-dd') as duedate,"
                    + "accountbank.bank as bank,org,currency,finproduct.name as countbilltype,interest_entry.interestcalamount as count";
            bondInstFileds = addNewExtField2Select(bondInstFileds, debtsBean);
            DataSet bondInstScrDataSet = QueryServiceHelper.queryDataSet("cfm_loanbill_bond_inst", "cfm_loanbill_bond",
                    bondInstFileds, bondInstFilter.toArray(), null );
            if (!bondInstScrDataSet.isEmpty()) {
                DataSet dataSet = nameTransSeri(bondInstScrDataSet, DebtsBizTypeEnum.BONDINST.getCode());
                ORM.create().toPlainDynamicObjectCollection(dataSet.copy());
                needUnionDataSets.add(dataSet);
            }
        }
        // Returns null when no source had rows; otherwise the sources are unioned in branch order:
        // payable bills, letters of credit, financing repayment, financing interest, bond
        // repayment, bond interest.
        DataSet unionDataSet = null;
        if (!needUnionDataSets.isEmpty()) {
            unionDataSet = needUnionDataSets.get(0);
            for (int i = 1; i < needUnionDataSets.size(); i++) {
                unionDataSet = unionDataSet.union(needUnionDataSets.get(i));
            }
        }
        return unionDataSet;
    }

    /**
     * 各类型业务组装过滤条件
     * @param paramMap 查询参数
     * @param debtsObj 各类型业务对象
     * @return
     */
    private QFilter getParmComonFilter(Map<String, Object> paramMap, DebtsdueDataBuilder debtsObj) {
        // Only rows with billstatus C are reported, within the date range built on this business's
        // due date field.
        QFilter comFilter = new QFilter("billstatus","=", "C");
        comFilter.and(transDateFilter(paramMap, debtsObj.getDuedate()));
        DynamicObjectCollection banks = (DynamicObjectCollection) paramMap.get("filter_bank");
        // With banks chosen, rows must use one of them; otherwise bank > 0 still drops rows whose
        // bank field is unset.
        if (banks != null && banks.size() > 0) {
            List<Object> bankIds = banks.stream()
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
            comFilter.and(debtsObj.getBank(),"in",bankIds);
        } else {
            comFilter.and(debtsObj.getBank(), ">", 0);
        }
        //资金组织
        DynamicObjectCollection orgs = (DynamicObjectCollection) paramMap.get("filter_org");
        if (orgs != null && orgs.size() > 0) {
            List<Object> orgIds = orgs.stream()
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
            comFilter.and(debtsObj.getOrg(), "in", orgIds);
        } else {
            // Without an org selection, the org list is taken from the AuthorizedBankOrg entry of
            // paramMap, which transQueryParam is expected to supply.
            List<Long> authorizedBankOrgIds = (List<Long>) paramMap.get("AuthorizedBankOrg");
            comFilter.and(debtsObj.getOrg(), "in", authorizedBankOrgIds);
        }
        // Drops rows without a currency, which the rate join and the currency columns need.
        comFilter.and(debtsObj.getCurrency(), ">", 0);
        //合约类型和合约品种
        DebtsReportHelper.setBizBillFilter(comFilter, debtsObj, getBillGroupTypes(paramMap), false);
        return comFilter;
    }

    /**
     * 根据一级业务类型获取二级业务类型
     * @param paramMap 查询参数
     * @return
     */
    private static Map<String, DynamicObjectCollection> getBillGroupTypes(Map<String, Object> paramMap) {
        // Keys are the business prefixes cdm, lc, cfm and bond. A value is null when its filter is
        // absent from paramMap.
        Map<String, DynamicObjectCollection> typedatas = new HashMap<>();
        //票据类型
        typedatas.put("cdm", (DynamicObjectCollection)paramMap.get("filter_cdmbilltype"));
        //信用证类型
        typedatas.put("lc", (DynamicObjectCollection)paramMap.get("filter_lcbilltype"));
        //融资品种
        typedatas.put("cfm", (DynamicObjectCollection)paramMap.get("filter_financingvarieties"));
        //债券品种
        typedatas.put("bond", (DynamicObjectCollection)paramMap.get("filter_bondvarieties"));
        return typedatas;
    }

    /**
     * 日期范围转化为过滤条件
     * @param paramMap
     * @param dateField
     * @return
     */
    private QFilter transDateFilter(Map<String, Object> paramMap, String dateField) {
        String bizDateRanges = (String)paramMap.get("filter_bizdateranges");
        QFilter dateFilter;
        // thisday bounds the field with DateUtils.getDataFormat of the current date, passing true
        // for the lower and false for the upper bound.
        if ("thisday".equals(bizDateRanges)) {
            dateFilter = new QFilter(dateField, ">=",
                    DateUtils.getDataFormat(new Date(), true))
                    .and(dateField, "<=",
                            DateUtils.getDataFormat(new Date(), false));
        } else {
            // The start date is used as given, and the end bound is added only when an end date
            // exists, so the range can be open-ended.
            Date bizDateStartDate = (Date) paramMap.get("bizdateranges_startdate");
            dateFilter = new QFilter(dateField, ">=", bizDateStartDate);
            Date bizDateEndDate = (Date)paramMap.get("bizdateranges_enddate");
            if (EmptyUtil.isNoEmpty(bizDateEndDate)){
                dateFilter.and(new QFilter(dateField, "<=",
                        DateUtils.getDataFormat(bizDateEndDate, false)));
            }
        }
        return dateFilter;
    }

    /**
     * 折算汇率方法，按币别关联折算汇率列rate
     * @param sourceDataSet
     * @param paramMap
     * @return
     */
    private DataSet dealExchgRateDataSet(DataSet sourceDataSet, Map<String, Object> paramMap) {

        DynamicObject transCurrency = (DynamicObject)paramMap.get("filter_statcurrency");
        Date startDate = (Date)paramMap.get("bizdateranges_startdate");
        // Unboxing means filter_loginorg must be present in paramMap, or this line throws
        // NullPointerException.
        long loginOrgId = (Long)paramMap.get("filter_loginorg");
        // Field names and currencies are read from copies so sourceDataSet itself stays available
        // for the join.
        String[] fieldNames = sourceDataSet.copy().getRowMeta().getFieldNames();
        List<Long> currencyIdList = new ArrayList<>(10);
        // Collects one currency id per row, duplicates included.
        sourceDataSet.copy().iterator().forEachRemaining(row -> {
            currencyIdList.add(row.getLong("currency"));
        });
        // Fetches rates from each listed currency to the chosen statistics currency, for the login
        // org and the range start date.
        DataSet exchRateDS = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList,
                transCurrency.getLong("id"), loginOrgId, startDate, true);
        // Keeps every original column and appends rate, matching rows on the source currency
        // against tarcurrency.
        return sourceDataSet.join(exchRateDS).on("currency", "tarcurrency")
                .select(fieldNames, new String[]{"rate"})
                .finish();
    }

    /**
     * 分组汇总字段计算
     * @param afterMergeData
     * @return
     */
    private DataSet dealSubTotalAndTotal(DataSet afterMergeData) {
        //合计字段
        sumAmtFields = new ArrayList<>(10);
        // Business order here sets the order of terms in transtotalamt and of fields in the
        // subtotal list.
        addSubTotalCal(sumAmtFields, cdmDynCols, isCdmMerge, "transcdmamt");
        addSubTotalCal(sumAmtFields, lcDynCols, isLcMerge, "translcamt");
        addSubTotalCal(sumAmtFields, cfmRepayDynCols, isCfmRepayMerge, "transcfmrepayamt");
        addSubTotalCal(sumAmtFields, bondRepayDynCols, isBondRepayMerge, "transbondrepayamt");
        addSubTotalCal(sumAmtFields, cfmInstDynCols, isCfmInstMerge, "transcfminstamt");
        addSubTotalCal(sumAmtFields, bondInstDynCols, isBondInstMerge, "transbondinstamt");

        //折算前总计sql
        initTotalFields = new ArrayList<>(sumAmtFields.size());
        // Derives the unconverted name of each converted field. Example: transcdmamt becomes
        // cdmamt and K_lc_trans becomes K_lc, so initTotalFields lists the same amounts before
        // conversion.
        for (String sumAmtField : sumAmtFields) {
            if (sumAmtField.endsWith("_trans")) {
                initTotalFields.add(sumAmtField.replace("_trans", ""));
                continue;
            }
            if (sumAmtField.startsWith("trans")) {
                initTotalFields.add(sumAmtField.replace("trans", ""));
                continue;
            }
            initTotalFields.add(sumAmtField);
        }
        // Example: with fields transcdmamt and K_lc_trans, transtotalamt is transcdmamt+K_lc_trans
        // and inittotalamt is cdmamt+K_lc.
        DataSet totalDataSet = afterMergeData
                .addField(String.join("+", sumAmtFields), "transtotalamt")
                .addField(String.join("+", initTotalFields), "inittotalamt");
        // The total names are appended only after building both expressions, so a total never adds
        // itself, yet subtotals and grand totals still cover it.
        sumAmtFields.add("transtotalamt");
        initTotalFields.add("inittotalamt");

        return totalDataSet;
    }


    /**
     * A business with no pivot columns adds nothing. A merged one adds only its trans-prefixed
     * merged field, and an unmerged one adds each column's _trans field.
     */
    private void addSubTotalCal(List<String> sumAmtFields, List<String> dynCols, boolean isMerge, String subTolFiled) {
        if (EmptyUtil.isNoEmpty(dynCols)){
            if (isMerge) {
                sumAmtFields.add(subTolFiled);
            } else {
                sumAmtFields.addAll(dynCols.stream().map(col -> col + "_trans")
                        .collect(Collectors.toList()));
            }
        }
    }

    /**
     * 处理是否合并数据
     * @param transDataSet 币别折算后的数据集
     * @param paramMap
     * @return
     */
    private DataSet dealIsMergeData(DataSet transDataSet, Map<String, Object> paramMap) {

        // These casts return null for absent parameters, and passing null into the boolean
        // parameter of addDynCal2Play would throw NullPointerException.
        isCdmMerge = (Boolean) paramMap.get("filter_iscdmmerge");
        isLcMerge = (Boolean) paramMap.get("filter_islcmerge");
        isCfmRepayMerge = (Boolean) paramMap.get("filter_iscfmrepaymerge");
        isCfmInstMerge = (Boolean) paramMap.get("filter_iscfminstmerge");
        isBondRepayMerge = (Boolean) paramMap.get("filter_isbondrepaymerge");
        isBondInstMerge = (Boolean) paramMap.get("filter_isbondinstmerge");

        //结果字段集处理
        RowMeta rowMetas = transDataSet.copy().getRowMeta();
        String[] fieldNames = rowMetas.getFieldNames();
        // Sorts each pivot column by the business suffix nameTransSeri appended. Group fields and
        // rate match no suffix and are left out.
        for (String colName : fieldNames) {
            if (colName.endsWith("_cdm")) {
                cdmDynCols.add(colName);
            } else if (colName.endsWith("_lc")) {
                lcDynCols.add(colName);
            } else if (colName.endsWith("_cfmrepay")) {
                cfmRepayDynCols.add(colName);
            } else if (colName.endsWith("_cfminst")) {
                cfmInstDynCols.add(colName);
            } else if (colName.endsWith("_bondrepay")) {
                bondRepayDynCols.add(colName);
            } else if (colName.endsWith("_bondinst")) {
                bondInstDynCols.add(colName);
            }
        }
        // Unit divisor text from DebtsReportHelper, spliced into every amount expression below.
        String unit = DebtsReportHelper.getUnit((String)paramMap.get("filter_currencyunit"));
        // Each call builds on the previous dataset, so all six businesses' columns accumulate into
        // one result.
        DataSet cdmDataSet = addDynCal2Play(transDataSet, isCdmMerge, cdmDynCols, "cdmamt", unit);
        DataSet lcDataSet = addDynCal2Play(cdmDataSet, isLcMerge, lcDynCols, "lcamt", unit);
        DataSet cfmrepayDataSet = addDynCal2Play(lcDataSet, isCfmRepayMerge, cfmRepayDynCols, "cfmrepayamt", unit);
        DataSet bondRepayDataSet = addDynCal2Play(cfmrepayDataSet, isBondRepayMerge, bondRepayDynCols, "bondrepayamt", unit);
        DataSet cfmInstDataSet = addDynCal2Play(bondRepayDataSet, isCfmInstMerge, cfmInstDynCols, "cfminstamt", unit);
        DataSet bondinstDataSet = addDynCal2Play(cfmInstDataSet, isBondInstMerge, bondInstDynCols, "bondinstamt", unit);
        // Copies duedate into tol_duedate, the caption field named by subNameField.
        return bondinstDataSet.addField("duedate","tol_duedate");
    }

    /**
     * 行转列后的数据，依据是否合并，进行处理
     * @param transDataSet 行转列数据集
     * @param isNeedMerge 是否合并显示
     * @param dynCols 对应实体的动态行
     * @param showField  合并显示字段
     * @param unit 字段单位转换
     * @return
     */
    private DataSet addDynCal2Play(DataSet transDataSet, boolean isNeedMerge, List<String> dynCols,
                                   String showField, String unit) {
        // Businesses with no columns pass the dataset through unchanged.
        if (EmptyUtil.isNoEmpty(dynCols)) {
            if (isNeedMerge) {
                // Merged case: showField is the unit-scaled sum of the business's columns, and
                // trans plus showField is that sum times rate. The per-type columns stay in the
                // data but are never listed in dynamicColList, so no separate column is shown for
                // them.
                String colExpr = genDynSumSqlAndUnit(dynCols, unit);
                return transDataSet.addField(colExpr, showField)
                        .addField(String.format("(%s)*rate", colExpr), "trans" + showField);
            }
            for (String dynCol: dynCols) {
                dynamicColList.add(dynCol);
                dynamicColList.add(dynCol + "_trans");
                // The column is divided by the unit first, so the _trans column added next is
                // computed from the scaled value. Example with unit U: amount A becomes A/U and
                // its _trans becomes (A/U)*rate.
                transDataSet = transDataSet.updateField(dynCol, String.format("%s/%s", dynCol, unit));
                transDataSet = transDataSet.addField(String.format("%s*rate", dynCol), dynCol + "_trans");
            }
        }

        return transDataSet;
    }

    /**
     * 拼接动态列字段集(是否合并时使用，合并字段显示已有的字段集)
     * @param dynCols 字段集
     * @param unit 字段单位转化
     * @return
     */
    private String genDynSumSqlAndUnit(List<String> dynCols, String unit) {
        // Example: columns K1_cfminst and K2_cfminst with unit U give "K1_cfminst/U+K2_cfminst/U"
        // once the trailing plus sign is removed.
        StringBuilder sumb = new StringBuilder();
        for (String dynCol : dynCols) {
            sumb.append(dynCol).append(String.format("/%s", unit)).append('+');
        }
        return sumb.substring(0, sumb.length() - 1);
    }

    /**
     * 名称转字段key
     * @param union
     * @return
     */
    private DataSet nameTransSeri(DataSet union, String subfix) {
        // Empty input is returned as is, without touching the maps.
        if (union.isEmpty()) {
            return union;
        }
        // Iterates a copy so union can still be mapped below.
        Iterator<Row> billtypeIter = union.copy().iterator();
        while (billtypeIter.hasNext()) {
            Row row = billtypeIter.next();
            // The key hashes "p_" plus the name, then appends the business suffix. The same name
            // from two businesses therefore gets two different keys, yet the name map keeps only
            // the last key written for it.
            String billtype =  "p_" + row.getString("countbilltype");
            String billtypeHash = sha256Hex(billtype) + "_" + subfix;
            billtypeNameToKeyMap.put(billtype, billtypeHash);
            billtypeKeyToNameMap.put(billtypeHash, billtype);
        }
        RowMeta rowMetas = union.getRowMeta();
        // Rewrites countbilltype in every row to its hashed key and copies all other fields
        // unchanged, keeping the original row meta.
        union = union.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>();
                for (String fieldName: rowMetas.getFieldNames()) {
                    if ("countbilltype".equals(fieldName)) {
                        // Uses the same "p_" prefix as the key built above, so each name finds its
                        // entry.
                        rowInfo.add(billtypeNameToKeyMap.get("p_" + row.get("countbilltype")));
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }
            @Override
            public RowMeta getResultRowMeta() {
                return rowMetas;
            }
        });
        return union;
    }

    private static String sha256Hex(String value) {
        try {
            // A null value is hashed as zero bytes.
            byte[] valueBytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(valueBytes);
            byte[] digest = messageDigest.digest();
            //SHA-256摘要转为大写十六进制字符串
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two uppercase hex digits, so a successful digest yields 64
                // characters.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any exception yields an empty string instead of propagating.
            return "";
        }
    }

    /**
     * 动态列放入缓存
     */
    private void putColAndName2Cache() {
        // Caches only when dynamic columns exist and names were mapped.
        if (EmptyUtil.isNoEmpty(dynamicColList) && EmptyUtil.isNoEmpty(billtypeKeyToNameMap)) {
            IAppCache iAppCache = TmcAppCache.get("mon", "mon_debtsdue", "countbilltype");
            iAppCache.put("mon_debtsdue_countbilltype", billtypeKeyToNameMap);
        }
    }

    /**
     * 设置是否合并显示，是否隐藏
     * @param column
     */
    private void setColIsHide(ReportColumn column) {
        String fieldKey = column.getFieldKey();
        // The original-currency and converted merged columns of each business share one rule: both
        // are hidden unless that business is merged and has pivot columns.
        switch (fieldKey) {
            case "cdmamt" :
            case "transcdmamt" :
                if (!isCdmMerge || EmptyUtil.isEmpty(cdmDynCols)) {
                    column.setHide(true);
                }
                break;
            case "lcamt" :
            case "translcamt" :
                if (!isLcMerge || EmptyUtil.isEmpty(lcDynCols)) {
                    column.setHide(true);
                }
                break;
            case "cfmrepayamt" :
            case "transcfmrepayamt" :
                if (!isCfmRepayMerge || EmptyUtil.isEmpty(cfmRepayDynCols)) {
                    column.setHide(true);

                }
                break;
            case "bondrepayamt" :
            case "transbondrepayamt":
                if (!isBondRepayMerge || EmptyUtil.isEmpty(bondRepayDynCols)) {
                    column.setHide(true);
                }
                break;
            case "cfminstamt" :
            case "transcfminstamt":
                if (!isCfmInstMerge || EmptyUtil.isEmpty(cfmInstDynCols)) {
                    column.setHide(true);
                }
                break;
            case "bondinstamt" :
            case "transbondinstamt":
                if (!isBondInstMerge || EmptyUtil.isEmpty(bondInstDynCols)) {
                    column.setHide(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置动态列币别字段
     * @param cols
     * @param col
     */
    private void setCurreny(ReportColumn cols, String col) {
        // Converted columns use the statcurrency field for their currency, and original columns
        // use the row's own currency.
        if (col.endsWith("_trans")) {
            cols.setCurrencyField("statcurrency");
        } else {
            cols.setCurrencyField("currency");
        }
    }

    /**
     * 原币列需支持穿透
     * @param cols
     * @param col
     */
    private void setHyperLink(ReportColumn cols, String col){
        // Only original-currency columns get a hyperlink.
        if (!col.endsWith("_trans")) {
            cols.setHyperlink(true);
        }
    }

    /**
     * 设置列名
     * @param cols
     * @param col
     */
    private void setCaption(ReportColumn cols, String col) {
        if (col.endsWith("_trans")) {
            // Removing the six characters of "_trans" gives the pivot key, whose map entry is the
            // "p_" name; substring(2) below drops that prefix for the caption.
            String resStr = col.substring(0, col.length() - 6);
            String colName = billtypeKeyToNameMap.get(resStr);
            // Both branches produce the same converted-currency caption.
            if (col.endsWith("inst_trans")) {
                cols.setCaption(new LocaleString(String.format(ResManager.loadKDString("%s(折算币)",
                        "DebtsdueSumDataListPlugin_2", "tmc-mon-report"), new LocaleString(colName.substring(2)))));
            } else {
                cols.setCaption(new LocaleString(String.format(ResManager.loadKDString("%s(折算币)",
                        "DebtsdueSumDataListPlugin_2", "tmc-mon-report"), new LocaleString(colName.substring(2)))));
            }
        } else {
            String colName = billtypeKeyToNameMap.get(col);
            // Keys ending in inst come from the _cfminst and _bondinst suffixes and get the
            // interest caption; every other key gets the plain original-currency caption.
            if (col.endsWith("inst")) {
                cols.setCaption(new LocaleString(String.format(ResManager.loadKDString("%s(利息原币)",
                        "DebtsdueSumDataListPlugin_3", "tmc-mon-report"), new LocaleString(colName.substring(2)))));
            } else {
                cols.setCaption(new LocaleString(String.format(ResManager.loadKDString("%s(原币)",
                        "DebtsdueSumDataListPlugin_4", "tmc-mon-report"), new LocaleString(colName.substring(2)))));
            }
        }
    }


    private void addExtendedColumnKeys (ReportQueryParam param) {
        // 获取扩展新字段
        String newGroupCols = (String) param.getCustomParam().get("newgroup_columnkeys");
        String oldFiledStrs = String.join(",", dynRow2ColGroupFileds);
        // Nothing changes when the parameter is empty or equals the current group fields joined by
        // commas.
        if (EmptyUtil.isNoEmpty(newGroupCols) && !newGroupCols.equals(oldFiledStrs)) {
            // Only keys not already among the group fields become extension columns. Example:
            // "duedate,bank,org,currency,abc_ek" adds abc_ek to extendCols.
            for (String newFiled : newGroupCols.split(",")) {
                if (!dynRow2ColGroupFileds.contains(newFiled)) {
                    extendCols.add(newFiled);
                }
            }
            // The parameter's key list then replaces the group fields, so the pivot groups by the
            // extension columns too.
            dynRow2ColGroupFileds = Arrays.stream(newGroupCols.split(",")).collect(Collectors.toList());
        }
    }


    private String addNewExtField2Select(String selectFileds, DebtsdueDataBuilder debtsBean) {
        // With no extension columns the select list is returned unchanged.
        if (EmptyUtil.isNoEmpty(extendCols)) {
            StringBuilder sb = new StringBuilder(selectFileds);
            for (String extendCol: extendCols) {
                // Strips the last three characters to get the entity field. Example: abc_ek
                // selects abc and aliases it back to abc_ek, so every branch exposes the same
                // column name for the union.
                String subExtendCol = extendCol.substring(0, extendCol.length() - 3);
                // validColIsExist throws for an unknown field, so the field is either appended or
                // the query stops.
                if (validColIsExist(subExtendCol, debtsBean)) {
                    sb.append(',').append(subExtendCol).append(" as ").append(extendCol);
                }
            }
            return sb.toString();
        }
        return selectFileds;

    }

    /**
     * 获取实体属性，验证字段是否存在
     * @param subExtendCol 新筛选字段
     * @param debtsBean 业务对象 build。对应业务对象getEntiyName
     * @return
     */
    private boolean validColIsExist(String subExtendCol, DebtsdueDataBuilder debtsBean) {
        // Builds an empty object of the builder's entity to read its property names.
        DynamicObject bizBill = TmcDataServiceHelper.newDynamicObject(debtsBean.getEntiy());
        boolean isExist = bizBill.getDynamicObjectType().getProperties().containsKey(subExtendCol);
        if (!isExist) {
            // Throws instead of returning false, naming the entity and the field key with its _ek
            // suffix, so this method only ever returns true.
            throw new KDBizException(String.format(ResManager.loadKDString("查询被终止,实体[%1$s]不存在%2$s标识",
                    "DebtsdueDataBuilder_04", "tmc-lc-report"), debtsBean.getEntiyName(), subExtendCol + "_ek"));
        }
        return isExist;
    }
}
