/*
 * A small interface: createAdNative turns an Android Context into an NGAdBase, and getSDKVersion
 * returns the version as text.
 */
package cn.alletia.nga.ad;

import android.content.Context;

/**
 * 广告库管理类：创建广告加载器，查询广告 SDK 版本。
 */
public interface NGAdManager {

    NGAdBase createAdNative(Context context);

    String getSDKVersion();
}
