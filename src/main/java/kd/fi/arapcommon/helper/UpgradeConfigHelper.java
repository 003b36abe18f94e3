/*
 * Reads when a data upgrade ran from the standard config item named by the upgrade key.
 */
package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 数据升级配置：某项数据升级的执行时间，记在同名的标准配置项中("yyyy-MM-dd"或"yyyy-MM-dd HH:mm:ss")
 */
public class UpgradeConfigHelper {

    /**
     * @return 升级执行时间，未执行(未配置)时为null
     */
    public static Date getUpgradeTime(String upgradeKey) {
        String value = StdConfig.get(upgradeKey);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // Trimming first means surrounding spaces do not change the format chosen below.
        value = value.trim();
        // A value longer than 10 characters is parsed with time; a date-only value is exactly 10.
        return DateUtils.parseDate(value, value.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
    }
}
