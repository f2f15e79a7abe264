/*
 * Passes the configured network thread count to TaskPool; config must not be null.
 */
package cn.alletia.track.inner;

/**
 * 基础库初始化：按配置设定任务池。
 */
public class SdkInitializer {

    public static void init(SdkConfig config) {
        TaskPool.setNetworkThreads(config.networkThreads);
    }
}
