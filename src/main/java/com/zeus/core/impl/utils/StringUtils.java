/*
 * A null-tolerant test of whether an array holds a string.
 */
package com.zeus.core.impl.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean contain(String[] array, String value) {
        if (array == null || value == null) {
            return false;
        }
        for (String item : array) {
            // Calling equals on value lets null elements in the array be passed over without
            // error.
            if (value.equals(item)) {
                return true;
            }
        }
        return false;
    }
}
