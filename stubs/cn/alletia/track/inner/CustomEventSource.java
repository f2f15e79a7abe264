// Stand-in for the UT custom-event type: getEventId() gives its event id.
package cn.alletia.track.inner;

public interface CustomEventSource extends RecordEvent {
    String getEventId();
}
