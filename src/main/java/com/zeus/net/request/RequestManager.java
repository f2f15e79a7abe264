/*
 * Process-wide singleton wrapping two Volley queues: one for string requests sent as
 * GzipStringRequest, and one feeding an ImageLoader. init must run first. Before it, get and post
 * are silently dropped and loadImage fails at once. Every string request is tagged with TAG, which
 * lets release cancel them all. Results reach the caller's RequestCallback or LoadImageListener
 * through listener objects that are given this manager.
 */
package com.zeus.net.request;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.zeus.core.impl.base.net.LoadImageListener;
import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.log.api.LogUtils;

import java.util.Map;

public class RequestManager {
    /**
     * Guards only the creation of the instance in getInstance.
     */
    private static final Object LOCK = new Object();
    static final String TAG = "RequestManager";
    private static RequestManager instance;
    private Context context;
    private ImageLoader imageLoader;
    private RequestQueue imageQueue;
    private RequestQueue requestQueue = null;

    private RequestManager() {
    }

    /**
     * Without init the request is dropped and no callback is ever invoked.
     */
    private <T> void addToQueue(Request<T> request) {
        request.setTag(TAG);
        if (this.requestQueue != null) {
            this.requestQueue.add(request);
        }
    }

    private void cancelRequests(Object tag) {
        if (this.requestQueue != null) {
            this.requestQueue.cancelAll(tag);
        }
    }

    /**
     * Double-checked creation: the lock is taken only while instance is still null.
     */
    public static RequestManager getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new RequestManager();
                }
            }
        }
        return instance;
    }

    private void sendRequest(int method, String url, String body, Map<String, String> headers, RequestCallback requestCallback) {
        LogUtils.d(TAG, "[send request] url=" + url + "\nrequestBody=" + body);
        // New success and error listeners are built for each request; the error listener is also
        // given the URL.
        addToQueue(new GzipStringRequest(method, url, body, headers, new RequestSuccessListener(this, requestCallback), new RequestErrorListener(this, url, requestCallback)));
    }

    public void get(String url, Map<String, String> headers, RequestCallback requestCallback) {
        // A GET is sent with no body.
        sendRequest(Request.Method.GET, url, null, headers, requestCallback);
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        // A second init stops the threads of the queues it replaces.
        if (this.requestQueue != null) {
            this.requestQueue.stop();
            this.imageQueue.stop();
        }
        // Passing a null BaseHttpStack lets Volley choose its default stack. Both queues get the
        // caller's context, not the stored application context.
        this.requestQueue = Volley.newRequestQueue(context, (BaseHttpStack) null);
        this.imageQueue = Volley.newRequestQueue(context, (BaseHttpStack) null);
        // Images go through their own queue, separate from string requests.
        this.imageLoader = new ImageLoader(this.imageQueue, BitmapCache.getInstance());
    }

    public void loadImage(String url, LoadImageListener imageLoadCallback) {
        // An empty URL, or no loader (before init or after release), fails at once with code -1
        // and an empty message.
        if (!TextUtils.isEmpty(url) && this.imageLoader != null) {
            this.imageLoader.get(url, new BitmapResponseListener(this, imageLoadCallback));
        } else if (imageLoadCallback != null) {
            imageLoadCallback.onFailed(-1, "");
        }
    }

    public void post(String url, String body, Map<String, String> headers, RequestCallback requestCallback) {
        sendRequest(Request.Method.POST, url, body, headers, requestCallback);
    }

    /**
     * The request queue itself is kept, so requests sent after release are still queued. The image
     * queue is stopped; a later init starts a new one.
     */
    public void release() {
        if (this.imageLoader != null) {
            this.imageLoader = null;
            this.imageQueue.stop();
        }
        BitmapCache.release();
        // Because addToQueue tags every request with TAG, this cancels every pending string
        // request.
        cancelRequests(TAG);
    }
}
