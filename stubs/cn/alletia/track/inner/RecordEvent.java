// Stand-in for the UT record-event type: a() gives the event's arguments.
package cn.alletia.track.inner;

import java.util.Map;

public interface RecordEvent {
    Map<String, String> a();
}
