/*
 * Formats today and yesterday as yyyy-MM-dd strings, and counts the days between two such strings.
 * Each call makes its own SimpleDateFormat, which is not thread-safe, so calls from several
 * threads never share a formatter.
 */
package com.zalrovex.vpn.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates are kept as text in one format, e.g. "2024-03-10", in the device's time zone.
 */
public class DateUtils {

    /**
     * Formatters use Locale.US, so the digits stay ASCII whatever the device language.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

    public static String getCurrentDate() {
        return format(new Date());
    }

    public static String getCurrentDateMinusOneDay() {
        Calendar calendar = Calendar.getInstance();
        // Calendar rolls over month and year, e.g. 1 March gives the last day of February.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return format(calendar.getTime());
    }

    /**
     * Whole days from the first date to the second, e.g. "2024-03-09" to "2024-03-12" gives 3.
     * Negative when the second date is earlier; 0 when either date cannot be read.
     */
    public static int daysBetween(String fromDate, String toDate) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            long from = format.parse(fromDate).getTime();
            long to = format.parse(toDate).getTime();
            // Rounded, so a day made shorter or longer by a clock change still counts as one.
            return (int) Math.round((to - from) / (double) DAY_IN_MILLIS);
        } catch (ParseException e) {
            return 0;
        }
    }

    private static String format(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }
}
