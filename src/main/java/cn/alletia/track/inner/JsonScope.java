/*
 * One level of nested output in a linked stack, holding its parent and a mutable state code.
 */
package cn.alletia.track.inner;

/** 流式写出的一层容器及其状态（1001-1005，见 {@link JsonStreamWriter}）。 */
public class JsonScope {
    public final JsonScope parent;
    public int state;

    public JsonScope(JsonScope parent, int state) {
        this.parent = parent;
        this.state = state;
    }
}
