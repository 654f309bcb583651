// Stand-in for the treasury base library's FinOrgTypeEnum (kd.tmc.fbp.common.enums): written from the project's calls.
package kd.tmc.fbp.common.enums;

/** Financial institution type codes (bd_finorgtype.type). */
public enum FinOrgTypeEnum {
    BANK("0"), SETTLECENTER("1");

    private final String value;

    FinOrgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
