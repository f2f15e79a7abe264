/*
 * Answers the SDK's flag queries from the service config's single values. A loaded switch config
 * is merged into that same map, so reads made after the merge see its values. Reads before a load,
 * or after a failed one, see only the config.
 */
package com.zeus.core.impl.storage;

import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.utils.ParamsUtils;
import com.zeus.log.api.LogUtils;
import com.zeus.switchconfig.cache.SwitchConfigCallback;

import java.util.HashMap;

/**
 * Read access to the SDK's switch and config flags (privacy_policy_show, account_destroy_enabled,
 * kefu, adguide, ...), given as single values of the service config. A loaded switch config
 * (cached or fresh) puts its switches over those values.
 */
public class ZeusStorageManager implements SwitchConfigCallback {

    private static final String TAG = "ZeusStorageManager";

    private static final ZeusStorageManager INSTANCE = new ZeusStorageManager();

    public static ZeusStorageManager getInstance() {
        return INSTANCE;
    }

    public boolean containsKey(String key) {
        // Looks only at the single-value config map, which includes any switches merged so far.
        return ServiceConfig.getParams().containsKey(key);
    }

    public boolean getBoolean(String key) {
        return ParamsUtils.getBoolean(key);
    }

    public String getString(String key) {
        return ParamsUtils.getString(key);
    }

    @Override
    public void onSuccess(HashMap<String, String> switches) {
        LogUtils.d(TAG, "[switch config] " + switches);
        // Switches replace config values under the same key, and a later load replaces an earlier
        // one.
        ServiceConfig.getParams().putAll(switches);
    }

    @Override
    public void onFailed(int code, String msg) {
        // On failure the config values stay as they were.
        LogUtils.d(TAG, "[switch config not loaded] code=" + code + ",msg=" + msg);
    }
}
