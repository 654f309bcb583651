// Stand-in for the treasury base library's DateUtils (kd.tmc.fbp.common.util): written from the project's calls.
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Calendar arithmetic on java.util.Date in the default time zone. Day results start at 00:00. */
public class DateUtils {
    private DateUtils() {
    }

    /** Start of that day (00:00:00.000) when isBegin, else its last moment (23:59:59.999). */
    public static Date getDataFormat(Date date, boolean isBegin) {
        Calendar c = calendar(date);
        if (!isBegin) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MILLISECOND, -1);
        }
        return c.getTime();
    }

    public static Date truncateDate(Date date) {
        return calendar(date).getTime();
    }

    /** Today at 00:00. */
    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date getLastDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, -days);
    }

    public static Date getNextMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date getLastMonth(Date date, int months) {
        return add(date, Calendar.MONTH, -months);
    }

    public static Date getNextYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static Date getLastYear(Date date, int years) {
        return add(date, Calendar.YEAR, -years);
    }

    public static Date getFirstDayOfMonth(Date date) {
        return firstDateOfMonth(date, 0);
    }

    public static Date getMinMonthDate(Date date) {
        return firstDateOfMonth(date, 0);
    }

    public static Date getMaxMonthDate(Date date) {
        return lastDateOfMonth(date, 0);
    }

    /** First day of the month that lies monthOffset months from the date's month. */
    public static Date getFirstDateOfAnyMonth(Date date, int monthOffset) {
        return firstDateOfMonth(date, monthOffset);
    }

    public static Date getLastDateOfAnyMonth(Date date, int monthOffset) {
        return lastDateOfMonth(date, monthOffset);
    }

    public static Date getFirstDayOfCurMonth() {
        return firstDateOfMonth(new Date(), 0);
    }

    public static Date getLastDayOfCurMonth() {
        return lastDateOfMonth(new Date(), 0);
    }

    public static Date getFirstYearDate(Date date) {
        Calendar c = calendar(date);
        c.set(Calendar.DAY_OF_YEAR, 1);
        return c.getTime();
    }

    public static Date getLastYearDate(Date date) {
        Calendar c = calendar(date);
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        c.set(Calendar.DAY_OF_MONTH, 31);
        return c.getTime();
    }

    public static Date getFirstDayOfCurYear() {
        return getFirstYearDate(new Date());
    }

    public static Date getLastDayOfCurYear() {
        return getLastYearDate(new Date());
    }

    /** Calendar days from start to end, both counted: the same day gives 1. */
    public static int getDiffDays(Date start, Date end) {
        long diff = truncateDate(end).getTime() - truncateDate(start).getTime();
        return (int) Math.round(diff / (double) TimeUnit.DAYS.toMillis(1)) + 1;
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static Date add(Date date, int unit, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(unit, amount);
        return c.getTime();
    }

    private static Date firstDateOfMonth(Date date, int monthOffset) {
        Calendar c = calendar(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthOffset);
        return c.getTime();
    }

    private static Date lastDateOfMonth(Date date, int monthOffset) {
        Calendar c = calendar(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthOffset);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }
}
