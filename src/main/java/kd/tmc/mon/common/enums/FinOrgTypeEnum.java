/*
 * Pairs each financial institution type with its text code and a caption bridge; callers match on
 * the code string and fetch the caption through getName.
 */
package kd.tmc.mon.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 金融机构类别
 *
 * Type codes of bd_finorgtype (the type field), each with its caption.
 */
public enum FinOrgTypeEnum {

    BANK("0", new MultiLangEnumBridge("银行", "FinOrgTypeEnum_0", "tmc-mon-common")),
    SETTLECENTER("1", new MultiLangEnumBridge("结算中心", "FinOrgTypeEnum_1", "tmc-mon-common")),
    NONBANK("2", new MultiLangEnumBridge("非银行金融机构", "FinOrgTypeEnum_2", "tmc-mon-common")),
    FINCOMPANY("3", new MultiLangEnumBridge("财务公司", "FinOrgTypeEnum_3", "tmc-mon-common"));

    /**
     * The code is a digit held as text, so it must be compared as a string with equals, not parsed
     * and compared as a number.
     */
    private final String value;

    private final MultiLangEnumBridge name;

    FinOrgTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }
}
