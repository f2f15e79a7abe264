// Stand-in for the UT event builders: each builds the field map the tracker sends.
package cn.alletia.track.inner;

import java.util.HashMap;
import java.util.Map;

public class EventBuilders {

    public abstract static class TrackingEvent {
        protected final Map<String, String> fields = new HashMap<String, String>();

        protected TrackingEvent(String page, String eventId, String arg1) {
            fields.put("page", page);
            fields.put("event_id", eventId);
            fields.put("arg1", arg1);
        }

        public void setProperties(Map<String, String> args) {
            if (args != null) {
                fields.putAll(args);
            }
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    public static class UtOtherEventBuilder extends TrackingEvent {
        public UtOtherEventBuilder(String arg1) {
            super(null, "other", arg1);
        }

        public void setPageName(String page) {
            fields.put("page", page);
        }
    }
}
