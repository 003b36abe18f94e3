/*
 * Date helpers that compare dates by calendar day in the system default time zone and parse text
 * with a given pattern; compareTo is built on getDiffDays with its arguments swapped.
 */
package kd.fi.arapcommon.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 两个日期相差的天数(按日历日，忽略时分秒)：endDate晚于startDate时为正
     */
    public static int getDiffDays(Date startDate, Date endDate) {
        // Both dates are cut to local dates in the JVM's default zone, so the result depends on
        // that zone.
        ZoneId zone = ZoneId.systemDefault();
        return (int) ChronoUnit.DAYS.between(startDate.toInstant().atZone(zone).toLocalDate(),
                endDate.toInstant().atZone(zone).toLocalDate());
    }

    /**
     * 按日比较两个日期：date1早于date2为负，同一天为0，晚于为正
     */
    public static int compareTo(Date date1, Date date2) {
        // Arguments are swapped so a later date1 gives a positive result; two times on the same
        // calendar day give 0.
        return Integer.signum(getDiffDays(date2, date1));
    }

    public static Date parseDate(String date, String pattern) {
        try {
            // A new formatter is made on each call; text that does not fit the pattern is rethrown
            // as a KDException with the parse message.
            return new SimpleDateFormat(pattern).parse(date);
        } catch (ParseException e) {
            throw new KDException(e, BosErrorCode.systemError, e.getMessage());
        }
    }
}
