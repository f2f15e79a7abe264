/*
 * Reports the player online or offline for anti-addiction. onAuthSuccess reports online and, on
 * its first call only, registers a lifecycle listener. That listener reports online on each resume
 * and offline when a pause is not undone within a second. The static foreground flag is shared
 * between a pause and its delayed check.
 */
package com.zeus.core.impl.session;

import com.zeus.core.impl.ActivityLifecycleManager;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.lifecycle.ActivityLifecycleAdapter;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.realname.ConnectionMode;
import com.zeus.core.impl.realname.RealNameManager;

/**
 * The player's game session for the anti-addiction reports: online once logged in and while the
 * game is in front, offline once the app has stayed in the background for a moment.
 * RealNameManager.reportRealNameStatus sends only changes and only for self-certified accounts.
 */
public final class SessionTracker {

    private static final long BACKGROUND_DELAY_MS = 1000L;

    /**
     * Set by the first onAuthSuccess so that later logins add no second listener.
     */
    private static boolean listening;
    /**
     * Starts true, since the game is in front when the first login completes.
     */
    private static boolean foreground = true;

    private SessionTracker() {
    }

    public static void onAuthSuccess() {
        RealNameManager.reportRealNameStatus(ConnectionMode.ONLINE);
        if (listening) {
            return;
        }
        listening = true;
        ActivityLifecycleManager.getInstance().addActivityLifecycleListener(new ActivityLifecycleAdapter() {
            @Override
            public void onResume() {
                foreground = true;
                // A resume before any login, or after a logout, sends nothing.
                if (AuthManager.isAuthorized()) {
                    RealNameManager.reportRealNameStatus(ConnectionMode.ONLINE);
                }
            }

            @Override
            public void onPause() {
                foreground = false;
                // A pause followed at once by the game's resume (a recreate) is no leave.
                ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // A pause at 0 ms and a resume at 300 ms leave foreground true at 1000 ms,
                        // so nothing is sent.
                        if (!foreground && AuthManager.isAuthorized()) {
                            RealNameManager.reportRealNameStatus(ConnectionMode.OFFLINE);
                        }
                    }
                }, BACKGROUND_DELAY_MS);
            }
        });
    }
}
