package kd.tmc.mon.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 交易监控类别
 *
 * Values of the montypeselect multi-select, one per flag field of the monitored transactions.
 * The selection is matched with contains(), so no code is part of another.
 */
public enum MonitorTypeEnum {

    ISLARGEAMOUNT("islargeamount", new MultiLangEnumBridge("大额", "MonitorTypeEnum_0", "tmc-mon-common")),
    ISSENSITIVE("issensitive", new MultiLangEnumBridge("敏感", "MonitorTypeEnum_1", "tmc-mon-common")),
    ISATTENTION("isattention", new MultiLangEnumBridge("关注", "MonitorTypeEnum_2", "tmc-mon-common")),
    ISDOUBT("isdoubt", new MultiLangEnumBridge("可疑", "MonitorTypeEnum_3", "tmc-mon-common"));

    private final String code;

    private final MultiLangEnumBridge name;

    MonitorTypeEnum(String code, MultiLangEnumBridge name) {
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
