/*
 * Decides from a bill's settle version and the comma-separated allowNewSettleOrg config value
 * whether settlement must treat data as old or may run the new path. Both methods read the same
 * config list, and isOldVersion gives the same answer as checking the version first and then
 * negating isAllowNewSettleByOrg for the bill's org.
 */
package kd.fi.arapcommon.service.settle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.util.StdConfig;

public class SettleVersionServiceHelper {
    /**
     * 根据结算版本判断是否老版本单据
     * @param finBill
     * @return
     */
    public static boolean isOldVersion(DynamicObject finBill) {
        String settleVersion = finBill.getString("settleversion");
        boolean isOldData = "0".equals(settleVersion) || "".equals(settleVersion);
        // 查找配置,如果配置中有该组织,那么说明可以执行新结算
        if (!isOldData) {
            long orgId = finBill.getLong("org.id");
            String allowNewSettleOrg = StdConfig.get("allowNewSettleOrg");
            if (allowNewSettleOrg == null || "".equals(allowNewSettleOrg)) {
                isOldData = false;
            } else {
                isOldData = true;
                String[] orgIds = allowNewSettleOrg.split(",");
                for (String id : orgIds) {
                    // Ids are compared as exact strings, so in a list written as "100, 200" the
                    // entry " 200" does not match org 200.
                    if (String.valueOf(orgId).equals(id)) {
                        isOldData = false;
                        break;
                    }
                }
            }
        }
        return isOldData;
    }

    /**
     * 判断组织是否能执行新结算,未配置时所有组织都可以
     * @param orgId
     * @return
     */
    public static boolean isAllowNewSettleByOrg(long orgId){
        boolean isExecuteNewSettle=false;
        String allowNewSettleOrg=StdConfig.get("allowNewSettleOrg");
        if (allowNewSettleOrg == null || "".equals(allowNewSettleOrg)) {
            isExecuteNewSettle = true;
        } else {
            String[] orgIds = allowNewSettleOrg.split(",");
            for (String id : orgIds) {
                // Example: with the list "100,200", org 200 gives true and org 300 gives false; an
                // empty or absent list gives true for every org.
                if (String.valueOf(orgId).equals(id)) {
                    isExecuteNewSettle = true;
                    break;
                }
            }
        }
        return isExecuteNewSettle;
    }
}
