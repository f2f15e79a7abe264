/*
 * Gives the current time in milliseconds and formats a millisecond time in the device's default
 * time zone.
 */
package com.zeus.core.impl.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {

    private DateUtils() {
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Local time as "yyyy-MM-dd HH:mm:ss.SSS".
     */
    public static String getDateStringOfYearMonthDayHourMinuteMillis(long millis) {
        // A new formatter per call keeps the non-thread-safe SimpleDateFormat unshared.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }
}
