/*
 * Reads a JVM system property on each call, nothing cached.
 */
package kd.fi.arapcommon.util;

/**
 * 标准配置项：读取运行环境的配置(系统属性)，未配置时为null
 */
public class StdConfig {

    public static String get(String key) {
        return System.getProperty(key);
    }
}
