/*
 * Ad platforms; a single constant, for UC.
 */
package com.zeus.ads.api.plugin;

/**
 * 广告平台。
 */
public enum AdPlatform {
    UC_AD
}
