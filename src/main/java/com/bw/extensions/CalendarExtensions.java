/*
 * Converts a Date to a Calendar in the default time zone, and formats a Calendar as ISO-8601 text
 * with milliseconds; both return null for null input.
 */
package com.bw.extensions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarExtensions {

    private static final String ISO_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public static Calendar fromDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public static String toISODateTime(Calendar value) {
        if (value == null) {
            return null;
        }
        // A new format is made on each call, with Locale.US for ASCII digits and the calendar's
        // own zone so the Z offset matches it.
        SimpleDateFormat format = new SimpleDateFormat(ISO_DATE_TIME, Locale.US);
        format.setTimeZone(value.getTimeZone());
        return format.format(value.getTime());
    }
}
