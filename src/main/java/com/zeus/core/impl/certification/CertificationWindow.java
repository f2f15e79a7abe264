/*
 * Shows the minor notice at most once per RealNameManager session. It shows only to a certified
 * player who is not an adult, and only on an activity that is not finishing.
 */
package com.zeus.core.impl.certification;

import android.app.Activity;

import com.zeus.core.impl.realname.RealNameManager;
import com.zeus.core.impl.ui.dialog.ZeusDefaultDialog;
import com.zeus.core.impl.utils.ResourceStringUtils;

/**
 * After the login's real-name step: a certified player under 18 is shown the anti-addiction notice
 * (play time and payment limits for minors), once per login.
 */
public final class CertificationWindow {

    /**
     * Session id for which the notice was last shown; it starts at -1, before any notice has been
     * shown.
     */
    private static long shownSession = -1;

    private CertificationWindow() {
    }

    public static void show(Activity activity) {
        if (activity == null || activity.isFinishing() || shownSession == RealNameManager.getSessionId()
                || !RealNameManager.isRealNameCertified() || RealNameManager.isAdult()) {
            return;
        }
        // Recorded before the dialog is built, so repeated calls in the same session return early
        // even while the dialog is still open.
        shownSession = RealNameManager.getSessionId();
        new ZeusDefaultDialog.Builder(activity)
                .setTitle(ResourceStringUtils.get(activity, "zeus_certification_minor_title"))
                .setMessage(ResourceStringUtils.get(activity, "zeus_certification_minor_message"))
                .setConfirmButton(ResourceStringUtils.get(activity, "zeus_certification_minor_confirm"), null)
                .setCancelable(false)
                .build()
                .show();
    }
}
