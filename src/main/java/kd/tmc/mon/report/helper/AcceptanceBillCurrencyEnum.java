/*
 * Lists the units an acceptance bill report can express amounts in. Each unit has a code value, a
 * radix string and a caption with a multi-language key.
 */
package kd.tmc.mon.report.helper;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum AcceptanceBillCurrencyEnum {

    BILLION("Billion","100000000",new MultiLangEnumBridge("亿","AcceptanceBillCurrencyEnum_1","tmc-mon-report")),
    MILLION("Million","1000000",new MultiLangEnumBridge("百万","AcceptanceBillCurrencyEnum_2","tmc-mon-report")),
    TENTHOUSAND("TenThousand","10000",new MultiLangEnumBridge("万","AcceptanceBillCurrencyEnum_3","tmc-mon-report")),
    THOUSAND("Thousand","1000",new MultiLangEnumBridge("千","AcceptanceBillCurrencyEnum_4","tmc-mon-report")),
    ORIGINAL("Original","1",new MultiLangEnumBridge("原单位","AcceptanceBillCurrencyEnum_5","tmc-mon-report"));

    private String value;

    /**
     * Held as a string of decimal digits, from 1 for ORIGINAL up to 100000000 for BILLION, so a
     * caller that needs arithmetic has to parse it first.
     */
    private String radix;

    private MultiLangEnumBridge name;

    AcceptanceBillCurrencyEnum(String value, String radix, MultiLangEnumBridge name) {
        this.value = value;
        this.radix = radix;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getRadix() {
        return radix;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}
