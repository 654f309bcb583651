/*
 * Pairs each fund flow statistics dimension with its combo code and a caption bridge; callers use
 * getCode to pick the dimension and getName for its caption.
 */
package kd.tmc.mon.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 资金流向统计维度
 *
 * Codes of the filter_stadimension combo of the fund flow report.
 */
public enum StadimensionEnum {

    CURRENCY("currency", new MultiLangEnumBridge("交易币别", "StadimensionEnum_0", "tmc-mon-common")),
    SETTLEMENTTYPE("settlementtype", new MultiLangEnumBridge("结算方式", "StadimensionEnum_1", "tmc-mon-common")),
    RECPAYTYPEID("recpaytypeid", new MultiLangEnumBridge("收付款类型", "StadimensionEnum_2", "tmc-mon-common")),
    FUNDFLOWITEM("fundflowitem", new MultiLangEnumBridge("资金用途", "StadimensionEnum_3", "tmc-mon-common"));

    private final String code;

    private final MultiLangEnumBridge name;

    StadimensionEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Asks the bridge for the caption on each call instead of holding a fixed string, so the text
     * is fetched again every time.
     */
    public String getName() {
        return name.loadKDString();
    }
}
