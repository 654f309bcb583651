// Stand-in for the treasury base library's SystemStatusCtrolHelper (kd.tmc.fbp.common.helper): written from the project's calls.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/** Cash-management system status of an org (its cas_cashmgtinit row). */
public class SystemStatusCtrolHelper {
    private SystemStatusCtrolHelper() {
    }

    /** The exchange rate table of the org's cash-management init, or null. */
    public static DynamicObject getStandardExRateTable(Long orgId) {
        DynamicObject init = TmcBusinessBaseHelper.getCasInit(orgId);
        return init == null ? null : TmcBusinessBaseHelper.refObject(init.get("exratetable"), "bd_exratetable");
    }
}
