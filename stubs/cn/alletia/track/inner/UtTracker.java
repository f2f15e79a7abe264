// Stand-in for the UT analytics tracker: sent events and page calls are recorded on the engine.
package cn.alletia.track.inner;

import android.app.Activity;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UtTracker {

    private final TrackingEngine engine;
    public final List<Map<String, String>> sent = new CopyOnWriteArrayList<Map<String, String>>();
    public final Map<String, String> globals = new ConcurrentHashMap<String, String>();
    private final Map<Object, String> pageNames = new ConcurrentHashMap<Object, String>();
    private final Map<Object, Map<String, String>> pageProperties = new ConcurrentHashMap<Object, Map<String, String>>();
    /** Each page's predecessor: the page that had appeared last when it appeared. */
    private final Map<Object, Object> previousPages = new ConcurrentHashMap<Object, Object>();
    private Object shownPage;

    UtTracker(TrackingEngine engine) {
        this.engine = engine;
    }

    private void log(String call) {
        engine.calls.add(call);
    }

    public void send(Map<String, String> event) {
        Map<String, String> copy = new HashMap<String, String>(event);
        copy.putAll(globals);
        for (KeyFallbackPlugin plugin : engine.plugins) {
            plugin.stamp(copy);
        }
        sent.add(copy);
    }

    public String getPageSpmUrl(Activity activity) {
        return spm(activity);
    }

    public String getPageSpmPre(Activity activity) {
        Object previous = previousPages.get(activity);
        return previous == null ? "" : spm(previous);
    }

    /** "spm." and the page's name (a page given by name is its own), "" for an unnamed page. */
    private String spm(Object page) {
        String name = pageNames.get(page);
        if (name == null && page instanceof String) {
            name = (String) page;
        }
        return name == null ? "" : "spm." + name;
    }

    private void appear(Object page) {
        if (shownPage != null && shownPage != page) {
            previousPages.put(page, shownPage);
        }
        shownPage = page;
        log("pageAppear " + page);
    }

    public Map<String, String> getPageAllProperties(Activity activity) {
        return pageProperties.get(activity);
    }

    public String getGlobalProperty(String key) {
        return globals.get(key);
    }

    public void setGlobalProperty(String key, String value) {
        globals.put(key, value);
    }

    public void removeGlobalProperty(String key) {
        globals.remove(key);
    }

    public void skipPage(Object page) {
        log("skipPage " + page);
    }

    public void updatePageStatus(Object page, TrackerPageStatus status) {
        log("pageStatus " + page + " " + status);
    }

    public void updatePageName(Object page, String pageName) {
        pageNames.put(page, pageName);
        log("pageName " + page + " " + pageName);
    }

    public void updatePageProperties(Object page, Map<String, String> properties) {
        Map<String, String> props = pageProperties.get(page);
        if (props == null) {
            props = new ConcurrentHashMap<String, String>();
            pageProperties.put(page, props);
        }
        props.putAll(properties);
        log("pageProperties " + page + " " + properties);
    }

    public void pageAppear(Object page) {
        appear(page);
    }

    public void pageAppear(Object page, String pageName, boolean isHandleProper) {
        appear(page);
    }

    public void pageDisAppear(Object page) {
        log("pageDisappear " + page);
    }

    public void updatePageLabel(Object page, String label) {
        log("pageLabel " + page + " " + label);
    }

    public void updatePageKey(String pageName) {
        log("pageKey " + pageName);
    }

    public void updatePageUtparam(Object page, String utparam) {
        log("pageUtparam " + page + " " + utparam);
    }

    public void updatePageUrl(Object page, Uri url) {
        log("pageUrl " + page + " " + url);
    }

    public void updateNextPageUtparam(String utparam) {
        log("nextPageUtparam " + utparam);
    }

    public void updateNextPageProperties(Map<String, String> properties) {
        log("nextPageProperties " + properties);
    }

    public void addTpkItem(TpkItem item) {
        log("tpk " + item);
    }

    public void updateEventProperties(String eventType, Map<String, String> properties) {
        log("eventProperties " + eventType + " " + properties);
    }
}
