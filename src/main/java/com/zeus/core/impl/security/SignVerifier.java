/*
 * Builds and checks HMAC-SHA256 signatures over reply parameters: buildSignContent turns a map
 * into one canonical string, sign hashes it with the shared key and hex-encodes it through
 * Signer.toHex, and verify recomputes the signature and compares it with the one received. Both
 * sides must build the content the same way, or every check fails.
 */
package com.zeus.core.impl.security;

import com.zeus.core.impl.crypto.Signer;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signature of server replies: HMAC-SHA256 (lower-case hex) over the sorted k=v pairs.
 */
public final class SignVerifier {

    private SignVerifier() {
    }

    /**
     * Pairs sorted by key and joined as "k1=v1&k2=v2"; null and empty values are left out.
     */
    public static String buildSignContent(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        // The TreeMap copy orders keys by String natural order (upper case before lower case), so
        // the caller's map order does not matter; {b=2, a=1, c=""} gives "a=1&b=2". A null key
        // throws NullPointerException.
        for (Map.Entry<?, ?> entry : new TreeMap<Object, Object>(params).entrySet()) {
            String value = entry.getValue() == null ? "" : String.valueOf(entry.getValue());
            if (value.isEmpty()) {
                continue;
            }
            // The '&' goes only between kept pairs, so a skipped empty value leaves no doubled or
            // trailing separator.
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(entry.getKey()).append('=').append(value);
        }
        return builder.toString();
    }

    public static boolean verify(String content, String sign, String key) {
        // Missing parts fail at once; an empty key is refused here because SecretKeySpec throws on
        // an empty key.
        if (content == null || sign == null || key == null || key.isEmpty()) {
            return false;
        }
        // The two encodings are compared byte by byte, so a received sign that differs only in hex
        // letter case or in length still gives false.
        return MessageDigest.isEqual(sign(content, key).getBytes(StandardCharsets.UTF_8),
                sign.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The signature the server puts on a reply, checked here by verify.
     */
    public static String sign(String content, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Signer.toHex(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Algorithm and key failures are rethrown unchecked, so callers handle no checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
