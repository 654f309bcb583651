package kd.tmc.mon.common.enums;

import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;

/**
 * 报表查询方式
 *
 * The filter_queryway values: by orgs or by an org view. Some forms spell them "filter_org" and
 * "filter_orgview", so both spellings are accepted.
 */
public enum QueryTypeEnum {

    ORG(ReportOrgQueryWayEnum.ORG.getValue(), "filter_org"),
    ORGVIEW(ReportOrgQueryWayEnum.ORGVIEW.getValue(), "filter_orgview");

    private final String value;

    private final String fieldValue;

    QueryTypeEnum(String value, String fieldValue) {
        this.value = value;
        this.fieldValue = fieldValue;
    }

    public String getValue() {
        return value;
    }

    /**
     * True when the query way is by org view; null is not.
     */
    public static boolean isOrgview(String queryWay) {
        return ORGVIEW.value.equals(queryWay) || ORGVIEW.fieldValue.equals(queryWay);
    }
}
