/*
 * Callbacks for one showing: show, click and close carry platform and scene, play start and finish
 * carry nothing.
 */
package com.zeus.ads.api.fullscreenvideo;

import com.zeus.ads.api.plugin.AdPlatform;

/**
 * 全屏视频广告展示与播放回调。
 */
public interface IFullScreenVideoAdListener {

    void onAdError(int code, String msg);

    void onAdShow(AdPlatform platform, String scene);

    void onVideoPlayStart();

    void onAdClick(AdPlatform platform, String scene);

    void onAdClose(AdPlatform platform, String scene);

    void onVideoPlayFinish();
}
