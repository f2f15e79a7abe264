/*
 * Holds the active Builder as shared global state. init replaces it in one volatile write, and
 * every getter falls back to null or false until then. Endpoint URLs are derived from the server
 * URL after one trailing slash is trimmed, and the log upload URL can be overridden through a
 * ConfigValueReader. It also carries the init success flag that InitStatusReporter sets and
 * StartupManager reads.
 */
package cn.alletia.track.inner;

import android.content.Context;
import android.text.TextUtils;

/**
 * 广告 SDK 的全局配置：appId、调试开关、版本号、构建信息，以及广告后端的地址。
 * 后端地址取自 {@code NGAdConfig.getServerUrl()}；其下 /nga/init 为初始化、/nga/stat 为统计、/nga/log 为日志上传。
 */
public class SdkConfigManager {

    public static final String INIT_PATH = "/nga/init";
    public static final String STAT_PATH = "/nga/stat";
    public static final String LOG_PATH = "/nga/log";
    /** 本地存储里的日志上传地址，存在时优先于默认路径。 */
    public static final String LOG_UPLOAD_URL_KEY = "logUploadUrl";

    private static final SdkConfigManager INSTANCE = new SdkConfigManager();

    /**
     * The builder itself is kept, not copied, so later setter calls on that builder change the
     * values the getters return.
     */
    private volatile Builder config;
    /**
     * Written only through the package-private setter, e.g. by InitStatusReporter; volatile so
     * other threads see the latest result.
     */
    private volatile boolean initSucceeded;

    public static SdkConfigManager getInstance() {
        return INSTANCE;
    }

    public void init(Builder builder) {
        this.config = builder;
    }

    public Context getContext() {
        return config == null ? null : config.context;
    }

    public String getAppId() {
        return config == null ? null : config.appId;
    }

    public boolean isDebug() {
        return config != null && config.debug;
    }

    public boolean isOpenLog() {
        return config != null && config.openLog;
    }

    public String getSdkVersion() {
        return config == null ? null : config.sdkVersion;
    }

    public String getBizVersion() {
        return config == null ? null : config.bizVersion;
    }

    public BuildInfoProvider getBuildInfoProvider() {
        return config == null ? null : config.buildInfoProvider;
    }

    /** 后端根地址（去掉末尾的 /）；未配置时为 null。 */
    public String getServerUrl() {
        String url = config == null ? null : config.serverUrl;
        // TextUtils.isEmpty treats both null and an empty string as not configured.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Only one trailing slash is removed. So host/ gives host, and getInitUrl then gives
        // host/nga/init, while host// keeps one slash.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public String getInitUrl() {
        String base = getServerUrl();
        return base == null ? null : base + INIT_PATH;
    }

    public String getStatUrl() {
        String base = getServerUrl();
        return base == null ? null : base + STAT_PATH;
    }

    public String getLogUploadUrl() {
        String base = getServerUrl();
        String def = base == null ? null : base + LOG_PATH;
        ConfigValueReader reader = config == null ? null : config.configValueReader;
        // def is handed to the reader as its fallback, and it is null when no server URL is set.
        return reader == null ? def : reader.getString(LOG_UPLOAD_URL_KEY, def);
    }

    public boolean isInitSucceeded() {
        return initSucceeded;
    }

    void setInitSucceeded(boolean initSucceeded) {
        this.initSucceeded = initSucceeded;
    }

    /**
     * Collects settings through chained setters; only the context is fixed at construction.
     */
    public static class Builder {
        private final Context context;
        private BuildInfoProvider buildInfoProvider;
        private String appId;
        private boolean debug;
        private ConfigValueReader configValueReader;
        private boolean openLog;
        private String sdkVersion;
        private String bizVersion;
        private String serverUrl;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setBuildInfoProvider(BuildInfoProvider buildInfoProvider) {
            this.buildInfoProvider = buildInfoProvider;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setConfigValueReader(ConfigValueReader configValueReader) {
            this.configValueReader = configValueReader;
            return this;
        }

        public Builder setOpenLog(boolean openLog) {
            this.openLog = openLog;
            return this;
        }

        public Builder setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Builder setBizVersion(String bizVersion) {
            this.bizVersion = bizVersion;
            return this;
        }

        public Builder setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }
    }
}
