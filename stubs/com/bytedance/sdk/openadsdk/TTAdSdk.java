// Stand-in for the outside ad SDK: init stores the config, start succeeds once an appId is set.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;

public class TTAdSdk {

    public static final String VERSION = "standin-1.0";

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    private static volatile TTAdConfig config;
    private static volatile boolean started;

    /**
     * Only the config is kept and the context is ignored, unlike the real SDK's init, which uses
     * the context to set itself up.
     */
    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }

    public static void start(Callback callback) {
        TTAdConfig cfg = config;
        if (cfg == null || TextUtils.isEmpty(cfg.getAppId())) {
            callback.fail(4001, "ad sdk not initialized");
            return;
        }
        started = true;
        callback.success();
    }

    public static boolean isSdkReady() {
        return started;
    }

    public static TTAdConfig getConfig() {
        return config;
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }
}
