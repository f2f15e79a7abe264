// Stand-in for the UT custom event builder (event id given by the caller).
package cn.alletia.track.inner;

public class UtCustomEventBuilder extends EventBuilders.TrackingEvent {
    public UtCustomEventBuilder(String eventId, String page, String arg1) {
        super(page, eventId, arg1);
    }
}
