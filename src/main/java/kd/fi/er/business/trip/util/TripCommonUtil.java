package kd.fi.er.business.trip.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 差旅公共工具方法
 */
public class TripCommonUtil {

    private TripCommonUtil() {
    }

    /**
     * 日期加减天数：returns the date moved by the given number of days (negative goes back), keeping
     * the time of day; the given date is not changed.
     */
    public static Date addDayByDate(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // DAY_OF_MONTH rolls over months and years, e.g. the 31st plus 1 is the 1st of the next
        // month. It uses the default time zone.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
