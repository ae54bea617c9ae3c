/*
 * Adds a number of working days to a date using the organization's production calendar, whose
 * weekly rest flags decide which weekdays are skipped.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产日历工具类
 */
public class CalendarUtils {

    /** 周日到周六的休息日标识 */
    private static final String[] REST_FIELDS = new String[]{"issunrest", "ismonrest", "istuerest", "iswedrest",
            "isthurest", "isfrirest", "issatrest"};

    /**
     * 从开始日期起经过若干个工作日后的日期：按组织的默认生产日历（mpdm_calendar）跳过休息日，组织没有日历时按自然日
     *
     * @param days 工作日天数
     * @param beginDate 开始日期
     * @param orgId 组织ID
     * @return 完成日期
     */
    public static Date getToWorkDateToDate(int days, Date beginDate, long orgId) {
        DynamicObject calendar = getOrgCalendar(orgId);
        Calendar date = Calendar.getInstance();
        date.setTime(beginDate);
        // The begin date itself is never counted, and zero or negative days return beginDate
        // unchanged.
        int left = days;
        while (left > 0) {
            date.add(Calendar.DAY_OF_MONTH, 1);
            // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so subtracting one indexes
            // REST_FIELDS. For example, two days from a Friday with weekend rest flags skips
            // Saturday and Sunday and ends on Tuesday, keeping the time of day.
            if (calendar == null || !calendar.getBoolean(REST_FIELDS[date.get(Calendar.DAY_OF_WEEK) - 1])) {
                left--;
            }
        }
        return date.getTime();
    }

    private static DynamicObject getOrgCalendar(long orgId) {
        DynamicObject[] calendars = BusinessDataServiceHelper.load("mpdm_calendar", "isfault," + String.join(",", REST_FIELDS),
                new QFilter[]{new QFilter("createorg", "=", orgId)});
        for (DynamicObject calendar : calendars) {
            // A calendar flagged isfault wins; otherwise the first one loaded is used, and none at
            // all gives null.
            if (calendar.getBoolean("isfault")) {
                return calendar;
            }
        }
        return calendars.length > 0 ? calendars[0] : null;
    }
}
