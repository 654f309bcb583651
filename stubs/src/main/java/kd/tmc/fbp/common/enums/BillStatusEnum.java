// Stand-in for the treasury base library's BillStatusEnum (kd.tmc.fbp.common.enums): written from the project's calls.
package kd.tmc.fbp.common.enums;

/** Bill status codes as stored in the billstatus field. */
public enum BillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
