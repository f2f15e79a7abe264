/*
 * Streams JSON tokens straight to a Writer, keeping a linked stack of JsonScope nodes whose state
 * decides which separator comes before the next token. Object names and values both go through
 * writeString or writeValue. In an object, state 1001 or 1003 means the next string is a name, and
 * state 1002 means a ':' and then a value come next. For example, beginObject, writeString("a"),
 * writeValue(1), writeString("b"), writeValue(2), endObject moves through
 * 1001→1002→1003→1002→1003. The separators come out as '{', ':', ',', ':', '}'.
 */
package cn.alletia.track.inner;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;

/**
 * 直接将json写到{@linkplain Writer}中，避免中间构建json对象了，直接进行json文本写出到Writer中
 */
public class JsonStreamWriter implements Closeable, Flushable {
    public JsonWriter out;
    public JsonSerializer valueWriter;
    // 状态：1001 对象开始，1002 属性名之后，1003 属性值之后，1004 数组开始，1005 数组元素之后
    public JsonScope scope;

    public JsonStreamWriter(Writer writer) {

        out = new JsonWriter(writer);
        valueWriter = new JsonSerializer(out);
    }

    /**
     * A nested container that opens a value gets its ':' or ',' from beforeName; the new scope's
     * parent is the current one.
     */
    public void beginObject() {
        if (scope != null) {
            beforeName();
        }
        this.scope = new JsonScope(this.scope, 1001);
        out.write('{');
    }

    public void endObject() {
        out.write('}');
        popScope();
    }

    /**
     * Writes directly to out, so no separator is added and the scope state is not advanced.
     */
    public void writeElement(JsonElement element, boolean state) {
        out.writeElement(element, state);
    }

    public void beginArray() {
        if (scope != null) {
            beforeName();
        }
        this.scope = new JsonScope(this.scope, 1004);
        out.write('[');
    }

    public void writeStringValue(String value) {
        writeString(value);
    }

    public void writeValue(Object value) {
        beforeValue();
        valueWriter.writeValue(value);
        afterValue();
    }

    public void writeAny(Object value) {
        writeValue(value);
    }

    public void writeString(String str) {
        beforeValue();
        valueWriter.writeString(str);
        afterValue();
    }

    public final void beforeName() {
        // State 1003, or any unknown state, throws JsonIOException, because a container cannot
        // open where an object name is expected.
        switch (scope.state) {
            case 1001:
            case 1004:
                break;
            case 1002:
                out.write(':');
                break;
            case 1005:
                out.write(',');
                break;
            default:
                throw new JsonIOException("illegal state : " + scope.state);
        }
    }

    public final void beforeValue() {
        if (scope == null) {
            return;
        }
        switch (scope.state) {
            // Array elements start in 1004 and stay in 1005 after the first element, so every
            // later element is preceded by ','.
            case 1002:
                out.write(':');
                break;
            case 1003:
            case 1005:
                out.write(',');
                break;
            default:
                return;
        }
    }

    public final void afterValue() {
        if (this.scope == null) {
            return;
        }
        int newState = 0;
        switch (scope.state) {
            case 1001:
            case 1003:
                newState = 1002;
                break;
            case 1002:
                newState = 1003;
                break;
            case 1004:
                newState = 1005;
                break;
            default:
                newState = -1;
        }
        if (newState != -1) {
            this.scope.state = newState;
        }
        return;
    }

    @Override
    public void close() throws IOException {
        this.out.close();
    }

    public void endArray() {
        out.write(']');
        popScope();
    }

    public final void popScope() {
        // When the closed container ends, its parent advances as if one token had been written. An
        // object value moves the parent from 1002 to 1003, and an array element moves it from 1004
        // to 1005.
        scope = scope.parent;
        if (scope == null) {
            return;
        }
        int newState = 0;
        switch (scope.state) {
            case 1001:
                newState = 1002;
                break;
            case 1002:
                newState = 1003;
                break;
            case 1004:
                newState = 1005;
                break;
            default:
                newState = -1;
        }
        if (newState != -1) {
            scope.state = newState;
        }
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }
}
