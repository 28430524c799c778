/*
 * Turns a Unix time given in seconds into a "yyyy-MM-dd HH:mm" string in the device's default time
 * zone.
 */
package com.ixnonix.app.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

    public static String dateConvertor(long seconds) {
        TimeZone tz = TimeZone.getDefault();
        // Date expects milliseconds, so an input of 60 becomes 60000.
        long timestamp = (seconds * 1000);
        java.util.Date d = new java.util.Date(timestamp);
        return getDateInTimeZone(d, tz);
    }

    private static String getDateInTimeZone(Date date, TimeZone timeZone) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        sdf.setTimeZone(timeZone);
        return sdf.format(date);
    }
}
