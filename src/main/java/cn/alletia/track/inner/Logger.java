/*
 * Concatenates message parts, appends a stack trace when there is a throwable, prints at the given
 * level and forwards the same text to BizLogger.
 */
package cn.alletia.track.inner;

import android.util.Log;

/**
 * 广告 SDK 日志：参数依次拼接，末尾的 Throwable 作为异常输出；d 级仅在 openLog 时输出。
 * 每条输出同时交给 {@link BizLogger}，由它按初始化应答的日志配置上传。
 */
public class Logger {

    public static void d(String tag, Object... parts) {
        if (SdkConfigManager.getInstance().isOpenLog()) {
            write(Log.DEBUG, null, tag, parts);
        }
    }

    public static void w(String tag, Object... parts) {
        write(Log.WARN, null, tag, parts);
    }

    public static void e(Throwable throwable, String tag, Object... parts) {
        write(Log.ERROR, throwable, tag, parts);
    }

    private static void write(int level, Throwable throwable, String tag, Object... parts) {
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                // Only the last part is taken as the throwable, and only when none was passed. So
                // e(t, ...) keeps t and prints a trailing Throwable part as plain text.
                if (i == parts.length - 1 && parts[i] instanceof Throwable && throwable == null) {
                    throwable = (Throwable) parts[i];
                } else {
                    sb.append(parts[i]);
                }
            }
        }
        String message = sb.toString();
        if (throwable != null) {
            message = message + "\n" + Log.getStackTraceString(throwable);
        }
        Log.println(level, tag, message);
        BizLogger.getInstance().append(level, tag, message);
    }
}
