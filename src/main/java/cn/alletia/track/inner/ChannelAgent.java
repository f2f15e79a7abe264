package cn.alletia.track.inner;

import android.content.Context;

import java.util.Map;

/**
 * 埋点通道 agent。通道实现（如 {@link UtRecordChannel}）实现上半部分的抽象方法；
 * 路由 {@link UserTrackRouter} 调用的下半部分默认方法转到这些方法上，通道没有对应能力的调用不做任何事。
 */
public interface ChannelAgent {

    ChannelType channelType();

    boolean isSupported();

    void init(Context context);

    PageAdapter getPageAgent();

    void record(RecordEvent event);

    void setEventSupplier(EventSupplier provider);

    String getPageSpmUrl(Object page);

    String getPageSpmPre(Object page);

    String getPageSpmCnt(Object page);

    Map<String, String> getPageAllProperties(Object page);

    void updatePageStatus(Object page, PageStatus status);

    void updatePageName(Object page, String pageName);

    void updatePagePropertiesForPageObject(Object page, Map<String, String> properties);

    void pageAppearForPageObject(Object page, boolean isHandleProper);

    void pageDisAppear(Object page);

    void pageEnd(Object page);

    void pageDestroyed(Object page);

    void skipPage(Object page);

    void updatePageUrl(Object page, String url);

    void updatePageUtparam(Object page, String utParam);

    void updatePageLabel(Object page, String label);

    void updatePageKey(String pageName);

    void updateNextPageUtparam(String utParam);

    void updateNextPageProperties(Map<String, String> properties);

    void addTpkItem(String teeHost, String invokeSrc, String statusCode);

    void updateEventProperties(String eventType, Map<String, String> properties);

    void turnOnRealTimeDebug(Map<String, String> params);

    void turnOnRealTimeDebugWithKey(String debugKey);

    void setOaidCollectionEnabled(boolean enabled);

    boolean isOaidCollectionEnabled();

    void agreeToGetOaid();

    void userRegister(String oaid);

    String getGlobalProperty(String key);

    void setGlobalProperty(String key, String value);

    void setGlobalProperties(Map<String, String> properties);

    void removeGlobalProperty(String key);

    void setUserId(String userId);

    void updateUserAccount(String loginId, String nick, String userId);

    void updateSessionProperties(Map<String, String> properties);

    void updateSessionId(String sessionId);

    void setAutoPageCollectionEnabled(boolean enabled);

    void setCuspDedupByGpEnabled(boolean enabled);

    void setCuspDeduplicationEnabled(boolean enabled);

    void setUserInfoReportEnabled(boolean enabled);

    void reportUserInfo(String payload);

    void setOversizeFieldSplitEnabled(boolean enabled);

    boolean isEnabled();

    void setTrackingSwitch(boolean enabled);

    // ---- 路由调用的名字 ----

    default void pageAppear(String pageName) {
        // A page name serves as the page object here, with isHandleProper false, so name-based and
        // object-based page calls share one implementation.
        pageAppearForPageObject(pageName, false);
    }

    default void updatePageProperties(String pageName, Map<String, String> properties) {
        // Same forwarding as pageAppear: the name is passed where a page object is expected.
        updatePagePropertiesForPageObject(pageName, properties);
    }

    default void updateGlobalProperties(Map<String, String> properties) {
        // Both this and updateProperties end in setGlobalProperties, so properties sent either way
        // land in the same global set.
        setGlobalProperties(properties);
    }

    default void updateProperties(Map<String, String> properties) {
        setGlobalProperties(properties);
    }

    default void setUserProperty(String key, String value) {
        // A single user property is stored as a global property under the same key.
        setGlobalProperty(key, value);
    }

    default void updateUserIdentity(String userId, String userNick, String sessionId) {
        updateUserAccount(userId, userNick, userId);
    }

    default String call(String method) {
        // Returns an empty string for any method name unless the channel overrides it.
        return "";
    }

    default void refresh() {
    }

    default void updatePageFlag(Object page, boolean flag) {
    }

    default void updatePageSpm(Object page, String pageSpm) {
    }

    default void updatePageCnt(String cnt) {
    }

    default void setTrackValue(String value) {
    }

    default void setPageTrackName(String pageTrackName) {
    }

    default void setExtraValue(String value) {
    }

    default void updateNextPageName(String pageName) {
    }

    default void setFlagA(boolean flag) {
    }

    default void setFlagB(boolean flag) {
    }

    default void setFlagC(boolean flag) {
    }

    default void setFlagD(boolean flag) {
    }

    default void setFlagE(boolean flag) {
    }
}
