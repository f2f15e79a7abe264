/*
 * Load outcome: loaded, or an error with a code and message.
 */
package com.zeus.ads.api.plugin;

/**
 * 广告加载结果。
 */
public interface OnAdLoadListener {

    void onAdLoaded();

    void onAdError(int code, String msg);
}
