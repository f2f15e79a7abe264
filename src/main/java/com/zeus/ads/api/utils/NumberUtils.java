package com.zeus.ads.api.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

public final class NumberUtils {

    public static boolean isBoolean(String str) {
        return !TextUtils.isEmpty(str) && ("true".equalsIgnoreCase(str) || "false".equalsIgnoreCase(str));
    }

    public static boolean isFloat(String str) {
        // Accepts digits with at most one dot anywhere, such as "12", "1.5", ".5" or "3.", but not a
        // lone dot.
        return !TextUtils.isEmpty(str) && Pattern.compile("[0-9]+(\\.?)[0-9]*|\\.[0-9]+").matcher(str).matches();
    }

    public static boolean isNumber(String str) {
        return !TextUtils.isEmpty(str) && Pattern.compile("[0-9]+").matcher(str).matches();
    }

    /**
     * Anything other than "true" or "false", in any case, yields false.
     */
    public static boolean parseBoolean(String str) {
        return isBoolean(str) ? Boolean.parseBoolean(str) : false;
    }

    /**
     * Input matching neither pattern, including negatives, gives 0.
     */
    public static double parseDouble(String str) {
        return (isNumber(str) || isFloat(str)) ? Double.parseDouble(str) : 0.0d;
    }

    public static float parseFloat(String str) {
        return (isNumber(str) || isFloat(str)) ? Float.parseFloat(str) : 0.0f;
    }

    /**
     * Only plain unsigned digits are parsed. Signs, spaces, decimals or digits beyond the type's
     * range give 0.
     */
    public static int parseInt(String str) {
        if (isNumber(str)) {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public static long parseLong(String str) {
        try {
            return isNumber(str) ? Long.parseLong(str) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
