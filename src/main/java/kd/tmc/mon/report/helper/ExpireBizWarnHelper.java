/*
 * Builds the query pieces for a report of business that is about to expire. getColumsConfig maps
 * each source entity to a select list that puts its own fields under shared aliases such as
 * billtype, expiredate, orgname, bankname, amount and sort, so rows from different entities line
 * up. getFilterColums and getExtendDateFilter give, for each entity, the fields to filter on for
 * organisation, expiry date and renewed expiry date. The static helpers then turn a
 * comma-separated bill-type string into a key set, build the audited-loan filter and restrict
 * organisation fields either to chosen orgs or to the orgs the current user is authorised for.
 * None of the methods keeps state between calls.
 */
package kd.tmc.mon.report.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class ExpireBizWarnHelper {
    /**
     * Each value is a select-list fragment for one entity; the quoted entity key becomes a
     * constant billtype column so merged rows still show their source, '-' fills the contract
     * columns for entities without a contract, and the constant sort fixes group order. There is a
     * single loan key, cfm_loanbill_b_l, matching what getBillTypes leaves after it folds the
     * three loan kinds together. Some entries add their own extra columns (loantype, arrivaltype,
     * redeemway, id), so the column sets are not identical across entities.
     */
    public static Map<String,String> getColumsConfig(){
        Map<String,String> columsMap=new HashMap<>();
        columsMap.put("cfm_creditlimit","'cfm_creditlimit'   billtype, credittype.name biztype, '-' as contractbillno, '-' as contractno,number billno,"
                +"enddate expiredate,org.name orgname,bank,banktype,bank.name bankname,currency,totalamt amount,totalamt expireamount, 1 sort");//1、授信  
        // The case expression reports renewalexpiredate whenever it is set, so a renewed loan
        // shows its extended date instead of the original expiredate.
        columsMap.put("cfm_loanbill_b_l","'cfm_loanbill_b_l'      billtype, loantype,finproduct.name biztype, '-' as contractbillno, '-' as contractno,"
                +"billno, (case when renewalexpiredate is null then expiredate else renewalexpiredate end) as expiredate,org.name orgname,textcreditor bankname,"
                +"currency,drawamount amount,notrepayamount expireamount, 2 sort");//2、借款、委贷、债券
        columsMap.put("cdm_payablebill","'cdm_payablebill' billtype,draftbilltype.name biztype, '-' as contractbillno, '-' as contractno,"
                +"billno,draftbillexpiredate expiredate,drawername orgname,acceptername bankname,"
                +"currency,amount,amount expireamount, 5 sort");//5、应付票据
        columsMap.put("lc_arrival","'lc_arrival' billtype,credittype.name biztype, '-' as contractbillno, '-' as contractno,"
                +"billno,endpaydate expiredate,org.name orgname,lettercredit.bank.name bankname,arrivalcurrency currency,arrivalamount amount,todoamount expireamount," +
                "arrivaltype, 6 sort");//6、证件到期
        columsMap.put("gm_letterofguarantee","'gm_letterofguarantee' billtype,guaranteetype.name biztype, '-' as contractbillno, '-' as contractno,"
                +"billno,expiredate,applyorg.name orgname,finorginfo.name bankname,currency,amount,amount expireamount, 7 sort");//7、保函到期
        columsMap.put("gm_guaranteecontract","id,'gm_guaranteecontract' billtype,guarantee.name biztype, '-' as contractbillno, '-' as contractno,"
                +"billno,enddate expiredate,guaranteeorgtext orgname,guaranteedorgtext bankname,currency,amount, 8 sort");// 8、担保协议到期
        columsMap.put("cim_invest_loanbill","'cim_invest_loanbill' billtype, finproduct.name biztype, '-' as contractbillno, '-' as contractno,"
                +"billno, (case when renewalexpiredate is null then expiredate else renewalexpiredate end) as expiredate,creditorg.name orgname,textdebtor bankname,"
                +"currency,drawamount amount,notrepayamount expireamount, 9 sort");//9、投资放款
        columsMap.put("cim_finsubscribe","'cim_finsubscribe' billtype, investvarieties.name biztype, '-' as contractbillno, '-' as contractno,"
                +"billno,expiredate,org.name orgname,finorginfo.name bankname,currency,amount,surplusamount expireamount,redeemway, 10 sort");//10、投资认购
        columsMap.put("cdm_receivablebill","'cdm_receivablebill' billtype, draftbilltype.name biztype, '-' as contractbillno, '-' as contractno,"
                +"billno,draftbillexpiredate expiredate,company.name orgname,acceptername bankname,"
                +"currency,amount,amount expireamount,11 sort");// 11、应收票据
        columsMap.put("lc_present","'lc_present' billtype,credittype.name biztype, '-' as contractbillno, '-' as contractno,"
                +"billno,endpaydate expiredate,org.name orgname,lettercredit.bank.name bankname,arrivalcurrency currency,arrivalamount amount,todoamount expireamount," +
                "arrivaltype, 12 sort");//12、代收证件
        columsMap.put("gm_receiveletter","'gm_receiveletter' billtype,guaranteetype.name biztype, '-' as contractbillno, '-' as contractno,"
                +"billno,expiredate,applyorg.name orgname,finorginfo.name bankname,currency,amount,amount expireamount, 13 sort");//13、代收保函
        columsMap.put("cim_deposit","'cim_deposit' billtype,investvarieties.name biztype, '-' as contractbillno, '-' as contractno,"
                +"billno,expiredate,org.name orgname,finorginfo.name bankname,currency,amount,surplusamount expireamount, 14 sort");//14、存款
        // Unlike the other entries, fl_receiptbill fills contractbillno and contractno from its
        // linked loan contract, and it reuses sort 2 so it sorts with the loan group.
        columsMap.put("fl_receiptbill","'fl_receiptbill'      billtype, loantype,finproduct.name biztype, loancontractbill.number contractbillno, loancontractbill.contractno contractno,"
                +"billno, (case when renewalexpiredate is null then expiredate else renewalexpiredate end) as expiredate,org.name orgname,textcreditor bankname,"
                +"currency,drawamount amount,notrepayamount expireamount, 2 sort");//融资租赁
        return columsMap;
    }
    /**
     * The left of each pair is the organisation field and the right is the expiry-date field used
     * in filters. This map also carries cfm_loanbill_e_l and cfm_loanbill_bond, which have no
     * entry in getColumsConfig.
     */
    public static Map<String,Pair<String,String>> getFilterColums(){
        Map<String,Pair<String,String>> columsMap=new HashMap<>();
        columsMap.put("cfm_creditlimit", Pair.of("org","enddate"));
        columsMap.put("cfm_loanbill_b_l",Pair.of("org","expiredate"));
        columsMap.put("cfm_loanbill_e_l",Pair.of("org","expiredate"));
        columsMap.put("cfm_loanbill_bond",Pair.of("org","expiredate"));
        columsMap.put("cdm_payablebill",Pair.of("company","draftbillexpiredate"));
        columsMap.put("lc_arrival",Pair.of("org","endpaydate"));
        columsMap.put("gm_letterofguarantee",Pair.of("applyorg","expiredate"));
        columsMap.put("gm_guaranteecontract",Pair.of("guaranteeorg","enddate"));
        columsMap.put("cim_invest_loanbill",Pair.of("creditorg","expiredate"));
        columsMap.put("cim_finsubscribe",Pair.of("org","expiredate"));
        columsMap.put("cdm_receivablebill",Pair.of("company","draftbillexpiredate"));
        columsMap.put("lc_present",Pair.of("org","endpaydate"));
        columsMap.put("gm_receiveletter",Pair.of("applyorg","expiredate"));
        columsMap.put("cim_deposit",Pair.of("org","expiredate"));
        columsMap.put("fl_receiptbill",Pair.of("org","expiredate"));
        return columsMap;
    }

    /**
     * Entities whose expiry may be replaced by renewalexpiredate, matching the case expression in
     * getColumsConfig. cim_invest_loanbill and fl_receiptbill are included here.
     */
    public static Map<String,String> getExtendDateFilter(){
        Map<String,String> columsMap=new HashMap<>();
        columsMap.put("cfm_loanbill_b_l","renewalexpiredate");
        columsMap.put("cfm_loanbill_e_l","renewalexpiredate");
        columsMap.put("cfm_loanbill_bond","renewalexpiredate");
        columsMap.put("cim_invest_loanbill","renewalexpiredate");
        columsMap.put("fl_receiptbill","renewalexpiredate");
        return columsMap;
    }

    /**
     * Walks ds.copy() instead of ds, so the caller can still use ds afterwards. The value of prop
     * is collected only from rows whose banktype equals CreditFinTypeEnum.ORG's value, and the set
     * removes repeated ids.
     */
    public static Set<Long> getPropVals(DataSet ds,String prop){
        Set<Long> vals=new HashSet<>();
        ds.copy().forEach(d->{
            if(CreditFinTypeEnum.ORG.getValue().equals(d.getString("banktype"))){
                vals.add(d.getLong(prop));
            }
        });
        return vals;
    }

    /**
     * Base conditions: the bill is audited and confirmed, it is either lent within the group or
     * does not come from invest, it is not a closeout draw, and some amount is still unrepaid.
     * This method reads cfm_loanbill_e_l and cfm_loanbill_bond from billTypeSet, so it needs the
     * set before getBillTypes folds those keys into cfm_loanbill_b_l.
     */
    public static QFilter getLoanFilterByType(Set<String> billTypeSet){
        //借、委、债即同一个查询
        QFilter filter=new QFilter("billstatus","=",BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("confirmstatus","=","yetconfirm"))
                .and(new QFilter("lendernature","=","ingroup").or(new QFilter("datasource","!=","invest"))
                ).and(new QFilter("drawtype","!=","closeout")
        ).and(new QFilter("notrepayamount",">",0));
        // Each chosen loan bill type adds its loantype codes. For example, {cfm_loanbill_b_l,
        // cfm_loanbill_bond} gives {sl, loan, bond}, a size of 3, so a loantype in (sl, loan,
        // bond) condition is added.
        Set<String> loanTypes = new HashSet<>();
        if(billTypeSet.contains("cfm_loanbill_b_l")){
            loanTypes.add("sl");
            loanTypes.add("loan");
        }
        if(billTypeSet.contains("cfm_loanbill_e_l")){
            loanTypes.add("entrust");
            loanTypes.add("ec");
        }
        if(billTypeSet.contains("cfm_loanbill_bond")){
            loanTypes.add("bond");
        }
        if (billTypeSet.contains("fl_receiptbill")){
            loanTypes.add("fl");
            loanTypes.add("finlease");
        }
        // Size 7 means every loan kind is chosen (sl, loan, entrust, ec, bond, fl and finlease). In
        // that case, as with an empty set, no loantype condition is added.
        if(loanTypes.size()!=0&&loanTypes.size()!=7){
            filter.and(new QFilter("loantype", "in", loanTypes));
        }
        return filter;
    }

    /**
     * Splits on commas and drops empty pieces. All three loan keys are then removed, and
     * cfm_loanbill_b_l is added back once if any of them was present. For example,
     * "cfm_loanbill_e_l,cfm_loanbill_bond,,cdm_payablebill" gives {cfm_loanbill_e_l,
     * cfm_loanbill_bond, cdm_payablebill}, size 3. Removing the loan keys leaves
     * {cdm_payablebill}, size 1. Because the sizes differ, the result is {cdm_payablebill,
     * cfm_loanbill_b_l}.
     */
    public static Set<String> getBillTypes(String billTypes){
        String[] billTypeArr=billTypes.split(",");
        Set<String> billTypeSet = Arrays.stream(billTypeArr).filter(o->EmptyUtil.isNoEmpty(o)).collect(Collectors.toSet());
        Set<String> newTypeSet = billTypeSet.stream().filter(o->!"cfm_loanbill_b_l".equals(o)&&!"cfm_loanbill_bond".equals(o)&&!"cfm_loanbill_e_l".equals(o)).collect(Collectors.toSet());
        if(billTypeSet.size()!=newTypeSet.size()){
            newTypeSet.add("cfm_loanbill_b_l");
        }
        return newTypeSet;
    }

    /**
     * When filterOrgs has entries, orgName is limited to their id values. Otherwise it is limited
     * to the bank orgs the current user may see for appId on the mon_expirebizwarnrpt form and the
     * given permission item. In this overload the authorised list goes into the filter whatever
     * its size.
     */
    public static QFilter getOrgFilter(QFilter filter,DynamicObjectCollection filterOrgs,String orgName,String appId) {
        if (EmptyUtil.isNoEmpty(filterOrgs)) {
            Set<Long> orgIds = filterOrgs.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
            filter.and(new QFilter(orgName, "in", orgIds));
        } else {
            //增加数据权限控制
            List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "mon_expirebizwarnrpt",
                    "47150e89000000ac");
            filter.and(new QFilter(orgName, "in", comIdList));
        }
        return filter;
    }

    /**
     * Same as the overload above, but takes ids directly and throws a localized TmcBizException
     * when the user has no authorised funding organisation, instead of adding an empty in
     * condition.
     */
    public static QFilter getOrgFilter(QFilter filter,List<Long> orgIds,String orgName,String appId) {
        if (EmptyUtil.isNoEmpty(orgIds)) {
            filter.and(new QFilter(orgName, "in", orgIds));
        } else {
            //增加数据权限控制
            List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "mon_expirebizwarnrpt",
                    "47150e89000000ac");
            if(EmptyUtil.isEmpty(comIdList)){
                throw new TmcBizException(TmcErrorCode.COMMON,ResManager.loadKDString("当前用户没有该报表查询权限的资金组织","ExpireBizWarnHelper_0",
                        "tmc-mon-report"));
            }
            filter.and(new QFilter(orgName, "in", comIdList));
        }
        return filter;
    }

}
