/*
 * Watches connectivity broadcasts through a receiver registered on the SDK context. When the
 * network comes back after having been seen as down, it hides the network-error dialog and retries
 * the default auth. The last seen state is static, so it persists across register and unregister
 * calls.
 */
package com.zeus.core.impl.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.utils.NetworkUtils;
import com.zeus.log.api.LogUtils;

public abstract class NetworkStateListener {

    private static final String TAG = "NetworkStateListener";
    /**
     * Starts true, so nothing happens until a broadcast has first seen the network unavailable.
     */
    private static boolean lastNetworkAvailable = true;
    private static ConnectivityReceiver receiver;

    public static void register() {
        LogUtils.d(TAG, "[network state listener] register");
        receiver = new ConnectivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        Context context = ZeusSDK.getInstance().getContext();
        // With no SDK context, the receiver is created but not registered.
        if (context != null) {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void unregister() {
        LogUtils.d(TAG, "[network state listener] unregister");
        if (receiver != null) {
            Context context = ZeusSDK.getInstance().getContext();
            if (context != null) {
                context.unregisterReceiver(receiver);
            }
        }
        // Cleared so that a repeated unregister skips the unregister call.
        receiver = null;
    }

    public static class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                LogUtils.d(TAG, "[network state change] ");
                boolean available = NetworkUtils.isNetworkAvailable(ZeusSDK.getInstance().getContext());
                LogUtils.d(TAG, "[network state is available] " + available);
                // Acts only on the down-to-up edge. For example, the states false, true, true
                // trigger recovery once.
                if (!lastNetworkAvailable && available) {
                    NetworkUtils.hideNetErrorDialog();
                    AuthManager.tryDefaultAuth();
                }
                lastNetworkAvailable = available;
            }
        }
    }
}
