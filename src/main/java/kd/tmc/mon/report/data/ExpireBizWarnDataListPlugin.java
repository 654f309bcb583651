/*
 * Builds the rows of a business-expiry warning report by querying each selected bill type up to a
 * cut-off date and stacking the results into one dataset. queryDataSet loops over the bill types.
 * For each one, getBillDs builds a date and organisation filter, adds type-specific status
 * conditions from getFilter, queries the entity, and then lets updateCustomData reshape columns
 * for a few types. Each per-type dataset is cut to the FIELD_RESULT columns before the union, so
 * every type must supply those names. The remaining overrides tell the tree-report superclass
 * which fields to group, sum and use as labels.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.report.helper.ExpireBizWarnHelper;
import kd.tmc.mon.report.helper.MonReportHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 业务到期预警
 *
 */
public class ExpireBizWarnDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    // 最终结果需要返回的字段
    private static final String FIELD_RESULT = "billtype,biztype,contractbillno,contractno,billno,expiredate,orgname,bankname,currency,amount,expireamount,sort";

    /**
     * 结果数据
     *
     * @param queryParam
     * @return
     */
    @Override
    public DataSet queryDataSet( ReportQueryParam queryParam ) {
        // transQueryParam and getQueryOrgIds come from the superclass. filter_billtype holds the
        // user's selected types, which ExpireBizWarnHelper turns into a set of entity keys.
        Map<String, Object> paramMap = transQueryParam(queryParam);
        String billTypes = (String) paramMap.get("filter_billtype");
        Set<String> billTypeSet = ExpireBizWarnHelper.getBillTypes(billTypes);
        List<Long> orgIds = getQueryOrgIds(queryParam);
        DataSet ds = null;
        for (String billType : billTypeSet) {
            if (EmptyUtil.isEmpty(billType)) {
                continue;
            }
            // Selecting FIELD_RESULT gives every type the same columns so that union accepts them.
            // A type whose configured fields lack one of these names fails here.
            DataSet billDs = getBillDs(paramMap, billType, orgIds).select(FIELD_RESULT);
            if (ds == null) {
                ds = billDs;
            } else {
                ds = ds.union(billDs);
            }
        }
        // Reached when no non-empty bill type was selected; an empty dataset is returned instead
        // of null.
        if (ds == null) {
            return MonReportHelper.createEmptyDs();
        }
        return ds;
    }
    @Override
    public DataSet reDealResultDataSet( DataSet dataSet, ReportQueryParam queryParam ) {
        // A null or empty input is passed back untouched.
        if(dataSet==null || dataSet.isEmpty()){
            return dataSet;
        }
        // Adds a tarcurrency column that holds each row's statcurrency value.
        return dataSet.addField("statcurrency", "tarcurrency");
    }

    /**
     * 根据实体的标识获取过滤后的数据集
     *
     * @param paramMap
     * @param billType
     * @param orgIds
     * @return
     */
    private DataSet getBillDs( Map<String, Object> paramMap, String billType, List<Long> orgIds) {
        Date filterDate = (Date) paramMap.get("filter_cutoffdate");
        Map<String, Pair<String,String>> filterColums = ExpireBizWarnHelper.getFilterColums();
        // The pair's left side names the organisation field and its right side the expiry date
        // field. A bill type missing from the map leaves columPair null, and the next line then
        // throws.
        Pair<String, String> columPair = filterColums.get(billType);
        QFilter dateFilter = new QFilter(columPair.getRight(), "<=", filterDate);
        // 存在按实际取的日期，根据该字段进行条件的过滤
        Map<String,String> extendDateMap = ExpireBizWarnHelper.getExtendDateFilter();
        // For types with an actual-date field, the condition becomes (due date <= cut-off and
        // actual date is null) or (actual date is not null and actual date <= cut-off). Example
        // with a cut-off of 30 June: a bill due 31 May whose actual date is 15 July is excluded,
        // because the actual date takes precedence when present.
        if(extendDateMap.get(billType)!=null){
            String extendField = extendDateMap.get(billType);
            dateFilter = dateFilter.and(new QFilter(extendField,"is null",null));
            QFilter extendDateFilter = new QFilter(extendField,"is not null",null).and(new QFilter(extendField, "<=", filterDate));
            dateFilter = dateFilter.or(extendDateFilter);
        }
        QFilter filter = dateFilter;
        // Restricts rows to the organisations returned by getQueryOrgIds.
        filter.and(new QFilter(columPair.getLeft(),"in",orgIds));
        filter = getFilter(filter, billType, paramMap);
        Map<String,String> columsConfig = ExpireBizWarnHelper.getColumsConfig();
        String fields = columsConfig.get(billType);
        // cfm_loanbill_b_l 实际查询借款单实体
        String entityName = "cfm_loanbill_b_l".equals(billType) ? "cfm_loanbill" : billType;
        // Adds a constant zero column under the name held by the inherited sumField.
        DataSet billDs = QueryServiceHelper.queryDataSet("ExpireBizWarnDataListPlugin",entityName, fields, new QFilter[]{filter}, null).addField("0",sumField);
        // 调整部分单据类型的数据集信息
        DataSet updateBillDs = updateCustomData(billDs.copy(),billType);
        if(updateBillDs!=null){
            return updateBillDs;
        }
        return billDs;
    }

    /**
     * 需要取消精度处理的字段
     *
     * @return
     */
    @Override
    public List<String> orinalAmountField() {
        // These are the raw amount columns from FIELD_RESULT, returned so that precision
        // processing skips them.
        return Arrays.asList("amount", "expireamount");
    }

    /**
     * 报表的字段=当前标识（如：amount）+ex（如：amountex）
     *
     * @param field
     * @return
     */
    @Override
    protected String getReportField( String field ) {
        // A report column is the raw name plus "ex", so "expireamount" is shown as
        // "expireamountex", which is the name sumAmountFields returns.
        return field + "ex";
    }

    /**
     * 合并字段
     *
     * @return
     */
    @Override
    public List<String> groupFields(){
        // Rows are merged by billtype and sort. This is why updateLoandData rewrites both of them
        // together for entrust and bond loans.
        List<String> groupFields = new ArrayList<>(3);
        groupFields.add("billtype");
        groupFields.add("sort");
        return groupFields;
    }

    @Override
    public List<String> sumAmountFields() {
        return Collections.singletonList("expireamountex");
    }

    @Override
    public String subNameField(){
        return "biztype";
    }

    @Override
    public String sumNameField(){
        return "biztype";
    }



    /**
     * 调整部分单据的字段或数据
     * @param billDs
     * @param billType
     * @return
     */
    private DataSet updateCustomData(DataSet billDs, String billType) {
        // Returns null for types that need no adjustment; getBillDs treats null as "keep the
        // queried dataset".
        switch (billType){
            case "cfm_loanbill_b_l" :
                return updateLoandData(billDs);
            case "cfm_creditlimit":
                return updateCreditLimitData(billDs);
            case "gm_guaranteecontract" :
                return updateGuarantCont(billDs);
            case "lc_arrival"  :
            case "lc_present" :
                return updateLcBill(billDs);
            case "cim_finsubscribe" :
                return updateCimAmt(billDs);
            default:
                return null;
        }
    }

    private DataSet updateCimAmt(DataSet billDs) {
        // Only amount redemption keeps its expiry amount; any other redeemway contributes 0 to the
        // totals.
        return billDs.updateField("expireamount","case when redeemway='amount_redeem' then expireamount else 0 end");
    }

    private DataSet updateLcBill(DataSet billDs) {
        // The three updates run in order. First a non-credit arrivaltype replaces biztype, then
        // the codes 'da' and 'dp' become localised labels, so an arrivaltype of 'da' also ends up
        // labelled.
        return billDs.updateField("biztype","case when arrivaltype!='credit' then arrivaltype else biztype end ")
                .updateField("biztype","case when biztype='da' then '"+ getDarec() +"' else biztype end")
                .updateField("biztype","case when biztype='dp' then '"+ getDprec() +"' else biztype end");
    }

    private DataSet updateGuarantCont(DataSet billDs) {
        Set<Long> gContId = new HashSet<>();
        // Iterates a copy to collect the contract ids, so that billDs itself stays unread for the
        // join below.
        billDs.copy().forEach(d -> gContId.add(d.getLong("id")));
        // Only audited guarantee-use records count, and records sourced from credit limits are
        // left out. Each row's used amount is gdebtbalance times gexchrate.
        DataSet gcontUseDs = QueryServiceHelper.queryDataSet("updateGuarantCont", "gm_guaranteeuse","gcontract,gdebtbalance*gexchrate useamt",new QFilter[]{new QFilter("gcontract","in",gContId).and("billstatus","=", BillStatusEnum.AUDIT.getValue()).and("gsrcbilltype","!=","cfm_creditlimit")},null);
        // Example: contract 10 with uses of 100 at rate 1 and 50 at rate 2 gives a useamt of 200.
        DataSet useAmtDs = gcontUseDs.groupBy(new String[] {"gcontract"}).sum("useamt").finish();
        if(!useAmtDs.isEmpty()){
            // The left join keeps contracts that have no use, and their null useamt becomes 0. So
            // expireamount is 200 for the example above and 0 for an unused contract.
            billDs = billDs.leftJoin(useAmtDs).on("id","gcontract").select(billDs.getRowMeta().getFieldNames(),new String[]{"useamt"}).finish().addField("case when useamt is null then 0 else useamt end","expireamount");
        }else{
            // With no use records at all, every contract gets an expireamount of 0.
            billDs = billDs.addField("0","expireamount");
        }
        return billDs;
    }

    /**
     * 借款类型为entrust、ec时改为委贷借款，为bond时改为债券发行，其余不变
     * @param billDs
     * @return
     */
    private DataSet updateLoandData(DataSet billDs) {
        // Example: a row with loantype 'ec' becomes billtype cfm_loanbill_e_l with sort 3, and a
        // 'bond' row becomes cfm_loanbill_bond with sort 4. Other loan types keep their queried
        // values.
        return billDs.updateField("billtype","case when loantype in ('entrust','ec') then 'cfm_loanbill_e_l' when loantype='bond' then 'cfm_loanbill_bond' else billtype end billtype")
                .updateField("sort","case when loantype in ('entrust','ec') then 3 when loantype='bond' then 4 else sort end sort");
    }

    /**
     * 去掉银行相关字段，银行名称为空时取bos_org中对应的名称
     * @param billDs
     * @return
     */
    private DataSet updateCreditLimitData(DataSet billDs) {
        // Collects the bank ids through the helper. The three bank columns are dropped from the
        // projection, and bankname is rebuilt below.
        Set<Long> bankIds = ExpireBizWarnHelper.getPropVals(billDs, "bank");
        Set<String> fields = Arrays.stream(billDs.getRowMeta().getFieldNames()).filter(o->!"bank".equals(o) && !"banktype".equals(o) && !"bankname".equals(o)).collect(Collectors.toSet());
        // With no bank ids there is nothing to look up, so the existing bankname column is put
        // back unchanged.
        if(bankIds.size()==0){
            fields.add("bankname");
            return billDs.select(fields.toArray(new String[0]));
        }
        // Bank ids are resolved against bos_org, and wherever bankname is null the organisation
        // name fills it. The bank and banktype columns stay dropped.
        DataSet orgDs = QueryServiceHelper.queryDataSet("updateBankName", "bos_org", "id, name", new QFilter[]{new QFilter("id", QCP.in, bankIds)}, null);
        fields.add("case when bankname is null then name else bankname end bankname");
        return billDs.leftJoin(orgDs).on("bank","id").select(billDs.getRowMeta().getFieldNames(),new String[]{"name"}).select(fields.toArray(new String[0])).finish();
    }

    /**
     * 查询条件需要特殊处理的附加过滤条件
     *
     * @param filter
     * @param billType
     * @param paramMap
     * @return
     */
    private QFilter getFilter( QFilter filter, String billType, Map<String, Object> paramMap){
        // Splits filter_billtype on commas and drops empty items. The whole set is later passed to
        // the loan filter helper.
        String billTypes = (String) paramMap.get("filter_billtype");
        Set<String> billTypeSet = Arrays.stream(billTypes.split(",")).filter(o->EmptyUtil.isNoEmpty(o)).collect(Collectors.toSet());
        // Each case appends status conditions for one entity. A type with no case keeps only the
        // date and organisation filter.
        switch (billType){
            case "cdm_payablebill" : {
                filter.and(new QFilter("rptype", QCP.equals,"paybill")).and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue())).and(new QFilter("draftbillstatus", QCP.equals,"registered"));
                break;
            }
            case "cdm_receivablebill" : {
                filter.and(new QFilter("rptype", QCP.equals,"receivebill")).and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue())).and(new QFilter("draftbillstatus", "in", Arrays.asList("registered","pledged","collocated")));
                break;
            }
            case "gm_letterofguarantee" : {
                filter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue())).and(new QFilter("bizstatus", "not in",Arrays.asList("cancelled","claimed")));
                break;
            }
            case "gm_receiveletter" : {
                filter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue())).and(new QFilter("bizstatus", "not in",Arrays.asList("cancelled","claimed")));
                break;
            }
            case "gm_guaranteecontract" : {
                filter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue())).and(new QFilter("bizstatus", "!=","closed"));
                break;
            }
            case "cfm_creditlimit" : {
                filter.and(new QFilter("status", QCP.equals, BillStatusEnum.AUDIT.getValue())).and(new QFilter("isclose",QCP.equals, "0"));
                break;
            }
            case "lc_arrival" : {
                filter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue())).and(new QFilter("arrivalstatus", QCP.not_equals,"arrival_pay"));
                break;
            }
            case "lc_present" : {
                filter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue())).and(new QFilter("arrivalstatus", QCP.not_equals,"present_reciect"));
                break;
            }
            // The three loan types and fl_receiptbill all use
            // ExpireBizWarnHelper.getLoanFilterByType, built from the whole selected set rather
            // than only the current type.
            case "cfm_loanbill_b_l" : {
                filter.and(ExpireBizWarnHelper.getLoanFilterByType(billTypeSet));
                break;
            }
            // 委托贷款
            case "cfm_loanbill_e_l" : {
                filter.and(ExpireBizWarnHelper.getLoanFilterByType(billTypeSet));
                break;
            }
            // 债券发行
            case "cfm_loanbill_bond" : {
                filter.and(ExpireBizWarnHelper.getLoanFilterByType(billTypeSet));
                break;
            }
            // 已审核、已确认、来源为投资、非平仓且未还金额大于0
            case "cim_invest_loanbill" : {
                filter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()).and(new QFilter("confirmstatus", QCP.equals, "yetconfirm")).and(new QFilter("datasource", QCP.equals, "invest")).and(new QFilter("drawtype", QCP.not_equals, "closeout")))
                        .and(new QFilter("notrepayamount", QCP.greater_than, 0));
                break;
            }
            case "cim_finsubscribe" : {
                filter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue())).and(new QFilter("finservicestatus", QCP.not_equals, "subscribe_end"));
                break;
            }
            case "fl_receiptbill" : {
                filter.and(ExpireBizWarnHelper.getLoanFilterByType(billTypeSet));
                break;
            }
            // 状态为：认购完毕、部分认购
            case "cim_deposit" : {
                filter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue())).and(new QFilter("bizstatus", QCP.in, Arrays.asList("subscribe_done", "subscribe_part")));
                break;
            }
            default:
                break;
        }
        return filter;
    }
    private String getDarec(){
        // Label that replaces the biztype code 'da' in updateLcBill; getDprec supplies the one for
        // 'dp'.
        return  ResManager.loadKDString("DA到单","ExpireBizWarnDataListPlugin_0","tmc-mon-report");
    }
    private String getDprec(){
        return  ResManager.loadKDString("DP到单","ExpireBizWarnDataListPlugin_1","tmc-mon-report");
    }
}
