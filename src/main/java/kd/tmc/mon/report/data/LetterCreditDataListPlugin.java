/*
 * Builds a letter-of-credit balance report from audited arrival bills (lc_arrival) whose arrival
 * status is confirmed or paid, measured at an optional base date and at a cutoff date. For each
 * bill, getArrivalDs nets in the paid amounts of its payment entries. The amounts are converted to
 * one target currency and grouped by organization, bank or currency. They are then shaped into
 * tree or flat rows with subtotals, grand totals, share-of-total rates and a base-to-end change
 * rate. query drives the flow: queryLetterDataSet picks a grouping and a shaping path by
 * filter_statdim, and reDealResultDataSet turns rates into text and drops summary levels. query
 * must store filter_statdim and filter_showttype in the shared custom parameters first, because
 * dealDataSetByOrg and isNeedOrgTree read them back from there.
 */
package kd.tmc.mon.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.report.helper.FinReportHelper;
import kd.tmc.mon.report.helper.MonReportHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>信用证余额统计表</p>
 */
public class LetterCreditDataListPlugin extends AbstractTmcTreeReportDataPlugin {
    /**
     * Header columns plus entry-level paid amount and operation type; because entry fields are
     * selected, one bill can come back as several rows, which getArrivalDs collapses again with
     * GROUPBY_FIELDS.
     */
    private static final String ARRIVAL_FIELDS="id, org, org.name orgname, currency, arrivalamount, arrivalcurrency, lettercredit.bank bank,  entrys.arrpayamount arrpayamount, entrys.operatetype operatetype";
    /**
     * Header-only columns; grouping on them reduces per-entry rows to one row per bill.
     */
    private static final String GROUPBY_FIELDS="id, org, orgname, currency, arrivalamount, arrivalcurrency, bank";
    /**
     * Total amounts renamed with a leading t so that converfield can refer to them as t plus the
     * row field after a join on currency.
     */
    private static final String TOTAL_FIELDS="currency, basearrivalamt tbasearrivalamt, endarrivalamt tendarrivalamt,basearrpayamt tbasearrpayamt, endarrpayamt tendarrpayamt";
    private static final String ROWID = "rowid";
    /**
     * Key under which query stores the organization ids; getQFilter and getDataSetByOrgView read
     * it back.
     */
    private static final String ORGIDS = "ORGIDS";
    private static final String ORGNAME = "orgname";

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        // Yields null; in this class the report data is produced by query, which does not call
        // this method.
        return null;
    }

    @Override
    public DataSet query(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        // 用户选择的统计维度与展示方式
        getQueryParam().getCustomParam().put("filter_statdim", paramMap.get("filter_statdim"));
        // Stored in the shared custom parameters because dealDataSetByOrg and isNeedOrgTree read
        // these values from there, not from paramMap.
        getQueryParam().getCustomParam().put("filter_showttype", paramMap.get("filter_showttype"));
        // Custom parameters are copied after the filter values, so a custom key with the same name
        // replaces the filter value.
        paramMap.putAll(queryParam.getCustomParam());
        // Must be set before queryLetterDataSet, since the bill filter and the org tree both read
        // the id list from paramMap.
        paramMap.put(ORGIDS, getQueryOrgIds(queryParam));
        DataSet dataSet = queryLetterDataSet(paramMap);
        // An unknown statistic dimension leaves the result null, and no matching bills gives an
        // empty set; both return an empty report without rate formatting.
        if(dataSet==null || dataSet.isEmpty()){
            return MonReportHelper.createEmptyDs();
        }
        dataSet = reDealResultDataSet(dataSet, queryParam);
        return dataSet;
    }

    @Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        // Rates become two-decimal strings here, so every later step works on text rate columns.
        DataSet resultSet = convertTotalRate(dataSet);
        Map<String, Object> paramMap = transQueryParam(queryParam);
        Boolean isShowTotal = (Boolean) paramMap.get("filter_isshowtotal");
        String statDim = (String) paramMap.get("filter_statdim");
        // With totals shown every row is kept; otherwise the org dimension drops sumlevel 1 and 2
        // rows and the other dimensions drop only sumlevel 2 rows.
        if (isShowTotal) {
            return resultSet;
        } else if ("org".equals(statDim)) {
            return resultSet.filter("sumlevel != 1 and sumlevel != 2");
        } else {
            return resultSet.filter("sumlevel != 2");
        }
    }

    // 查询基础DS
    private DataSet queryLetterDataSet(Map<String, Object> paramMap){
        // 基期到账单
        DataSet baseArrivalDs = getArrivalDs(paramMap, true);
        // 期末到账单
        DataSet endArrivalDs = getArrivalDs(paramMap, false);
        // Every amount is converted into this currency, and it is also written into each row's
        // currency column.
        Long tarCurrencyId = (Long) paramMap.get("filter_statcurrency");
        String statDim = (String) paramMap.get("filter_statdim");
        DataSet resultDs = null;
        // Each branch first builds one row per key with base and end amounts, then shapes it; any
        // other value leaves resultDs null.
        switch (statDim){
            case "org":
                // 1. 按组织求和
                DataSet dsFromGroup = getDsByStatDimOrg(baseArrivalDs, endArrivalDs, paramMap);
                resultDs = dealDataSetByOrg(dsFromGroup, paramMap, tarCurrencyId);
                break;
            case "bank":
                // 2. 按银行求和
                dsFromGroup = getDsByStatDimBank(baseArrivalDs, endArrivalDs, paramMap);
                resultDs = dealDataSetByBank(dsFromGroup, tarCurrencyId);
                break;
            case "currency":
                // 3. 按币别求和
                dsFromGroup = getDsByStatDimCurrency(baseArrivalDs, endArrivalDs, paramMap);
                // By-currency rows are labeled with names from bd_currency and listed flat, with
                // no tree roll-up.
                resultDs = getDataSet(dsFromGroup, tarCurrencyId, "currency", "bd_currency");
                break;
            default:
                break;
        }
        return resultDs;
    }

    /**
     * A "step" show type builds the organization hierarchy with roll-ups; any other show type
     * lists the organizations flat, named from bos_org.
     */
    private DataSet dealDataSetByOrg(DataSet dataSet, Map<String, Object> paramMap, long tarCurrencyId){
        String showType = (String) getQueryParam().getCustomParam().get("filter_showttype");
        if("step".equals(showType)){
            dataSet = getDataSetByOrgView(dataSet, paramMap, tarCurrencyId);
        }else{
            dataSet = getDataSet(dataSet, tarCurrencyId, "org", "bos_org");
        }
        return dataSet;
    }

    /**
     * Builds the org tree from the chosen org view, limited to the queried org ids, and hangs each
     * org's amounts on its node.
     */
    private DataSet getDataSetByOrgView(DataSet dataSet, Map<String, Object> paramMap, long tarCurrencyId){
        String queryWay = (String) paramMap.get("filter_queryway");
        List<Long> orgIds = (List<Long>) paramMap.get(ORGIDS);
        DataSet orgDataSet;
        // The ORG query way uses a fixed view id; otherwise the id of the org view chosen in the
        // filter is used.
        if(ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay)){
            orgDataSet = TmcOrgDataHelper.getOrgDateSet(8L).filter("orgid in (" + StringUtils.join(orgIds, ",") + ")");
        }else{
            DynamicObject orgView = (DynamicObject) paramMap.get("filter_orgview");
            orgDataSet = TmcOrgDataHelper.getOrgDateSet(orgView.getLong("id")).filter("orgid in (" + StringUtils.join(orgIds, ",") + ")");
        }
        // Self left join of the tree on pid = rowid; a row whose rowidc stays null has a parent
        // outside the selected orgs.
        DataSet tempDs = orgDataSet.copy().leftJoin(orgDataSet.copy().select(new String[]{"pid pidc", "rowid rowidc"}))
                .on("pid", "rowidc")
                .select(new String[]{"pid", "rowidc"}).finish();
        List<Long> pidList = new ArrayList<>(10);
        tempDs.iterator().forEachRemaining(row -> {
            if(row.getLong("rowidc") == null){
                pidList.add(row.getLong("pid"));
            }
        });
        // Such orphaned nodes become roots: pid 0 and level 1. Example: if B (parent A) and C
        // (parent B) are selected but A is not, B gets pid 0 and level 1, and C stays under B.
        String pidStr = "case when pid in (" + StringUtils.join(pidList, ",") + ") then 0 else pid end";
        String levelStr = "case when pid in (" + StringUtils.join(pidList, ",") + ") then 1 else level end";
        orgDataSet = orgDataSet.updateFields(new String[]{"pid","level"}, new String[]{pidStr, levelStr});
        // Left join from the tree, so org nodes without bills keep null amounts; the change amount
        // is end minus base arrival amount, and every row gets the target currency id.
        DataSet ds = orgDataSet.leftJoin(dataSet).on("rowid","org").select(new String[]{"orgname","endarrivalamt","basearrivalamt","endarrpayamt","basearrpayamt","endarrivalamt-basearrivalamt as arrivalchangeamt","rowid","pid","isgroupnode","level","0 sumlevel"}).finish().addField(String.valueOf(tarCurrencyId),"currency");
        // Empty type gives the grand-total row captioned with the localized total text, one row
        // per currency.
        DataSet totalDs = getTotalDs(ds, "");
        DataSet sumDataSet = getSumDataSet(ds);
        // Rolls amounts up the tree, then prunes nodes that have no base or end arrival data.
        sumDataSet = removeNoDataTreeDs(sumDataSet);
        if(sumDataSet.isEmpty()){
            return sumDataSet;
        }
        // 计算合计之后, 占比分析列
        sumDataSet = calculationAddRate(sumDataSet, totalDs.copy());
        // 补充合计行的占比分析列, 注意字段顺序
        totalDs = addTotalFields(totalDs).select(sumDataSet.getRowMeta().getFieldNames());
        return sumDataSet.union(totalDs);
    }

    /**
     * By-bank shaping: rows are split by the institution type of their bank, built into two trees,
     * and joined under one grand total.
     */
    private DataSet dealDataSetByBank(DataSet dataSet, Long tarCurrencyId){
        Set<Long> bankIds = getDataSetFieldIds(dataSet, "bank");
        // 重新组装数据集格式
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        // Appends the currency column last, keeping the existing column order intact.
        dataSet = dataSet.addField(String.valueOf(tarCurrencyId), "currency")
                .select(StringUtils.join(fieldNames, ",") + ",currency");
        // 查询对应的银行的财务组织的信息, 获取类型说明此字段是银行还是客户
        DataSet bankFinorgTypeDs = getBankFinorgTypeDs(bankIds);
        // Left join, so a bank without a type record keeps a null finorgtype.
        dataSet = dataSet.leftJoin(bankFinorgTypeDs).on("bank", "id")
                .select(dataSet.getRowMeta().getFieldNames(),new String[]{"finorgtype"}).finish();
        // 这部分金额数据允许来自客户, 将其复制一部
        DataSet bankDs = dataSet.copy().filter("finorgtype='FI-014'");
        DataSet finorgDs = dataSet.copy().filter("finorgtype!='FI-014'");
        DataSet bankTreeDs = createBankTree(bankDs.removeFields(new String[]{"finorgtype"}), tarCurrencyId);
        // 查询客户的对应信息, 生成树形结构
        DataSet finOrgTreeDs = createFinOrgTree(finorgDs.removeFields(new String[]{"finorgtype"}), tarCurrencyId);
        DataSet allDataSets;
        // Either tree alone becomes the result; both empty gives an empty report; both present are
        // unioned, which relies on createFinOrgTree fixing its column order.
        if(bankTreeDs.isEmpty() && finOrgTreeDs.isEmpty()){
            return MonReportHelper.createEmptyDs();
        }else if(finOrgTreeDs.isEmpty()){
            allDataSets = bankTreeDs;
        }else if(bankTreeDs.isEmpty()){
            allDataSets = finOrgTreeDs;
        }else{
            allDataSets = bankTreeDs.union(finOrgTreeDs);
        }
        // 获取第二级汇总
        DataSet subTotalDs = allDataSets.copy().filter(sumField+" = 1")
                .updateField(sumField, "pid");
        // Rows whose sumField is 1 are taken with sumField overwritten by pid, then
        // addAllTotalDataSet sums the five amount fields per currency into the grand total.
        DataSet allTotalDs = addAllTotalDataSet(subTotalDs, sumFields(), Collections.singletonList("currency"), ORGNAME);
        // Change rate in percent of the absolute base amount, rounded to two places, 0 when the
        // base is zero. Example: base 200, change 50 gives 25.00. Then a new global rowid and pid
        // 0 are set so the total is a top row.
        allTotalDs = allTotalDs
                .updateField("arrivalchangerate", "case when basearrivalamt=0 then 0.00 else round(arrivalchangeamt*100/abs(basearrivalamt), 2) end")
                .updateField(ROWID, String.valueOf(DBServiceHelper.genGlobalLongId()))
                .updateField("pid", "0");
        // Every row's share rates are taken against the grand total of its currency.
        allDataSets = calculationAddRate(allDataSets, allTotalDs);
        return allDataSets.union(addTotalFields(allTotalDs));
    }

    /**
     * Flat shaping for one dimension: names come from the given base-data entity by id, then a
     * per-currency total row is added.
     */
    private DataSet getDataSet(DataSet dataSet, long tarCurrencyId, String statDim, String entity){
        Set<Long> ids = getDataSetFieldIds(dataSet, statDim);
        DataSet orgDataSet = FinReportHelper.getBaseDataDs(ids, entity);
        // Change amount is end minus base arrival amount; the target currency id is added as a
        // quoted constant.
        DataSet joinDataDs = dataSet.leftJoin(orgDataSet).on(statDim,"id")
                .select(new String[]{"name orgname","endarrivalamt","basearrivalamt","endarrpayamt","basearrpayamt","endarrivalamt-basearrivalamt as arrivalchangeamt","rowid","pid","isgroupnode","level","0 sumlevel","'" + tarCurrencyId + "'currency"}).finish();
        DataSet totalDs = addAllTotalDataSet(joinDataDs, sumFields(), Collections.singletonList("currency"), "orgname");
        // Total row rates are 100 when the amount is nonzero and 0 otherwise; the change rate is
        // relative to the absolute base amount.
        totalDs = totalDs.select(new String[]{"orgname","endarrivalamt","basearrivalamt" ,"endarrpayamt","basearrpayamt" ,
                " case when basearrivalamt=0 then 0.00 else 100.00 end as basearrivalrate"
                ," case when endarrivalamt=0 then 0.00 else 100.00 end as endarrivalrate"
                ," case when basearrpayamt=0 then 0.00 else 100.00 end as basearrpayrate"
                ," case when endarrpayamt=0 then 0.00 else 100.00 end as endarrpayrate"
                ,"arrivalchangeamt"
                ," (case when basearrivalamt=0 then 0.00 else arrivalchangeamt*100/abs(basearrivalamt) end) arrivalchangerate","" + DBServiceHelper.genGlobalLongId() + " rowid","0 pid","isgroupnode","level","sumlevel","currency"});
        // The totals keep t-prefixed amount names and carry pid 0 so they can be joined on pid.
        DataSet totalAmtds = totalDs.select(TOTAL_FIELDS.split(",")).addField("0","pid");
        DataSet sumRateDs = joinDataDs.leftJoin(totalAmtds).on("pid", "pid").select(new String[]{"orgname","endarrivalamt","basearrivalamt" ,"endarrpayamt","basearrpayamt" ,
                converfield("basearrivalamt", "basearrivalrate")
                , converfield("endarrivalamt","endarrivalrate")
                , converfield("basearrpayamt","basearrpayrate")
                , converfield("endarrpayamt","endarrpayrate")
                , "arrivalchangeamt"
                , " ( case when basearrivalamt=0 then 0 else (arrivalchangeamt)*100/abs(basearrivalamt) end ) as arrivalchangerate"
                , "rowid","pid","0 isgroupnode","level","sumlevel","currency"}).finish();
        sumRateDs = sumRateDs.union(totalDs);
        // formatDsRate rounds every rate to two places and turns null rates into 0.00.
        return formatDsRate(sumRateDs);
    }

    /**
     * Sums each org's amounts per source currency, converts each sum to the target currency, and
     * merges base and end periods into one row per org.
     */
    private DataSet getDsByStatDimOrg(DataSet baseArrivalDs, DataSet endArrivalDs, Map<String, Object> paramMap){
        // 期末到账单按org分组
        DataSet endGroupDs = endArrivalDs.copy().groupBy(new String[]{"org","currency"}).sum("arrivalamount")
                .sum("arrpayamount").finish();
        // 期末金额按币别汇率转换
        DataSet endSumDs = getDsConverEx(endGroupDs, paramMap, new String[]{"org"});
        // Without a base period, the end-period sums are used alone and the base columns become 0
        // (else branch below).
        DataSet baseAndEndDs = endSumDs;
        // The base data set is empty when no base date was given.
        if(baseArrivalDs!=null && !baseArrivalDs.isEmpty()){
            // 基期到账单按org分组
            DataSet baseGroupDs = baseArrivalDs.groupBy(new String[]{"org","currency"}).sum("arrivalamount")
                    .sum("arrpayamount").finish();
            // 基期金额按币别汇率转换
            DataSet baseSumDs = getDsConverEx(baseGroupDs, paramMap, new String[]{"org"})
                    .select(new String[]{"org org1", "arrivalamount basearrivalamt", "arrpayamount basearrpayamt"});
            // 基期金额数据与期末金额数据关联
            baseAndEndDs = baseSumDs.fullJoin(endSumDs).on("org1", "org")
                    .select(new String[]{"org", "arrivalamount-arrpayamount endarrivalamt", "basearrivalamt-basearrpayamt basearrivalamt", "arrpayamount endarrpayamt", "basearrpayamt"}).finish();
            // 替换空值为0
            baseAndEndDs = baseAndEndDs.select(new String[]{"org",
                    "case when endarrivalamt=null then 0.00 else endarrivalamt end as endarrivalamt",
                    "case when basearrivalamt=null then 0.00 else basearrivalamt end as basearrivalamt",
                    "case when endarrpayamt=null then 0.00 else endarrpayamt end as endarrpayamt",
                    "case when basearrpayamt=null then 0.00 else basearrpayamt end as basearrpayamt"});
        }else{
            baseAndEndDs = baseAndEndDs.select(new String[]{"org", "arrivalamount-arrpayamount endarrivalamt", "arrpayamount endarrpayamt"}).addField("0", "basearrivalamt").addField("0", "basearrpayamt");
        }
        return baseAndEndDs;
    }

    /**
     * Same steps as the org version, keyed by the bank of the letter of credit.
     */
    private DataSet getDsByStatDimBank(DataSet baseArrivalDs, DataSet endArrivalDs, Map<String, Object> paramMap){
        // 期末到账单按bank分组
        DataSet endGroupDs = endArrivalDs.groupBy(new String[]{"bank","currency"}).sum("arrivalamount")
                .sum("arrpayamount").finish();
        // 期末金额按币别汇率转换
        DataSet endSumDs = getDsConverEx(endGroupDs, paramMap, new String[]{"bank"});
        DataSet baseAndEndDs = endSumDs;
        // Without a base date, only the end-period columns carry amounts and both base columns are
        // set to 0.
        if(baseArrivalDs!=null && !baseArrivalDs.isEmpty()){
            // 基期到账单按bank分组
            DataSet baseGroupDs = baseArrivalDs.groupBy(new String[]{"bank","currency"}).sum("arrivalamount")
                    .sum("arrpayamount").finish();
            // 基期金额按币别汇率转换
            DataSet baseSumDs = getDsConverEx(baseGroupDs, paramMap, new String[]{"bank"})
                    .select(new String[]{"bank bank1", "arrivalamount basearrivalamt", "arrpayamount basearrpayamt"});
            // 基期金额数据与期末金额数据关联
            baseAndEndDs = baseSumDs.fullJoin(endSumDs).on("bank1", "bank")
                    .select(new String[]{"bank", "arrivalamount-arrpayamount endarrivalamt", "basearrivalamt-basearrpayamt basearrivalamt", "arrpayamount endarrpayamt", "basearrpayamt"}).finish();
            // 替换空值为0
            baseAndEndDs = baseAndEndDs.select(new String[]{"bank",
                    "case when endarrivalamt=null then 0.00 else endarrivalamt end as endarrivalamt",
                    "case when basearrivalamt=null then 0.00 else basearrivalamt end as basearrivalamt",
                    "case when endarrpayamt=null then 0.00 else endarrpayamt end as endarrpayamt",
                    "case when basearrpayamt=null then 0.00 else basearrpayamt end as basearrpayamt"});
        }else{
            baseAndEndDs = baseAndEndDs.select(new String[]{"bank", "arrivalamount-arrpayamount endarrivalamt", "arrpayamount endarrpayamt"}).addField("0", "basearrivalamt").addField("0", "basearrpayamt");
        }
        return baseAndEndDs;
    }

    /**
     * Same steps keyed by currency; after conversion, every row is expressed in the target
     * currency.
     */
    private DataSet getDsByStatDimCurrency(DataSet baseArrivalDs, DataSet endArrivalDs, Map<String, Object> paramMap){
        // 期末到账单按currency分组
        DataSet endGroupDs = endArrivalDs.groupBy(new String[]{"currency"}).sum("arrivalamount")
                .sum("arrpayamount").finish();
        // 期末金额按币别汇率转换
        DataSet endSumDs = getDsConverEx(endGroupDs, paramMap, new String[]{"currency"});
        DataSet baseAndEndDs = endSumDs;
        if(baseArrivalDs!=null && !baseArrivalDs.isEmpty()){
            // 基期到账单按currency分组
            DataSet baseGroupDs = baseArrivalDs.groupBy(new String[]{"currency"}).sum("arrivalamount")
                    .sum("arrpayamount").finish();
            // 基期金额按币别汇率转换
            DataSet baseSumDs = getDsConverEx(baseGroupDs, paramMap, new String[]{"currency"})
                    .select(new String[]{"currency currency1", "arrivalamount basearrivalamt", "arrpayamount basearrpayamt"});
            // 基期金额数据与期末金额数据关联
            baseAndEndDs = baseSumDs.fullJoin(endSumDs).on("currency1", "currency")
                    .select(new String[]{"currency", "arrivalamount-arrpayamount endarrivalamt", "basearrivalamt-basearrpayamt basearrivalamt", "arrpayamount endarrpayamt", "basearrpayamt"}).finish();
            // 替换空值为0
            baseAndEndDs = baseAndEndDs.select(new String[]{"currency",
                    "case when endarrivalamt=null then 0.00 else endarrivalamt end as endarrivalamt",
                    "case when basearrivalamt=null then 0.00 else basearrivalamt end as basearrivalamt",
                    "case when endarrpayamt=null then 0.00 else endarrpayamt end as endarrpayamt",
                    "case when basearrpayamt=null then 0.00 else basearrpayamt end as basearrpayamt"});
        }else{
            baseAndEndDs = baseAndEndDs.select(new String[]{"currency", "arrivalamount-arrpayamount endarrivalamt", "arrpayamount endarrpayamt"}).addField("0", "basearrivalamt").addField("0", "basearrpayamt");
        }
        return baseAndEndDs;
    }

    /**
     * Converts grouped amounts to the target currency at the current date's rates, divides them by
     * the display unit, and re-sums them per group field.
     */
    private DataSet getDsConverEx(DataSet srcGroupDs, Map<String, Object> paramMap, String[] groupFields){
        // 目标币别
        Long tarCurrencyId = (Long) paramMap.get("filter_statcurrency");
        // 获取所有币别
        DataSet currencyDataSet = srcGroupDs.copy().groupBy(new String[]{"currency"}).finish();
        // 查询组织
        Long orgId = Long.parseLong(String.valueOf(paramMap.get("org")));
        // 源金额币别
        List<Long> currencyIdList = new ArrayList<>(10);
        // Collects the distinct source currencies so that rates are fetched only for those.
        currencyDataSet.copy().iterator().forEachRemaining(row -> {
            currencyIdList.add(row.getLong("currency"));
        });
        String queryWay = (String) paramMap.get("filter_queryway");
        // True only when the query way equals "filter_org"; it is passed on to the rate lookup.
        boolean orgQueryWay = "filter_org".equals(queryWay);
        DataSet exChangeDataSet = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, tarCurrencyId, orgId, DateUtils.getCurrentDate(),orgQueryWay);
        // The unit is placed into the expression as a divisor. Example: with unit 10000, an amount
        // of 50000 at rate 1 becomes 5.
        String unit = (String) paramMap.get("filter_currencyunit");
        // 金额按币别汇率转换
        return srcGroupDs.leftJoin(exChangeDataSet).on("currency", "tarcurrency")
                .select(groupFields, new String[]{"tarcurrency", String.format("arrivalamount*rate/%s", unit) + " arrivalamount", String.format("arrpayamount*rate/%s", unit) + " arrpayamount"}).finish()
                .groupBy(groupFields).sum("arrivalamount").sum("arrpayamount").finish();
    }

    /**
     * Places banks under their bank categories, adds the category nodes with zero amounts so
     * roll-up has parent rows, then rolls up and adds a bank-captioned total.
     */
    private DataSet createBankTree(DataSet bankDs, Long tarCurrencyId) {
        Set<Long> bankIds = getDataSetFieldIds(bankDs, "bank");
        DataSet bdFinorgInfoDs = FinReportHelper.getBdFinorgInfo(bankIds, "bank_cate");
        String[] fieldNames = bankDs.getRowMeta().getFieldNames();
        Set<Long> bankTypeIds = getDataSetFieldIds(bdFinorgInfoDs, "pid");
        DataSet bankcgSettingDs = FinReportHelper.getBaseDataDs(bankTypeIds, "bd_bankcgsetting");
        bankcgSettingDs = bankcgSettingDs.addField(String.valueOf(tarCurrencyId), "currency")
                .select("0 bank,0 basearrivalamt,0 endarrivalamt,0 basearrpayamt,0 endarrpayamt, currency,0 arrivalchangeamt,id,rowid,name orgname,pid,isgroupnode,level,0 sumlevel");
        // Banks whose pid is 0 are dropped, so only banks linked to a category stay in this tree.
        DataSet creditorDs = bankDs.leftJoin(bdFinorgInfoDs).on("bank", "id")
                .select(fieldNames, new String[]{"endarrivalamt-basearrivalamt as arrivalchangeamt", "id", "rowid", "name orgname", "pid", "isgroupnode", "level", "0 sumlevel"}).finish().filter("pid!=0");
        DataSet bankTreeDs = creditorDs.union(bankcgSettingDs);
        DataSet sumDataSet = getSumDataSet(bankTreeDs);
        DataSet totalDs = getTotalDs(bankTreeDs, "bank").select(sumDataSet.getRowMeta().getFieldNames());
        return sumDataSet.union(totalDs);
    }

    /**
     * Same as createBankTree, but it uses institution types as parents and keeps entries whose pid
     * is 0.
     */
    private DataSet createFinOrgTree(DataSet finorgDs, Long tarCurrencyId) {
        Set<Long> bankIds = getDataSetFieldIds(finorgDs, "bank");
        DataSet bdFinorgInfoDs = FinReportHelper.getBdFinorgInfo(bankIds, "finorgtype");
        String[] fieldNames = finorgDs.getRowMeta().getFieldNames();
        Set<Long> finTypeIds = getDataSetFieldIds(bdFinorgInfoDs, "pid");
        DataSet finorgTypeds = FinReportHelper.getBaseDataDs(finTypeIds, "bd_finorgtype");
        finorgTypeds = finorgTypeds.addField(String.valueOf(tarCurrencyId), "currency")
                .select("0 bank,0 basearrivalamt,0 endarrivalamt,0 basearrpayamt,0 endarrpayamt, currency,0 arrivalchangeamt,id,rowid,name orgname,pid,isgroupnode,level,0 sumlevel");
        DataSet creditorDs = finorgDs.leftJoin(bdFinorgInfoDs).on("bank", "id")
                .select(fieldNames, new String[]{"endarrivalamt-basearrivalamt as arrivalchangeamt", "id", "rowid", "name orgname", "pid", "isgroupnode", "level", "0 sumlevel"}).finish();
        DataSet finOrgTreeDs = creditorDs.union(finorgTypeds);
        DataSet sumDataSet = getSumDataSet(finOrgTreeDs);
        DataSet totalDs = getTotalDs(finOrgTreeDs, "finorg").select(sumDataSet.getRowMeta().getFieldNames());
        // The explicit column order lets this result be unioned with the bank tree column by
        // column.
        return sumDataSet.union(totalDs)
                .select(new String[]{"rowid","pid","isgroupnode","level","sumlevel"
                        ,"basearrivalamt","endarrivalamt","basearrpayamt","endarrpayamt","arrivalchangeamt","orgname","currency"
                        ,"arrivalchangerate"});
    }

    /**
     * Fetches the institution-type number for each given bank id; grouping on id and type removes
     * duplicate rows.
     */
    public static DataSet getBankFinorgTypeDs(Set<Long> bankIds) {
        String acctBankFiled = "id, finorgtype.number finorgtype";
        QFilter qFilter = new QFilter("id", "in", bankIds);
        // 查询条件
        DataSet finorgTypeDs = QueryServiceHelper.queryDataSet("bd_finorginfo_type", "bd_finorginfo", acctBankFiled, new QFilter[]{qFilter}, null);
        return finorgTypeDs.groupBy(new String[]{"id","finorgtype"}).finish();
    }

    /**
     * Iterates a copy so the passed data set stays usable by later steps; the set removes
     * duplicate ids.
     */
    private Set<Long> getDataSetFieldIds(DataSet dataSet, String field){
        Set<Long> ids = new HashSet<>(16);
        dataSet.copy().forEach(row -> ids.add(row.getLong(field)));
        return ids;
    }

    private DataSet formatDsRate(DataSet unionDs){
        // Null and zero rates both become 0.00; others are rounded to two places.
        return unionDs.updateField("basearrivalrate", " case when basearrivalrate=0 or basearrivalrate=null then 0.00 else round(basearrivalrate,2) end ")
                .updateField("endarrivalrate", " case when endarrivalrate=0 or endarrivalrate=null then 0.00 else round(endarrivalrate,2) end ")
                .updateField("basearrpayrate", " case when basearrpayrate=0 or basearrpayrate=null then 0.00 else round(basearrpayrate,2) end ")
                .updateField("endarrpayrate", " case when endarrpayrate=0 or endarrpayrate=null then 0.00 else round(endarrpayrate,2) end ")
                .updateField("arrivalchangerate", " case when arrivalchangerate=0 or arrivalchangerate=null then 0.00 else round(arrivalchangerate,2) end ");
    }
    
    /**
     * Returns one row per bill: its header amounts and the sum of its payment entries paid up to
     * the chosen date.
     */
    private DataSet getArrivalDs(Map<String, Object> paramMap, boolean isBase){
        // A base pass with no base date gives an empty set, which the grouping steps treat as
        // having no base period.
        if(isBase && EmptyUtil.isEmpty(paramMap.get("filter_basedate"))){
            return MonReportHelper.createEmptyDs();
        }
        // 到账通知单
        QFilter qFilter = getQFilter(paramMap, isBase);
        // 到账单
        DataSet arrivalDs = QueryServiceHelper.queryDataSet("query_lc_arrival", "lc_arrival", ARRIVAL_FIELDS, new QFilter[]{qFilter}, null);
        // The entry query is limited to the bills already found, so both queries cover the same
        // bills.
        Set<Long> arrivalIds = getDataSetFieldIds(arrivalDs, "id");
        // 已付款金额
        // 到账单分录
        QFilter entryQFilter = getEntryQFilter(paramMap, isBase, arrivalIds);
        DataSet entryDs = QueryServiceHelper.queryDataSet("query_lc_arrival", "lc_arrival", ARRIVAL_FIELDS, new QFilter[]{entryQFilter}, null);
        entryDs = entryDs.select(new String[]{"id", "org", "orgname", "currency", "arrivalamount", "arrivalcurrency", "bank",
                "case when arrpayamount=null then 0.00 else arrpayamount end as arrpayamount", "operatetype"});
        // 操作类型为已付款(payment)
        entryDs = entryDs.filter("operatetype = 'payment'");
        // 汇总分录数据对应的金额
        entryDs = entryDs.groupBy(GROUPBY_FIELDS.split(",")).sum("arrpayamount").finish();
        arrivalDs = arrivalDs.groupBy(GROUPBY_FIELDS.split(",")).finish();
        // Left join, so bills without any payment entries keep arrpayamount, which is then set to
        // 0.00.
        arrivalDs = arrivalDs.leftJoin(entryDs)
                .on("id", "id")
                .select(GROUPBY_FIELDS.split(","), new String[]{"arrpayamount"}).finish();
        // 替换字段null
        arrivalDs = arrivalDs.select(new String[]{"id", "org", "orgname", "currency", "arrivalamount", "arrivalcurrency", "bank",
                "case when arrpayamount=null then 0.00 else arrpayamount end as arrpayamount"});
        // Bills without a bank on their letter of credit are left out, since the bank dimension
        // needs one.
        return arrivalDs.filter("bank != 0 and bank != null");
    }

    private QFilter getEntryQFilter(Map<String, Object> paramMap, boolean isBase, Set<Long> arrivalIds) {
        Date baseDate = (Date) paramMap.get("filter_basedate");
        Date endDate = (Date) paramMap.get("filter_cutoffdate");
        QFilter qFilter = new QFilter("id", "in", arrivalIds);
        // Entries paid on or before the chosen date count, and so do entries without a pay date;
        // the operation type filter decides later.
        QFilter dateQFilter = new QFilter("entrys.realpaydate", "<=", isBase?baseDate:endDate).or(new QFilter("entrys.realpaydate", "=", null));
        return qFilter.and(dateQFilter);
    }

    /**
     * Filters audited bills with arrival status confirmed or paid, in the queried orgs, arrived on
     * or before the chosen date.
     */
    private QFilter getQFilter(Map<String, Object> paramMap, boolean isBase) {
        // 单据状态为审核态
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // 到账状态为 到账且未付、到账且已付
        qFilter.and(new QFilter("arrivalstatus", "in", Arrays.asList("arrival_confirm", "arrival_pay")));
        Date baseDate = (Date) paramMap.get("filter_basedate");
        Date endDate = (Date) paramMap.get("filter_cutoffdate");
        // 获取组织
        List<Long> orgIds = (List<Long>) paramMap.get(ORGIDS);
        qFilter.and(new QFilter("org", "in", orgIds));
        DynamicObjectCollection bankDoc = (DynamicObjectCollection) paramMap.get("filter_bank");
        // The bank and currency limits apply only when the user picked at least one value.
        if (EmptyUtil.isNoEmpty(bankDoc)) {
            List<Long> ids = new ArrayList<>(16);
            for(DynamicObject bank:bankDoc){
                ids.add(bank.getLong("id"));
            }
            qFilter.and(new QFilter("lettercredit.bank", "in", ids));
        }
        DynamicObjectCollection currencyDoc = (DynamicObjectCollection) paramMap.get("filter_currency");
        if (EmptyUtil.isNoEmpty(currencyDoc)) {
            List<Long> ids = new ArrayList<>(16);
            for(DynamicObject currency:currencyDoc){
               ids.add(currency.getLong("id"));
            }
            qFilter.and(new QFilter("currency", "in", ids));
        }
        QFilter arrivalDate = new QFilter("arrivaldate", "<=", isBase?baseDate:endDate);
        return qFilter.and(arrivalDate);
    }

    /**
     * Rolls the amount fields up the tree levels; the change rate is recomputed afterward because
     * rates cannot be summed. Example: base 400 with change -100 gives -25.00.
     */
    private DataSet getSumDataSet(DataSet treeData) {
        treeData = getSumDataSetByLevel(treeData.copy(), sumFields(), "orgname, currency");
        // 重新计算变动率
        return treeData.addField(
                "case when basearrivalamt=0 then 0.00 else round(arrivalchangeamt*100/abs(basearrivalamt), 2) end "
                , "arrivalchangerate");
    }

    /**
     * Turns rates into text for display; an empty input gives an empty set instead of failing on
     * missing columns.
     */
    private DataSet convertTotalRate(DataSet rowDs) {
        if (rowDs == null || rowDs.isEmpty()) {
            return MonReportHelper.createEmptyDs();
        }
        rowDs = rowDs.updateField("basearrivalrate", getExp("basearrivalrate"))
                .updateField("endarrivalrate", getExp("endarrivalrate"))
                .updateField("basearrpayrate", getExp("basearrpayrate"))
                .updateField("endarrpayrate", getExp("endarrpayrate"))
                .updateField("arrivalchangerate", "case when basearrivalamt=0 then '-' else cast(round(arrivalchangerate, 2) as String) end");
        return rowDs;
    }

    private String getExp(String field) {
        // Zero becomes '0.00'; other values are rounded to two places and cast to text, e.g.
        // 33.333 becomes "33.33".
        return "case when " + field + "=0 then '0.00' else cast(round(" + field + ", 2) as String) end";
    }

    private DataSet removeNoDataTreeDs(DataSet treeData) {
        // Base and end arrival amounts are the columns that decide whether a tree node has data.
        return removeNoDataTreeDs(treeData, Arrays.asList("basearrivalamt", "endarrivalamt"));
    }

    /**
     * Joins each row to the totals of its currency; every row here carries the target currency id,
     * so each row meets the grand total.
     */
    private DataSet calculationAddRate(DataSet sumDataSet, DataSet totalDs) {
        DataSet totalAmtds = totalDs.select(TOTAL_FIELDS.split(","));
        return sumDataSet.leftJoin(totalAmtds).on("currency", "currency")
                .select(new String[]{"rowid","pid","isgroupnode","level","sumlevel"
                        ,"basearrivalamt","endarrivalamt", "basearrpayamt","endarrpayamt"
                        ,"endarrivalamt-basearrivalamt as arrivalchangeamt", "orgname","currency"
                        ,"arrivalchangerate"
                        , converfield("basearrivalamt", "basearrivalrate")
                        , converfield("endarrivalamt","endarrivalrate")
                        , converfield("basearrpayamt","basearrpayrate")
                        , converfield("endarrpayamt","endarrpayrate")}).finish();
    }

    private String converfield(String field, String fieldRate) {
        // Share of total in percent. Example: for endarrivalamt it yields "case when
        // tendarrivalamt=0 then 0.00 else endarrivalamt*100/tendarrivalamt end endarrivalrate", so
        // 250 of 1000 gives 25.
        return "case when t" + field + "=0 then 0.00 else " + field + "*100/t" + field + " end " + fieldRate + "";
    }

    /**
     * A total row's share is 100 when its amount is nonzero and 0 when it is zero.
     */
    private DataSet addTotalFields(DataSet allTotalDs) {
        return allTotalDs.addField("case when basearrivalamt=0 then 0.00 else 100.00 end", "basearrivalrate")
                .addField("case when endarrivalamt=0 then 0.00 else 100.00 end", "endarrivalrate")
                .addField("case when basearrpayamt=0 then 0.00 else 100.00 end", "basearrpayrate")
                .addField("case when endarrpayamt=0 then 0.00 else 100.00 end", "endarrpayrate");
    }

    /**
     * The five amount columns that roll-ups and totals sum; sumAmountFields returns the same list.
     */
    private List<String> sumFields() {
        List<String> fields = new ArrayList<>(8);
        fields.add("basearrivalamt");
        fields.add("endarrivalamt");
        fields.add("basearrpayamt");
        fields.add("endarrpayamt");
        fields.add("arrivalchangeamt");
        return fields;
    }

    /**
     * Builds one subtotal row per currency, captioned by type: a non-empty type prefixes the
     * caption to orgname, and an empty type uses the localized total text.
     */
    private DataSet getTotalDs(DataSet ds, String type) {
        String totalCaption = FinReportHelper.getTotalCaption(type);
        // This is an expression, so the caption is joined to each row's orgname when the data set
        // is evaluated.
        String orgName = "concat ( '" + totalCaption + "'+ orgname)";
        if(EmptyUtil.isEmpty(type)){
            orgName = ResManager.loadKDString("'合计'", "LetterCreditDataListPlugin_0", "tmc-mon-report" , new Object[0]);
        }
        DataSet totalDs = addSubTotalDataSet(ds, Collections.singletonList("currency"), sumFields(), "orgname");
        // The group-node flag is reset to null, and the total gets a generated rowid and pid 0 so
        // it sits at the top of the tree.
        return totalDs.removeFields(new String[]{"isgroupnode"}).addNullField("isgroupnode")
                .updateField(ROWID, String.valueOf(DBServiceHelper.genGlobalLongId()))
                .updateField("pid", "0")
                .updateField("orgname", orgName)
                .addField("case when basearrivalamt=0 then 0.00 else round(arrivalchangeamt*100/abs(basearrivalamt), 2) end"
                , "arrivalchangerate");
    }

    /**
     * 按组织统计时需要组织树形
     */
    protected boolean isNeedOrgTree() {
        // Reads the value that query stored, so it is meaningful only after query has run.
        String statdim = (String) getQueryParam().getCustomParam().get("filter_statdim");
        if("org".equals(statdim)){
            return true;
        }
        return false;
    }

    /**
     * orgNeedAddRootNode = true
     * 组织树形如果有根节点，根据给定数据集进行树形构造时，需要将树形的根节点加入数据集，构造树形结构时才正确
     */
    protected boolean isOrgNeedAddRootNode() {
        // Always true, so the org tree root is added to the data set when the tree is built.
        return true;
    }

    /**
     * 需要汇总的字段
     */
    public List<String> sumAmountFields() {
        return sumFields();
    }

    /**
     * 树形汇总列和报表展示组织属性
     */
    public Pair<String, String> getBizAndReportOrgProp() {
        // Org is the field used for tree roll-up, and orgname is the column shown for each row.
        return Pair.of("org", ORGNAME);
    }
}
