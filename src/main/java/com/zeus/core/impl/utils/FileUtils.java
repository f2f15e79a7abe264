/*
 * Reads text files from the app's assets. parseAssetsFile loads an asset whole as UTF-8, and the
 * other two methods build on it: one splits the text into key=value pairs, the other hands it to
 * ZeusCipher.decrypt. A missing asset is logged and gives null or an empty map, not an exception.
 */
package com.zeus.core.impl.utils;

import android.content.Context;
import android.text.TextUtils;

import com.zeus.core.impl.cache.ZeusCipher;
import com.zeus.log.api.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FileUtils {

    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    /**
     * The asset as UTF-8 text, or null when it is missing.
     */
    public static String parseAssetsFile(Context context, String name) {
        // try-with-resources closes the stream on every path, including a read error.
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end, which stops the loop; all chunks are gathered before
            // decoding, so a multi-byte character split across two chunks still decodes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtils.w(TAG, "[parseAssetsFile] " + name + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads "key=value" lines; blank lines and lines starting with '#' are skipped, the value is
     * everything after the first '='.
     */
    public static Map<String, String> parseAssetsKeyValueConfigFile(Context context, String name) {
        // LinkedHashMap keeps file order; a repeated key keeps its first position but takes the
        // last value.
        Map<String, String> map = new LinkedHashMap<>();
        String text = parseAssetsFile(context, name);
        if (text == null) {
            return map;
        }
        // Splits on both LF and CRLF line ends.
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            int index = line.indexOf('=');
            // index <= 0 also drops lines with no '=' and lines whose key would be empty; " a =
            // b=c " gives key "a" and value "b=c".
            if (line.isEmpty() || line.startsWith("#") || index <= 0) {
                continue;
            }
            map.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
        }
        return map;
    }

    /**
     * An asset encrypted with ZeusCipher, decrypted; null when missing or not decryptable.
     */
    public static String readAssetsEncryptionFile(Context context, String name) {
        String text = parseAssetsFile(context, name);
        // Empty or missing text is never passed to decrypt.
        return TextUtils.isEmpty(text) ? null : ZeusCipher.decrypt(text);
    }
}
