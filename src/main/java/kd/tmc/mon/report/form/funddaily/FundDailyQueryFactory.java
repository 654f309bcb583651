/*
 * Picks the base-data query for the report's data source: bank-level for source "1", account-level
 * for any other value, including null.
 */
package kd.tmc.mon.report.form.funddaily;

/**
 * 资金日报表定义查询实现类工厂
 * 根据取数来源返回不同的接口自定义实现类
 */
public class FundDailyQueryFactory {
    private static final String SOURCE_BANK = "1";

    private FundDailyQueryFactory() {

    }

    /**
     * The holder class creates the shared factory on the first getInstance call.
     */
    static class Singleton {
        private static FundDailyQueryFactory instance = new FundDailyQueryFactory();
    }

    public static FundDailyQueryFactory getInstance() {
        return Singleton.instance;
    }

    /**
     * 获得查询实现类
     */
    public IFundDailyQuery getQueryBean(String source) {
        if (SOURCE_BANK.equals(source)) {
            return new FundDailyQueryBankImpl();
        }
        return new FundDailyQueryBankAccImpl();
    }
}
