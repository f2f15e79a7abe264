package com.zeus.ads.api.f;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Dispatches broadcasts from VideoAdHelper to the callback registered under the broadcast's video
 * id. Only one callback is kept per id, and a later add replaces the earlier one.
 */
public class VideoCallbackReceiver extends BroadcastReceiver {
    private HashMap<String, VideoPlayCallback> callbacks = new HashMap<>();

    public void removeCallback(String str) {
        if (this.callbacks != null) {
            this.callbacks.remove(str);
        }
    }

    public void addCallback(String str, VideoPlayCallback videoPlayCallback) {
        if (this.callbacks != null) {
            this.callbacks.put(str, videoPlayCallback);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String stringExtra = intent.getStringExtra("event_type");
        String stringExtra2 = intent.getStringExtra("zeus_ads_video_id");
        // Broadcasts missing the event type or id are ignored, as are unknown event types and ids
        // with no registered callback.
        if ("zeus_ads_video_callback_action".equals(action) && !TextUtils.isEmpty(stringExtra) && !TextUtils.isEmpty(stringExtra2)) {
            if ("video_play_start".equals(stringExtra)) {
                if (callbacks != null) {
                    VideoPlayCallback videoPlayCallback = callbacks.get(stringExtra2);
                    if (videoPlayCallback != null) {
                        videoPlayCallback.onPlayStart();
                    }
                }
            } else if ("video_click".equals(stringExtra)) {
                if (callbacks != null) {
                    VideoPlayCallback videoPlayCallback2 = callbacks.get(stringExtra2);
                    if (videoPlayCallback2 != null) {
                        videoPlayCallback2.onClick();
                    }
                }
            } else if ("video_close".equals(stringExtra)) {
                if (callbacks != null) {
                    VideoPlayCallback videoPlayCallback3 = callbacks.get(stringExtra2);
                    if (videoPlayCallback3 != null) {
                        videoPlayCallback3.onClose();
                    }
                }
            } else if ("video_play_finish".equals(stringExtra)) {
                if (callbacks != null) {
                    VideoPlayCallback videoPlayCallback4 = callbacks.get(stringExtra2);
                    if (videoPlayCallback4 != null) {
                        videoPlayCallback4.onPlayFinish();
                    }
                }
            } else if ("video_play_error".equals(stringExtra)) {
                // The code defaults to -1 when the extra is absent, and the message may be null.
                int intExtra = intent.getIntExtra("extra_code", -1);
                String stringExtra3 = intent.getStringExtra("extra_msg");
                if (callbacks != null) {
                    VideoPlayCallback videoPlayCallback5 = callbacks.get(stringExtra2);
                    if (videoPlayCallback5 != null) {
                        videoPlayCallback5.onPlayError(intExtra, stringExtra3);
                    }
                }
            }
        }
    }
}
