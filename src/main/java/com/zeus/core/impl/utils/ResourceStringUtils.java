/*
 * Looks up an SDK string resource by name at runtime and always returns non-blank text. It tries
 * the named resource formatted with the given args, then the fallback resource without args, then
 * the built-in constant. A null context goes straight to the constant. A missing or blank value is
 * logged as a warning, and a thrown exception as an error.
 */
package com.zeus.core.impl.utils;

import android.content.Context;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.log.api.LogUtils;

/**
 * SDK 文案资源的读取入口。
 *
 * <p>按“指定 key -> 兜底资源 zeus_common_text_unavailable -> 内置固定文案”的顺序回落，
 * 读取中的异常只记录日志，保证返回非空文案。</p>
 */
public final class ResourceStringUtils {

    private static final String TAG = "ResourceStringUtils";

    /** Context 或资源表不可用时返回的内置文案。 */
    private static final String FALLBACK_TEXT = "\u63d0\u793a\u4fe1\u606f\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
    /** 兜底文案的资源名。 */
    private static final String FALLBACK_NAME = "zeus_common_text_unavailable";

    private ResourceStringUtils() {
    }

    /**
     * 获取 SDK 文案。若指定 key 缺失或读取失败，自动回落到兜底文案。
     *
     * @param name           文案资源名
     * @param formatArgs     可选占位参数
     * @return 非空文案
     */
    public static String get(String name, Object... formatArgs) {
        // Reads through the SDK-wide context, which may be null.
        return get(ZeusSDK.getInstance().getContext(), name, formatArgs);
    }

    public static String get(Context context, String name, Object... formatArgs) {
        try {
            if (context != null) {
                // getIdentifier returns 0 when the name has no string resource in this package.
                int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
                if (id != 0) {
                    String value = context.getString(id, formatArgs);
                    // A whitespace-only value counts as missing, so lookup moves on to the
                    // fallback.
                    if (validate(value)) {
                        return value;
                    }
                }
            }
            // Reached for a null context, an unknown name or a blank value.
            logFailure(name, null);
        } catch (RuntimeException e) {
            // Catches runtime failures from the lookup, such as formatting errors when formatArgs
            // do not match the placeholders.
            logFailure(name, e);
        }
        if (context != null) {
            // 兜底资源不带占位参数
            try {
                int id = context.getResources().getIdentifier(FALLBACK_NAME, "string", context.getPackageName());
                if (id != 0) {
                    // The fallback is read without formatArgs, since its placeholders would not
                    // match the caller's arguments.
                    String value = context.getString(id);
                    if (validate(value)) {
                        return value;
                    }
                }
            } catch (RuntimeException e) {
                logFailure(FALLBACK_NAME, e);
            }
        }
        return FALLBACK_TEXT;
    }

    private static boolean validate(String value) {
        // Rejects null, empty and whitespace-only text.
        return value != null && !value.trim().isEmpty();
    }

    private static void logFailure(String name, RuntimeException throwable) {
        try {
            if (null == throwable) {
                LogUtils.w(TAG, "[String resource unavailable] name=" + name);
                return;
            }
            LogUtils.e(TAG, "[String resource failed] name=" + name, throwable);
        } catch (RuntimeException ignored) {
            // 日志系统的异常不能影响文案读取
        }
    }
}
