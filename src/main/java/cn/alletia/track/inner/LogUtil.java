/*
 * Thin wrappers that pass a tag and message to the matching android.util.Log level, without
 * Logger's filtering or BizLogger forwarding.
 */
package cn.alletia.track.inner;

import android.util.Log;

/** 埋点模块日志。 */
public class LogUtil {

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
