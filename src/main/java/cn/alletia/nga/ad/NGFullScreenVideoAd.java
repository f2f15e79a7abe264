package cn.alletia.nga.ad;

import android.app.Activity;

/**
 * 已加载的全屏视频广告。
 */
public interface NGFullScreenVideoAd {

    void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener);

    /** 聚合管理器：可否展示、释放；可能为 null。 */
    MediationManager getMediationManager();

    void showFullScreenVideoAd(Activity activity);

    /**
     * Callers must null-check getMediationManager before calling isReady or destroy.
     */
    interface MediationManager {
        boolean isReady();

        void destroy();
    }

    /** 展示期间的互动回调。 */
    interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }
}
