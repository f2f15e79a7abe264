/*
 * Tokenizes JSON text into the literal and comma tokens, one token per nextToken call; the
 * constructor already reads the first one. token() and stringVal() describe the current token.
 * intValue parses stringVal, so it is valid only after an integer token. Braces, brackets and
 * colons are not recognised and raise JsonIOException.
 */
package cn.alletia.track.inner;

/**
 * JSON 词法：逐个读出字面量与逗号。token 码：2 整数，3 小数，4 字符串，6 true，7 false，8 null，16 逗号，20 结束。
 */
public class JsonScanner {

    public static final int LITERAL_INT = 2;
    public static final int LITERAL_FLOAT = 3;
    public static final int LITERAL_STRING = 4;
    public static final int TRUE = 6;
    public static final int FALSE = 7;
    public static final int NULL = 8;
    public static final int COMMA = 16;
    public static final int EOF = 20;

    private final String text;
    /**
     * Index of the next unread character.
     */
    private int pos;
    private int token;
    /**
     * Text of the last number or decoded string token; other tokens leave it unchanged.
     */
    private String stringVal;

    public JsonScanner(String text) {
        this.text = text;
        nextToken(0);
    }

    public int token() {
        return token;
    }

    public String stringVal() {
        return stringVal;
    }

    public int intValue() {
        // Throws NumberFormatException for a float token or for an integer outside int range.
        return Integer.parseInt(stringVal);
    }

    /** 读下一个 token；expect 只是调用方预期的提示，读到什么就是什么。 */
    public void nextToken(int expect) {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        if (pos >= text.length()) {
            token = EOF;
            return;
        }
        char c = text.charAt(pos);
        if (c == ',') {
            pos++;
            token = COMMA;
        } else if (c == '"') {
            readString();
        } else if (c == '-' || Character.isDigit(c)) {
            int start = pos++;
            // Consumes digits, dots, exponent letters and signs greedily, e.g. -12.5e3 is one
            // float token. A lone - gives the text -, which fails the integer pattern and is
            // labelled float.
            while (pos < text.length() && "0123456789.eE+-".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            stringVal = text.substring(start, pos);
            token = stringVal.matches("-?\\d+") ? LITERAL_INT : LITERAL_FLOAT;
        } else if (text.startsWith("true", pos)) {
            pos += 4;
            token = TRUE;
        } else if (text.startsWith("false", pos)) {
            pos += 5;
            token = FALSE;
        } else if (text.startsWith("null", pos)) {
            pos += 4;
            token = NULL;
        } else {
            throw new JsonIOException("unexpected char '" + c + "' at " + pos);
        }
    }

    private void readString() {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '"') {
                stringVal = sb.toString();
                token = LITERAL_STRING;
                return;
            }
            if (c == '\\' && pos < text.length()) {
                char e = text.charAt(pos++);
                if (e == 'u' && pos + 4 <= text.length()) {
                    sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                } else {
                    // The escapes n, t, r, b and f map to control characters; any other escaped
                    // character is kept as is, e.g. \/ gives /.
                    sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                }
            } else {
                sb.append(c);
            }
        }
        throw new JsonIOException("unterminated string");
    }
}
