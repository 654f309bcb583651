/*
 * Mutable data carrier for one loan, and for one of its entries through entryId, used in cost
 * calculation: ids, amounts, a rate, dates, a loan type and a creditor id. The constructor fills
 * every field except dayBalance and totalInstAmt, which stay null until their setters are called.
 * Getters and setters read and write the fields directly, with no checks or conversions.
 */
package kd.tmc.mon.report.helper.costcalbean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * @Description 贷款信息
 */
public class LoanInfo {

    /**
     * 贷款单id
     */
    private Long id;
    /**
     * 单分录Id
     */
    private Long entryId;
    private BigDecimal noRepayAmt;
    private BigDecimal drawAmt;
    /**
     * radio is a Double while the amount and rate fields are BigDecimal, so arithmetic that mixes
     * them has to convert one side first.
     */
    private Double radio;
    private BigDecimal loanRate;
    private Date loanDate;
    /**
     * The constructor and setters store the Date references as passed, without copying, so a
     * caller that later mutates the same Date object also changes this one.
     */
    private Date searchStartDate;
    private Date searchEndDate;
    /**
     * Not a constructor argument; it stays null until setDayBalance is called.
     */
    private BigDecimal dayBalance;
    /**
     * Also left null by the constructor; code that reads it before setTotalInstAmt gets null.
     */
    private BigDecimal totalInstAmt;
    /**
     * 贷款类型
     */
    private String loanType;
    /**
     * 债权方id
     */
    private Long creditorId;

    /**
     * Arguments are assigned strictly by position: radio is the fifth and loanRate the sixth, and
     * searchStartDate comes before searchEndDate, so swapping same-typed arguments compiles
     * without error and silently stores wrong values.
     */
    public LoanInfo(Long id, Long entryId, BigDecimal noRepayAmt, BigDecimal drawAmt, Double radio, BigDecimal loanRate,
                    Date loanDate, Date searchStartDate, Date searchEndDate, String loanType, Long creditorId) {
        this.id = id;
        this.entryId = entryId;
        this.noRepayAmt = noRepayAmt;
        this.drawAmt = drawAmt;
        this.radio = radio;
        this.loanRate = loanRate;
        this.loanDate = loanDate;
        this.searchStartDate = searchStartDate;
        this.searchEndDate = searchEndDate;
        this.loanType = loanType;
        this.creditorId = creditorId;
    }

    public Double getRadio() {
        return radio;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public void setRadio(Double radio) {
        this.radio = radio;
    }

    public BigDecimal getLoanRate() {
        return loanRate;
    }

    public void setLoanRate(BigDecimal loanRate) {
        this.loanRate = loanRate;
    }

    public BigDecimal getDrawAmt() {
        return drawAmt;
    }

    public void setDrawAmt(BigDecimal drawAmt) {
        this.drawAmt = drawAmt;
    }

    /**
     * Returns null unless setDayBalance has been called.
     */
    public BigDecimal getDayBalance() {
        return dayBalance;
    }

    public void setDayBalance(BigDecimal dayBalance) {
        this.dayBalance = dayBalance;
    }

    /**
     * Returns null unless setTotalInstAmt has been called.
     */
    public BigDecimal getTotalInstAmt() {
        return totalInstAmt;
    }

    public void setTotalInstAmt(BigDecimal totalInstAmt) {
        this.totalInstAmt = totalInstAmt;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BigDecimal getNoRepayAmt() {
        return noRepayAmt;
    }

    public void setNoRepayAmt(BigDecimal noRepayAmt) {
        this.noRepayAmt = noRepayAmt;
    }

    public Date getLoanDate() {
        return loanDate;
    }

    public void setLoanDate(Date loanDate) {
        this.loanDate = loanDate;
    }

    public Date getSearchStartDate() {
        return searchStartDate;
    }

    public void setSearchStartDate(Date searchStartDate) {
        this.searchStartDate = searchStartDate;
    }

    public Date getSearchEndDate() {
        return searchEndDate;
    }

    public void setSearchEndDate(Date searchEndDate) {
        this.searchEndDate = searchEndDate;
    }

    public String getLoanType() {
        return loanType;
    }

    public void setLoanType(String loanType) {
        this.loanType = loanType;
    }

    public Long getCreditorId() {
        return creditorId;
    }

    public void setCreditorId(Long creditorId) {
        this.creditorId = creditorId;
    }
}
