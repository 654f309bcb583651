package kd.tmc.mon.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 现金管理期间相关
 */
public class PeriodHelper {

    private static final String CASH_INIT = "cas_cashmgtinit";

    private PeriodHelper() {
    }

    /**
     * The org's cash-management init record (cas_cashmgtinit) with its references loaded: exchange
     * rate table, standard currency and periods. Null when the org has none.
     */
    public static DynamicObject getCasInitInfo(Long orgId) {
        DynamicObject[] inits = BusinessDataServiceHelper.load(CASH_INIT,
                "org,exratetable,standardcurrency,startperiod,currentperiod,isfinishinit",
                new QFilter[]{new QFilter("org", "=", orgId)});
        return inits == null || inits.length == 0 ? null : inits[0];
    }
}
