/*
 * Handles the HTTP answer to a switch-config request. Non-empty text that parses goes to the
 * listener as a map and is then saved raw to the cache, while empty text, parse errors and
 * transport failures reach the listener's onFailed.
 */
package com.zeus.switchconfig.net;

import android.text.TextUtils;

import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.log.api.LogUtils;
import com.zeus.switchconfig.cache.SwitchConfigCache;
import com.zeus.switchconfig.cache.SwitchConfigCallback;

import java.util.HashMap;

class ConfigLoadCallback implements RequestCallback {
    final SwitchConfigCallback listener;

    ConfigLoadCallback(SwitchConfigCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(String result) {
        LogUtils.d(SwitchConfigLoader.TAG, "[load switch config success] " + result);
        if (!TextUtils.isEmpty(result)) {
            HashMap<String, String> map = null;
            try {
                // A parse exception is logged and leaves map null, which is then reported as code
                // -2.
                map = SwitchConfigLoader.parse(result);
            } catch (Exception e) {
                LogUtils.e(SwitchConfigLoader.TAG, "[switch config parse failed] " + e);
            }
            if (map != null) {
                if (listener != null) {
                    listener.onSuccess(map);
                }
                // Saved only after parsing succeeded, so the cache receives text that parse
                // accepted; an empty map also counts as success.
                SwitchConfigCache.saveToCache(result);
            } else {
                if (listener != null) {
                    listener.onFailed(-2, "data parse failed");
                }
            }
        } else {
            if (listener != null) {
                listener.onFailed(-2, "data is null");
            }
        }
    }

    @Override
    public void onFailed(int code, String msg) {
        if (listener != null) {
            listener.onFailed(code, msg);
        }
    }
}
