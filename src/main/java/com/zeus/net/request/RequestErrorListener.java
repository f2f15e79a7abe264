/*
 * Volley's error listener for text requests: it logs the failure with its URL and passes a code
 * and message to the callback. Its static helpers turn a VolleyError into that code and message
 * and are shared with image loading.
 */
package com.zeus.net.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.log.api.LogUtils;

/**
 * Passes the HTTP status of a failed request to the caller, or -1 when no reply came (no
 * connection, timeout).
 */
class RequestErrorListener implements Response.ErrorListener {
    final RequestManager manager;
    final String url;
    final RequestCallback callback;

    RequestErrorListener(RequestManager manager, String url, RequestCallback callback) {
        this.manager = manager;
        this.url = url;
        this.callback = callback;
    }

    static int codeOf(VolleyError error) {
        // Example: a 404 reply gives 404; a timeout, which has no network response, gives -1.
        return error.networkResponse != null ? error.networkResponse.statusCode : -1;
    }

    static String messageOf(VolleyError error) {
        // With a reply the message names the status; without one it is the error's own text.
        return error.networkResponse != null ? "http status=" + error.networkResponse.statusCode : String.valueOf(error);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Logged before the callback check, so failures are recorded even when nobody listens.
        LogUtils.e(RequestManager.TAG, "[request failed] url=" + url + ",code=" + codeOf(error) + ",msg=" + messageOf(error));
        if (callback != null) {
            callback.onFailed(codeOf(error), messageOf(error));
        }
    }
}
