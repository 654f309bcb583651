// Stand-in for the treasury base library's ReportShowTypeEnum (kd.tmc.fbp.common.enums): written from the project's calls.
package kd.tmc.fbp.common.enums;

/** Values of the filter_showttype combo: step (tree) or tile (flat). */
public enum ReportShowTypeEnum {
    STEP("step"), TILE("tile");

    private final String value;

    ReportShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
