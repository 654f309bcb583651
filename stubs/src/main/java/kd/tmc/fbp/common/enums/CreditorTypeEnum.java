// Stand-in for the treasury base library's CreditorTypeEnum (kd.tmc.fbp.common.enums): written from the project's calls.
package kd.tmc.fbp.common.enums;

/** Creditor types, each with the base data entity its creditors are picked from (none for OTHER). */
public enum CreditorTypeEnum {
    BANK("bank", "bd_finorginfo"),
    FINORG("finorg", "bd_finorginfo"),
    SETTLECENTER("settlecenter", "bd_finorginfo"),
    INNERUNIT("innerunit", "bos_org"),
    CUSTOM("custom", "bd_customer"),
    OTHER("other", null);

    private final String value;
    private final String formId;

    CreditorTypeEnum(String value, String formId) {
        this.value = value;
        this.formId = formId;
    }

    public String getValue() {
        return value;
    }

    public String getFormId() {
        return formId;
    }

    /** The entity of the creditor type with that value, or null. */
    public static String getFormIdByValue(String value) {
        for (CreditorTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e.formId;
            }
        }
        return null;
    }
}
