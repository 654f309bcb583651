package kd.tmc.mon.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 负债业务类型
 *
 * CDM, LC, CFM and BOND are the values of the filter_biztype multi-select. The repay and interest
 * codes name the builders and the column suffixes of the due amounts.
 */
public enum DebtsBizTypeEnum {

    CDM("cdm", new MultiLangEnumBridge("应付票据", "DebtsBizTypeEnum_0", "tmc-mon-common")),
    LC("lc", new MultiLangEnumBridge("信用证", "DebtsBizTypeEnum_1", "tmc-mon-common")),
    CFM("cfm", new MultiLangEnumBridge("借款", "DebtsBizTypeEnum_2", "tmc-mon-common")),
    CFMREPAY("cfmrepay", new MultiLangEnumBridge("借款还本", "DebtsBizTypeEnum_3", "tmc-mon-common")),
    CFMINST("cfminst", new MultiLangEnumBridge("借款付息", "DebtsBizTypeEnum_4", "tmc-mon-common")),
    BOND("bond", new MultiLangEnumBridge("债券", "DebtsBizTypeEnum_5", "tmc-mon-common")),
    BONDREPAY("bondrepay", new MultiLangEnumBridge("债券还本", "DebtsBizTypeEnum_6", "tmc-mon-common")),
    BONDINST("bondinst", new MultiLangEnumBridge("债券付息", "DebtsBizTypeEnum_7", "tmc-mon-common"));

    private final String code;

    private final MultiLangEnumBridge name;

    DebtsBizTypeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }
}
