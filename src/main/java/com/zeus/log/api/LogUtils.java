/*
 * Thin pass-throughs to android.util.Log at the debug, info, warn and error levels, keeping the
 * caller's tag.
 */
package com.zeus.log.api;

import android.util.Log;

/**
 * SDK logging through android.util.Log. A null message is logged as "null".
 */
public final class LogUtils {

    private LogUtils() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        // The throwable's stack trace is added to the log entry after the message.
        Log.e(tag, String.valueOf(msg), tr);
    }
}
