/*
 * Wraps the NGAdSdk full-screen video ad behind IFullScreenVideoAd, sending load results to an
 * OnAdLoadListener, show events to an IFullScreenVideoAdListener, and each step to
 * ZeusAdsAnalytics. load() checks the activity and the showing and loading flags, starts an
 * 8-second main-looper timer and requests an ad; mFullScreenVideoListener clears the loading state
 * and only its cached callback makes the ad ready. show() attaches
 * mFullScreenVideoAdInteractionListener, whose onAdShow clears readiness and whose onAdClose frees
 * the ad and schedules a fresh load(null). The mLoaded, mLoading and mShowing flags tie these
 * paths together, so show() displays nothing until a load has reached the cached callback.
 */
package com.zeus.ads.uc;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.alletia.nga.NGAdSdk;
import cn.alletia.nga.ad.NGAdBase;
import cn.alletia.nga.ad.NGFullScreenVideoAd;
import cn.alletia.nga.config.AdPlacement;

import com.zeus.ads.api.fullscreenvideo.IFullScreenVideoAd;
import com.zeus.ads.api.fullscreenvideo.IFullScreenVideoAdListener;
import com.zeus.ads.api.plugin.AdPlatform;
import com.zeus.ads.api.plugin.AdType;
import com.zeus.ads.api.plugin.OnAdLoadListener;
import com.zeus.ads.impl.analytics.api.ZeusAdsAnalytics;
import com.zeus.ads.impl.analytics.api.entity.AdsEventInfo;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.log.api.LogUtils;

import java.lang.ref.WeakReference;

/**
 * UC 全屏视频广告
 */
public class UCFullScreenVideoAd implements IFullScreenVideoAd {

    private static final String TAG = UCFullScreenVideoAd.class.getName();
    /**
     * Message code for the load timer. When it fires it only clears mLoading, so a request that
     * never calls back stops blocking new load() calls; the load listener is not told.
     */
    private static final int LOADING_TIMEOUT = 1;
    private Handler mHandler;
    private String mAppId;
    private String mPosId;
    private String mScene;
    /**
     * Held weakly, so this object does not keep the activity alive; once it is collected, load()
     * reports "activity is null".
     */
    private WeakReference<Activity> mReference;
    private NGFullScreenVideoAd mFullScreenVideoAd;
    private OnAdLoadListener mLoadListener;
    private IFullScreenVideoAdListener mListener;
    /**
     * Set only by onFullScreenVideoCached; cleared by onAdShow and destroy(), but not by
     * destroyAd().
     */
    private boolean mLoaded = false;
    /**
     * True from the request until the cached callback, an error or the timeout, and refuses
     * further load() calls meanwhile.
     */
    private boolean mLoading = false;
    /**
     * True between onAdShow and onAdClose; load() is refused while it is set.
     */
    private boolean mShowing = false;

