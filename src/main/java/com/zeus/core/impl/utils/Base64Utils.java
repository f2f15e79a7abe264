/*
 * Encodes bytes as Base64 on a single line: NO_WRAP drops the line breaks.
 */
package com.zeus.core.impl.utils;

import android.util.Base64;

public final class Base64Utils {

    private Base64Utils() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
