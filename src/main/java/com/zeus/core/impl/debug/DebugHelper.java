/*
 * Builds one line naming the SDK version, app key, channel and test mode. It always logs that line
 * and also shows it as a long toast on the given activity.
 */
package com.zeus.core.impl.debug;

import android.app.Activity;
import android.widget.Toast;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.log.api.LogUtils;

/**
 * Debug builds only (debug_mode): says so over the first screen and logs the SDK's identity
 * (version, app key, channel), so a tester knows which build and config run.
 */
public final class DebugHelper {

    private static final String TAG = "ZeusDebugHelper";

    private DebugHelper() {
    }

    public static void init(Activity activity) {
        ZeusSDK sdk = ZeusSDK.getInstance();
        String info = "debug " + sdk.getSdkVersionName() + ", appKey=" + sdk.getAppKey()
                + ", channel=" + sdk.getChannelName() + ", testMode=" + DebugMode.isTestMode();
        LogUtils.i(TAG, "[init] " + info);
        // A null or finishing activity gets no toast, but the log line has already been written.
        if (activity != null && !activity.isFinishing()) {
            Toast.makeText(activity, info, Toast.LENGTH_LONG).show();
        }
    }
}
