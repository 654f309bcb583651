// Stand-in for the treasury base library's IntBillInfo (kd.tmc.fbp.common.model.interest): written from the project's calls.
package kd.tmc.fbp.common.model.interest;

import java.io.Serializable;
import java.math.BigDecimal;

/** Interest of one loan bill over a period, as the interest service returns it. */
public class IntBillInfo implements Serializable {
    private Long billId;
    private BigDecimal amount;

    public IntBillInfo() {
    }

    public IntBillInfo(Long billId, BigDecimal amount) {
        this.billId = billId;
        this.amount = amount;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
