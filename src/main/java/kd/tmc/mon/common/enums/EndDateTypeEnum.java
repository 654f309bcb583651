package kd.tmc.mon.common.enums;

import java.util.Date;

import kd.bos.entity.datamodel.IDataModel;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 期末日期类型
 *
 * Values of filter_enddatetype that fix the cutoff date: today or yesterday. Any other type (a
 * date picked by hand) has no constant.
 */
public enum EndDateTypeEnum {

    TODAY("today", 0),
    YESTERDAY("yesterday", 1);

    private final String value;

    private final int daysBack;

    EndDateTypeEnum(String value, int daysBack) {
        this.value = value;
        this.daysBack = daysBack;
    }

    public String getValue() {
        return value;
    }

    /**
     * The type with that value, or null.
     */
    public static EndDateTypeEnum getEndDateTypeEnum(String value) {
        for (EndDateTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Sets the date of this type (at 00:00) into the field.
     */
    public void setDate(String fieldKey, IDataModel model) {
        Date date = DateUtils.getLastDay(DateUtils.getCurrentDate(), daysBack);
        model.setValue(fieldKey, date);
    }
}
