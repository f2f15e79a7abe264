/*
 * Thin wrapper that sends HTTP GET requests through RequestProxy.sendGetRequest2; the two-argument
 * overload passes null query parameters.
 */
package com.zeus.switchconfig.net;

import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.core.impl.proxy.RequestProxy;

import java.util.Map;

public final class HttpUtils {

    public static void get(String url, RequestCallback callback) {
        get(url, null, callback);
    }

    public static void get(String url, Map<String, String> params, RequestCallback callback) {
        RequestProxy.sendGetRequest2(url, params, callback);
    }
}