    public UCFullScreenVideoAd(Activity activity, String appId, String posId) {
        this.mAppId = appId;
        this.mPosId = posId;
        this.mReference = new WeakReference<>(activity);
        // Bound to the main looper, so the timeout message is handled on the main thread whichever
        // thread builds this object.
        this.mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == LOADING_TIMEOUT) {
                    mLoading = false;
                }
            }
        };
    }


    @Override
    public void setAdListener(IFullScreenVideoAdListener listener) {
        this.mListener = listener;
    }

    @Override
    public void setAdScene(String scene) {
        this.mScene = scene;
    }

    @Override
    public boolean isReady() {
        // Both checks are needed because destroyAd() nulls the ad without clearing mLoaded.
        if (mFullScreenVideoAd != null && mLoaded) {
            LogUtils.d(TAG, "[uc fullscreen video ad isReady] true");
            return true;
        }
        return false;
    }

    @Override
    public void load(OnAdLoadListener listener) {
        // Stored before any check, so the newest caller replaces the previous listener, even for a
        // request still in flight; the automatic reload after close passes null here.
        this.mLoadListener = listener;
        if (mReference != null && mReference.get() != null) {
            // Checks run in order: showing, then loading, then ready. An ad that is already ready
            // gets onAdLoaded at once with no new request.
            if (mShowing) {
                LogUtils.w(TAG, "[uc fullscreen video ad is showing] ");
                if (listener != null) {
                    listener.onAdError(-1, "uc fullscreen video ad is showing");
                }
                return;
            }
            if (mLoading) {
                LogUtils.w(TAG, "[uc fullscreen video ad is loading] ");
                if (listener != null) {
                    listener.onAdError(-1, "uc fullscreen video ad is loading");
                }
                return;
            }
            if (!isReady()) {
                LogUtils.d(TAG, "[uc fullscreen video ad] posId=" + mPosId);
                mLoading = true;
                if (mHandler != null) {
                    // 8 * 1000 gives an 8000 ms delay before the timeout message clears mLoading.
                    mHandler.sendEmptyMessageDelayed(LOADING_TIMEOUT, 8 * 1000);
                }
                // orientation: 2 for landscape games, 1 otherwise
                AdPlacement adPlacement = new AdPlacement.Builder().setCodeId(this.mPosId).setOrientation(ZeusSDK.getInstance().isLandscapeGame() ? 2 : 1).build();
                // A new native loader is created from the current activity on every request.
                NGAdBase ngAdBase = NGAdSdk.getAdManager().createAdNative(mReference.get());
                LogUtils.d(TAG, "[uc fullscreen video ad onRequestAd] " + mPosId);
                AdsEventInfo requestAdEvent = new AdsEventInfo();
                requestAdEvent.eventName = "sdk_request_ad";
                requestAdEvent.scene = mScene;
                requestAdEvent.adType = AdType.FULLSCREEN_VIDEO;
                requestAdEvent.adPlat = AdPlatform.UC_AD;
                requestAdEvent.adPosId = mPosId;
                ZeusAdsAnalytics.adEvent(requestAdEvent);
                // Nothing is returned; the result arrives through mFullScreenVideoListener's
                // callbacks.
                ngAdBase.loadFullScreenVideoAd(adPlacement, mFullScreenVideoListener);
            } else if (listener != null) {
                listener.onAdLoaded();
            }
        } else {
            if (listener != null) {
                listener.onAdError(-1, "activity is null");
            }
        }
    }

    @Override
    public void show(Activity activity, String scene) {
        // The scene given here replaces the one from setAdScene, so later show, click and close
        // events carry it.
        this.mScene = scene;
        if (isReady()) {
            LogUtils.d(TAG, "[to show uc fullscreen video ad] ");

            AdsEventInfo callShowAdEvent = new AdsEventInfo();
            callShowAdEvent.eventName = "call_show_ad";
            callShowAdEvent.scene = mScene;
            callShowAdEvent.adType = AdType.FULLSCREEN_VIDEO;
            callShowAdEvent.adPlat = AdPlatform.UC_AD;
            callShowAdEvent.adPosId = mPosId;
            ZeusAdsAnalytics.adEvent(callShowAdEvent);

            // A null activity, or a mediation manager that is missing or not ready, shows nothing
            // and reports an error. "call_show_ad" has already been logged by then.
            if (mFullScreenVideoAd != null && activity != null && mFullScreenVideoAd.getMediationManager() != null
                    && mFullScreenVideoAd.getMediationManager().isReady()) {
                mFullScreenVideoAd.setFullScreenVideoAdInteractionListener(mFullScreenVideoAdInteractionListener);
                mFullScreenVideoAd.showFullScreenVideoAd(activity);
            } else if (mListener != null) {
                mListener.onAdError(-1, "uc fullscreen video ad can not show");
            }
        } else {
            if (mListener != null) {
                mListener.onAdError(-1, "uc fullscreen video ad is not ready,please load ad first!");
            }
        }
    }

    @Override
    public void destroy() {
        destroyAd();
        // Unlike destroyAd() alone, this also clears mLoaded, so isReady() stays false until the
        // next cached callback.
        this.mLoaded = false;
    }

    /**
     * Releases the mediation manager and drops the ad, but leaves every flag as it was.
     */
    public void destroyAd() {
        if (mFullScreenVideoAd != null && mFullScreenVideoAd.getMediationManager() != null) {
            mFullScreenVideoAd.getMediationManager().destroy();
        }
        this.mFullScreenVideoAd = null;
    }

    private NGAdBase.FullScreenVideoAdListener mFullScreenVideoListener = new NGAdBase.FullScreenVideoAdListener() {
        @Override
        public void onError(int code, String message) {
            LogUtils.e(TAG, "[uc fullscreen video ad onError] code=" + code + ", msg=" + message);
            mLoading = false;
            if (mHandler != null) {
                // Removing all messages cancels the pending timeout, so it cannot later clear
                // mLoading for a newer request.
                mHandler.removeCallbacksAndMessages(null);
            }
            if (mLoadListener != null) {
                // The SDK's code and message reach the load listener unchanged, before the failure
                // is logged to analytics.
                mLoadListener.onAdError(code, message);
            }

            AdsEventInfo errorEvent = new AdsEventInfo();
            errorEvent.eventName = "sdk_request_ad_failed";
            errorEvent.scene = mScene;
            errorEvent.adType = AdType.FULLSCREEN_VIDEO;
            errorEvent.adPlat = AdPlatform.UC_AD;
            errorEvent.adPosId = mPosId;
            errorEvent.msg = "code=" + code + ", msg=" + message;
            ZeusAdsAnalytics.adEvent(errorEvent);
        }

        @Override
        public void onFullScreenVideoAdLoad(NGFullScreenVideoAd fullScreenVideoAd) {
            LogUtils.d(TAG, "[uc fullscreen video ad onFullScreenVideoAdLoad] " + fullScreenVideoAd);
            // Leaves the request loading, the timeout pending and the ad not ready, so a load() in
            // between makes no second request. Readiness waits for onFullScreenVideoCached.
        }

        @Override
        public void onFullScreenVideoCached(NGFullScreenVideoAd fullScreenVideoAd) {
            LogUtils.d(TAG, "[uc fullscreen video ad onFullScreenVideoCached] " + fullScreenVideoAd);
            // Readiness waits for this callback, not onFullScreenVideoAdLoad. isReady() needs both
            // mLoaded and mFullScreenVideoAd, and both are set before onAdLoaded runs, so a show
            // from inside that callback succeeds.
            mLoading = false;
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
            mLoaded = true;
            mFullScreenVideoAd = fullScreenVideoAd;
            if (mLoadListener != null) {
                mLoadListener.onAdLoaded();
            }

            AdsEventInfo requestAdSuccess = new AdsEventInfo();
            requestAdSuccess.eventName = "sdk_request_ad_success";
            requestAdSuccess.scene = mScene;
            requestAdSuccess.adType = AdType.FULLSCREEN_VIDEO;
            requestAdSuccess.adPlat = AdPlatform.UC_AD;
            requestAdSuccess.adPosId = mPosId;
            ZeusAdsAnalytics.adEvent(requestAdSuccess);
        }
    };

    private NGFullScreenVideoAd.FullScreenVideoAdInteractionListener mFullScreenVideoAdInteractionListener =
            new NGFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                @Override
                public void onAdShow() {
                    LogUtils.d(TAG, "[uc fullscreen video ad onAdShow] ");
                    // Clearing mLoaded here means the displayed ad cannot be shown again, and
                    // isReady() reports false while it plays.
                    mShowing = true;
                    mLoaded = false;
                    if (mListener != null) {
                        mListener.onAdShow(AdPlatform.UC_AD, mScene);
                        // Play start is reported together with the show, as no separate play-start
                        // callback is handled.
                        mListener.onVideoPlayStart();
                    }
                    AdsEventInfo showEvent = new AdsEventInfo();
                    showEvent.eventName = "show_ad";
                    showEvent.scene = mScene;
                    showEvent.adType = AdType.FULLSCREEN_VIDEO;
                    showEvent.adPlat = AdPlatform.UC_AD;
                    showEvent.adPosId = mPosId;
                    ZeusAdsAnalytics.adEvent(showEvent);
                }

                @Override
                public void onAdVideoBarClick() {
                    LogUtils.d(TAG, "[uc fullscreen video ad onAdVideoBarClick] ");
                    if (mListener != null) {
                        // Only bar clicks are reported as clicks.
                        mListener.onAdClick(AdPlatform.UC_AD, mScene);
                    }
                    AdsEventInfo clickEvent = new AdsEventInfo();
                    clickEvent.eventName = "click_ad";
                    clickEvent.scene = mScene;
                    clickEvent.adType = AdType.FULLSCREEN_VIDEO;
                    clickEvent.adPlat = AdPlatform.UC_AD;
                    clickEvent.adPosId = mPosId;
                    ZeusAdsAnalytics.adEvent(clickEvent);
                }

                @Override
                public void onAdClose() {
                    LogUtils.d(TAG, "[uc fullscreen video ad onAdClose] ");
                    if (mListener != null) {
                        mListener.onAdClose(AdPlatform.UC_AD, mScene);
                    }
                    // mShowing must be cleared before the reload below, or that load() would be
                    // refused as "is showing".
                    mShowing = false;
                    destroyAd();
                    // The reload is posted through runOnMainThread with a delay argument of 1000.
                    // Because it passes null, mLoadListener becomes null, and its result shows
                    // only through isReady().
                    ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            load(null);
                        }
                    }, 1000);
                }

                @Override
                public void onVideoComplete() {
                    LogUtils.d(TAG, "[uc fullscreen video ad onVideoComplete] ");
                    if (mListener != null) {
                        // Play finish is signalled only when the video completes.
                        mListener.onVideoPlayFinish();
                    }
                }

                @Override
                public void onSkippedVideo() {
                    // A skipped video is logged but reported to no listener, so the caller sees
                    // only the later onAdClose.
                    LogUtils.d(TAG, "[uc fullscreen video ad onSkippedVideo] ");
                }
            };
}
