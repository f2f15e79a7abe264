/*
 * Holds the host's tracking settings as a chainable bean: every setter returns this, so a config
 * can be built in one expression, as AdTrackingStarter does with setAppKey. Nothing is checked,
 * and only mainSwitch has a default. Unset strings and switches stay null, so readers must tell
 * undeclared apart from false.
 */
package cn.alletia.track.inner;

/**
 * 宿主给 UT 初始化的配置。Boolean 开关为 null 表示宿主未声明。
 */
public class TrackingConfig {

    private Boolean httpsDeclared;
    private Boolean oaidEnabled;
    private Boolean autoPageTrack;
    private Boolean complianceSwitchOne;
    private Boolean complianceSwitchTwo;
    private Boolean complianceSwitchThree;
    private String channelId;
    private String ttid;
    private String appKey;
    private String appSecret;
    private String collectorDomain;
    private String copySignKey;
    /**
     * The only field with a default: true until setMainSwitch(false), unlike the switches above,
     * which start null.
     */
    private boolean mainSwitch = true;
    /**
     * Null until set; nothing here picks a mode.
     */
    private ChannelMode channelMode;

    public Boolean getHttpsDeclared() {
        return httpsDeclared;
    }

    public TrackingConfig setHttpsDeclared(Boolean httpsDeclared) {
        this.httpsDeclared = httpsDeclared;
        return this;
    }

    public Boolean getOaidEnabled() {
        return oaidEnabled;
    }

    public TrackingConfig setOaidEnabled(Boolean oaidEnabled) {
        this.oaidEnabled = oaidEnabled;
        return this;
    }

    public Boolean getAutoPageTrack() {
        return autoPageTrack;
    }

    public TrackingConfig setAutoPageTrack(Boolean autoPageTrack) {
        this.autoPageTrack = autoPageTrack;
        return this;
    }

    public Boolean getComplianceSwitchOne() {
        return complianceSwitchOne;
    }

    public Boolean getComplianceSwitchTwo() {
        return complianceSwitchTwo;
    }

    public Boolean getComplianceSwitchThree() {
        return complianceSwitchThree;
    }

    /**
     * Sets all three together, so passing null for one clears any value it held; there is no
     * setter for a single switch.
     */
    public TrackingConfig setComplianceSwitches(Boolean one, Boolean two, Boolean three) {
        this.complianceSwitchOne = one;
        this.complianceSwitchTwo = two;
        this.complianceSwitchThree = three;
        return this;
    }

    public String getChannelId() {
        return channelId;
    }

    public TrackingConfig setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public String getTtid() {
        return ttid;
    }

    public TrackingConfig setTtid(String ttid) {
        this.ttid = ttid;
        return this;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    /**
     * Key and secret are set as a pair, so setAppKey(key, null) clears a secret set earlier.
     */
    public TrackingConfig setAppKey(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        return this;
    }

    public String getCollectorDomain() {
        return collectorDomain;
    }

    public TrackingConfig setCollectorDomain(String collectorDomain) {
        this.collectorDomain = collectorDomain;
        return this;
    }

    public String getCopySignKey() {
        return copySignKey;
    }

    public TrackingConfig setCopySignKey(String copySignKey) {
        this.copySignKey = copySignKey;
        return this;
    }

    public boolean isMainSwitch() {
        return mainSwitch;
    }

    public TrackingConfig setMainSwitch(boolean mainSwitch) {
        this.mainSwitch = mainSwitch;
        return this;
    }

    public ChannelMode getChannelMode() {
        return channelMode;
    }

    public TrackingConfig setChannelMode(ChannelMode channelMode) {
        this.channelMode = channelMode;
        return this;
    }
}
