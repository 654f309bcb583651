package kd.tmc.mon.business.query;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 资金池余额查询服务
 *
 * Fund-pool balances for the fund-pool statistics report and its charts.
 */
public class PoolMoneyService {

    private static final String NOT_WRITTEN = "The fund-pool balance service (PoolMoneyService) is not written yet.";

    private PoolMoneyService() {
    }

    /**
     * Ids of the bank accounts in scope of the balance currencies, banks and orgs.
     */
    public static Set<Long> queryAcctIds(DynamicObjectCollection balanceCurrency, DynamicObjectCollection bankFi,
                                         List<Long> orgIds, boolean statsInnerAcct) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    /**
     * Account groups (fund pools, each with its accountbank and currency) and the ids of their
     * sub-accounts.
     */
    public static Map<DynamicObject, Set<Long>> queryAcctGroups(DynamicObjectCollection balanceCurrency,
                                                                DynamicObjectCollection bankFi, List<Long> orgIds,
                                                                boolean statsInnerAcct) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    /**
     * Balances of the accounts on the balance date, from the bank balance or the journal.
     */
    public static DataSet queryBalanceDataSet(String datasource, Date balanceDate, DynamicObjectCollection balanceCurrency,
                                              DynamicObjectCollection bankFi, List<Long> orgIds, List<Long> acctIds) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    /**
     * Detail rows of the balances of those accounts.
     */
    public static DataSet getDetailDataSet(DataSet balance, Set<Long> acctIds) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    /**
     * Detail rows split by the pool map: [0] the pooled rows, [1] the rows outside the pool.
     */
    public static DataSet[] getDetailDataSet(DataSet balance, Set<Long> acctIds, Map<Long, Set<Long>> poolMap) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    /**
     * Rows per account group (with a sumlevel column) from the group and sub-account details.
     */
    public static DataSet getAcctGroupDataSet(boolean sonacctispool, Map<DynamicObject, Set<Long>> acctGroupMap,
                                              DataSet groupDetail, DataSet subDetail) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    /**
     * The report rows summed by currency, converted into the report currency and unit.
     */
    public static DataSet queryByCurrency(DynamicObject reportCurrency, Date balanceDate, long orgId, DataSet acctAmtData,
                                          String[] sortFields, Long exchangeRateTableId, String currencyUnit) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    /**
     * The report rows summed by another calculation style (bank, company), in the report currency.
     */
    public static DataSet queryByOthers(String calculateStyle, DynamicObject reportCurrency, Date balanceDate,
                                        String[] sortFields, long orgId, DataSet acctAmtData, Long exchangeRateTableId,
                                        String currencyUnit) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    /**
     * An empty data set with the report's columns.
     */
    public static DataSet createEmptyDataSet() {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }
}
