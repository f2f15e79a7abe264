/*
 * Mutable holder for a parsed session token: a validity flag, a session id and a version byte,
 * which stay false or zero until set.
 */
package cn.alletia.track.inner;

/** 会话令牌的解析结果；默认无效。 */
public class ParseResult {

    private boolean valid;
    private int sessionId;
    private byte version;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }
}
