/*
 * Watches connectivity and, when it is down, keeps one blocking error dialog over the current
 * activity until a check finds the network again. startNetCheckTimer schedules a single
 * checkNetwork on the main thread. checkNetwork either clears the dialog through
 * hideNetErrorDialog or builds and shows it. The dialog's retry button runs checkNetwork again, so
 * retries are driven by the user, not a timer. All dialog work goes through the main thread and
 * the shared netErrorDialog field.
 */
package com.zeus.core.impl.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.ui.dialog.ZeusDefaultDialog;
import com.zeus.log.api.LogUtils;

public final class NetworkUtils {

    private static final String TAG = "NetworkUtils";
    /**
     * Delay before the one start-up check, giving the app time to bring up its first activity and
     * network.
     */
    private static final long NET_CHECK_DELAY_MS = 3000L;
    /**
     * The only dialog instance; checkNetwork sets it and hideNetErrorDialog clears it, so at most
     * one is tracked at a time.
     */
    private static ZeusDefaultDialog netErrorDialog;

    private NetworkUtils() {
    }

    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No service or no active network both count as disconnected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    /**
     * Checks the network a moment after start-up; when it is down, the network error dialog is
     * shown over the current activity until the network comes back (hideNetErrorDialog).
     */
    public static void startNetCheckTimer() {
        ZeusSDK.getInstance().runOnMainThread(NetworkUtils::checkNetwork, NET_CHECK_DELAY_MS);
    }

    private static void checkNetwork() {
        if (isNetworkConnected(ZeusSDK.getInstance().getContext())) {
            hideNetErrorDialog();
            return;
        }
        Activity activity = ZeusPlatform.getInstance().getActivity();
        LogUtils.w(TAG, "[network unavailable] " + activity);
        // The isShowing test keeps repeated checks from stacking a second dialog over the first.
        if (activity == null || activity.isFinishing() || (netErrorDialog != null && netErrorDialog.isShowing())) {
            return;
        }
        netErrorDialog = new ZeusDefaultDialog.Builder(activity)
                .setTitle(ResourceStringUtils.get(activity, "zeus_net_error_title"))
                .setMessage(ResourceStringUtils.get(activity, "zeus_net_error_message"))
                .setConfirmButton(ResourceStringUtils.get(activity, "zeus_net_error_retry"), (dialog, which) -> {
                    // Dismissing first matters: checkNetwork returns early while a dialog is
                    // showing, so without this a retry with the network still down would do
                    // nothing.
                    dialog.dismiss();
                    checkNetwork();
                })
                .setCancelable(false)
                .build();
        netErrorDialog.show();
    }

    public static void hideNetErrorDialog() {
        ZeusSDK.getInstance().runOnMainThread(() -> {
            if (netErrorDialog != null && netErrorDialog.isShowing()) {
                netErrorDialog.dismiss();
            }
            // Cleared even when not showing, so the next failure builds a fresh dialog for the
            // then-current activity.
            netErrorDialog = null;
        });
    }
}
