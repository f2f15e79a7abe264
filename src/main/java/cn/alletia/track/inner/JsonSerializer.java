/*
 * Writes one scalar value as JSON text to a JsonWriter: null, booleans through BooleanCodec,
 * numbers via toString, and everything else as an escaped quoted string.
 */
package cn.alletia.track.inner;

import java.io.IOException;

/** 写出单个值：null、布尔（经 {@link BooleanCodec}）、数字与字符串。 */
public class JsonSerializer {

    public final JsonWriter writer;

    public JsonSerializer(JsonWriter writer) {
        this.writer = writer;
    }

    public void writeValue(Object value) {
        if (value == null) {
            writer.writeNull();
        } else if (value instanceof Boolean) {
            try {
                BooleanCodec.INSTANCE.serialize(this, value, null, Boolean.class);
            } catch (IOException e) {
                // The codec's checked IOException is rethrown as the same unchecked type
                // JsonWriter uses.
                throw new JsonIOException(e.toString());
            }
        } else if (value instanceof Number) {
            // Numbers are written by toString without quotes, e.g. 12.5 gives 12.5.
            writer.write(value.toString());
        } else {
            writeString(value.toString());
        }
    }

    public void writeString(String text) {
        if (text == null) {
            writer.writeNull();
            return;
        }
        StringBuilder sb = new StringBuilder(text.length() + 2).append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        writer.write(sb.append('"').toString());
    }
}
