package kd.tmc.mon.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;

/**
 * 基础资料相关
 */
public class BaseDataHelper {

    private BaseDataHelper() {
    }

    /**
     * Checks that every source currency has a rate into the target currency in the org's exchange
     * rate table on that date. If any is missing, a tip lists the missing pairs on the plugin's view
     * and the result is false.
     */
    public static boolean verifyExchangeRate(List<Long> srcCurrencyIds, Long tarCurrencyId, Long orgId, Date date,
                                             AbstractReportFormPlugin plugin) {
        Long tableId = TmcBusinessBaseHelper.getExchageTableId(orgId);
        List<String> missing = new ArrayList<>();
        for (Long srcCurrencyId : new LinkedHashSet<>(srcCurrencyIds)) {
            if (srcCurrencyId == null || srcCurrencyId.equals(tarCurrencyId)) {
                continue;
            }
            BigDecimal rate = BaseDataServiceHelper.getExchangeRate(tableId, srcCurrencyId, tarCurrencyId, date);
            if (rate == null) {
                missing.add(currencyName(srcCurrencyId) + "-" + currencyName(tarCurrencyId));
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        plugin.getView().showTipNotification(String.format(
                ResManager.loadKDString("汇率表中没有维护以下币别的汇率：%s", "BaseDataHelper_0", "tmc-mon-common"),
                String.join("，", missing)));
        return false;
    }

    private static String currencyName(Long currencyId) {
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                new QFilter[]{new QFilter("id", "=", currencyId)});
        return currency == null ? String.valueOf(currencyId) : currency.getString("name");
    }
}
