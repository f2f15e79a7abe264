/*
 * Full-screen video ad contract: set listener and scene, load, check isReady, show on an activity
 * for a scene, then destroy.
 */
package com.zeus.ads.api.fullscreenvideo;

import android.app.Activity;

import com.zeus.ads.api.plugin.OnAdLoadListener;

/**
 * 全屏视频广告：加载、就绪查询、展示与释放。
 */
public interface IFullScreenVideoAd {

    void setAdListener(IFullScreenVideoAdListener listener);

    void setAdScene(String scene);

    boolean isReady();

    void load(OnAdLoadListener listener);

    void show(Activity activity, String scene);

    void destroy();
}
