/*
 * Returns Build.VERSION.RELEASE, the user-visible Android version string.
 */
package cn.alletia.track.inner;

import android.os.Build;

/**
 * 运行环境版本：Android 系统版本号。
 */
public class RuntimeInfo {

    public static String getVersion() {
        return Build.VERSION.RELEASE;
    }
}
