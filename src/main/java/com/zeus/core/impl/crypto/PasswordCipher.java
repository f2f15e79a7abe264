/*
 * Turns a password into the SHA-256 digest of its UTF-8 bytes, written as lower-case hex by
 * Signer.toHex; a null password gives null.
 */
package com.zeus.core.impl.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way digest of a password before it is sent: SHA-256 of the UTF-8 text, lower-case hex.
 */
public final class PasswordCipher {

    private PasswordCipher() {
    }

    public static String encode(String password) {
        if (password == null) {
            return null;
        }
        try {
            // A new MessageDigest is taken on each call, so concurrent callers share no digest
            // state. Every Java platform must provide SHA-256, so the catch is not expected to
            // run.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Signer.toHex(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
