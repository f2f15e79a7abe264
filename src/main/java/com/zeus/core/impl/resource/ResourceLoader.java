/*
 * Fetches the logged-in user's head image with HttpRequester.loadImage right after a login; the
 * result is not kept here, and both outcomes are only logged.
 */
package com.zeus.core.impl.resource;

import android.text.TextUtils;

import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.net.HttpRequester;
import com.zeus.log.api.LogUtils;

/**
 * Loads the logged-in user's head image through the net service once a user is logged in, so it
 * sits in the service's image cache when a screen shows it.
 */
public final class ResourceLoader {

    private static final String TAG = "ZeusResourceLoader";

    private ResourceLoader() {
    }

    public static void onAuthSuccess() {
        final String url = AuthManager.getHeadImageUrl();
        // A user whose head image URL is null or empty causes no request.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // url is final so the callback can name it in its log line.
        HttpRequester.loadImage(url, new Callback() {
            @Override
            public void onSuccess(Object bitmap) {
                LogUtils.d(TAG, "[head image loaded] " + url);
            }

            @Override
            public void onFailed(int code, String msg) {
                LogUtils.w(TAG, "[head image failed] code=" + code + ",msg=" + msg);
            }
        });
    }
}
