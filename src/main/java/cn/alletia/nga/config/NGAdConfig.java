package cn.alletia.nga.config;

import java.util.Arrays;

/**
 * 宿主传入的广告 SDK 配置；serverUrl 为广告后端（初始化、统计、日志上传）的根地址。
 */
public class NGAdConfig {

    private final String appId;
    private final String appName;
    private final String serverUrl;
    private final boolean debug;
    private final boolean paid;
    private final boolean supportMultiProcess;
    private final boolean allowShowNotify;
    private final String keywords;
    private final int titleBarTheme;
    /**
     * The array is stored by reference: the builder's array, this field and the getter's result
     * are one object, so changing an element after build also changes this config.
     */
    private final int[] directDownloadNetworkType;
    private final int ageGroup;
    private final int themeStatus;
    /**
     * May be null when the host never sets a controller; readers of getCustomController must allow
     * for that.
     */
    private final NGCustomController customController;

    private NGAdConfig(Builder b) {
        appId = b.appId;
        appName = b.appName;
        serverUrl = b.serverUrl;
        debug = b.debug;
        paid = b.paid;
        supportMultiProcess = b.supportMultiProcess;
        allowShowNotify = b.allowShowNotify;
        keywords = b.keywords;
        titleBarTheme = b.titleBarTheme;
        directDownloadNetworkType = b.directDownloadNetworkType;
        ageGroup = b.ageGroup;
        themeStatus = b.themeStatus;
        customController = b.customController;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isPaid() {
        return paid;
    }

    public boolean isSupportMultiProcess() {
        return supportMultiProcess;
    }

    public boolean isAllowShowNotify() {
        return allowShowNotify;
    }

    public String getKeywords() {
        return keywords;
    }

    public int getTitleBarTheme() {
        return titleBarTheme;
    }

    /**
     * Returns the stored array itself, not a copy; null when directDownloadNetworkType was never
     * called.
     */
    public int[] getDirectDownloadNetworkType() {
        return directDownloadNetworkType;
    }

    public int getAgeGroup() {
        return ageGroup;
    }

    public int getThemeStatus() {
        return themeStatus;
    }

    public NGCustomController getCustomController() {
        return customController;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the array's elements, e.g. [1, 4], or null when unset; the
        // controller appears through its own toString.
        return "NGAdConfig{appId=" + appId + ", appName=" + appName + ", serverUrl=" + serverUrl
                + ", debug=" + debug + ", paid=" + paid + ", supportMultiProcess=" + supportMultiProcess
                + ", allowShowNotify=" + allowShowNotify + ", keywords=" + keywords
                + ", titleBarTheme=" + titleBarTheme
                + ", directDownloadNetworkType=" + Arrays.toString(directDownloadNetworkType)
                + ", ageGroup=" + ageGroup + ", themeStatus=" + themeStatus
                + ", customController=" + customController + "}";
    }

    /**
     * Unset fields keep Java defaults: null strings and arrays, false booleans and zero ints,
     * except allowShowNotify.
     */
    public static class Builder {
        private String appId;
        private String appName;
        private String serverUrl;
        private boolean debug;
        private boolean paid;
        private boolean supportMultiProcess;
        /**
         * Defaults to true, so notifications stay allowed unless the host calls
         * allowShowNotify(false).
         */
        private boolean allowShowNotify = true;
        private String keywords;
        private int titleBarTheme;
        private int[] directDownloadNetworkType;
        private int ageGroup;
        private int themeStatus;
        private NGCustomController customController;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder paid(boolean paid) {
            this.paid = paid;
            return this;
        }

        public Builder supportMultiProcess(boolean supportMultiProcess) {
            this.supportMultiProcess = supportMultiProcess;
            return this;
        }

        public Builder allowShowNotify(boolean allowShowNotify) {
            this.allowShowNotify = allowShowNotify;
            return this;
        }

        public Builder keywords(String keywords) {
            this.keywords = keywords;
            return this;
        }

        public Builder titleBarTheme(int titleBarTheme) {
            this.titleBarTheme = titleBarTheme;
            return this;
        }

        /**
         * Varargs keep the call's array: directDownloadNetworkType(1, 4) stores {1, 4}, while
         * calling it with no arguments stores an empty array, unlike never calling it, which
         * leaves null.
         */
        public Builder directDownloadNetworkType(int... types) {
            this.directDownloadNetworkType = types;
            return this;
        }

        public Builder ageGroup(int ageGroup) {
            this.ageGroup = ageGroup;
            return this;
        }

        public Builder themeStatus(int themeStatus) {
            this.themeStatus = themeStatus;
            return this;
        }

        public Builder customController(NGCustomController customController) {
            this.customController = customController;
            return this;
        }

        /**
         * Does not check that appId or serverUrl were set; missing values reach the config as
         * null.
         */
        public NGAdConfig build() {
            return new NGAdConfig(this);
        }
    }
}
