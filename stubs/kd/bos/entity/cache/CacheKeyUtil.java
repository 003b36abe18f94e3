// Stand-in for the platform's cache key utilities: the stand-in runs one data centre account,
// named by the system property "acctId" (default "default").
package kd.bos.entity.cache;

public class CacheKeyUtil {

    public static String getAcctId() {
        return System.getProperty("acctId", "default");
    }
}
