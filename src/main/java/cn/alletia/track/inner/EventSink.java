/*
 * Receives one EventBuilder per call and returns nothing, so a sink cannot refuse delivery.
 */
package cn.alletia.track.inner;

/** 分发后的事件出口。 */
public interface EventSink {
    void onEvent(EventBuilder event);
}
