/*
 * Routes local broadcasts sent by VideoAdHelper to the VideoPlayCallback registered under the
 * broadcast's video id. addCallback and removeCallback fill the map. onReceive accepts only the
 * shared action with a non-empty event type and id, then picks the callback method by event type.
 * Events with an unknown type or no registered callback are dropped.
 */
package com.zeus.ads.api.f;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;

public class VideoCallbackReceiver extends BroadcastReceiver {
    /**
     * One callback per video id; putting an existing id replaces its callback. Entries stay until
     * removeCallback, even after close or finish events.
     */
    private HashMap<String, VideoPlayCallback> callbacks = new HashMap<>();

    public void removeCallback(String videoId) {
        if (this.callbacks != null) {
            this.callbacks.remove(videoId);
        }
    }

    public void addCallback(String videoId, VideoPlayCallback videoPlayCallback) {
        if (this.callbacks != null) {
            this.callbacks.put(videoId, videoPlayCallback);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String eventType = intent.getStringExtra("event_type");
        String videoId = intent.getStringExtra("zeus_ads_video_id");
        // All three checks must pass; a missing extra skips the broadcast entirely.
        if ("zeus_ads_video_callback_action".equals(action) && !TextUtils.isEmpty(eventType) && !TextUtils.isEmpty(videoId)) {
            if ("video_play_start".equals(eventType)) {
                if (callbacks != null) {
                    VideoPlayCallback videoPlayCallback = callbacks.get(videoId);
                    if (videoPlayCallback != null) {
                        videoPlayCallback.onPlayStart();
                    }
                }
            } else if ("video_click".equals(eventType)) {
                if (callbacks != null) {
                    VideoPlayCallback videoPlayCallback = callbacks.get(videoId);
                    if (videoPlayCallback != null) {
                        videoPlayCallback.onClick();
                    }
                }
            } else if ("video_close".equals(eventType)) {
                if (callbacks != null) {
                    VideoPlayCallback videoPlayCallback = callbacks.get(videoId);
                    if (videoPlayCallback != null) {
                        videoPlayCallback.onClose();
                    }
                }
            } else if ("video_play_finish".equals(eventType)) {
                if (callbacks != null) {
                    VideoPlayCallback videoPlayCallback = callbacks.get(videoId);
                    if (videoPlayCallback != null) {
                        videoPlayCallback.onPlayFinish();
                    }
                }
            } else if ("video_play_error".equals(eventType)) {
                // A missing code becomes -1 and a missing message becomes null before reaching
                // onPlayError.
                int code = intent.getIntExtra("extra_code", -1);
                String msg = intent.getStringExtra("extra_msg");
                if (callbacks != null) {
                    VideoPlayCallback videoPlayCallback = callbacks.get(videoId);
                    if (videoPlayCallback != null) {
                        videoPlayCallback.onPlayError(code, msg);
                    }
                }
            }
        }
    }
}
