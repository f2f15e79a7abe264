// Stand-in for the UT click event builder.
package cn.alletia.track.inner;

public class UtCtrlEventBuilder extends EventBuilders.TrackingEvent {
    public UtCtrlEventBuilder(String page, String control) {
        super(page, "ctrl", control);
    }
}
