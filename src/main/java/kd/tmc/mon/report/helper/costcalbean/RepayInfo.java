/*
 * Mutable record of one repayment: a loan id, the repaid amount, the repayment date and a creditor
 * id. The constructor sets all four fields, and the setters can replace any of them later.
 */
package kd.tmc.mon.report.helper.costcalbean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * @Description 还款信息
 */

public class RepayInfo {
    private Long loanId;
    private BigDecimal repayAmt;
    private Date repayDate;
    /**
     * 债权方id
     */
    private Long creditorId;

    /**
     * Every value, including the Date, is stored by reference as passed; none is copied or checked
     * for null.
     */
    public RepayInfo(Long loanId, BigDecimal repayAmt, Date repayDate, Long creditorId) {
        this.loanId = loanId;
        this.repayAmt = repayAmt;
        this.repayDate = repayDate;
        this.creditorId = creditorId;
    }

    public Long getLoanId() {
        return loanId;
    }

    public void setLoanId(Long loanId) {
        this.loanId = loanId;
    }

    public BigDecimal getRepayAmt() {
        return repayAmt;
    }

    public void setRepayAmt(BigDecimal repayAmt) {
        this.repayAmt = repayAmt;
    }

    public Date getRepayDate() {
        return repayDate;
    }

    public void setRepayDate(Date repayDate) {
        this.repayDate = repayDate;
    }

    /**
     * Returns whatever creditor id was last passed to the constructor or to setCreditorId,
     * including null.
     */
    public Long getCreditorId() {
        return creditorId;
    }

    public void setCreditorId(Long creditorId) {
        this.creditorId = creditorId;
    }
}
