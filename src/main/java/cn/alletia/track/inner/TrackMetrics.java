/*
 * Builds listeners that log a channel's dispatch time for one page or one event, and hands a
 * timing to a listener that may be null.
 */
package cn.alletia.track.inner;

/**
 * 分发耗时度量：每个通道一次分发的耗时（微秒）交给监听器，默认监听器记一条 debug 日志。
 */
public class TrackMetrics {

    public static final String TAG = "TrackMetrics";

    public interface TimingListener {
        void onTiming(ChannelType channel, long wallMs, long micros);
    }

    public static TimingListener forPage(final String pageName) {
        return (channel, wallMs, micros) ->
                LogUtil.debug(TAG, "page " + pageName + " on " + channel + " took " + micros + "us at " + wallMs);
    }

    public static TimingListener forEvent(final EventBuilder event) {
        // A null event logs its action id as "null" rather than failing.
        return (channel, wallMs, micros) -> LogUtil.debug(TAG, "event "
                + (event == null ? null : event.getProperties().get("action_id")) + " on " + channel
                + " took " + micros + "us at " + wallMs);
    }

    public static void report(TimingListener listener, ChannelType channel, long wallMs, long micros) {
        // Passing a null listener turns reporting off.
        if (listener != null) {
            listener.onTiming(channel, wallMs, micros);
        }
    }
}
