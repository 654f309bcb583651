package kd.tmc.mon.business.query;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 账户余额查询服务
 *
 * Real-time account balances for the account balance report.
 */
public class AccountMoneyService {

    private static final String NOT_WRITTEN = "The account balance service (AccountMoneyService) is not written yet.";

    private AccountMoneyService() {
    }

    /**
     * Ids of the bank accounts matching the currency, bank, property, type and user filters.
     */
    public static List<Long> getAcctIds(DynamicObjectCollection balanceCurrency, DynamicObjectCollection bankFi,
                                        String acctPropFi, String acctTypeFi, DynamicObjectCollection acctUserFi,
                                        List<Long> orgIds, boolean statsInnerAcct) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    /**
     * Balances of the accounts on the balance date; null when there are none.
     */
    public static DataSet queryBalanceData(String datasource, Date balanceDate, DynamicObjectCollection balanceCurrency,
                                           List<Long> orgIds, List<Long> acctIds) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    /**
     * Detail rows with the amount converted into the report currency and unit.
     */
    public static DataSet getDetailDataSet(DataSet balanceData, Long rptCurId, Date balanceDate, Long exchangeRateTableId,
                                           String currUnit) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    /**
     * The report rows summed by currency.
     */
    public static DataSet queryByCurrency(DynamicObject rptCur, Date balanceDate, DataSet detailData, String[] sortFields,
                                          Long exchangeRateTableId) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    /**
     * The report rows summed by another calculation style (org, bank, ...).
     */
    public static DataSet queryByOthers(String calcStyle, DynamicObject rptCur, Date balanceDate, DataSet detailData,
                                        String[] sortFields, Long exchangeRateTableId) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }
}
