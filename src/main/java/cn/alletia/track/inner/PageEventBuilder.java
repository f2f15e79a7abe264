/*
 * Page event whose page name is read from the page_name property.
 */
package cn.alletia.track.inner;

/** 页面事件：页面名取属性 page_name。 */
public class PageEventBuilder extends EventBuilder {

    public String getPageName() {
        return properties.get("page_name");
    }
}
