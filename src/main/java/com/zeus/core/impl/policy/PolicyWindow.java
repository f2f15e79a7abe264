/*
 * Decides after login whether to show the children's privacy policy and, if so, shows it through
 * PrivacyPolicyManager.
 */
package com.zeus.core.impl.policy;

import android.app.Activity;
import android.text.TextUtils;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.privacy.PrivacyPolicyManager;
import com.zeus.core.impl.realname.RealNameManager;

/**
 * After the login's real-name step: a certified child (under 14) is shown the children's privacy
 * policy once per account, when the game has one.
 */
public final class PolicyWindow {

    private static final int CHILD_AGE = 14;

    private PolicyWindow() {
    }

    public static void show(Activity activity) {
        // All conditions must hold: a live activity, a non-empty child policy URL, a certified
        // real name and an age below 14. For example, age 13 passes and age 14 returns.
        if (activity == null || activity.isFinishing()
                || TextUtils.isEmpty(ZeusSDK.getInstance().getChildPrivacyPolicyUrl())
                || !RealNameManager.isRealNameCertified() || RealNameManager.getAge() >= CHILD_AGE) {
            return;
        }
        // Keyed by user id, so each account has its own shown flag.
        String key = "core_child_privacy_policy_shown:" + AuthManager.getUserId();
        if (ZeusCache.getInstance().getBoolean(key)) {
            return;
        }
        // The flag is saved before showing, so the policy counts as shown even if the dialog is
        // closed at once.
        ZeusCache.getInstance().saveBoolean(key, true);
        PrivacyPolicyManager.showChildPrivacyPolicy(activity);
    }
}
