/*
 * Returns the context's package name, or an empty string for a null context.
 */
package cn.alletia.track.inner;

import android.content.Context;

public class PackageUtil {

    public static String getPackageName(Context context) {
        return context == null ? "" : context.getPackageName();
    }
}
