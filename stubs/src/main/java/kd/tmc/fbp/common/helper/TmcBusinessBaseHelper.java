// Stand-in for the treasury base library's TmcBusinessBaseHelper (kd.tmc.fbp.common.helper): written from the project's calls.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/** Exchange rates, base currencies and number formatting, answered from the org's settings. */
public class TmcBusinessBaseHelper {
    private TmcBusinessBaseHelper() {
    }

    /**
     * Rates from each source currency into the target: columns tarcurrency (the source currency id,
     * the join key) and rate. The rate table is the org's; a currency equal to the target gets 1, a
     * missing rate stops the query. isOrg tells whether orgId is a business org or an org view root;
     * both resolve their table the same way.
     */
    public static DataSet getExChangeDataSet(List<Long> srcCurrencyIds, Long tarCurrencyId, Long orgId, Date date, boolean isOrg) {
        Long tableId = getExchageTableId(orgId);
        Map<Long, BigDecimal> rates = new LinkedHashMap<>();
        for (Long src : srcCurrencyIds) {
            if (src == null || rates.containsKey(src)) {
                continue;
            }
            BigDecimal rate = src.equals(tarCurrencyId) ? BigDecimal.ONE
                    : BaseDataServiceHelper.getExchangeRate(tableId, src, tarCurrencyId, date);
            if (rate == null) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("%1$s找不到%2$s兑%3$s的汇率", "TmcBusinessBaseHelper_0", "tmc-fbp-common"),
                        name(orgId, "bos_org"), name(src, "bd_currency"), name(tarCurrencyId, "bd_currency")));
            }
            rates.put(src, rate);
        }
        List<Object[]> rows = new ArrayList<>();
        rates.forEach((cur, rate) -> rows.add(new Object[]{cur, rate}));
        return Algo.create("getExChangeDataSet").createDataSet(rows,
                new RowMeta(new String[]{"tarcurrency", "rate"}, new DataType[]{DataType.LongType, DataType.BigDecimalType}));
    }

    /** The org's rate table: its accounting one, else its cash-management one; null if neither. */
    public static Long getExchageTableId(Long orgId) {
        Map<String, Long> accounting = orgId == null ? null : BaseDataServiceHelper.getBaseAccountingInfo(orgId);
        Long tableId = accounting == null ? null : accounting.get("exchangeRateTableID");
        if (tableId == null || tableId == 0L) {
            DynamicObject table = SystemStatusCtrolHelper.getStandardExRateTable(orgId);
            tableId = table == null ? null : table.getLong("id");
        }
        return tableId;
    }

    /** The standard currency of the org's cash-management init, or null. */
    public static DynamicObject getCasBaseCurrency(Long orgId) {
        DynamicObject init = getCasInit(orgId);
        return init == null ? null : refObject(init.get("standardcurrency"), "bd_currency");
    }

    /** The base currency of the org's accounting, or null. */
    public static DynamicObject getBaseCurrency(Long orgId) {
        Map<String, Long> accounting = orgId == null ? null : BaseDataServiceHelper.getBaseAccountingInfo(orgId);
        Long currencyId = accounting == null ? null : accounting.get("baseCurrencyID");
        return currencyId == null || currencyId == 0L ? null : refObject(currencyId, "bd_currency");
    }

    public static String formatDecimal(BigDecimal value, int scale) {
        return (value == null ? BigDecimal.ZERO : value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /** The org's cas_cashmgtinit row, or null. */
    static DynamicObject getCasInit(Long orgId) {
        if (orgId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache("cas_cashmgtinit", new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /** A reference value as a loaded object: the row of the entity with that id, else the value itself. */
    static DynamicObject refObject(Object value, String entity) {
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (id == null) {
            return null;
        }
        DynamicObject loaded = BusinessDataServiceHelper.loadSingleFromCache(entity, new QFilter[]{new QFilter("id", "=", id)});
        if (loaded != null) {
            return loaded;
        }
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicObject obj = new DynamicObject();
        obj.set("id", id);
        return obj;
    }

    private static String name(Long id, String entity) {
        DynamicObject obj = id == null ? null : BusinessDataServiceHelper.loadSingleFromCache(entity, new QFilter[]{new QFilter("id", "=", id)});
        return obj == null ? String.valueOf(id) : obj.getString("name");
    }
}
