/*
 * Mutable holder for the organization scope of a report query: the root org id, the org ids, and
 * optional company-view and exchange-table ids. Every setter returns this, so build and its
 * callers can chain calls.
 */
package kd.tmc.mon.report.helper;

import java.util.List;

/**
 * 报表查询组织信息
 */
public class ReportQueryInfo {

    private String orgRootId;
    private List<Long> orgIds;
    /**
     * Nothing in this class sets this field; it stays null until setExchageTableId is called.
     */
    private Long exchageTableId;
    private Long companyViewId;

    /**
     * Sets only the root id and org ids; the list reference is stored as passed, and companyViewId
     * and exchageTableId stay null.
     */
    public static ReportQueryInfo build(String orgRootId, List<Long> orgIds) {
        return new ReportQueryInfo().setOrgRootId(orgRootId).setOrgIds(orgIds);
    }

    public String getOrgRootId() {
        return orgRootId;
    }

    public ReportQueryInfo setOrgRootId(String orgRootId) {
        this.orgRootId = orgRootId;
        return this;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public ReportQueryInfo setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
        return this;
    }

    public Long getExchageTableId() {
        return exchageTableId;
    }

    public ReportQueryInfo setExchageTableId(Long exchageTableId) {
        this.exchageTableId = exchageTableId;
        return this;
    }

    public Long getCompanyViewId() {
        return companyViewId;
    }

    public ReportQueryInfo setCompanyViewId(Long companyViewId) {
        this.companyViewId = companyViewId;
        return this;
    }

}
