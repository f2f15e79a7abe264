/*
 * Forwards a successful text response to the caller's RequestCallback.
 */
package com.zeus.net.request;

import com.android.volley.Response;
import com.zeus.core.impl.base.net.RequestCallback;

/**
 * Hands the reply body of an HTTP 200 to the caller, on the thread Volley delivers on (main).
 */
class RequestSuccessListener implements Response.Listener<String> {
    final RequestManager manager;
    final RequestCallback callback;

    RequestSuccessListener(RequestManager manager, RequestCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response) {
        // A null callback means the reply is simply dropped.
        if (callback != null) {
            callback.onSuccess(response);
        }
    }
}
