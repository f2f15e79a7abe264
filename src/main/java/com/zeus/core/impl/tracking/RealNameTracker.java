/*
 * Sends fixed-name EventTracker events for real-name steps and payments; only the pay amount
 * carries data.
 */
package com.zeus.core.impl.tracking;

import com.zeus.core.impl.event.EventTracker;

/**
 * Real-name and pay milestones, recorded as EventTracker events.
 */
public final class RealNameTracker {

    private RealNameTracker() {
    }

    public static void onLoginFailed() {
        EventTracker.getInstance().track("real_name_login_failed");
    }

    public static void onCertificationFinished() {
        EventTracker.getInstance().track("real_name_certification_finished");
    }

    public static void onRealNameCertified() {
        EventTracker.getInstance().track("real_name_certified");
    }

    /**
     * @param yuan the amount paid, in yuan
     */
    public static void trackPayAmount(float yuan) {
        // The amount goes as text, e.g. 6.0f as "6.0", under the "real_name" key, with null where
        // ReportManager passes a user id.
        EventTracker.getInstance().track("pay_amount", null, "real_name", String.valueOf(yuan));
    }
}
