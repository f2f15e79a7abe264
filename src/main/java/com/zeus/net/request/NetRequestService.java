/*
 * Implements the SDK's network service interface by handing every call to RequestManager's shared
 * instance. Text requests pass through with their headers turned into string values; image loads
 * pass through unchanged.
 */
package com.zeus.net.request;

import android.content.Context;

import com.zeus.core.impl.base.net.INetRequestService;
import com.zeus.core.impl.base.net.LoadImageListener;
import com.zeus.core.impl.base.net.RequestCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * The net service ServiceRegistry creates as "net_request_service": the HTTP engine over
 * RequestManager (Volley). Replies are delivered on the main thread.
 */
public class NetRequestService implements INetRequestService {

    @Override
    public void init(Context context) {
        // Hands the context to the same shared RequestManager the request methods use.
        RequestManager.getInstance().init(context);
    }

    @Override
    public void getRequest(String url, Map<String, Object> headers, RequestCallback callback) {
        // The headers map is converted on every call.
        RequestManager.getInstance().get(url, toHeaders(headers), callback);
    }

    @Override
    public void postRequest(String url, String body, Map<String, Object> headers, RequestCallback callback) {
        RequestManager.getInstance().post(url, body, toHeaders(headers), callback);
    }

    @Override
    public void loadImage(String url, LoadImageListener listener) {
        RequestManager.getInstance().loadImage(url, listener);
    }

    /**
     * Header values as text; a null value (e.g. no saved token yet) is not sent.
     */
    private static Map<String, String> toHeaders(Map<String, Object> headers) {
        // A missing map is passed on as null, not as an empty map.
        if (headers == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : headers.entrySet()) {
            // Example: {"token": null, "ver": 3} becomes {"ver": "3"}.
            if (entry.getValue() != null) {
                // Non-string values such as numbers are sent as their toString text.
                map.put(entry.getKey(), entry.getValue().toString());
            }
        }
        return map;
    }
}
