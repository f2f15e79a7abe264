/*
 * Ad kinds; ZeusAdsAnalytics reports one as an event's category.
 */
package com.zeus.ads.api.plugin;

/**
 * 广告类型。
 */
public enum AdType {
    INTERSTITIAL,
    FULLSCREEN_VIDEO
}
