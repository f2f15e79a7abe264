/*
 * Adapts the UT record channel to PageAdapter by passing each page call straight to the wrapped
 * channel. Only pageAppear does more, and attach does nothing. channelType reports the wrapped
 * channel's own type, so the adapter always matches its channel.
 */
package cn.alletia.track.inner;

import java.util.Map;

/**
 * UT 通道的页面级 agent：转到 {@link UtRecordChannel}。
 */
public class UtPageAdapter implements PageAdapter {

    /**
     * Fixed at construction; every method dereferences it directly.
     */
    private final UtRecordChannel channel;

    public UtPageAdapter(UtRecordChannel channel) {
        this.channel = channel;
    }

    @Override
    public ChannelType channelType() {
        return channel.channelType();
    }

    @Override
    public String getPageSpmUrl(Object page) {
        // Reads go to the channel too, so results are whatever UT holds for that page object.
        return channel.getPageSpmUrl(page);
    }

    @Override
    public void pageAppear(Object page, PageEventBuilder event) {
        // The page is opened first with the false flag and only then given the event's properties,
        // so they land on the page just opened. A null event opens the page with no properties.
        channel.pageAppearForPageObject(page, false);
        if (event != null) {
            channel.updatePagePropertiesForPageObject(page, event.getProperties());
        }
    }

    @Override
    public void updatePageStatus(Object page, PageStatus status) {
        channel.updatePageStatus(page, status);
    }

    @Override
    public void updatePageName(Object page, String pageName) {
        channel.updatePageName(page, pageName);
    }

    @Override
    public void updatePagePropertiesForPageObject(Object page, Map<String, String> properties) {
        channel.updatePagePropertiesForPageObject(page, properties);
    }

    @Override
    public void updateNextPageUtparam(String utparam) {
        channel.updateNextPageUtparam(utparam);
    }

    @Override
    public String getPageSpmPre(Object page) {
        return channel.getPageSpmPre(page);
    }

    @Override
    public String call(String method) {
        return channel.call(method);
    }

    @Override
    public void updatePageUtparam(Object page, String utparam) {
        channel.updatePageUtparam(page, utparam);
    }

    @Override
    public void updateNextPageProperties(Map<String, String> properties) {
        channel.updateNextPageProperties(properties);
    }

    @Override
    public Map<String, String> getPageAllProperties(Object page) {
        return channel.getPageAllProperties(page);
    }

    @Override
    public void updatePageUrl(Object page, String url) {
        channel.updatePageUrl(page, url);
    }

    @Override
    public void pageDestroyed(Object page) {
        channel.pageDestroyed(page);
    }

    @Override
    public String getPageSpmCnt(Object page) {
        return channel.getPageSpmCnt(page);
    }

    @Override
    public void skipPage(Object page) {
        channel.skipPage(page);
    }

    /** UT 的 WebView 桥由路由挂 UT4Aplus 完成，本通道无额外挂载。 */
    @Override
    public void attach(Object webView) {
    }

    @Override
    public void pageDisAppear(Object page) {
        channel.pageDisAppear(page);
    }
}
