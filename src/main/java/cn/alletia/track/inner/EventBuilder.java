package cn.alletia.track.inner;

import java.util.HashMap;
import java.util.Map;

/**
 * 埋点事件：属性表（page_name、action_id、event_type 及业务参数），构造时注入事件级主键 unique_log_id 与时序基准
 * local_time_millis。
 */
public class EventBuilder implements RecordEvent {

    protected final Map<String, String> properties = new HashMap<String, String>();

    public EventBuilder() {
        UserTrackRouter router = UserTrackRouter.getInstance();
        // Without a router no unique_log_id is added, but the timestamp always is.
        if (router != null) {
            properties.put("unique_log_id", router.newUniqueLogId());
        }
        properties.put("local_time_millis", String.valueOf(System.currentTimeMillis()));
    }

    @Override
    public Map<String, String> getProperties() {
        // Returns the live map, so callers' changes go straight into the event.
        return properties;
    }

    public void setCategory(String category) {
        properties.put("category", category);
    }
}
