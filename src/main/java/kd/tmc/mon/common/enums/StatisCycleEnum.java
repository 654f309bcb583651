package kd.tmc.mon.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 统计周期
 *
 * Codes of the period combos (filter_staperiod, stattype, filter_date). The large fund flow form
 * uses the same combo with 04 for this month and 99 for a custom range, next to its own 06/07/08
 * (the last 3, 6 and 12 months).
 */
public enum StatisCycleEnum {

    LASTYEAR("01", new MultiLangEnumBridge("上年", "StatisCycleEnum_0", "tmc-mon-common")),
    THISYEAR("02", new MultiLangEnumBridge("本年", "StatisCycleEnum_1", "tmc-mon-common")),
    LASTMONTH("03", new MultiLangEnumBridge("上月", "StatisCycleEnum_2", "tmc-mon-common")),
    THISMONTH("04", new MultiLangEnumBridge("本月", "StatisCycleEnum_3", "tmc-mon-common")),
    TODAY("05", new MultiLangEnumBridge("今日", "StatisCycleEnum_4", "tmc-mon-common")),
    CONSTOM("99", new MultiLangEnumBridge("自定义", "StatisCycleEnum_5", "tmc-mon-common"));

    private final String code;

    private final MultiLangEnumBridge name;

    StatisCycleEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * The period with that code, or null when there is none.
     */
    public static StatisCycleEnum getByCode(String code) {
        for (StatisCycleEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
