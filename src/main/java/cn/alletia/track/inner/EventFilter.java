package cn.alletia.track.inner;

/** 事件过滤：返回 false 的事件不分发。 */
public interface EventFilter {
    boolean accept(EventBuilder event);
}
