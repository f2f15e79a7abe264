// Stand-in for the UT developer event builder.
package cn.alletia.track.inner;

public class UtDeveloperEventBuilder extends EventBuilders.TrackingEvent {
    public UtDeveloperEventBuilder(String page, String arg1) {
        super(page, "developer", arg1);
    }
}
