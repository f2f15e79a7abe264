/*
 * Symmetric encryption helper shared by ZeusCache's encrypted store and the encrypted assets.
 * encrypt puts a fresh random IV in front of the AES-CBC output and Base64-encodes the whole.
 * decrypt splits the IV off the decoded bytes and reverses the process.
 */
package com.zeus.core.impl.cache;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The one cipher of ZeusCache's encrypted entries and of the encrypted assets
 * (FileUtils.readAssetsEncryptionFile): AES/CBC/PKCS5Padding, Base64 of a random 16-byte IV
 * followed by the cipher text. An encrypted asset is made with encrypt(plain text).
 */
public final class ZeusCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final byte[] KEY = "zeus.core.cache1".getBytes(StandardCharsets.UTF_8);
    /**
     * Equals the AES block size; the IV is stored in front of each cipher text.
     */
    private static final int IV_LENGTH = 16;

    private ZeusCipher() {
    }

    public static String encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV on every call means the same plain text gives a different output each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Example: "abc" is 3 bytes and pads to one 16-byte block, so out is 32 bytes and the
            // Base64 text is 44 characters.
            byte[] out = new byte[IV_LENGTH + body.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // The transformation and key are fixed, so the exception is rethrown unchecked and
            // callers do not have to handle it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when the text is not something encrypt produced.
     */
    public static String decrypt(String encrypted) {
        try {
            // trim accepts surrounding whitespace, such as a trailing newline in an asset file.
            byte[] data = Base64.decode(encrypted.trim(), Base64.NO_WRAP);
            // Even empty plain text encrypts to the IV plus one padding block, which is 32 bytes,
            // so 16 bytes or fewer cannot be valid input.
            if (data.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                    new IvParameterSpec(data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
