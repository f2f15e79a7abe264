// Stand-in for the UT record-event type: getProperties() gives the event's arguments.
package cn.alletia.track.inner;

import java.util.Map;

public interface RecordEvent {
    Map<String, String> getProperties();
}
