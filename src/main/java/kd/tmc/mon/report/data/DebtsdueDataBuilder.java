/*
 * Maps a debt category code to the entity key and the field paths that a debts-due report reads
 * from that entity: due date, bank, organisation, currency, type and amount. getObjByDebtsType is
 * the entry point and fills every field through the nine-argument constructor. The getters and
 * setters expose or override that mapping afterwards. Instances hold only strings and query
 * nothing themselves.
 */
package kd.tmc.mon.report.data;

import kd.bos.dataentity.resource.ResManager;

/**
 * 债务到期分析
 *
 */
public class DebtsdueDataBuilder {
    /**
     * The category code passed to getObjByDebtsType, for example "lc" or "bondinst".
     */
    private String debteType;
    /**
     * Entity key of the source bill. "cfm_loanbill" and "cfm_loanbill_bond" each serve two
     * categories, one for principal and one for interest.
     */
    private String entiy;

    /**
     * Localised display name, loaded through ResManager from the tmc-lc-report resource bundle.
     */
    private String entiyName;

    private String duedate;
    private String bank;
    private String org;
    private String currency;
    private String countbilltype;
    private String count;
	/**
	 * Principal and interest categories on the same entity differ only in their due date and
	 * amount paths. "cfmrepay" reads repayplan_entry.exrepaymentdate and
	 * repayplan_entry.enotrepayamount, while "cfminst" reads the interest_entry date and amount. A
	 * null code throws NullPointerException from the string switch.
	 */
	public static DebtsdueDataBuilder getObjByDebtsType(String debtsType) {
		switch (debtsType) {
		case "cdm":
			return new DebtsdueDataBuilder(debtsType, "cdm_payablebill",
					ResManager.loadKDString("应付票据", "DebtsdueDataBuilder_01", "tmc-lc-report", new Object[0]),
					"draftbillexpiredate", "draweraccount.bank", "company", "currency", "draftbilltype", "amount");
		case "lc":
			return new DebtsdueDataBuilder(debtsType, "lc_arrival",
					ResManager.loadKDString("到单处理", "DebtsdueDataBuilder_02", "tmc-lc-report", new Object[0]),
					"endpaydate", "lettercredit.bank", "org", "arrivalcurrency", "credittype", "todoamount");
		case "cfmrepay":
			return new DebtsdueDataBuilder(debtsType, "cfm_loanbill",
					ResManager.loadKDString("银行提款处理", "DebtsdueDataBuilder_03", "tmc-lc-report", new Object[0]),
					"repayplan_entry.exrepaymentdate", "creditor", "org", "currency", "finproduct", "repayplan_entry.enotrepayamount");
		case "cfminst":
			return new DebtsdueDataBuilder(debtsType, "cfm_loanbill",
					ResManager.loadKDString("银行提款处理", "DebtsdueDataBuilder_03", "tmc-lc-report", new Object[0]),
					"interest_entry.interesdate", "creditor", "org", "currency", "finproduct", "interest_entry.interestcalamount");
		case "bondrepay":
			return new DebtsdueDataBuilder(debtsType, "cfm_loanbill_bond",
					ResManager.loadKDString("债券发行", "DebtsdueDataBuilder_04", "tmc-lc-report", new Object[0]),
					"repayplan_entry.exrepaymentdate", "accountbank.bank", "org", "currency", "finproduct", "repayplan_entry.enotrepayamount");
		case "bondinst":
			return new DebtsdueDataBuilder(debtsType, "cfm_loanbill_bond",
					ResManager.loadKDString("债券发行", "DebtsdueDataBuilder_04", "tmc-lc-report", new Object[0]),
					"interest_entry.interesdate", "accountbank.bank", "org", "currency", "finproduct", "interest_entry.interestcalamount");
		}
		// An unrecognised code yields a builder whose fields are all null, so anything built from
		// it has no entity and no field paths.
		return new DebtsdueDataBuilder();
	}
    public DebtsdueDataBuilder() {
    }
    /**
     * Arguments follow the order used by getObjByDebtsType. All of them are strings, so swapping
     * two compiles and silently mis-maps the fields.
     */
    public DebtsdueDataBuilder(String debteType, String entiy, String entiyName, String duedate, String bank, String org,
            String currency, String countbilltype, String count) {
        this.debteType = debteType;
        this.entiy = entiy;
        this.entiyName = entiyName;
        this.duedate = duedate;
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
    public String getDuedate() {
        return duedate;
    }
    public void setDuedate(String duedate) {
        this.duedate = duedate;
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
