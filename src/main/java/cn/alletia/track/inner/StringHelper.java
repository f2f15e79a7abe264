/*
 * Returns its argument unchanged, including null.
 */
package cn.alletia.track.inner;

/**
 * Pass-through: returns the text unchanged and reveals nothing.
 */
public class StringHelper {

    public static String unscramble(String text) {
        return text;
    }
}
