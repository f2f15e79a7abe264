/*
 * Starts the ad SDK at once via runWhenStarted with no task when the recorded init result is
 * success. Otherwise it only logs, leaving startup to a later runWhenStarted call.
 */
package cn.alletia.track.inner;

import cn.alletia.nga.NGAdSdk;

/**
 * 广告服务启动：初始化请求已成功时立即请求广告 SDK 启动；否则留到首次加载广告时经 runWhenStarted 启动。
 */
public class StartupManager {

    private static final StartupManager INSTANCE = new StartupManager();

    public static StartupManager getInstance() {
        return INSTANCE;
    }

    public void start() {
        if (SdkConfigManager.getInstance().isInitSucceeded()) {
            NGAdSdk.runWhenStarted(null);
        } else {
            Logger.d("StartupManager", "init not succeeded yet, ad sdk starts on first load");
        }
    }
}
