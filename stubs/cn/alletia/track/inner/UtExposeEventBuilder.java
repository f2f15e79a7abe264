// Stand-in for the UT exposure event builder.
package cn.alletia.track.inner;

import java.util.Map;

public class UtExposeEventBuilder extends EventBuilders.TrackingEvent {
    public UtExposeEventBuilder(String page, int eventId, String arg1, String arg2, String arg3, Map<String, String> args) {
        super(page, String.valueOf(eventId), arg1);
        fields.put("arg2", arg2);
        fields.put("arg3", arg3);
        setProperties(args);
    }
}
