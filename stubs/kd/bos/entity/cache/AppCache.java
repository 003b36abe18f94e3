// Stand-in for the platform's application cache, in one JVM: one cache per app id, whose values
// expire after their lifetime.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds each app's values in JVM maps with an expiry time in milliseconds; reads after expiry give
 * null.
 */
public class AppCache implements IAppCache {

    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();

    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new AppCache());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Object[] entry = values.get(key);
        if (entry == null || (long) entry[1] < System.currentTimeMillis()) {
            return null;
        }
        if (!type.isInstance(entry[0])) {
            throw new ClassCastException("cache value of " + key + " is a " + entry[0].getClass().getName()
                    + ", not a " + type.getName());
        }
        return type.cast(entry[0]);
    }

    @Override
    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }
}
