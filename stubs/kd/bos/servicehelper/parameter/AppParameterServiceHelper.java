// Stand-in for the platform's application parameters (made for this stand-in, not a platform API):
// values stored per application ("ap", "ar", "cas", ...) and org. An unset parameter is null.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

public class AppParameterServiceHelper {

    private static final Map<String, Object> VALUES = new HashMap<>();

    private static String key(String appId, long orgId, String paramKey) {
        return appId.toLowerCase() + "|" + orgId + "|" + paramKey.toLowerCase();
    }

    public static synchronized Object getParameter(String appId, long orgId, String paramKey) {
        return VALUES.get(key(appId, orgId, paramKey));
    }

    public static synchronized void setParameter(String appId, long orgId, String paramKey, Object value) {
        VALUES.put(key(appId, orgId, paramKey), value);
    }

    public static synchronized void clear() {
        VALUES.clear();
    }
}
