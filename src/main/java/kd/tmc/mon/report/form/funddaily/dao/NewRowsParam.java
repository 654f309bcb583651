/*
 * Carries the inputs needed to create new report rows for one date, organisation and account, set
 * through chained setters that return the same instance.
 */
package kd.tmc.mon.report.form.funddaily.dao;

import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * rows 响应入参
 */
public class NewRowsParam {
    /**
     * 计算的有效期初/期末余额数据，期末余额需要清零处理
     */
    private DataSet balanceData;
    /**
     * Maps organisation id to display name, the same shape as orgName in ComputeBalanceParam.
     */
    private Map<Long, String> orgNames;
    /**
     * 查询日期
     */
    private Date date;
    /**
     * 资金组织id
     */
    private Long orgId;
    /**
     * 资金账户/现金
     */
    private DynamicObject account;
    /**
     * 开户组织
     */
    private DynamicObject openOrg;
    /**
     * 是否为现金账户
     */
    private Boolean isCash = false;

    /**
     * Returns the data set that was passed in, with no copy made, so the caller and this holder
     * share one instance.
     */
    public DataSet getBalanceData() {
        return balanceData;
    }

    public NewRowsParam setBalanceData(DataSet balanceData) {
        this.balanceData = balanceData;
        return this;
    }

    public Map<Long, String> getOrgNames() {
        return orgNames;
    }

    public NewRowsParam setOrgNames(Map<Long, String> orgNames) {
        this.orgNames = orgNames;
        return this;
    }

    public Date getDate() {
        return date;
    }

    public NewRowsParam setDate(Date date) {
        this.date = date;
        return this;
    }

    public Long getOrgId() {
        return orgId;
    }

    public NewRowsParam setOrgId(Long orgId) {
        this.orgId = orgId;
        return this;
    }

    public DynamicObject getAccount() {
        return account;
    }

    public NewRowsParam setAccount(DynamicObject account) {
        this.account = account;
        return this;
    }

    public DynamicObject getOpenOrg() {
        return openOrg;
    }

    public NewRowsParam setOpenOrg(DynamicObject openOrg) {
        this.openOrg = openOrg;
        return this;
    }

    /**
     * Never null unless setCash is given null, because the field starts as false.
     */
    public Boolean getCash() {
        return isCash;
    }

    public NewRowsParam setCash(Boolean cash) {
        isCash = cash;
        return this;
    }
}
