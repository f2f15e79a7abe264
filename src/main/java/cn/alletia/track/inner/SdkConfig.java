/*
 * Immutable config made by its Builder. networkThreads defaults to 2 and is copied without range
 * checks.
 */
package cn.alletia.track.inner;

/**
 * 基础库配置：后台网络线程数。
 */
public class SdkConfig {

    public final int networkThreads;

    private SdkConfig(Builder builder) {
        this.networkThreads = builder.networkThreads;
    }

    public static class Builder {
        private int networkThreads = 2;

        public Builder setNetworkThreads(int networkThreads) {
            this.networkThreads = networkThreads;
            return this;
        }

        public SdkConfig build() {
            return new SdkConfig(this);
        }
    }
}
