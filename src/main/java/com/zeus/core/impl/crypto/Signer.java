/*
 * Static text codecs with no state apart from the hex digit table. encrypt and decrypt map UTF-8
 * text to and from single-line Base64. decode and encode map UTF-8 text to and from lower-case
 * hex. toHex is the hex routine that encode and PasswordCipher both build on.
 */
package com.zeus.core.impl.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Codecs of the backend protocol: the request payload sent as checksum/realInfo/sign, and the
 * host-config document. The server holds the inverse of each.
 */
public final class Signer {

    /**
     * Digit table indexed by a 4-bit value from 0 to 15.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Signer() {
    }

    /**
     * Request payload (UTF-8 text) to the Base64 form the server reads back with decrypt.
     */
    public static String encrypt(String text) {
        if (text == null) {
            return null;
        }
        // NO_WRAP inserts no line breaks, and decrypt reads with the same flag.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Inverse of encrypt; throws IllegalArgumentException on text that is not Base64.
     */
    public static String decrypt(String text) {
        if (text == null) {
            return null;
        }
        return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /**
     * Host-config content: lower-case hex of UTF-8, so it survives the caller's lowercasing.
     * Returns null for text that is not hex.
     */
    public static String decode(String hex) {
        // Each byte takes two hex digits, so an odd length such as "abc" cannot be decoded and
        // returns null.
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit gives -1 for a character that is not a hex digit and also accepts
            // upper case. For example "4a" gives high 4 and low 10, which is byte 0x4a.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Inverse of decode: UTF-8 text to lower-case hex.
     */
    public static String encode(String text) {
        // Unlike the other codecs there is no null check, so null text throws
        // NullPointerException.
        return toHex(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lower-case hex of the bytes.
     */
    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift on a signed byte keeps the sign, so the mask drops the extra bits. For
            // example byte 0xF0 (-16) >> 4 is -1, and & 0x0f gives 15, which is 'f'.
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[2 * i + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }
}
