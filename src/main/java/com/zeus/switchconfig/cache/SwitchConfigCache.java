/*
 * Stores the last switch-config response text in ZeusCache and reads it back, parsing it with
 * SwitchConfigLoader.parse so a cached load yields the same kind of map as a network load.
 */
package com.zeus.switchconfig.cache;

import android.text.TextUtils;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.switchconfig.net.SwitchConfigLoader;

import java.util.HashMap;

public class SwitchConfigCache {

    public static void loadFromCache(SwitchConfigCallback listener) {
        String config = ZeusCache.getInstance().getString("KEY_SWITCH_CONFIG");
        if (!TextUtils.isEmpty(config)) {
            try {
                HashMap<String, String> map = SwitchConfigLoader.parse(config);
                if (map != null) {
                    if (listener != null) {
                        listener.onSuccess(map);
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached when the cache is empty, when parse returns null or when parse throws; each case
        // reports -101.
        if (listener != null) {
            listener.onFailed(-101, "No cache.");
        }
    }

    public static void saveToCache(String config) {
        // The write is handed to ZeusSDK.post as a SaveConfigTask instead of being done here.
        ZeusSDK.getInstance().post(new SaveConfigTask(config));
    }

    public static boolean hasCache() {
        return ZeusCache.getInstance().getBoolean("KEY_SWITCH_CONFIG_HAS_CACHE");
    }
}
