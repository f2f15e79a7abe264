/*
 * Reads the feature_switch flag from ZeusStorageManager each time it is asked.
 */
package com.zeus.core.impl.feature;

import com.zeus.core.impl.storage.ZeusStorageManager;

/**
 * Master switch of the SDK's background account-status handling (the destroy-status checks and
 * their answers): on unless the switch config sets "feature_switch" to false.
 */
public final class FeatureSwitch {

    private static final String KEY = "feature_switch";

    private FeatureSwitch() {
    }

    public static boolean isEnabled() {
        ZeusStorageManager storage = ZeusStorageManager.getInstance();
        // A missing key counts as on, and only a stored false turns the switch off; for example,
        // no key gives true.
        return !storage.containsKey(KEY) || storage.getBoolean(KEY);
    }
}
