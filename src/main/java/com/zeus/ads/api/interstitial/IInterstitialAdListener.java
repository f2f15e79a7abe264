/*
 * Show-time callbacks: show, click and close name the platform and scene, reward outcomes carry no
 * data, and errors carry a code and message.
 */
package com.zeus.ads.api.interstitial;

import com.zeus.ads.api.plugin.AdPlatform;

/**
 * 插屏广告展示回调；奖励展示在关闭后以 onAdReward 或 onAdRewardFailed 结束。
 */
public interface IInterstitialAdListener {

    void onAdError(int code, String msg);

    void onAdShow(AdPlatform platform, String scene);

    void onAdClick(AdPlatform platform, String scene);

    void onAdClose(AdPlatform platform, String scene);

    void onAdReward();

    void onAdRewardFailed();
}
