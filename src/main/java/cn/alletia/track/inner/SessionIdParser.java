/*
 * Checks a 24-character Base64 token and copies a session id and a version byte from its decoded
 * bytes into a ParseResult.
 */
package cn.alletia.track.inner;

import android.util.Base64;

/**
 * 解析 24 字符令牌：解码得到 18 字节时，取前 4 字节为会话 id、第 9 个字节为版本。
 */
public class SessionIdParser {

    public static ParseResult parseToken(String token) {
        ParseResult result = new ParseResult();
        if (token == null || token.length() != 24) {
            result.setValid(false);
            return result;
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(token, Base64.NO_WRAP);
        } catch (Exception e) {
            result.setValid(false);
            return result;
        }
        // Twenty-four Base64 characters without padding decode to exactly 18 bytes. A token ending
        // in == decodes to 16 bytes and returns here.
        if (bytes.length != 18) {
            return result;
        }
        byte[] sessionIdBytes = new byte[4];
        System.arraycopy(bytes, 0, sessionIdBytes, 0, 4);
        // Bytes at indexes 4 through 7 are skipped. The version is the ninth byte, at index 8.
        byte version = bytes[8];
        try {
            result.setValid(true);
            result.setSessionId(ByteUtils.bytesToInt(sessionIdBytes));
            result.setVersion(version);
        } catch (Exception e) {
            // 出错时保留已写入的字段
        }
        return result;
    }
}
