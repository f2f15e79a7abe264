package com.zeus.core.impl.storage;

import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.utils.ParamsUtils;

/**
 * Read access to the SDK's switch and config flags (privacy_policy_show, account_destroy_enabled,
 * kefu, adguide, ...), given as single values of the service config.
 */
public class ZeusStorageManager {

    private static final ZeusStorageManager INSTANCE = new ZeusStorageManager();

    public static ZeusStorageManager getInstance() {
        return INSTANCE;
    }

    public boolean containsKey(String key) {
        return ServiceConfig.getParams().containsKey(key);
    }

    public boolean getBoolean(String key) {
        return ParamsUtils.getBoolean(key);
    }

    public String getString(String key) {
        return ParamsUtils.getString(key);
    }
}
