// Stand-in for the treasury base library's CreditFinTypeEnum (kd.tmc.fbp.common.enums): written from the project's calls.
package kd.tmc.fbp.common.enums;

/** What the bank of a credit limit refers to: an org or a financial institution (the entity number). */
public enum CreditFinTypeEnum {
    ORG("bos_org"), FINORG("bd_finorginfo");

    private final String value;

    CreditFinTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
