package cn.alletia.track.inner;

import java.nio.charset.StandardCharsets;

/**
 * Pass-through: returns the text's bytes unchanged and decodes nothing.
 */
public class CodecUtils {

    public static byte[] decode(String text) throws EncodeException {
        if (text == null) {
            throw new EncodeException("null input");
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
