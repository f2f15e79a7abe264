/*
 * Writes JSON text to a Writer, turning each IOException into JsonIOException, and keeps a bit set
 * of JsonElement features.
 */
package cn.alletia.track.inner;

import java.io.IOException;
import java.io.Writer;

/** JSON 文本输出：写出失败抛 {@link JsonIOException}。 */
public class JsonWriter {

    public final Writer out;
    /**
     * Bitmask of enabled JsonElement features, starting at zero.
     */
    public int features;

    public JsonWriter(Writer out) {
        this.out = out;
    }

    public void write(String text) {
        try {
            out.write(text);
        } catch (IOException e) {
            throw new JsonIOException(e.toString());
        }
    }

    public void write(char c) {
        write(String.valueOf(c));
    }

    public void writeNull() {
        write("null");
    }

    /** 打开或关闭一个写出特性。 */
    public void writeElement(JsonElement element, boolean state) {
        // Setting or clearing one feature leaves the other bits untouched, e.g. turning on bit 1
        // in 0 gives 1, and clearing it gives 0 again.
        if (state) {
            features |= element.bit;
        } else {
            features &= ~element.bit;
        }
    }

    public void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            throw new JsonIOException(e.toString());
        }
    }

    public void close() {
        try {
            out.close();
        } catch (IOException e) {
            throw new JsonIOException(e.toString());
        }
    }
}
