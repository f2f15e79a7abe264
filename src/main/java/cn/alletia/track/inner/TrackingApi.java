/*
 * Declares the tracking surface. It covers setup (init, plus a supplier, filter and sink for
 * events), recording events, page life and page data keyed by a page object or by page name, and
 * session, user and global properties.
 */
package cn.alletia.track.inner;

import java.util.Map;

/**
 * 埋点对外接口，由 {@link UserTrackRouter} 实现。
 */
public interface TrackingApi {

    void init();

    boolean isInitialized();

    void record(EventBuilder event);

    void setEventSupplier(EventSupplier supplier);

    void setEventFilter(EventFilter filter);

    void setEventSink(EventSink sink);

    void pageAppear(String pageName);

    void pageDisappearEvent(PageEventBuilder builder);

    /**
     * Takes the page object, whereas pageDisappearEvent above takes a built page event.
     */
    void pageDisAppear(Object pageObject);

    void pageDestroyed(Object pageObject);

    void updatePageStatus(Object pageObject, PageStatus status);

    void updatePageName(Object pageObject, String pageName);

    /**
     * Keyed by page name, while updatePagePropertiesForPageObject below is keyed by the page
     * object itself.
     */
    void updatePageProperties(String pageName, Map<String, String> properties);

    void updatePagePropertiesForPageObject(Object pageObject, Map<String, String> properties);

    void updatePageFlag(Object pageObject, boolean flag);

    void updatePageUrl(Object pageObject, String url);

    void updatePageUtparam(Object pageObject, String utparam);

    void updatePageCnt(String cnt);

    void updateNextPageUtparam(String utparam);

    void updateNextPageProperties(Map<String, String> properties);

    String getPageSpmUrl(Object pageObject);

    String getPageSpmPre(Object pageObject);

    Map<String, String> getPageAllProperties(Object pageObject);

    String call(String method);

    void updateProperties(Map<String, String> properties);

    void updateGlobalProperties(Map<String, String> properties);

    void updateSessionProperties(Map<String, String> properties);

    void updateUserAccount(String loginId, String nick, String userId);

    void updateUserIdentity(String userId, String userNick, String sessionId);

    void setTrackValue(String value);

    void setPageTrackName(String pageTrackName);
}
