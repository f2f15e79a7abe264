/*
 * Builds a session token: it fills 18 bytes with SecureRandom, overwrites the first four with the
 * current Unix seconds and byte 8 with VERSION, then Base64-encodes the result without line
 * breaks.
 */
package cn.alletia.track.inner;

import android.util.Base64;

import java.security.SecureRandom;

/**
 * 会话 id 令牌：18 字节（0-3 会话起始秒数，4-7 随机，8 版本号，9-17 随机）经 Base64 成 24 个字符，
 * 可由 {@link SessionIdParser#parseToken} 解回。
 */
public class SessionIdProvider {

    public static final byte VERSION = 1;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String newSessionId() {
        byte[] token = new byte[18];
        RANDOM.nextBytes(token);
        // The cast keeps the seconds as an int; byte order follows ByteUtils.intToBytes.
        System.arraycopy(ByteUtils.intToBytes((int) (System.currentTimeMillis() / 1000L)), 0, token, 0, 4);
        token[8] = VERSION;
        return Base64.encodeToString(token, Base64.NO_WRAP);
    }
}
