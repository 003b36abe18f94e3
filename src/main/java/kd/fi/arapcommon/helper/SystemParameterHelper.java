/*
 * Reads per-organization application parameters for the receivable, payable and cashier apps
 * through the platform parameter service.
 */
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.parameter.AppParameterServiceHelper;

/**
 * 应收、应付、出纳应用参数查询(按组织)
 */
public class SystemParameterHelper {

    /**
     * App numbers that are passed to the parameter service.
     */
    private static final String AP = "ap";
    private static final String AR = "ar";
    private static final String CAS = "cas";

    public static Object getAPAppParameter(long orgId, String key) {
        return AppParameterServiceHelper.getParameter(AP, orgId, key);
    }

    public static Object getARAppParameter(long orgId, String key) {
        return AppParameterServiceHelper.getParameter(AR, orgId, key);
    }

    public static Object getCasParam(Long orgId, String key) {
        return AppParameterServiceHelper.getParameter(CAS, orgId, key);
    }

    public static boolean getAPBooleanParam(long orgId, String key) {
        // Gives true only when the stored value is Boolean.TRUE; any other type or null gives
        // false.
        return Boolean.TRUE.equals(getAPAppParameter(orgId, key));
    }

    /**
     * 批量查询组织的应收(isAr为true)或应付参数
     *
     * @return 组织id -> 参数值
     */
    public static Map<Long, Object> batchGetAppParameter(Boolean isAr, List<Long> orgIds, String key) {
        // One parameter call is made per organization. A duplicate organization id leaves a single
        // map entry.
        Map<Long, Object> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            // A null isAr counts as false and reads the payable parameters.
            result.put(orgId, AppParameterServiceHelper.getParameter(Boolean.TRUE.equals(isAr) ? AR : AP, orgId, key));
        }
        return result;
    }
}
