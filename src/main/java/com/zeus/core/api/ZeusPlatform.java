/*
 * Singleton facade the host calls: it reads the front activity from ActivityLifecycleManager, asks
 * ZeusSDK about packaging, opens the dialer, relays the server's sensitive-word check to a
 * listener, and offers static Lifecycle hooks for activity callbacks. It holds no state of its
 * own.
 */
package com.zeus.core.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zeus.core.api.base.ContentType;
import com.zeus.core.api.base.OnSensitiveWordsCheckListener;
import com.zeus.core.impl.ActivityLifecycleManager;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.core.impl.net.ServerApi;
import com.zeus.core.impl.permission.PermissionHelper;
import com.zeus.log.api.LogUtils;

/**
 * Public face of the SDK for the host game: the current activity and platform helpers.
 */
public class ZeusPlatform {

    private static final String TAG = "ZeusPlatform";
    private static final ZeusPlatform INSTANCE = new ZeusPlatform();

    public static ZeusPlatform getInstance() {
        return INSTANCE;
    }

    /**
     * The host activity in front, or null before the first one is created.
     */
    public Activity getActivity() {
        return ActivityLifecycleManager.getInstance().getCurrentActivity();
    }

    public boolean isNeedPackage() {
        return ZeusSDK.getInstance().isNeedPackage();
    }

    /**
     * Opens the dialer with the number filled in.
     */
    public void callPhone(String phone) {
        Activity activity = getActivity();
        // Without an activity there is nothing to start the intent from, so the request is dropped
        // with a warning.
        if (activity == null) {
            LogUtils.w(TAG, "[callPhone] no activity");
            return;
        }
        // ACTION_DIAL places no call itself, so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        activity.startActivity(intent);
    }

    /**
     * Remote sensitive-word check of user text; success hands the checked text back.
     */
    public void sensitiveWordsCheck(String content, ContentType type, final OnSensitiveWordsCheckListener listener) {
        // The server's reply is passed through untouched, and a null listener means the result is
        // discarded. The thread the callbacks run on is whatever ServerApi uses.
        ServerApi.checkSensitiveWords(content, type, new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    listener.onSuccess(result);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                if (listener != null) {
                    listener.onFailed(code, msg);
                }
            }
        });
    }

    /**
     * Activity callbacks the host forwards to the SDK.
     */
    public static class Lifecycle {

        /**
         * Only logged; the SDK does nothing else with activity results or new intents.
         */
        public static void onActivityResult(int requestCode, int resultCode, Intent data) {
            LogUtils.d(TAG, "[onActivityResult] requestCode=" + requestCode + ", resultCode=" + resultCode);
        }

        public static void onNewIntent(Intent intent) {
            LogUtils.d(TAG, "[onNewIntent] " + intent);
        }

        public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The one hook with effect: permission requests made through PermissionHelper depend
            // on the host forwarding this.
            PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
