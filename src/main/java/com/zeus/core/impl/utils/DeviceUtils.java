/*
 * Reads device facts: the manufacturer name from Build, and a device id that prefers ANDROID_ID
 * and falls back to the install UUID from UUIDUtils.
 */
package com.zeus.core.impl.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Locale;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * The maker's name in lower case, e.g. "samsung".
     */
    public static String getManufacture() {
        // Locale.US makes the lower-casing independent of the device language.
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
    }

    /**
     * ANDROID_ID, or the install UUID when the system gives none.
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID both take the fallback.
        return TextUtils.isEmpty(androidId) ? UUIDUtils.getUUID(context) : androidId;
    }
}
