/*
 * Gives callers one SharedPreferences file, named by SP_NAME and opened in MODE_PRIVATE, so every
 * obtainSp call in the app reads and writes the same store.
 */
package cn.alletia.nga.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 广告 SDK 的本地存储（调试开关 openLog、OAID 缓存等）。
 */
public class NGAdSpProvider {

    public static final String SP_NAME = "ng_ad_sdk";

    public static SharedPreferences obtainSp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
