/*
 * Formats one milestone line and picks the log level from the result.
 */
package com.zeus.core.impl;

import com.zeus.core.impl.base.LogResult;
import com.zeus.core.impl.base.LogType;
import com.zeus.log.api.LogUtils;

/**
 * Debug log of SDK milestones (channel init and the like), tagged by type and result.
 */
public final class DebugLogManager {

    private static final String TAG = "ZeusDebugLog";

    private DebugLogManager() {
    }

    public static void log(LogType type, LogResult result, String msg) {
        String line = "[" + type + "][" + result + "] " + msg;
        // Only ERROR goes to the error level; every other result, null included, logs as info. The
        // line reads "[" type "][" result "] " msg.
        if (result == LogResult.ERROR) {
            LogUtils.e(TAG, line);
        } else {
            LogUtils.i(TAG, line);
        }
    }
}
