/*
 * Converts dates to and from one fixed text format with milliseconds, and shifts the current time
 * by days. A new SimpleDateFormat is made on each call because that class keeps state while it
 * formats and parses.
 */
package com.clockbyte.vkgroupwatcher.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateExtensions {
    /**
     * Formatting with Locale.US keeps ASCII digits whatever the device locale, so written strings
     * parse back the same way.
     */
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private DateExtensions() {
    }

    public static String ToDateString(Date date) {
        return new SimpleDateFormat(FORMAT, Locale.US).format(date);
    }

    public static String ToDateString(long millis) {
        return ToDateString(new Date(millis));
    }

    /**
     * Reads what ToDateString wrote; null or empty gives null.
     */
    public static Date ToDateFromString(String s) throws ParseException {
        if (StringExtensions.isNullOrEmpty(s)) return null;
        return new SimpleDateFormat(FORMAT, Locale.US).parse(s);
    }

    /**
     * Now, less the given number of days.
     */
    public static Date CurrentDateShifted(int days) {
        Calendar calendar = Calendar.getInstance();
        // For example, 7 gives this moment seven days ago, and a negative number moves forward.
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        return calendar.getTime();
    }
}
