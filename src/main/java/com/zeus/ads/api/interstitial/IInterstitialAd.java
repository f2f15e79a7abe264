/*
 * Interstitial contract: listener and scene setup, load, isReady, show with a reward flag, and
 * destroy; the flag is what sets it apart.
 */
package com.zeus.ads.api.interstitial;

import android.app.Activity;

import com.zeus.ads.api.plugin.OnAdLoadListener;

/**
 * 插屏广告：加载、就绪查询、展示（可选点击得奖励）与释放。
 */
public interface IInterstitialAd {

    void setAdListener(IInterstitialAdListener listener);

    void setAdScene(String scene);

    boolean isReady();

    void load(OnAdLoadListener listener);

    void show(Activity activity, String scene, boolean isReward);

    void destroy();
}
