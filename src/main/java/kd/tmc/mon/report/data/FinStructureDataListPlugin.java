/*
 * Builds a report of outstanding loan and bond balances at a base date and at a cutoff date, split
 * into three region columns and grouped by organization, creditor or currency. query stores the
 * filter values in a map, and getBillDataSet loads audited and confirmed bills for two windows: up
 * to the base date, and after it up to the cutoff. It subtracts repayments from each window,
 * converts the amounts into the chosen currency and turns the regions R1, R2 and R3 into columns.
 * A dealBillDataSetBy method then adds tree, subtotal and total rows and each column's percentage
 * share. The filter_statdim value picks the branch both in getBillDataSet and in query, so the two
 * branches must produce matching columns.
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
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.enums.ReportShowTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.common.enums.QueryTypeEnum;
import kd.tmc.mon.report.helper.FinReportHelper;
import kd.tmc.mon.report.helper.MonReportHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Extends the inherited tree report base. The overrides at the end tell the base to build an org
 * tree only for the org dimension, to add a root node, and which columns to sum.
 */
public class FinStructureDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * One row per ordinary loan bill. The draw amount is the amount, and rate is fixed at 1, so
     * the whole bill belongs to its single creditor.
     */
    private static final String LOAN_FIELDS = "id,org,loantype,drawamount amount,region,creditortype,creditor,textcreditor,currency, 1 rate";
    /**
     * One row per syndicate entry. Creditortype is forced to 'bank', and rate is the entry's share
     * of the draw amount; for example, a share of 300 on a draw of 1000 gives 0.3. The column
     * names and order match LOAN_FIELDS so the union lines up.
     */
    private static final String SLLOAN_FIELDS = "id,org,loantype,banksyndicate_entry.e_shareamount amount,region, 'bank' creditortype,banksyndicate_entry.e_bank creditor,banksyndicate_entry.e_bank.name textcreditor,currency,banksyndicate_entry.e_shareamount/drawamount rate";
    /**
     * One row per investor entry of a bond bill. It has the same column list as LOAN_FIELDS, so
     * getLoandBillDs can union the three queries.
     */
    private static final String BOND_FIELDS = "id,org,loantype,investor_entry.e_investamount amount,region,investor_entry.e_investortype creditortype,investor_entry.e_investorid creditor,investor_entry.e_investorname textcreditor,currency,investor_entry.e_investamount/drawamount rate";
    /**
     * Renames the total-row amounts with a t prefix. After a join, converfield can then divide
     * each detail amount by the total of the same name.
     */
    private static final String TOTAL_FIELDS = "currency,basechinamt tbasechinamt, basegatamt tbasegatamt, baseabroadamt tbaseabroadamt,baseamt tbaseamt,endchinamt tendchinamt, endgatamt tendgatamt, endabroadamt tendabroadamt, endamt tendamt";
    private static final String REGION = "region";
    private static final String FINORGTYPE = "finorgtype";
    private static final String ROWID = "rowid";
    /**
     * Key under which query stores the queried org ids. getFilter and the flat branch of
     * dealBillDataSetByOrg read it.
     */
    private static final String ORGIDS = "orgids";
    private static final String ORGNAME = "orgname";

    /**
     * All report data comes from query. This entry point returns no data set.
     */
    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        return null;
    }

    /**
     * Loads the netted and converted balances, shapes them for the chosen dimension, stamps the
     * target currency and formats the rate columns. It returns an empty data set when no bill
     * matches.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam) {
        Map<String, Object> paramMap =transQueryParam(queryParam);
        // Copies the dimension into the plugin's own query parameter, because isNeedOrgTree reads
        // it from there and not from the map.
        getQueryParam().getCustomParam().put("filter_statdim", paramMap.get("filter_statdim"));
        // Custom parameters are copied after the translated ones, so they win on duplicate keys.
        paramMap.putAll(queryParam.getCustomParam());
        // Must be stored before getBillDataSet runs, because getFilter builds the org condition
        // from this list.
        paramMap.put(ORGIDS , getQueryOrgIds(queryParam));
        // The cast assumes the statistics currency is held as a Long id.
        Long tarCurrencyId =(Long) paramMap.get("filter_statcurrency");
        DataSet billDataSet = getBillDataSet(paramMap);
        if (billDataSet != null && !billDataSet.isEmpty()) {
            String statDim = (String) queryParam.getCustomParam().get("filter_statdim");
            DataSet resultDs;
            if ("org".equals(statDim)) {
                resultDs = dealBillDataSetByOrg(billDataSet, paramMap,tarCurrencyId,queryParam);
            } else if ("creditor".equals(statDim)) {
                resultDs = dealBillDataSetByCreditor(billDataSet,tarCurrencyId);
            } else {
                resultDs = dealBillDataSetByCurrency(billDataSet,tarCurrencyId);
            }
            // Every row gets the target currency id as text in tarcurrency, after all row shaping
            // is done.
            resultDs = resultDs.addField(String.valueOf(tarCurrencyId), "tarcurrency");
            return convertTotalRate(resultDs);
        }
        return MonReportHelper.createEmptyDs();
    }

    /**
     * Runs up to three queries sharing one date, product, org and region filter: ordinary loans,
     * syndicate shares and bond investor shares. It unions them into one row shape. isBase picks
     * the window used by getFilter.
     */
    private DataSet getLoandBillDs( Map<String, Object> paramMap,boolean isBase) {
        QFilter baseFilter = getFilter(paramMap, isBase);
        // Each call gets its own copy, because getCreditortypeFilter adds conditions to the filter
        // it is given.
        QFilter filter = getCreditortypeFilter(baseFilter.copy(), paramMap, "");
        DataSet loanBillDs = QueryServiceHelper.queryDataSet("FinStructureDataListPlugin-getBillDataSet","cfm_loanbill" ,LOAN_FIELDS,
                 new QFilter[]{filter}, null);

        // A null filter means the creditor type filter excludes banks. Syndicate rows are always
        // bank rows, so that query is skipped.
        QFilter slFilter = getCreditortypeFilter(baseFilter.copy(), paramMap, "sl");
        DataSet slLoanBillDs=null;
        if (slFilter!=null){
             slLoanBillDs = QueryServiceHelper.queryDataSet("FinStructureDataListPlugin-getBillDataSet", "cfm_loanbill",
                     SLLOAN_FIELDS,
                    new QFilter[]{slFilter}, null);
        }
        QFilter bondFilter = getCreditortypeFilter(baseFilter.copy(), paramMap, "bond");
        DataSet bondLoanBillDs = QueryServiceHelper.queryDataSet("FinStructureDataListPlugin-getBillDataSet", "cfm_loanbill_bond",
                BOND_FIELDS,
                new QFilter[]{bondFilter}, null);
        // Without syndicate rows, only the ordinary loan and bond sets are unioned.
        if (slLoanBillDs==null)
            return loanBillDs.union(bondLoanBillDs);
        return loanBillDs.union(slLoanBillDs).union(bondLoanBillDs);
    }

    /**
     * Builds an expression that shows zero as an empty string and any other rate as text rounded
     * to two decimals; for example, 33.3333 shows as "33.33".
     */
    private String getExp(String field) {
        return "case when "+field
                +"=0 then '' else cast(round("+field+", 2) as String) end";
    }

    /**
     * Currency dimension. Each currency row is named from bd_currency, a total row is added, and
     * each amount's share of that total is computed as a percentage.
     */
    private DataSet dealBillDataSetByCurrency(DataSet billDataSet, Long tarCurrencyId) {
        Set<Long> currencyIds = getDataSetFieldIds(billDataSet, "currency");
        DataSet currencyDs = FinReportHelper.getBaseDataDs(currencyIds, "bd_currency");
        // orgname takes the currency name. rowid, pid, isgroupnode and level come from the joined
        // currency data. Every row's currency column is set to the target id, so all rows fall
        // into one currency group when totals are built.
        DataSet billDataDs = billDataSet.leftJoin(currencyDs).on("currency", "id")
                .select(new String[]{"name orgname", "basechinamt", "basegatamt", "baseabroadamt",
                        "baseamt", "endchinamt", "endgatamt", "endabroadamt", "endamt", "endamt-baseamt as changeamount",
                        "rowid", "pid", "isgroupnode", "level", "0 sumlevel", "'" + tarCurrencyId + "'currency"}).finish();
        // The total row gets zero rates, a fresh global rowid and pid 0. Its changerate is
        // changeamount*100/baseamt; for example, a change of 50 on a base of 200 gives 25.
        DataSet totalDs = addAllTotalDataSet(billDataDs, sumFields(), Collections.singletonList("currency"), "orgname")
                .select(new String[]{"orgname", "basechinamt", "basegatamt", "baseabroadamt",
                        "baseamt", "endchinamt", "endgatamt", "endabroadamt", "endamt"," 0.00 as basechinrate"," 0.00 as basegatrate"," 0.00 as baseabroadrate"," 0.00 as baserate"," 0.00 as endchinrate"," 0.00 as endgatrate"," 0.00 as endabroadrate"," 0.00 as endrate","changeamount"," (case when baseamt"
                +"=0 then 0.00 else changeamount*100/baseamt"+" end) changerate","" + DBServiceHelper.genGlobalLongId() + " rowid", "0 pid",
                        "isgroupnode", "level", "sumlevel", "currency"});
        // The total amounts get pid 0 so the join below can attach them to detail rows. Only
        // detail rows whose pid is 0 find a match.
        DataSet totalAmtds = totalDs.select(TOTAL_FIELDS.split(",")).addField("0", "pid");
        // converfield turns each amount into its percentage of the matching total. For example,
        // basechinamt 40 against tbasechinamt 160 gives basechinrate 25. isgroupnode is forced to
        // 0 on detail rows.
        DataSet sumRateDs = billDataDs.leftJoin(totalAmtds)
                .on("pid", "pid")
                .select(new String[]{"orgname","basechinamt", "basegatamt", "baseabroadamt","baseamt",
                        "endchinamt", "endgatamt", "endabroadamt", "endamt",
                        converfield("basechinamt", "basechinrate"),
                        converfield("basegatamt", "basegatrate"),
                        converfield("baseabroadamt", "baseabroadrate"),
                        converfield("baseamt", "baserate"),
                        converfield("endchinamt", "endchinrate"),
                        converfield("endgatamt", "endgatrate"),
                        converfield("endabroadamt", "endabroadrate"),
                        converfield("endamt", "endrate"),"changeamount"," ( case when baseamt"
                +"=0 then 0 else (endamt-baseamt)*100/baseamt"+" end ) as changerate","rowid","pid","0 isgroupnode","level","sumlevel","currency"}).finish();
        // The total row is added after the share calculation so it is not divided by itself.
        // formatDsRate then rounds all rates, and null or zero rates become 0.00.
        sumRateDs = sumRateDs.union(totalDs);
        return formatDsRate(sumRateDs);
    }

    /**
     * Organization dimension. It builds either the inherited org view tree or a flat org list,
     * adds the inherited subtotal and sum rows, computes changerate, and computes shares against
     * the rows with sumlevel 2.
     */
    private DataSet dealBillDataSetByOrg(DataSet billDataSet, Map<String, Object> paramMap,Long tarCurrencyId,ReportQueryParam queryParam) {
        // statcurrency is a long literal built from the target id. sumlevel starts at 0, and
        // changeamount is end minus base.
        billDataSet = billDataSet.addFields(new String[]{tarCurrencyId+"L", "0", "endamt-baseamt"},
                new String[]{"statcurrency", "sumlevel","changeamount"});
        // The step show type hands the rows to the inherited addOrgViewTree. Any other show type
        // builds a one-level list below.
        boolean showStep = ReportShowTypeEnum.STEP.getValue().equals(paramMap.get("filter_showttype"));
        if(showStep){
            billDataSet = addOrgViewTree(billDataSet,paramMap,queryParam);
        }else{
            String queryWay = (String) paramMap.get("filter_queryway");
            List<Long> orgIds = (List<Long>) paramMap.get(ORGIDS);
            DataSet orgDataSet;
            // The ORG query way reads org data from the fixed view id passed here; otherwise it
            // uses the view chosen in filter_orgview. Either way, the org data is limited to the
            // queried org ids.
            if (ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay)) {
                orgDataSet=TmcOrgDataHelper.getOrgDateSet(8L).filter("orgid in (" + StringUtils.join(orgIds, ",")+")");
            } else {
                DynamicObject orgView = (DynamicObject) paramMap.get("filter_orgview");
                orgDataSet = TmcOrgDataHelper.getOrgDateSet(orgView.getLong("id")).filter("orgid in (" + StringUtils.join(orgIds, ",")+")");
            }
            // Joining org to rowid supplies orgname. Every org row gets pid '0', isgroupnode '0'
            // and level 1, so the list has one flat level.
            billDataSet = billDataSet.leftJoin(orgDataSet).on("org", "rowid")
                    .select(new String[]{ORGNAME, "basechinamt", "basegatamt", "baseabroadamt",
                            "baseamt", "endchinamt", "endgatamt", "endabroadamt", "endamt","changeamount",
                            ROWID, "'0' pid","'0' isgroupnode" , "1 level","sumlevel", "statcurrency"
                            }).finish();
            // rowid and pid are cast to strings before the inherited row builders run.
            billDataSet = billDataSet.updateFields(new String[]{"rowid", "pid"}, new String[]{"cast(rowid as String)", "cast(pid as String)"});

        }
        billDataSet = addSubRowDataSet(billDataSet,  paramMap);
        billDataSet = addSumRowDataSet(billDataSet, paramMap);
        // statcurrency is set again on every row, including the rows the two helpers just added.
        billDataSet = billDataSet.updateField("statcurrency",tarCurrencyId+"L");
        // changerate is a rounded percentage, for example round(30*100/120, 2) = 25.00. A zero
        // base gives 0.00 instead of a division by zero.
        billDataSet = billDataSet.addField("case when baseamt"
                        +"=0 then 0.00 else round(changeamount*100/baseamt, 2) end ",
                "changerate");
        // Index 0 holds the sumlevel 2 rows and index 1 holds the rest. The sumlevel 2 rows serve
        // as the totals for the share calculation, so they are copied before reuse.
        DataSet[] dataSets = billDataSet.splitByFilter(new String[]{"sumlevel = 2", "sumlevel != 2"},false);
        billDataSet=calculationOrgAddRate(dataSets[1],dataSets[0].copy());
        // The total rows get zero rate columns and are reordered to the detail rows' columns so
        // the union aligns.
        DataSet totalDs = addTotalFields(dataSets[0]).select(billDataSet.getRowMeta().getFieldNames());
        return billDataSet.union(totalDs);
    }

    /**
     * Creditor dimension. Rows are split by creditor type, each group is shaped as a tree or a
     * flat list with its own subtotal, and a grand total is built from the subtotals. Shares are
     * computed against that grand total.
     */
    private DataSet dealBillDataSetByCreditor(DataSet billDataSet, Long tarCurrencyId) {
        String[] fieldNames = billDataSet.getRowMeta().getFieldNames();
        // Adds the target currency id as the currency column at the end of the existing columns.
        // All later totals are grouped and joined by currency, so every row falls into the same
        // group.
        billDataSet = billDataSet.addField(String.valueOf(tarCurrencyId), "currency")
                .select(StringUtils.join(fieldNames, ",") +",currency");
        // Bank rows also need a nonzero creditor. Rows whose creditortype is none of the six
        // values tested here are left out of the report.
        DataSet bankDs = billDataSet.copy().filter("creditortype='bank' and creditor!=0");
        DataSet finorgDs = billDataSet.copy().filter("creditortype='finorg'");
        DataSet settleCenterDs = billDataSet.copy().filter("creditortype='settlecenter'");
        DataSet innerUnitDs = billDataSet.copy().filter("creditortype='innerunit'");
        DataSet customDs = billDataSet.copy().filter("creditortype='custom'");
        // The last filter does not copy, because billDataSet is not read again.
        DataSet otherDs = billDataSet.filter("creditortype='other'");
        DataSet bankTreeDs = createBankTree(bankDs, tarCurrencyId);
        DataSet finOrgTreeDs = createFinOrgTree(finorgDs, tarCurrencyId);
        settleCenterDs = createNotTreeDs(settleCenterDs, true, "settlecenter");
        innerUnitDs = createNotTreeDs(innerUnitDs, false, "innerunit");
        customDs = getCustomAndOther(customDs, "custom");
        otherDs = getCustomAndOther(otherDs, "other");
        // The bank tree's columns are reordered to match the financial organization tree's fixed
        // order, so all six parts union by position.
        DataSet allDataSets = bankTreeDs.select(finOrgTreeDs.getRowMeta().getFieldNames())
                .union(finOrgTreeDs)
                .union(settleCenterDs)
                .union(innerUnitDs)
                .union(customDs)
                .union(otherDs);
        // Keeps the rows whose inherited sumField column equals 1 and overwrites that column with
        // each row's pid. These rows feed the grand total.
        DataSet subTotalDs = allDataSets.copy().filter(sumField + " = 1")
                .updateField(sumField, "pid");
        // The grand total gets its changerate recomputed from the summed amounts, a fresh global
        // rowid and pid 0.
        DataSet allTotalDs = addAllTotalDataSet(subTotalDs, sumFields(), Collections.singletonList("currency"), "orgname")
                .updateField("changerate", "case when baseamt"
                        +"=0 then 0.00 else round(changeamount*100/baseamt, 2) end")
                .updateField("rowid", String.valueOf(DBServiceHelper.genGlobalLongId()))
                .updateField("pid", "0");
        // Every detail and subtotal row gets its share of the grand total, matched through the
        // shared currency column.
        allDataSets = calculationAddRate(allDataSets, allTotalDs.copy());
        return allDataSets.union(addTotalFields(allTotalDs));
    }

    /**
     * Adds the eight share columns as 0 so total rows have the same columns as detail rows.
     * convertTotalRate later shows these zeros as empty text.
     */
    private DataSet addTotalFields(DataSet allTotalDs) {
        return allTotalDs.addField("0","basechinrate")
                .addField("0","basegatrate")
                .addField("0","baseabroadrate")
                .addField("0","baserate")
                .addField("0","endchinrate")
                .addField("0","endgatrate")
                .addField("0","endabroadrate")
                .addField("0","endrate");
    }

    /**
     * Shapes the custom and other groups. getDsFromGroupCreditor has already folded each of them
     * into one creditor 0 row, so all rows of one call share a single generated rowid, pid 0 and
     * the type's caption as orgname. A subtotal row is appended.
     */
    private DataSet getCustomAndOther(DataSet ds, String type) {
        long globaId = DBServiceHelper.genGlobalLongId();
        String totalCaption = FinReportHelper.getTotalCaption(type);
        DataSet newDs = ds.select(new String[]{globaId + " rowid", "0 pid", "'0' isgroupnode", "0 level", "0 sumlevel",
                "basechinamt", "baseabroadamt", "basegatamt", "baseamt", "endchinamt", "endabroadamt",
                "endgatamt", "endamt", "endamt-baseamt changeamount", "'" + totalCaption + "' orgname",
                "currency"}).addField("case when baseamt"
                        +"=0 then 0.00 else round(changeamount*100/baseamt,2) end",
                "changerate");
        return newDs.union(getNoTreeTotalDs(newDs.copy(), totalCaption));
    }

    /**
     * 创建没有树形结构的dataset
     */
    private DataSet createNotTreeDs(DataSet ds, boolean isSettleCenter, String type) {
        // The creditor ids become rowids. Names come from bank_cate financial organization data
        // for the settlement center type, or from bos_org base data for inner units.
        Set<Long> creditorIds = getDataSetFieldIds(ds.copy(), "creditor");
        DataSet finorgDs = null;
        if (isSettleCenter) {
            finorgDs = FinReportHelper.getBdFinorgInfo(creditorIds, "bank_cate");
        } else {
            finorgDs = FinReportHelper.getBaseDataDs(creditorIds, "bos_org");
        }
        String totalCaption = FinReportHelper.getTotalCaption(type);
        DataSet newDs = ds.leftJoin(finorgDs).on("creditor", "id").select(new String[]{"creditor rowid", "0 pid",
                "'0' isgroupnode", "0 level", "0 sumlevel", "basechinamt", "baseabroadamt", "basegatamt",
                "baseamt", "endchinamt", "endabroadamt", "endgatamt", "endamt",
                "endamt-baseamt changeamount", "name as orgname", "currency"}).finish().addField("case when baseamt"
                        +"=0 then 0.00 else round(changeamount*100/baseamt, 2) end",
                "changerate");
        DataSet noTreeTotalDs = getNoTreeTotalDs(newDs.copy(), totalCaption);
        return newDs.union(noTreeTotalDs);
    }

    /**
     * Subtotal by currency over the sum fields. The type caption is put in front of orgname,
     * changerate is recomputed from the summed amounts, and the row gets a fresh rowid with pid 0.
     */
    private DataSet getNoTreeTotalDs(DataSet newDs, String totalCaption) {
        return addSubTotalDataSet(newDs, Collections.singletonList("currency"), sumFields(), "orgname")
                .updateField("orgname", "concat ( '" + totalCaption + "'+ orgname)")
                .updateField("changerate"," case when baseamt"
                        +"=0 then 0.00 else round(changeamount*100/baseamt,2) end ")
                .updateField("rowid", String.valueOf(DBServiceHelper.genGlobalLongId()))
                .updateField("pid", "0");
    }

    //生成金融机构树
    private DataSet createFinOrgTree(DataSet finorgDs, Long tarCurrencyId) {
        // Creditor ids are looked up by FINORGTYPE, and each creditor's pid gives the ids of its
        // organization types.
        Set<Long> bankIds = getDataSetFieldIds(finorgDs, "creditor");
        DataSet bdFinorgInfoDs = FinReportHelper.getBdFinorgInfo(bankIds, FINORGTYPE);
        String[] fieldNames = finorgDs.getRowMeta().getFieldNames();
        Set<Long> finTypeIds = getDataSetFieldIds(bdFinorgInfoDs, "pid");
        // The type nodes from bd_finorgtype enter with every amount 0 and the target currency,
        // alongside the creditor rows. getSumDataSet then sums the rows by level.
        DataSet finorgTypeds = FinReportHelper.getBaseDataDs(finTypeIds, "bd_finorgtype").
                addField(String.valueOf(tarCurrencyId),"currency")
                .select("'finorg' as creditortype, 0 creditor,0 basechinamt,0 basegatamt,0 baseabroadamt,0 baseamt,0 endchinamt,0 endgatamt,0 endabroadamt,0 endamt,currency,0 changeamount,id,rowid,name orgname,pid,isgroupnode,level,0 sumlevel");
        DataSet creditorDs = finorgDs.leftJoin(bdFinorgInfoDs).on("creditor", "id")
                .select(fieldNames, new String[]{"endamt-baseamt as changeamount","id", "rowid", "name orgname", "pid", "isgroupnode", "level","0 sumlevel"
                }).finish();
        DataSet finOrgTreeDs = creditorDs.union(finorgTypeds);
        DataSet sumDataSet = getSumDataSet(finOrgTreeDs);
        DataSet totalDs = getTotalDs(finOrgTreeDs, "finorg").select(sumDataSet.getRowMeta().getFieldNames());
        // This fixed column order is the order dealBillDataSetByCreditor aligns every other part
        // to before the union.
        return sumDataSet.union(totalDs).select(new String[]{"rowid","pid","isgroupnode","level","sumlevel","basechinamt","baseabroadamt","basegatamt",
                "baseamt","endchinamt","endabroadamt","endgatamt","endamt","changeamount","orgname","currency","changerate"});
    }

    /**
     * Same steps as createFinOrgTree, but with bank_cate data and bd_bankcgsetting nodes. Creditor
     * rows whose pid is 0 are dropped, and no final column order is set here.
     */
    private DataSet createBankTree(DataSet bankDs,Long tarCurrencyId) {
        Set<Long> bankIds = getDataSetFieldIds(bankDs, "creditor");
        DataSet bdFinorgInfoDs = FinReportHelper.getBdFinorgInfo(bankIds, "bank_cate");
        String[] fieldNames = bankDs.getRowMeta().getFieldNames();
        Set<Long> bankTypeIds = getDataSetFieldIds(bdFinorgInfoDs, "pid");
        DataSet bankcgSettingDs = FinReportHelper.getBaseDataDs(bankTypeIds, "bd_bankcgsetting").
                addField(String.valueOf(tarCurrencyId),"currency")
                .select("'bank' as creditortype, 0 creditor,0 basechinamt,0 basegatamt,0 baseabroadamt,0 baseamt,0 endchinamt,0 endgatamt,0 endabroadamt,0 endamt,currency,0 changeamount,id,rowid,name orgname,pid,isgroupnode,level,0 sumlevel");
        DataSet creditorDs = bankDs.leftJoin(bdFinorgInfoDs)
                .on("creditor", "id")
                .select(fieldNames, new String[]{"endamt-baseamt as changeamount","id", "rowid", "name orgname", "pid", "isgroupnode", "level", "0 sumlevel"})
                .finish().filter("pid!=0");
        DataSet bankTreeDs = creditorDs.union(bankcgSettingDs);
        DataSet sumDataSet = getSumDataSet(bankTreeDs);
        DataSet totalDs = getTotalDs(bankTreeDs,"bank").select(sumDataSet.getRowMeta().getFieldNames());
        return sumDataSet.union(totalDs);
    }

    /**
     * Subtotal by currency whose orgname is the type caption put in front of orgname, or a
     * localized quoted literal when type is empty. isgroupnode is reset to null, and the row gets
     * a fresh rowid, pid 0 and a rounded changerate.
     */
    private DataSet getTotalDs(DataSet ds, String type) {
        String totalCaption = FinReportHelper.getTotalCaption(type);
        String orgName = "concat ( '" + totalCaption + "'+ orgname)";
        if (EmptyUtil.isEmpty(type)) {
            orgName = ResManager.loadKDString("'合计'","FinStructureDataListPlugin_0", "tmc-fbp-report", new Object[0]);
        }
        return addSubTotalDataSet(ds.copy(), Collections.singletonList("currency"), sumFields(), "orgname")
                .removeFields(new String[]{"isgroupnode"}).addNullField("isgroupnode")
                .updateField("rowid", String.valueOf(DBServiceHelper.genGlobalLongId()))
                .updateField("pid", "0").updateField("orgname", orgName)
                .addField("case when baseamt"
                                +"=0 then 0.00 else round(changeamount*100/baseamt,2) end",
                        "changerate");
    }

    /**
     * Joins the t-prefixed totals on currency and computes each amount's percentage share. Rows
     * with no total for their currency get no total values.
     */
    private DataSet calculationAddRate(DataSet sumDataSet, DataSet totalDs) {
        DataSet totalAmtds = totalDs.select(TOTAL_FIELDS.split(","));
        return sumDataSet.leftJoin(totalAmtds).on("currency", "currency")
                .select(new String[]{"rowid","pid","isgroupnode","level","sumlevel","basechinamt",
                        "baseabroadamt","basegatamt","baseamt","endchinamt","endabroadamt","endgatamt",
                        "endamt","changeamount","orgname","currency","changerate",
                        converfield("basechinamt", "basechinrate"),
                        converfield("basegatamt", "basegatrate"),
                        converfield("baseabroadamt", "baseabroadrate"),
                        converfield("baseamt", "baserate"),
                        converfield("endchinamt", "endchinrate"),
                        converfield("endgatamt", "endgatrate"),
                        converfield("endabroadamt", "endabroadrate"),
                        converfield("endamt", "endrate")}).finish();
    }

    private DataSet calculationOrgAddRate(DataSet sumDataSet, DataSet totalDs) {

        // Renames only the currency entry to statcurrency, so org rows can join the totals on
        // statcurrency. The other TOTAL_FIELDS entries pass through unchanged.
        List<String> totalFields = Arrays.stream(TOTAL_FIELDS.split(",")).
                map(f -> "currency".equals(f) ? "stat" + f : f).collect(Collectors.toList());
        DataSet totalAmtds = totalDs.select(totalFields.toArray(new String[0]));
        return sumDataSet.leftJoin(totalAmtds).on("statcurrency","statcurrency")
                .select(new String[]{"rowid","pid","isgroupnode","level","sumlevel","basechinamt",
                        "baseabroadamt","basegatamt","baseamt","endchinamt","endabroadamt","endgatamt",
                        "endamt","changeamount","orgname","statcurrency","changerate",
                        converfield("basechinamt", "basechinrate"),
                        converfield("basegatamt", "basegatrate"),
                        converfield("baseabroadamt", "baseabroadrate"),
                        converfield("baseamt", "baserate"),
                        converfield("endchinamt", "endchinrate"),
                        converfield("endgatamt", "endgatrate"),
                        converfield("endabroadamt", "endabroadrate"),
                        converfield("endamt", "endrate")}).finish();
    }

    /**
     * Builds the repayment filter for the given loan ids. With isBase it keeps repayments dated up
     * to the base date; otherwise it keeps those after the base date up to the cutoff, the same
     * windows getFilter uses for bills.
     */
    private DataSet getRepaymentDs(DataSet loanBillDs,Map<String, Object> paramMap,boolean isBase) {
        Set<Long> loanBillIds = getDataSetFieldIds(loanBillDs.copy(), "id");
        QFilter filter = getBaseFilter().and(new QFilter("loans.e_loanbill", "in", loanBillIds));
        Date baseDate = (Date) paramMap.get("filter_basedate");
        Date endDate = (Date) paramMap.get("filter_cutoffdate");
        if (isBase)
            filter.and(new QFilter("bizdate", "<=", baseDate));
        else
            filter.and(new QFilter("bizdate", ">", baseDate))
                    .and(new QFilter("bizdate", "<=", endDate));
        DataSet repaymentDs = getRepaymentDs(loanBillDs, filter);
        return repaymentDs;
    }

    /**
     * Queries repayments in two shapes: per loan entry for non-syndicate bills, and per syndicate
     * entry with its bank for syndicate bills. It returns null when neither id set has entries.
     */
    private DataSet getRepaymentDs(DataSet loanBillDs, QFilter filter) {
        Set<Long> slloanBillIds = getDataSetFieldIds(loanBillDs.copy().filter("loantype='sl'"), "id");
        // This filter does not copy, so loanBillDs is consumed here and the caller must pass a
        // copy.
        Set<Long> notSlLoanBillIds = getDataSetFieldIds(loanBillDs.filter("loantype!='sl'"), "id");
        DataSet repaymentDs=null;
        if (EmptyUtil.isNoEmpty(notSlLoanBillIds)){
            QFilter notSlFilter =filter.copy().and("loans.e_loanbill", "in",notSlLoanBillIds) ;
            // A buyback entry's investor id, or else its investment entry id, becomes bankid. When
            // bankid is set, repayamt becomes the buyback amount; for example, a repayment of 1000
            // with a buyback of 200 for investor 7 gives repayamt 200 and bankid 7.
            repaymentDs = QueryServiceHelper.queryDataSet("getRepaymentDs_notsl", "cfm_repaymentbill",
                    "id,bizdate repaydate,loantype,isbuyback,loans.e_loanbill loanid,loans.e_repayamount repayamt,"
                            + "case when loans.buyback_entry.e_investorid>0 then loans.buyback_entry.e_investorid else loans.buyback_entry.e_investentryid end bankid,loans.buyback_entry.e_buybackamt buybackamt", new QFilter[]{notSlFilter}, null)
                    .updateField("repayamt", "case when bankid>0 then buybackamt else repayamt end")
                    .select("id,repaydate,loantype,isbuyback,loanid,repayamt,bankid");
        }
        if (EmptyUtil.isNoEmpty(slloanBillIds)){
            QFilter slFilter = filter.and("loans.e_loanbill", "in", slloanBillIds);
            DataSet slLoandDs = QueryServiceHelper.queryDataSet("getRepaymentDs_sl", "cfm_repaymentbill",
                    "id,bizdate repaydate,loantype,isbuyback,slentryentity.s_loanbillno loanid,slentryentity.s_repayamount repayamt,"
                            + "slentryentity.s_bank bankid", new QFilter[]{slFilter}, null);
            // Syndicate rows are appended to the non-syndicate rows, or stand alone when there
            // were none.
            repaymentDs = repaymentDs !=null ? repaymentDs.union(slLoandDs):slLoandDs;
        }
        return repaymentDs;
    }

    /**
     * The base balance is the bills up to the base date less repayments up to that date. The end
     * balance is those remaining rows plus bills drawn in the window, less repayments in the
     * window. For example, a bill of 1000 with 300 repaid before the base date and 200 after gives
     * base 700 and end 500.
     */
    private DataSet getBillDataSet(Map<String, Object> paramMap) {
        DataSet baseLoanBillDs = getLoandBillDs(paramMap, true);
        DataSet baseLoandRepayDs = getLoanBillWithRepay(baseLoanBillDs, paramMap, true);

        DataSet baseToEndLoanBillDs = getLoandBillDs(paramMap, false);
        DataSet endLoanBillDs = baseLoandRepayDs.copy();
        // The union is skipped when no bill falls in the window, leaving only the base rows.
        if (!baseToEndLoanBillDs.isEmpty()) {
            endLoanBillDs = endLoanBillDs.union(baseToEndLoanBillDs);
        }
        DataSet endLoandRepayDs = getLoanBillWithRepay(endLoanBillDs, paramMap, false);
        String statDim = (String) paramMap.get("filter_statdim");
        DataSet dsFromGroup=null;
        if ("org".equals(statDim)) {
            dsFromGroup = getDsByStatDimOrg(baseLoandRepayDs,  endLoandRepayDs,  paramMap);
        } else if ("creditor".equals(statDim)) {
            dsFromGroup = getDsByStatDimCredito(baseLoandRepayDs,  endLoandRepayDs,  paramMap);
        } else {
            dsFromGroup = getDsByStatDimCurrency(baseLoandRepayDs,  endLoandRepayDs,  paramMap);
        }
        return dsFromGroup;
    }

    /**
     * Subtracts the repayments from the bill rows. When no repayment matches, the rows come back
     * unchanged.
     */
    private DataSet getLoanBillWithRepay(DataSet baseLoanBillDs, Map<String, Object> paramMap, boolean isBase) {
        DataSet repaymentDs = getRepaymentDs(baseLoanBillDs.copy(), paramMap, isBase);
        if (repaymentDs == null) {//筛选时间段内无单据时
            return baseLoanBillDs;
        }
        // Syndicate and buyback repayments are summed per loan and bank. They are subtracted only
        // from the row with the same bill id and creditor.
        DataSet slorbackRepayDs = repaymentDs.copy().filter("loantype='sl' or isbuyback")
                .groupBy(new String[]{"loanid", "bankid"}).sum("repayamt").finish();
        if (!slorbackRepayDs.isEmpty()) {
            baseLoanBillDs = baseLoanBillDs.leftJoin(slorbackRepayDs).on("id", "loanid").on("creditor", "bankid")
                    .select(baseLoanBillDs.getRowMeta().getFieldNames(), new String[]{"repayamt"}).finish()
                    .updateField("amount", "amount-(case when repayamt!=null then repayamt else 0 end)")
                    .removeFields("repayamt");
        }
        // Other repayments are summed per loan and spread over that bill's rows by each row's
        // share of the bill total. For example, rows of 600 and 400 with a repayment of 100 become
        // 540 and 360. The rate column is overwritten with that share.
        DataSet notSlorbackRepayDs = repaymentDs.copy().filter("loantype!='sl' and !isbuyback")
                .groupBy(new String[]{"loanid"}).sum("repayamt").finish();
        if (!notSlorbackRepayDs.isEmpty()) {
            DataSet loanSumDs = baseLoanBillDs.copy().groupBy(new String[]{"id"}).sum("amount").finish();
            baseLoanBillDs = baseLoanBillDs.leftJoin(loanSumDs).on("id", "id")
                    .select(baseLoanBillDs.getRowMeta().getFieldNames(), new String[]{"amount sumamount"}).finish();
            baseLoanBillDs = baseLoanBillDs.leftJoin(notSlorbackRepayDs).on("id", "loanid")
                    .select(baseLoanBillDs.getRowMeta().getFieldNames(), new String[]{"repayamt"}).finish()
                    .updateField("rate", "case when sumamount>0 then amount/sumamount else 0 end")
                    .updateField("amount", "amount-(case when repayamt!=null then repayamt*rate else 0 end)")
                    .removeFields("repayamt", "sumamount");
        }
        // Amounts that fall below zero after repayments are clamped to 0.
        return baseLoanBillDs.updateField("amount", "case when amount>0 then amount else 0 end");
    }

    /**
     * Groups both windows by currency and region, converts the amounts, and full-joins them. A
     * currency and region found on only one side keeps a null amount on the other side.
     */
    private DataSet getDsByStatDimCurrency(DataSet baseLoandRepayDs, DataSet endLoandRepayDs, Map<String, Object> paramMap) {
        DataSet baseLoandRepayGroupDs = baseLoandRepayDs.groupBy(new String[]{"currency", REGION}).sum("amount").finish();
        DataSet baseSumDs=getDsConverEx(baseLoandRepayGroupDs,paramMap,true,new String[]{REGION,"currency"});
        DataSet endLoandRepayGroupDs = endLoandRepayDs.groupBy(new String[]{"currency", REGION})
                .sum("amount").finish();
        DataSet endSumDs=getDsConverEx(endLoandRepayGroupDs,paramMap,false,new String[]{REGION,"currency"})
                .select(new String[]{"currency currency1", REGION +" "+ REGION +"1", "amount amount1"});
        DataSet baseAndEndDs = baseSumDs.fullJoin(endSumDs)
                .on("currency", "currency1").on(REGION, REGION +"1")
                .select(new String[]{"( case when currency=null then currency1 else currency end ) currency ",
                                "( case when " + REGION + "=null then " + REGION +"1 else " + REGION + " end ) " + REGION+" ",
                        "amount", "amount1"})
                .finish();
        DataSet dsFromGroupCurrency = getDsFromGroupCurrency(baseAndEndDs);
        dsFromGroupCurrency =dsFromGroupCurrency.select(new String[]{"currency", "basechinamt", "basegatamt",
                "baseabroadamt", "basechinamt+basegatamt+baseabroadamt baseamt", "endchinamt", "endgatamt",
                "endabroadamt", "endchinamt+endgatamt+endabroadamt endamt"});
        // Currencies with both balances zero are dropped. The org dimension (getDsByStatDimOrg)
        // keeps such rows.
        return dsFromGroupCurrency.filter("baseamt!=0 or endamt!=0");
    }

    /**
     * Moves regions R1, R2 and R3 into the base and end chin, gat and abroad columns. The full
     * joins keep currencies found in any region, and missing amounts become 0. Rows with another
     * region value are dropped.
     */
    private DataSet getDsFromGroupCurrency(DataSet baseAndEndDs) {
        DataSet regionR1Group = baseAndEndDs.filter("region='R1'")
                .select(new String[]{"currency currency1", "amount basechinamt", "amount1 endchinamt"});
        DataSet regionR2Group = baseAndEndDs.filter("region='R2'")
                .select(new String[]{"currency currency2", "amount basegatamt", "amount1 endgatamt"});
        DataSet regionR3Group = baseAndEndDs.filter("region='R3'")
                .select(new String[]{"currency currency3", "amount baseabroadamt", "amount1 endabroadamt"});

        DataSet groupR12Ds = regionR1Group.fullJoin(regionR2Group).on("currency1", "currency2")
                .select(new String[]{"(case when currency1=null then currency2 else currency1 end ) currency12",
                        "basechinamt", "basegatamt", "endchinamt", "endgatamt"})
                .finish()
                .updateField("basechinamt", "case when basechinamt=null then 0 else basechinamt end ")
                .updateField("basegatamt", "case when basegatamt=null then 0 else basegatamt end ")
                .updateField("endchinamt", "case when endchinamt=null then 0 else endchinamt end ")
                .updateField("endgatamt", "case when endgatamt=null then 0 else endgatamt end ");
        return groupR12Ds.fullJoin(regionR3Group).on("currency12", "currency3")
                .select(new String[]{"( case when currency12=null then currency3 else currency12 end ) currency",
                        "basechinamt", "basegatamt", "baseabroadamt", "endchinamt", "endgatamt", "endabroadamt"})
                .finish()
                .updateField("basechinamt", "case when basechinamt=null then 0 else basechinamt end ")
                .updateField("basegatamt", "case when basegatamt=null then 0 else basegatamt end")
                .updateField("baseabroadamt", "case when baseabroadamt=null then 0 else baseabroadamt end")
                .updateField("endchinamt", "case when endchinamt=null then 0 else endchinamt end ")
                .updateField("endgatamt", "case when endgatamt=null then 0 else endgatamt end ")
                .updateField("endabroadamt", "case when endabroadamt=null then 0 else endabroadamt end ");
    }

    /**
     * Like the currency dimension, but keyed by creditortype, creditor and region. Currency is
     * left out of the key after conversion, so one creditor's amounts in different currencies are
     * added together.
     */
    private DataSet getDsByStatDimCredito(DataSet baseLoandRepayDs, DataSet endLoandRepayDs, Map<String, Object> paramMap) {
        DataSet baseLoandRepayGroupDs = baseLoandRepayDs.groupBy(new String[]{"creditortype", "creditor", "currency", REGION})
                .sum("amount").finish();
        DataSet baseSumDs = getDsConverEx(baseLoandRepayGroupDs, paramMap, true, new String[]{"creditortype", "creditor", REGION});
        DataSet endLoandRepayGroupDs = endLoandRepayDs.groupBy(new String[]{"creditortype", "creditor", "currency", REGION})
                .sum("amount").finish();
        DataSet endSumDs = getDsConverEx(endLoandRepayGroupDs, paramMap, false, new String[]{"creditortype", "creditor", REGION})
                .select(new String[]{"creditortype creditortype1", "creditor creditor1", REGION + " " + REGION + "1", "amount amount1"});
        DataSet baseAndEndDs = baseSumDs.fullJoin(endSumDs).on("creditortype", "creditortype1").on("creditor", "creditor1").on(REGION, REGION + "1")
                .select(new String[]{"( case when creditortype=null then creditortype1 else creditortype end ) creditortype ",
                                "( case when creditor=null then creditor1 else creditor end ) creditor ",
                                "( case when " + REGION + "=null then " + REGION + "1 else " + REGION + " end ) " + REGION + " ",
                                "amount", "amount1"}).finish();
        DataSet dsFromGroup = getDsFromGroupCreditor(baseAndEndDs);
        dsFromGroup = dsFromGroup.select(new String[]{"creditortype", "creditor", "basechinamt", "basegatamt",
                "baseabroadamt", "basechinamt+basegatamt+baseabroadamt baseamt", "endchinamt", "endgatamt",
                "endabroadamt", "endchinamt+endgatamt+endabroadamt endamt"});
        // Creditors with both a zero base and a zero end balance are dropped.
        return dsFromGroup.filter("baseamt!=0 or endamt!=0");
    }

    /**
     * Same steps keyed by org and region. Currency is left out of the key after conversion.
     */
    private DataSet getDsByStatDimOrg(DataSet baseLoandRepayDs, DataSet endLoandRepayDs, Map<String, Object> paramMap) {
        DataSet baseLoandRepayGroupDs = baseLoandRepayDs.copy().groupBy(new String[]{"org", "currency", REGION})
                .sum("amount").finish();
        DataSet baseSumDs =getDsConverEx(baseLoandRepayGroupDs, paramMap, true, new String[]{"org", REGION});
        DataSet endLoandRepayGroupDs = endLoandRepayDs.copy().groupBy(new String[]{"org", "currency", REGION})
                .sum("amount").finish();
        DataSet endSumDs = getDsConverEx(endLoandRepayGroupDs,paramMap, false, new String[]{"org", REGION})
                .select(new String[]{"org org1", REGION+" "+REGION+"1", "amount amount1"});
        DataSet baseAndEndDs = baseSumDs.fullJoin(endSumDs).on("org", "org1").on(REGION, REGION+"1")
                .select(new String[]{"( case when org=null then org1 else org end ) org",
                        "( case when "+REGION+"=null then "+REGION+"1 else "+REGION+" end ) "+REGION+" ",
                        "amount", "amount1"}).finish();
        DataSet dsFromGroup =getDsFromGroupOrg(baseAndEndDs);
        dsFromGroup = dsFromGroup.select(new String[]{"org", "basechinamt", "basegatamt",
                "baseabroadamt", "basechinamt+basegatamt+baseabroadamt baseamt", "endchinamt", "endgatamt",
                "endabroadamt", "endchinamt+endgatamt+endabroadamt endamt"});
        return dsFromGroup;
    }

    /**
     * Converts each currency's amount into the target currency with rates from getExChangeDataSet.
     * Rates are taken at the base date or the cutoff date, and the last argument is false only for
     * the org view query way. The result is divided by the currency unit and summed over the
     * strArr columns.
     */
    private DataSet getDsConverEx(DataSet loandRepayGroupDs, Map<String, Object> paramMap, boolean isBase, String[] strArr) {
        Long tarCurrencyId =(Long)paramMap.get("filter_statcurrency");
        DataSet currencyDataSet = loandRepayGroupDs.copy().groupBy(new String[]{"currency"}).finish();
        Date baseDate = (Date) paramMap.get("filter_basedate");
        Date endDate = (Date) paramMap.get("filter_cutoffdate");
        // The org key must hold a value whose text form parses as a long; otherwise parseLong
        // throws.
        Long orgId = Long.parseLong(String.valueOf(paramMap.get("org")));
        //按用户选择币别转换金额
        List<Long> currencyIdList = new ArrayList<>(10);
        currencyDataSet.copy().iterator().forEachRemaining(v -> currencyIdList.add(v.getLong("currency")));
        String queryWay = (String) paramMap.get("filter_queryway");
        DataSet exChangeDataSet = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, tarCurrencyId, orgId,isBase ? baseDate : endDate, !QueryTypeEnum.isOrgview(queryWay));
        String unit = String.valueOf(paramMap.get("filter_currencyunit"));
        // The unit text is placed straight into the expression; for example, 50000*0.9/10000 gives
        // 4.5. Rows with no matching rate get no rate value.
        loandRepayGroupDs = loandRepayGroupDs.leftJoin(exChangeDataSet).on("currency", "tarcurrency")
                .select(strArr,
                        new String[]{"tarcurrency", String.format("amount*rate/%s", unit)+" amount"}).finish();
        return loandRepayGroupDs.groupBy(strArr)
                .sum("amount").finish();
    }

    /**
     * Folds custom and other creditors into one creditor 0 row per type and region before the
     * region pivot, then pivots R1, R2 and R3 keyed by creditor type and creditor.
     */
    private DataSet getDsFromGroupCreditor(DataSet loanBillDs) {
        DataSet customAmdOtherDs=loanBillDs.filter("creditortype='custom' or creditortype='other' ")
                .groupBy(new String[]{ "creditortype", REGION})
        .sum("amount").sum("amount1").finish().select(new String[]{"creditortype", "0 creditor",REGION, "amount", "amount1"});

        loanBillDs = loanBillDs.filter("creditortype!='custom' and creditortype!='other' ").union(customAmdOtherDs);

        DataSet regionR1Group = loanBillDs.filter("region='R1'")
                .select(new String[]{"creditortype creditortype1", "creditor creditor1", "amount basechinamt", "amount1 endchinamt"});
        DataSet regionR2Group = loanBillDs.filter("region='R2'")
                .select(new String[]{"creditortype creditortype2", "creditor creditor2", "amount basegatamt", "amount1 endgatamt"});
        DataSet regionR3Group = loanBillDs.filter("region='R3'")
                .select(new String[]{"creditortype creditortype3", "creditor creditor3", "amount baseabroadamt", "amount1 endabroadamt"});

        DataSet groupR12Ds = regionR1Group.fullJoin(regionR2Group).on("creditortype1", "creditortype2").on("creditor1", "creditor2")
                .select(new String[]{"(case when creditortype1=null then creditortype2 else creditortype1 end ) creditortype12",
                        "(case when creditor1=null then creditor2 else creditor1 end ) creditor12",
                        "basechinamt", "basegatamt", "endchinamt", "endgatamt"})
                .finish();
        groupR12Ds= updateFieldDs(groupR12Ds);
        DataSet ds = groupR12Ds.fullJoin(regionR3Group).on("creditortype12", "creditortype3").on("creditor12", "creditor3")
                .select(new String[]{"( case when creditortype12=null then creditortype3 else creditortype12 end ) creditortype",
                        "( case when creditor12=null then creditor3 else creditor12 end ) creditor",
                        "basechinamt", "basegatamt", "baseabroadamt", "endchinamt", "endgatamt", "endabroadamt"}).finish();
        return updateRegionField(ds);
    }

    /**
     * Replaces null with 0 in the four R1 and R2 columns left empty by the first full join. This
     * must happen before the R3 join.
     */
    private DataSet updateFieldDs(DataSet groupR12Ds) {
        return  groupR12Ds.updateField("basechinamt", "case when basechinamt=null then 0 else basechinamt end ")
                .updateField("basegatamt", "case when basegatamt=null then 0 else basegatamt end ")
                .updateField("endchinamt", "case when endchinamt=null then 0 else endchinamt end ")
                .updateField("endgatamt", "case when endgatamt=null then 0 else endgatamt end ");
    }

    /**
     * Replaces null with 0 in all six region columns after the R3 full join.
     */
    private DataSet updateRegionField(DataSet ds) {
        return ds.updateField("basechinamt", "case when basechinamt=null then 0 else basechinamt end ")
                .updateField("basegatamt", "case when basegatamt=null then 0 else basegatamt end")
                .updateField("baseabroadamt", "case when baseabroadamt=null then 0 else baseabroadamt end")
                .updateField("endchinamt", "case when endchinamt=null then 0 else endchinamt end ")
                .updateField("endgatamt", "case when endgatamt=null then 0 else endgatamt end ")
                .updateField("endabroadamt", "case when endabroadamt=null then 0 else endabroadamt end ");
    }



    /**
     * Pivots regions R1, R2 and R3 into columns keyed by org, in the same steps as the creditor
     * pivot.
     */
    private DataSet getDsFromGroupOrg(DataSet loanBillDs) {
        DataSet regionR1Group = loanBillDs.filter("region='R1'")
                .select(new String[]{"org org1", "amount basechinamt", "amount1 endchinamt"});
        DataSet regionR2Group = loanBillDs.filter("region='R2'")
                .select(new String[]{"org org2", "amount basegatamt", "amount1 endgatamt"});
        DataSet regionR3Group = loanBillDs.filter("region='R3'")
                .select(new String[]{"org org3", "amount baseabroadamt", "amount1 endabroadamt"});

        DataSet groupR12Ds = regionR1Group.fullJoin(regionR2Group).on("org1", "org2")
                .select(new String[]{"(case when org1=null then org2 else org1 end ) org12",
                        "basechinamt", "basegatamt", "endchinamt", "endgatamt"})
                .finish();
        groupR12Ds=  updateFieldDs(groupR12Ds);
        DataSet ds = groupR12Ds.fullJoin(regionR3Group).on("org12", "org3")
                .select(new String[]{"( case when org12=null then org3 else org12 end ) org",
                        "basechinamt", "basegatamt", "baseabroadamt", "endchinamt", "endgatamt", "endabroadamt"}).finish();
        return updateRegionField(ds);
    }

    /**
     * Rounds every rate to two decimals and turns null or zero into 0.00. Null rates can come from
     * rows that had no matching total in a left join.
     */
    private DataSet formatDsRate(DataSet unionDs) {
        return
        unionDs.updateField("basechinrate"," case when basechinrate=0 or basechinrate=null then 0.00 else round(basechinrate,2) end ")
                .updateField("basegatrate"," case when basegatrate=0 or basegatrate=null then 0.00 else round(basegatrate,2) end ")
                .updateField("baseabroadrate"," case when baseabroadrate=0 or baseabroadrate=null then 0.00 else round(baseabroadrate,2) end ")
                .updateField("baserate"," case when baserate=0 or baserate=null then 0.00 else round(baserate,2) end ")
                .updateField("endchinrate"," case when endchinrate=0 or endchinrate=null then 0.00 else round(endchinrate,2) end ")
                .updateField("endgatrate"," case when endgatrate=0 or endgatrate=null then 0.00 else round(endgatrate,2) end ")
                .updateField("endabroadrate"," case when endabroadrate=0 or endabroadrate=null then 0.00 else round(endabroadrate,2) end")
                .updateField("endrate"," case when endrate=0 or endrate=null then 0.00 else round(endrate,2) end")
                .updateField("changerate"," case when changerate=0 or changerate=null then 0.00 else round(changerate,2) end ");
    }

    /**
     * Combines the base status filter with the date window, the optional product ids, the queried
     * org ids and the optional region list. Empty entries in the region text are skipped; for
     * example, "R1,,R3" gives {R1, R3}.
     */
    private QFilter getFilter(Map<String, Object> paramMap, boolean isBase) {
        QFilter filter = getBaseFilter();
        Date baseDate = (Date) paramMap.get("filter_basedate");
        Date endDate = (Date) paramMap.get("filter_cutoffdate");
        if (isBase) {
            filter.and(new QFilter("bizdate", "<=", baseDate));
        } else {
            filter.and(new QFilter("bizdate", ">", baseDate))
                    .and(new QFilter("bizdate", "<=", endDate));
        }
        DynamicObjectCollection finpoducts = (DynamicObjectCollection) paramMap.get("filter_finproduct");
        if (finpoducts != null && !finpoducts.isEmpty()) {
            Set<Object> productIds = finpoducts.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            filter.and(new QFilter("finproduct", "in", productIds));
        }
        List<Long> orgIds = (List<Long>) paramMap.get(ORGIDS);
        filter.and(new QFilter("org", "in", orgIds));
        String regionsStr = (String) paramMap.get("filter_region");
        if (EmptyUtil.isNoEmpty(regionsStr)) {
            Set<String> regions = Arrays.stream(regionsStr.split(",")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
            filter.and(new QFilter(REGION, "in", regions));
        }
        return filter;
    }


    /**
     * Adds the loan type condition for the given kind to the filter passed in and changes that
     * filter. It returns null only for syndicate bills when the chosen creditor types do not
     * include bank.
     */
    private QFilter getCreditortypeFilter(QFilter filter, Map<String, Object> paramMap, String loantype) {
        String creditType = (String) paramMap.get("filter_creditortype");
        filter.and(FinReportHelper.getLoandTypeFilter(loantype));
        if (EmptyUtil.isNoEmpty(creditType)) {
            Set<String> types = Arrays.stream(creditType.split(",")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
            if ("sl".equals(loantype)) {
                if (!types.isEmpty()&&!types.contains("bank"))
                    return null;
                return filter;
            }
            // Bond bills are filtered on the investor entry's type, and other bills on the bill's
            // own creditortype.
            if ("bond".equals(loantype)) {
                filter.and(new QFilter("investor_entry.e_investortype", "in", types));
            } else {
                filter.and(new QFilter("creditortype", "in", types));
            }
        }
        return filter;
    }

    /**
     * For example, it returns "case when tbaseamt=0 then 0.00 else baseamt*100/tbaseamt end
     * baserate", so a zero total gives 0.00 instead of a division by zero.
     */
    private String converfield(String field, String fieldRate) {
        return "case when t"+field+"=0 then 0.00 else "+field+"*100/t"+field+" end "+fieldRate+"";
    }

    /**
     * Reads a copy, so the caller's data set can still be read afterwards. Repeated ids collapse
     * into one entry.
     */
    private Set<Long> getDataSetFieldIds(DataSet billDataSet, String field) {
        Set<Long> billIds = new HashSet<>();
        billDataSet.copy().forEach(o -> billIds.add(o.getLong(field)));
        return billIds;
    }

    /**
     * 基准过滤：已审核且已确认
     */
    private QFilter getBaseFilter() {
        // Shared by the bill queries and the repayment query.
        return new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("confirmstatus", "=", "yetconfirm"));
    }

    /**
     * Sums amounts up the tree with the inherited level helper, keyed by orgname and currency. It
     * then adds a rounded changerate from the summed amounts.
     */
    private DataSet getSumDataSet(DataSet treeData) {
        treeData = getSumDataSetByLevel(treeData.copy(), sumFields(), "orgname,currency");
        treeData = treeData.addField("case when baseamt"
                        +"=0 then 0.00 else round(changeamount*100/baseamt, 2) end ",
                "changerate");
        return treeData;
    }

    /**
     * The nine amount columns that every subtotal and total helper sums. sumAmountFields also
     * reports them to the base class. A new list is built on each call.
     */
    private List<String> sumFields() {
        List<String> fields = new ArrayList<>();
        fields.add("basechinamt");
        fields.add("baseabroadamt");
        fields.add("basegatamt");
        fields.add("baseamt");
        fields.add("endchinamt");
        fields.add("endabroadamt");
        fields.add("endgatamt");
        fields.add("endamt");
        fields.add("changeamount");
        return fields;
    }
    /**
     * Turns the eight share columns into text through getExp. changerate stays numeric. A null or
     * empty input gives the shared empty data set.
     */
    private DataSet convertTotalRate(DataSet rowDs) {
        if (rowDs != null && !rowDs.isEmpty()) {
            return rowDs.updateField("basechinrate", getExp("basechinrate"))
                    .updateField("basegatrate", getExp("basegatrate"))
                    .updateField("baseabroadrate", getExp("baseabroadrate"))
                    .updateField("baserate", getExp("baserate"))
                    .updateField("endchinrate", getExp("endchinrate"))
                    .updateField("endgatrate", getExp("endgatrate"))
                    .updateField("endabroadrate", getExp("endabroadrate"))
                    .updateField("endrate", getExp("endrate"));
        }
        return MonReportHelper.createEmptyDs();
    }
    /**
     * Reads the dimension that query copied into the custom parameters.
     */
    @Override
    protected boolean isNeedOrgTree() {
        String statdim = (String) getQueryParam().getCustomParam().get("filter_statdim");
        return "org".equals(statdim);
    }

    @Override
    protected boolean isOrgNeedAddRootNode() {
        return true;
    }

    /**
     * No column is named for the base class's original-amount handling.
     */
    @Override
    protected List<String> orinalAmountField() {
        return Collections.emptyList();
    }

    @Override
    public List<String> sumAmountFields() {
        return sumFields();
    }

    /**
     * Pairs the bill's org column with the orgname column of the report rows.
     */
    @Override
    public Pair<String, String> getBizAndReportOrgProp() {
        return Pair.of("org", ORGNAME);
    }
}
