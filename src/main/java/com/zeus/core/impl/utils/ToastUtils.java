/*
 * Shows short toasts with the SDK's context, from whichever thread calls.
 */
package com.zeus.core.impl.utils;

import android.widget.Toast;

import com.zeus.core.impl.ZeusSDK;

public final class ToastUtils {

    private ToastUtils() {
    }

    /**
     * A short toast; safe from any thread (it is posted to the main thread).
     */
    public static void showToast(final String msg) {
        // The context is looked up when the posted task runs, not when showToast is called.
        ZeusSDK.getInstance().runOnMainThread(() ->
                Toast.makeText(ZeusSDK.getInstance().getContext(), msg, Toast.LENGTH_SHORT).show());
    }
}
