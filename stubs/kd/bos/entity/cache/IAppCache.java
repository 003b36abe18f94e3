// Stand-in for the platform's application cache: values by key with a lifetime in seconds.
package kd.bos.entity.cache;

public interface IAppCache {

    /** The value under the key, or null when unset or expired; throws when it is not of the given type. */
    <T> T get(String key, Class<T> type);

    void put(String key, Object value, int timeoutSeconds);
}
