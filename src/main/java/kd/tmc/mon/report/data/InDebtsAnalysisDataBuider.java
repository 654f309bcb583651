/*
 * Holds, for one kind of debt, the form to read, a localized display name, and the field names for
 * bank, organization, currency, category and amount. getObjByDebtsType turns a debt type code into
 * a filled instance, and the remaining members only get and set these strings.
 */
package kd.tmc.mon.report.data;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

public class InDebtsAnalysisDataBuider extends AbstractTmcListDataPlugin {

    /**
     * The debt type code, e.g. "cdm" or "lc", as passed to getObjByDebtsType.
     */
    private String debteType;
    //业务实体
    private String entiy;
    private String entiyName;
    //开户行
    private String bank;
    //公司
    private String org;
    //币别
    private String currency;
    //分类字段
    private String countbilltype;
    //金额字段
    private String count;

    //根据负债类型构建对象
    public static InDebtsAnalysisDataBuider getObjByDebtsType(String debtsType) {
        // Each code maps to its own form and field names. cfmrepay and bondrepay use the same
        // field names and differ only in form. creditlimit has an empty category field. A null
        // code throws NullPointerException from the string switch.
        switch (debtsType) {
            case "cdm":
                return new InDebtsAnalysisDataBuider("cdm", "cdm_payablebill",
                    ResManager.loadKDString("应付票据", "InDebtsAnalysisDataBuider_01", "tmc-mon-report"),
                    "draweraccount.bank", "company", "currency",
                    "draftbilltype", "amount");
            case "lc":
                return new InDebtsAnalysisDataBuider("lc", "lc_arrival", ResManager.loadKDString("到单处理", "InDebtsAnalysisDataBuider_02", "tmc-mon-report"),
                    "lettercredit.bank", "org", "arrivalcurrency",
                    "credittype", "arrivalamount");
            case "cfmrepay":
                return new InDebtsAnalysisDataBuider("cfmrepay", "cfm_loanbill", ResManager.loadKDString("银行提款处理", "InDebtsAnalysisDataBuider_03", "tmc-mon-report"),
                    "creditor", "org", "currency",
                    "finproduct", "drawamount");
            case "bondrepay":
                return new InDebtsAnalysisDataBuider("bondrepay", "cfm_loanbill_bond", ResManager.loadKDString("债券发行", "InDebtsAnalysisDataBuider_04", "tmc-mon-report"),
                    "creditor", "org", "currency",
                    "finproduct", "drawamount");
            case "creditlimit":
                return new InDebtsAnalysisDataBuider("creditlimit", "cfm_creditlimit", ResManager.loadKDString("授信额度单", "InDebtsAnalysisDataBuider_05", "tmc-mon-report"),
                    "bank", "org", "currency",
                    "", "totalamt");
            default:
                // Any other code returns an instance with every field null.
                return new InDebtsAnalysisDataBuider();
        }
    }

    public InDebtsAnalysisDataBuider() {

    }

    /**
     * Argument order: type code, form, display name, bank field, organization field, currency
     * field, category field and amount field.
     */
    public InDebtsAnalysisDataBuider(String debteType, String entiy, String entiyName, String bank, String org, String currency, String countbilltype, String count) {
        this.debteType = debteType;
        this.entiy = entiy;
        this.entiyName = entiyName;
        this.bank = bank;
        this.org = org;
        this.currency = currency;
        this.countbilltype = countbilltype;
        this.count = count;
    }

    public String getDebteType() {
        return debteType;
    }

    public void setDebteType(String debteType) {
        this.debteType = debteType;
    }

    public String getEntiyName() {
        return entiyName;
    }

    public void setEntiyName(String entiyName) {
        this.entiyName = entiyName;
    }

    public String getEntiy() {
        return entiy;
    }

    public void setEntiy(String entiy) {
        this.entiy = entiy;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCountbilltype() {
        return countbilltype;
    }

    public void setCountbilltype(String countbilltype) {
        this.countbilltype = countbilltype;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }
}
