package de.landevex.jira.addon.IUM.utils;

import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Date helpers for the analytics. Days are dates truncated to midnight (local time), so rows of
 * one day can be found by equality and months by an inclusive range of days. Months are 1-based.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * Today, truncated to the day.
     */
    public static Date getDate() {
        return truncate(Calendar.getInstance()).getTime();
    }

    /**
     * The day of the month of the date, 0 for null.
     */
    public static int getDayFromDate(Date date) {
        if (date == null) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static Date getDayOfMonth(int day, int month, int year) {
        Calendar calendar = truncate(Calendar.getInstance());
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    public static Date getFirstDayOfMonth(int year, int month) {
        return getDayOfMonth(1, month, year);
    }

    public static Date getLastDayOfMonth(int year, int month) {
        Calendar calendar = truncate(Calendar.getInstance());
        calendar.set(year, month - 1, 1);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    /**
     * The number of days of the month, 0 for a month outside 1..12.
     */
    public static int getDaysInMonth(int year, int month) {
        if (month < 1 || month > 12) {
            return 0;
        }
        return YearMonth.of(year, month).lengthOfMonth();
    }

    /**
     * The English name of the month, "" for a month outside 1..12.
     */
    public static String getMonthName(int month) {
        if (month < 1 || month > 12) {
            return "";
        }
        return java.time.Month.of(month).getDisplayName(TextStyle.FULL, Locale.ENGLISH);
    }

    /**
     * The current month and the eleven before it, newest first, as yyyyMM mapped to "Month yyyy".
     */
    public static Map<String, String> getPrevious12Months() {
        Map<String, String> months = new LinkedHashMap<>();
        YearMonth yearMonth = YearMonth.now();
        for (int i = 0; i < 12; i++) {
            months.put(String.format("%04d%02d", yearMonth.getYear(), yearMonth.getMonthValue()),
                    getMonthName(yearMonth.getMonthValue()) + " " + yearMonth.getYear());
            yearMonth = yearMonth.minusMonths(1);
        }
        return months;
    }

    /**
     * Whether both dates fall on the same day; two nulls count as the same, one null does not.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return date1 == date2;
        }
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    private static Calendar truncate(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
