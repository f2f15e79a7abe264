/*
 * Every log call reads the debug flag fresh from the SdkConfigManager singleton, then writes under
 * one fixed tag.
 */
package cn.alletia.track.inner;

import android.util.Log;

/**
 * 调试日志：仅在 SDK 以 debug 配置初始化后输出。
 */
public class DebugLog {

    public static boolean isDebug() {
        return SdkConfigManager.getInstance().isDebug();
    }

    public static void log(String message) {
        if (isDebug()) {
            Log.d("NGAdSdk-debug", message);
        }
    }
}
