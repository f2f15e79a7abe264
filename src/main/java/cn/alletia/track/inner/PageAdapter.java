/*
 * Contract for page-level tracking keyed by an arbitrary page object. It covers lifecycle calls
 * such as pageAppear, pageDisAppear and pageDestroyed, and setters for page name, URL, status,
 * utparam and properties. It also has readers for SPM values and all properties, and settings
 * applied to the next page.
 */
package cn.alletia.track.inner;

import java.util.Map;

/**
 * 页面级埋点 agent。
 */
public interface PageAdapter {

    ChannelType channelType();

    String getPageSpmUrl(Object page);

    void pageAppear(Object page, PageEventBuilder event);

    void updatePageStatus(Object page, PageStatus status);

    void updatePageName(Object page, String pageName);

    void updatePagePropertiesForPageObject(Object page, Map<String, String> properties);

    void updateNextPageUtparam(String utparam);

    String getPageSpmPre(Object page);

    String call(String method);

    void updatePageUtparam(Object page, String utparam);

    void updateNextPageProperties(Map<String, String> properties);

    Map<String, String> getPageAllProperties(Object page);

    void updatePageUrl(Object page, String url);

    void pageDestroyed(Object page);

    String getPageSpmCnt(Object page);

    void skipPage(Object page);

    void attach(Object webView);

    void pageDisAppear(Object page);
}
