/*
 * Mutable holder for the inputs of an opening-balance calculation, filled through chained setters.
 */
package kd.tmc.mon.report.form.funddaily.dao;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Each setter returns this, so a caller can build an instance in one expression. Fields that are
 * never set stay null, including isCash, unlike the false default in NewRowsParam.
 */
public class ComputeBalanceParam {
    /**
     * 期初期间
     */
    private DynamicObject period;
    /**
     * The organisation and currency select the balance being computed. Both are boxed and can be
     * null if unset.
     */
    private Long orgId;
    /**
     * A currency id held as Long here, whereas QueryParam keeps its currency id as an untyped
     * Object.
     */
    private Long currencyId;
    /**
     * 溯源期初余额初始计算日期
     */
    private Date date;
    /**
     * 是否计算现金账户余额
     */
    private Boolean isCash;

    /**
     * 数据来源
     */
    private String source;

    /**
     * 校验开户组织的组织+日期
     */
    private Set<String> compareOrgDate;

    /**
     * 组织名称
     */
    private Map<Long, String> orgName;

    public DynamicObject getPeriod() {
        return period;
    }

    public ComputeBalanceParam setPeriod(DynamicObject period) {
        this.period = period;
        return this;
    }

    public Long getOrgId() {
        return orgId;
    }

    public ComputeBalanceParam setOrgId(Long orgId) {
        this.orgId = orgId;
        return this;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public ComputeBalanceParam setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
        return this;
    }

    public Date getDate() {
        return date;
    }

    public ComputeBalanceParam setDate(Date date) {
        this.date = date;
        return this;
    }

    public Boolean getCash() {
        return isCash;
    }

    public ComputeBalanceParam setCash(Boolean cash) {
        isCash = cash;
        return this;
    }

    public String getSource() {
        return source;
    }

    public ComputeBalanceParam setSource(String source) {
        this.source = source;
        return this;
    }

    public Set<String> getCompareOrgDate() {
        return compareOrgDate;
    }

    public ComputeBalanceParam setCompareOrgDate(Set<String> compareOrgDate) {
        this.compareOrgDate = compareOrgDate;
        return this;
    }

    public Map<Long, String> getOrgName() {
        return orgName;
    }

    public ComputeBalanceParam setOrgName(Map<Long, String> orgName) {
        this.orgName = orgName;
        return this;
    }
}
