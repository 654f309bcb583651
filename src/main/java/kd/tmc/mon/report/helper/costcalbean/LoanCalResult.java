/*
 * Immutable holder for one loan entry's cost result: bill and entry ids, interest days, daily
 * average balance and total interest.
 */
package kd.tmc.mon.report.helper.costcalbean;

import java.math.BigDecimal;

/**
 * @Description 借款成本计算结果
 */

public class LoanCalResult {
    /**
     * 借款单id
     */
    private Long id;
    /**
     * 借款分录id
     */
    private Long entryId;
    /**
     * 计息天数
     */
    private BigDecimal diffDays;
    /**
     * 日均余额
     */
    private BigDecimal dayBalance;
    /**
     * 利息合计
     */
    private BigDecimal totalInstAmt;

    /**
     * Stores every argument as given, with no checks, so null ids or amounts pass through to the
     * getters.
     */
    public LoanCalResult(Long id, Long entryId, BigDecimal diffDays, BigDecimal dayBalance, BigDecimal totalInstAmt) {
        this.id = id;
        this.entryId = entryId;
        this.diffDays = diffDays;
        this.dayBalance = dayBalance;
        this.totalInstAmt = totalInstAmt;
    }

    /**
     * Only entryId, dayBalance and totalInstAmt are readable; id and diffDays have no getter here.
     */
    public Long getEntryId() {
        return entryId;
    }

    public BigDecimal getDayBalance() {
        return dayBalance;
    }

    public BigDecimal getTotalInstAmt() {
        return totalInstAmt;
    }
}
