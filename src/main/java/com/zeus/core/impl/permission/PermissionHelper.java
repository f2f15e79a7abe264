/*
 * Reduces the requested permissions to those not yet granted and asks the activity for them under
 * one request code. The listener is kept until the matching result comes back. Only one listener
 * is held at a time, so a second request made before the first answer replaces it. The listener
 * learns only that the request ended, not which permissions were granted.
 */
package com.zeus.core.impl.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.zeus.log.api.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the user for the runtime permissions not yet granted. The answer arrives through
 * ZeusPlatform.Lifecycle.onRequestPermissionsResult, which the host activity forwards.
 */
public final class PermissionHelper {

    private static final String TAG = "PermissionHelper";
    /**
     * Result callbacks carrying any other code are ignored.
     */
    private static final int REQUEST_CODE = 0x5a45;
    /**
     * Static state shared by all callers; cleared when the matching result arrives.
     */
    private static GrantListener pendingListener;

    public interface GrantListener {
        void onComplete();
    }

    private PermissionHelper() {
    }

    public static void requestPermissions(Activity activity, List<String> permissions, GrantListener listener) {
        List<String> missing = new ArrayList<>();
        // With a null activity nothing counts as missing, so the listener is told at once and no
        // request is made.
        if (activity != null) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        LogUtils.d(TAG, "[requestPermissions] " + missing);
        if (missing.isEmpty()) {
            if (listener != null) {
                listener.onComplete();
            }
            return;
        }
        pendingListener = listener;
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // Read and cleared before the call, so a listener that starts a new request keeps its own
        // listener instead of having it wiped.
        GrantListener listener = pendingListener;
        pendingListener = null;
        if (listener != null) {
            listener.onComplete();
        }
    }
}
