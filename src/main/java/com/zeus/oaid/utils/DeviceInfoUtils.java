/*
 * Identifies the device maker and system variant, from Build fields and from system properties
 * read by reflection. getSystemProperty returns "" for a missing property or a failed lookup, so
 * every check built on it then reads false.
 */
package com.zeus.oaid.utils;

import android.os.Build;
import android.text.TextUtils;

/**
 * Which maker's system the device runs, from Build and system properties.
 */
public final class DeviceInfoUtils {

    private DeviceInfoUtils() {
    }

    public static boolean isHuaweiDevice() {
        // Either manufacturer or brand may match, in any letter case.
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) || "HUAWEI".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isHonorDevice() {
        return "HONOR".equalsIgnoreCase(Build.MANUFACTURER) || "HONOR".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * Honor devices on MagicOS, which carry Honor's own identifier service instead of HMS.
     */
    public static boolean isHonorNewDevice() {
        // Needs both the maker match and a non-empty version property.
        return isHonorDevice() && !TextUtils.isEmpty(getSystemProperty("ro.build.version.magic"));
    }

    public static boolean isFreeMeOS() {
        return !TextUtils.isEmpty(getSystemProperty("ro.build.freeme.label"));
    }

    public static boolean isSSUIOS() {
        String value = getSystemProperty("ro.ssui.product");
        // The value "unknown" counts as absent, like an empty one.
        return !TextUtils.isEmpty(value) && !"unknown".equalsIgnoreCase(value);
    }

    private static String getSystemProperty(String key) {
        try {
            // SystemProperties is not public API, so it is reached by reflection.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            // The "" default is what a missing property returns.
            return (String) clazz.getMethod("get", String.class, String.class).invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }
}
