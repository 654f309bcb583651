/*
 * Lists the units an amount can be shown in for fund reports. Each constant pairs a stored value,
 * a radix string giving how many original units make one display unit, and a localized label.
 */
package kd.tmc.mon.report.helper;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 *	资金报表币种单位枚举
 *
 */
public enum FundDailyCurrencyEnum {

	BILLION("Billion","100000000",new MultiLangEnumBridge("亿","FundDailyCurrencyEnum_1","tmc-mon-report")),
	MILLION("Million","1000000",new MultiLangEnumBridge("百万","FundDailyCurrencyEnum_2","tmc-mon-report")),
	TENTHOUSAND("TenThousand","10000",new MultiLangEnumBridge("万","FundDailyCurrencyEnum_3","tmc-mon-report")),
	THOUSAND("Thousand","1000",new MultiLangEnumBridge("千","FundDailyCurrencyEnum_4","tmc-mon-report")),
	ORIGINAL("Original","1",new MultiLangEnumBridge("原单位","FundDailyCurrencyEnum_5","tmc-mon-report"));

	
	private String value;
  
	/**
	 * Held as a string of digits, from "1" for ORIGINAL up to "100000000" for BILLION, so callers
	 * must parse it before doing arithmetic.
	 */
	private String radix;

	private MultiLangEnumBridge name;

	private FundDailyCurrencyEnum(String value, String radix, MultiLangEnumBridge name) {
		this.value = value;
		this.radix = radix;
		this.name = name;
	}

	public String getValue() {
		return this.value;
	}

	public String getRadix() {
		return this.radix;
	}

	public MultiLangEnumBridge getName() {
		return this.name;
	}

}
