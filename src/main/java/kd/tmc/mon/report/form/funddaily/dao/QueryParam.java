/*
 * Chained-setter holder for the filters of a fund daily balance query, including single and list
 * forms of the organisation and account ids. It is built step by step, so any field may still be
 * null when read.
 */
package kd.tmc.mon.report.form.funddaily.dao;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The class has two forms of each filter, such as orgId and orgIds or accountId and accountIds.
 * The holder does not tie them together, so a caller must set whichever form the consuming query
 * reads.
 */
public class QueryParam {
    /**
     * 期初数据所属期间
     */
    private DynamicObject period;
    /**
     * 资金组织id
     */
    private Long orgId;
    /**
     * 币别id
     */
    private Object currencyId;
    /**
     * 结束日期
     */
    private Date date;
    /**
     * 所有过滤后的账户id
     */
    private List<Long> accountIds;
    /**
     * 报表币
     */
    private String radixStr;
    /**
     * 过滤后的开户组织id
     */
    private List<Long> openOrgIds;
    /**
     * 资金账户/现金账户id
     */
    private Long accountId;
    /**
     * 资金组织
     */
    private List<Long> orgIds;

    /**
     * 现金银行内部户id
     */
    private Long cashCountId;

    /**
     * Returns the period object as stored, so changes made through the returned object are seen by
     * every holder of the same reference.
     */
    public DynamicObject getPeriod() {
        return period;
    }

    public QueryParam setPeriod(DynamicObject period) {
        this.period = period;
        return this;
    }

    public Long getOrgId() {
        return orgId;
    }

    public QueryParam setOrgId(Long orgId) {
        this.orgId = orgId;
        return this;
    }

    /**
     * Typed as Object, so callers must cast. It may hold an id of any type, unlike the Long ids in
     * this class.
     */
    public Object getCurrencyId() {
        return currencyId;
    }

    public QueryParam setCurrencyId(Object currencyId) {
        this.currencyId = currencyId;
        return this;
    }

    public Date getDate() {
        return date;
    }

    public QueryParam setDate(Date date) {
        this.date = date;
        return this;
    }

    public List<Long> getAccountIds() {
        return accountIds;
    }

    public QueryParam setAccountIds(List<Long> accountIds) {
        this.accountIds = accountIds;
        return this;
    }

    /**
     * Named the report currency in its comment but stored as a String, so it is kept in whatever
     * text form the caller supplies.
     */
    public String getRadixStr() {
        return radixStr;
    }

    public QueryParam setRadixStr(String radixStr) {
        this.radixStr = radixStr;
        return this;
    }

    public List<Long> getOpenOrgIds() {
        return openOrgIds;
    }

    public QueryParam setOpenOrgIds(List<Long> openOrgIds) {
        this.openOrgIds = openOrgIds;
        return this;
    }

    public Long getAccountId() {
        return accountId;
    }

    public QueryParam setAccountId(Long accountId) {
        this.accountId = accountId;
        return this;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public QueryParam setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
        return this;
    }

    /**
     * A single id with no list counterpart. It is null until setCashCountId is called.
     */
    public Long getCashCountId() {
        return cashCountId;
    }

    public QueryParam setCashCountId(Long cashCountId) {
        this.cashCountId = cashCountId;
        return this;
    }
}
