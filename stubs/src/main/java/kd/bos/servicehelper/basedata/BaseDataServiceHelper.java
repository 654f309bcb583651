// Stand-in for the host platform's BaseDataServiceHelper (kd.bos.servicehelper.basedata): written from the project's calls.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * Base-data services answered from the entity store:
 * - exchange rates from bd_exrate_tree rows: exratetable (ref), orgcur (source currency ref),
 *   cur (target currency ref), excval (rate), effectdate (date), quotetype (optional boolean,
 *   true = indirect quote). The row used is the latest effectdate on or before the date (rows
 *   without effectdate always qualify); a row without exratetable serves every table.
 * - an org's accounting info from bd_accountingsys_base (org, exratetable, basecurrency refs),
 *   else from cas_cashmgtinit (org, exratetable, standardcurrency refs).
 * - base-data org filter: on the first of useorg / createorg / company / org that the entity's rows have.
 */
public class BaseDataServiceHelper {

    /** The rate from srcCurrency to tgtCurrency in the table at the date; 1 for the same currency; null if none. */
    public static BigDecimal getExchangeRate(Long exRateTable, Long srcCurrency, Long tgtCurrency, Date date) {
        if (srcCurrency != null && srcCurrency.equals(tgtCurrency)) {
            return BigDecimal.ONE;
        }
        DynamicObject row = rateRow(exRateTable, srcCurrency, tgtCurrency, date);
        return row == null ? null : row.getBigDecimal("excval");
    }

    /** Keys exchangeRate (BigDecimal or null) and quoteType (Boolean). Note the argument order. */
    public static Map<String, Object> getExchangeRateMap(long srcCurrency, long tgtCurrency, long exRateTable, Date date) {
        Map<String, Object> map = new HashMap<>();
        if (srcCurrency == tgtCurrency) {
            map.put("exchangeRate", BigDecimal.ONE);
            map.put("quoteType", Boolean.FALSE);
            return map;
        }
        DynamicObject row = rateRow(exRateTable, srcCurrency, tgtCurrency, date);
        map.put("exchangeRate", row == null ? null : row.getBigDecimal("excval"));
        map.put("quoteType", row != null && row.getBoolean("quotetype"));
        return map;
    }

    private static DynamicObject rateRow(Long table, Long src, Long tgt, Date date) {
        DynamicObject best = null;
        for (DynamicObject row : EntityStore.rows("bd_exrate_tree")) {
            if (!same(row.get("orgcur"), src) || !same(row.get("cur"), tgt)) {
                continue;
            }
            if (table != null && row.get("exratetable") != null && !same(row.get("exratetable"), table)) {
                continue;
            }
            Date eff = row.getDate("effectdate");
            if (eff != null && date != null && eff.after(date)) {
                continue;
            }
            if (best == null || (eff != null && (best.getDate("effectdate") == null || eff.after(best.getDate("effectdate"))))) {
                best = row;
            }
        }
        return best;
    }

    private static boolean same(Object ref, Long id) {
        return ref != null && id != null && QFilter.compareValues(
                ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref, id) == 0;
    }

    /** exchangeRateTableID and baseCurrencyID of the org (empty map when the org has no such row). */
    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        Map<String, Long> map = new HashMap<>();
        QFilter[] byOrg = {new QFilter("org", QCP.equals, orgId)};
        List<DynamicObject> rows = EntityStore.find("bd_accountingsys_base", byOrg);
        String currencyField = "basecurrency";
        if (rows.isEmpty()) {
            rows = EntityStore.find("cas_cashmgtinit", byOrg);
            currencyField = "standardcurrency";
        }
        if (!rows.isEmpty()) {
            DynamicObject row = rows.get(0);
            if (row.get("exratetable") != null) {
                map.put("exchangeRateTableID", row.getLong("exratetable"));
            }
            if (row.get(currencyField) != null) {
                map.put("baseCurrencyID", row.getLong(currencyField));
            }
        }
        return map;
    }

    /** The base data of the entity that the orgs may use. */
    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeSelf) {
        String field = "useorg";
        search:
        for (String f : new String[] {"useorg", "createorg", "company", "org"}) {
            for (DynamicObject row : EntityStore.rows(entityName)) {
                if (row.getValues().containsKey(f)) {
                    field = f;
                    break search;
                }
            }
        }
        return new QFilter(field, QCP.in, orgIds);
    }
}
