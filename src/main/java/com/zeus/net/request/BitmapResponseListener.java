/*
 * Adapts a Volley image request to the SDK's LoadImageListener, calling onSuccess at most once per
 * image and reporting failures through RequestErrorListener's helpers.
 */
package com.zeus.net.request;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.zeus.core.impl.base.net.LoadImageListener;

/**
 * Gives the loaded bitmap to the caller. The immediate call without a bitmap (not cached yet) is
 * skipped; the loader calls again once the image arrives.
 */
class BitmapResponseListener implements ImageLoader.ImageListener {
    final RequestManager manager;
    final LoadImageListener callback;

    BitmapResponseListener(RequestManager manager, LoadImageListener callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
        // A cached image arrives in the immediate call with its bitmap, and an uncached one in a
        // later call, so onSuccess fires once either way.
        Bitmap bitmap = container.getBitmap();
        if (bitmap != null && callback != null) {
            callback.onSuccess(bitmap);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (callback != null) {
            // Same codes as text requests: the HTTP status, or -1 when no reply came.
            callback.onFailed(RequestErrorListener.codeOf(error), RequestErrorListener.messageOf(error));
        }
    }
}
