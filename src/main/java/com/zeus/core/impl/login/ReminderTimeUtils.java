/*
 * Frequency rules for the reminder: nothing within five minutes of the last showing, and at most
 * three showings per day, where a day is a string from formatDate.
 */
package com.zeus.core.impl.login;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

abstract class ReminderTimeUtils {

    static boolean shouldShowReminder(long now, long last, String reminderDay, int reminderCount) {
        if (last > 0 && now - last < 5L * 60L * 1000L) {
            return false;
        }
        return !formatDate(now).equals(reminderDay) || reminderCount < 3;
    }

    static String formatDate(long timeInMillis) {
        // Uses the default time zone, so a new day starts at local midnight.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return format.format(new Date(timeInMillis));
    }
}
