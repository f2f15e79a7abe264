/*
 * Records whether the init request succeeded on the bound SdkConfigManager and logs the result.
 * Before bind is called, only the log line is written.
 */
package cn.alletia.track.inner;

/**
 * 把初始化请求的结果记到绑定的配置管理器上，{@link StartupManager} 据此决定是否启动广告 SDK。
 */
public class InitStatusReporter {

    private SdkConfigManager manager;

    public void bind(SdkConfigManager manager) {
        this.manager = manager;
    }

    public void report(boolean success) {
        if (manager != null) {
            manager.setInitSucceeded(success);
        }
        Logger.d("InitStatusReporter", "init status: ", success);
    }
}
