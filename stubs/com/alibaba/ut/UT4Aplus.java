// Stand-in for the UT H5 bridge: records the web views it is attached to.
package com.alibaba.ut;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UT4Aplus {

    public static final List<Object> attached = new CopyOnWriteArrayList<Object>();

    public static void addJavascriptInterface(Object webView) {
        attached.add(webView);
    }
}
