/*
 * Mutable public-field holder filled by callers and read by ZeusAdsAnalytics.adEvent; isReward
 * defaults to false.
 */
package com.zeus.ads.impl.analytics.api.entity;

import com.zeus.ads.api.plugin.AdPlatform;
import com.zeus.ads.api.plugin.AdType;

/**
 * 一条广告事件：事件名、场景、广告位、平台、类型、是否奖励展示与附加信息。
 */
public class AdsEventInfo {
    public String eventName;
    public String scene;
    public String adPosId;
    public String msg;
    public AdType adType;
    public AdPlatform adPlat;
    public boolean isReward;
}
