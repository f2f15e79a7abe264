/*
 * Compresses and expands byte arrays in the gzip format entirely in memory.
 */
package com.zeus.core.impl.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class ZipUtils {

    private ZipUtils() {
    }

    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The try block closes the gzip stream before the bytes are taken, which writes the gzip
        // trailer; reading out earlier would give incomplete data.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }

    /**
     * Throws IllegalArgumentException when the data is not valid gzip.
     */
    public static byte[] unGzip(byte[] data) {
        // An empty or non-gzip array fails here, as the header is read on construction.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // Every IOException, including a corrupt stream part-way through, becomes this
            // unchecked exception, so callers need no throws clause.
            throw new IllegalArgumentException("not gzip data", e);
        }
    }
}
