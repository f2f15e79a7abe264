/*
 * Turns each event into a JSON object holding event, id, category, detail and the current time in
 * milliseconds. It writes that object as one info line to the log under its tag, and nothing here
 * stores or sends it elsewhere. Every entry point ends in the four-argument track.
 */
package com.zeus.core.impl.event;

import com.alibaba.fastjson.JSONObject;
import com.zeus.analytics.impl.ifc.entity.LoginEvent;
import com.zeus.log.api.LogUtils;

/**
 * Records the SDK's analytics events: each one is written to the event log as one JSON line with
 * its name, optional id, category and detail, and the time.
 */
public class EventTracker {

    private static final String TAG = "ZeusEventTracker";
    private static final EventTracker INSTANCE = new EventTracker();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Same as track(event): only the event name is filled.
     */
    public void trackEvent(String event) {
        track(event, null, null, null);
    }

    public void track(String event) {
        track(event, null, null, null);
    }

    public void track(String event, String id, String category, String detail) {
        JSONObject record = new JSONObject();
        // By default fastjson leaves out null values when serialising, so an event without an id
        // prints no id key.
        record.put("event", event);
        record.put("id", id);
        record.put("category", category);
        record.put("detail", detail);
        record.put("time", System.currentTimeMillis());
        LogUtils.i(TAG, record.toJSONString());
    }

    public void trackLoginEvent(LoginEvent event) {
        // The login event's user id goes into the id field.
        track(event.getEvent(), event.getUserId(), event.getCategory(), event.getDetail());
    }

    public void onAuthSuccess() {
        track("auth_success");
    }
}
