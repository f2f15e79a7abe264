/*
 * Turns an AdsEventInfo into one tracker call; stateless, with no instances.
 */
package com.zeus.ads.impl.analytics.api;

import com.alibaba.fastjson.JSONObject;
import com.zeus.ads.impl.analytics.api.entity.AdsEventInfo;
import com.zeus.core.impl.event.EventTracker;

/**
 * Reports ad events through the SDK's event tracker: the event name, the ad position as id, the
 * ad type as category, and scene, platform, reward flag and message as the JSON detail.
 */
public final class ZeusAdsAnalytics {

    private ZeusAdsAnalytics() {
    }

    public static void adEvent(AdsEventInfo info) {
        // An ordered JSONObject, so the detail keeps insertion order: scene, adPlat, isReward,
        // msg.
        JSONObject detail = new JSONObject(true);
        detail.put("scene", info.scene);
        detail.put("adPlat", info.adPlat);
        detail.put("isReward", info.isReward);
        detail.put("msg", info.msg);
        // String.valueOf turns a null ad type into the category "null" rather than failing.
        EventTracker.getInstance().track(info.eventName, info.adPosId, String.valueOf(info.adType),
                detail.toJSONString());
    }
}
