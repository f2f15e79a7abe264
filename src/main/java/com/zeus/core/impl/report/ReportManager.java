/*
 * Drains LogBuffer after a login: its entries are joined line by line into a single "error_report"
 * event tagged with the user id, then the buffer is emptied.
 */
package com.zeus.core.impl.report;

import android.text.TextUtils;

import com.zeus.core.impl.event.EventTracker;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.logs.LogBuffer;

import java.util.List;

/**
 * Once a user is logged in, sends what LogBuffer has gathered (login failures, failed requests)
 * as one "error_report" event under the user's id, and empties the buffer.
 */
public final class ReportManager {

    private ReportManager() {
    }

    public static void onAuthSuccess() {
        List<?> entries = LogBuffer.getEntries();
        // With no entries, nothing is sent and nothing is cleared.
        if (entries == null || entries.isEmpty()) {
            return;
        }
        // Joined before the clear, which empties this same list.
        String report = TextUtils.join("\n", entries);
        LogBuffer.clear();
        // Entries "a" and "b" are sent as "a" and "b" on two lines; the user id goes as text
        // through String.valueOf.
        EventTracker.getInstance().track("error_report", String.valueOf(AuthManager.getUserId()),
                "report", report);
    }
}
