/*
 * Stores a string in the NGAdSpProvider preferences for the configured context. Without a context
 * the write is dropped with a warning. apply writes asynchronously.
 */
package cn.alletia.track.inner;

import android.content.Context;

import cn.alletia.nga.config.NGAdSpProvider;

/**
 * 广告 SDK 的持久键值存储（NGAdSpProvider 的存储）；SDK 初始化前写入被忽略。
 */
public class KeyValueStore {

    public static void putString(String key, String value) {
        Context context = SdkConfigManager.getInstance().getContext();
        if (context == null) {
            Logger.w("KeyValueStore", "not initialized, drop ", key);
            return;
        }
        NGAdSpProvider.obtainSp(context).edit().putString(key, value).apply();
    }
}
