/*
 * Null-tolerant date helpers built on Calendar in the default time zone.
 */
package kd.bd.mpdm.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

    /**
     * 日期加减天数
     *
     * @param date 日期
     * @param days 天数（负数为减）
     * @return 新日期
     */
    public static Date addDay(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar arithmetic rolls over month and year: January 31 plus 1 day gives February 1.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 去掉时分秒，只保留日期部分
     *
     * @param date 日期
     * @return 当天零点
     */
    public static Date getShortDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Midnight is taken in the default time zone, so the result depends on the server's zone
        // setting.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 日期转为"yyyy-MM-dd HH:mm:ss"格式的字符串
     *
     * @param date 日期
     * @return 日期字符串
     */
    public static String transDate(Date date) {
        // A new formatter per call means no SimpleDateFormat instance, which is not thread-safe,
        // is shared; null gives an empty string.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
