// Stand-in for the treasury base library's ReportOrgQueryWayEnum (kd.tmc.fbp.common.enums): written from the project's calls.
package kd.tmc.fbp.common.enums;

/** Values of the filter_queryway combo: query by orgs or by an org view. */
public enum ReportOrgQueryWayEnum {
    ORG("org"), ORGVIEW("orgview");

    private final String value;

    ReportOrgQueryWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
