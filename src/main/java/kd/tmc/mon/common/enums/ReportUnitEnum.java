package kd.tmc.mon.common.enums;

/**
 * 金额单位
 *
 * Unit keys of the amount unit combos with the divisor of each. The keys are matched ignoring case,
 * and a key that is already a number is its own divisor.
 */
public enum ReportUnitEnum {

    BILLION("Billion", "100000000"),
    MUSTLION("Mustlion", "10000000"),
    MILLION("Million", "1000000"),
    TENTHOUSAND("TenThousand", "10000"),
    THOUSAND("Thousand", "1000"),
    ORIGINAL("Original", "1");

    private final String unitKey;

    private final String value;

    ReportUnitEnum(String unitKey, String value) {
        this.unitKey = unitKey;
        this.value = value;
    }

    public String getUnitKey() {
        return unitKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * The divisor of the unit key; "1" for an empty or unknown key.
     */
    public static String getValueByUnitKey(String unitKey) {
        if (unitKey == null) {
            return ORIGINAL.value;
        }
        String key = unitKey.trim();
        for (ReportUnitEnum unit : values()) {
            if (unit.unitKey.equalsIgnoreCase(key)) {
                return unit.value;
            }
        }
        if (key.matches("\\d+(\\.\\d+)?") && Double.parseDouble(key) != 0) {
            return key;
        }
        return ORIGINAL.value;
    }
}
