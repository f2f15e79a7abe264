package cn.alletia.nga.ad;

import cn.alletia.nga.config.AdPlacement;

/**
 * 广告加载器：按广告位加载广告，结果经监听回调。
 */
public interface NGAdBase {

    void loadFullScreenVideoAd(AdPlacement placement, FullScreenVideoAdListener listener);

    /**
     * 全屏视频广告加载回调：先 onFullScreenVideoAdLoad，素材缓存完成后 onFullScreenVideoCached；失败时 onError。
     */
    interface FullScreenVideoAdListener {
        /**
         * Reports a failed load; no ad object comes with it.
         */
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(NGFullScreenVideoAd ad);

        void onFullScreenVideoCached(NGFullScreenVideoAd ad);
    }
}
