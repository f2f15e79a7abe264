// Stand-in for the UT engine plug-in that stamps a primary key on events that lack one.
package cn.alletia.track.inner;

import java.util.Map;
import java.util.UUID;

public class KeyFallbackPlugin {

    public static final String KEY = "unique_log_id";

    public void stamp(Map<String, String> event) {
        if (!event.containsKey(KEY)) {
            event.put(KEY, UUID.randomUUID().toString());
        }
    }
}
