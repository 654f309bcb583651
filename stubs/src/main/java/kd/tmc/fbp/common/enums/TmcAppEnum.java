// Stand-in for the treasury base library's TmcAppEnum (kd.tmc.fbp.common.enums): written from the project's calls.
package kd.tmc.fbp.common.enums;

/** Cloud and app ids used to reach treasury services. */
public enum TmcAppEnum {
    TMC("tmc"), CFM("cfm");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
