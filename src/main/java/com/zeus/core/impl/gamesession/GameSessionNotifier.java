/*
 * Shows a short welcome toast naming the logged-in user on the given activity.
 */
package com.zeus.core.impl.gamesession;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.utils.ResourceStringUtils;

/**
 * Tells the player a game session has started: a short welcome with the account's name over the
 * game once the login has answered the game.
 */
public final class GameSessionNotifier {

    private GameSessionNotifier() {
    }

    public static void onLogin(Activity activity) {
        String userName = AuthManager.getUserName();
        // Nothing is shown without a live activity or without a user name; the name is read before
        // the activity is checked.
        if (activity == null || activity.isFinishing() || TextUtils.isEmpty(userName)) {
            return;
        }
        Toast.makeText(activity, ResourceStringUtils.get(activity, "zeus_login_welcome", userName),
                Toast.LENGTH_SHORT).show();
    }
}
