package kd.tmc.mon.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * 组织相关
 */
public class OrgHelper {

    private OrgHelper() {
    }

    /**
     * The org's main currency id: the standard currency of its cash management, else the base
     * currency of its accounting. Null when it has neither.
     */
    public static Long getMainCurrency(Long orgId) {
        DynamicObject currency = TmcBusinessBaseHelper.getCasBaseCurrency(orgId);
        if (currency == null) {
            currency = TmcBusinessBaseHelper.getBaseCurrency(orgId);
        }
        return currency == null ? null : currency.getLong("id");
    }

    /**
     * 获取银企对账账户组织
     * The given org when the user holds the permission item on it, else the first org the user
     * holds it on; null when there is none.
     */
    public static Long getFisBankRollOrg(Long orgId, String appId, Long userId, String permItem, String entityNum) {
        List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, entityNum, permItem);
        if (authOrgIds == null || authOrgIds.isEmpty()) {
            return null;
        }
        return authOrgIds.contains(orgId) ? orgId : authOrgIds.get(0);
    }
}
