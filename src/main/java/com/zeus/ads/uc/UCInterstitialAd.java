/*
 * Wraps one NGAdSdk full-screen video ad as an interstitial behind IInterstitialAd, tracking its
 * life in the flags mLoading, mLoaded, mShowing and mOnReward. load() requests an ad and arms an
 * 8-second main-thread watchdog, and the load callbacks clear that watchdog and mark the ad ready.
 * show() hands the cached ad an interaction listener, whose callbacks report show, click and close
 * to the caller and to ZeusAdsAnalytics. A close frees the ad, reports reward or reward failure
 * after 500 ms and starts a fresh load after 1000 ms, so the caller normally only calls load once
 * and then show.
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

import com.zeus.ads.api.interstitial.IInterstitialAd;
import com.zeus.ads.api.interstitial.IInterstitialAdListener;
import com.zeus.ads.api.plugin.AdPlatform;
import com.zeus.ads.api.plugin.AdType;
import com.zeus.ads.api.plugin.OnAdLoadListener;
import com.zeus.ads.impl.analytics.api.ZeusAdsAnalytics;
import com.zeus.ads.impl.analytics.api.entity.AdsEventInfo;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.storage.ZeusStorageManager;
import com.zeus.core.impl.utils.ToastUtils;
import com.zeus.log.api.LogUtils;

import java.lang.ref.WeakReference;

public class UCInterstitialAd implements IInterstitialAd {
    private static final String TAG = UCInterstitialAd.class.getName();
    /**
     * The only message code the watchdog handler reacts to; it clears the loading flag and nothing
     * else.
     */
    private static final int LOADING_TIMEOUT = 1;
    /**
     * Set only by the cached callback, and cleared when the ad is shown or destroyed, so it marks
     * an ad that can still be played.
     */
    private boolean mLoaded = false;
    private boolean mLoading = false;
    /**
     * Becomes true only on a video bar click during a show; onAdClose turns it into the reward
     * verdict.
     */
    private boolean mOnReward = false;
    /**
     * Weak, so a finished activity can be collected; load() then fails with "activity is null".
     */
    private WeakReference<Activity> mReference;
    private String mPosId;
    /**
     * Overwritten on every load() call, including the automatic reload after close, which passes
     * null and so reports its result to nobody.
     */
    private OnAdLoadListener mLoadListener;
    private IInterstitialAdListener mListener;
    private boolean mIsReward;
    private String mScene;
    private String mAppId;
    private NGFullScreenVideoAd mFullScreenVideoAd;
    private Handler mHandler;

    public UCInterstitialAd(Activity act,
                            String appId,
                            String posId) {
        this.mAppId = appId;
        this.mPosId = posId;
        this.mReference = new WeakReference<>(act);
        // Bound to the main looper, so the timeout runs on the UI thread whichever thread called
        // load().
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case LOADING_TIMEOUT:
                        mLoading = false;
                        break;
                }
            }
        };
    }

    @Override
    public void setAdListener(IInterstitialAdListener listener) {
        this.mListener = listener;
    }

    @Override
    public void setAdScene(String scene) {
        this.mScene = scene;
    }

    @Override
    public boolean isReady() {
        // Both conditions are needed: mLoaded is cleared on show while the ad object stays until
        // close, and destroyAd nulls the ad without touching mLoaded.
        final boolean ret = mFullScreenVideoAd != null && mLoaded;
        if (ret) {
            LogUtils.d(TAG, "[uc interstitial ad isReady] " + ret);
        }
        return ret;
    }

    @Override
    public void load(OnAdLoadListener listener) {
        this.mLoadListener = listener;
        if (mReference != null && mReference.get() != null) {
            // Checked before the loading flag, so a load during playback is refused even if no
            // request is pending.
            if (mShowing) {
                LogUtils.w(TAG, "[uc interstitial ad is showing] ");
                if (mLoadListener != null) {
                    mLoadListener.onAdError(-1, "uc interstitial ad is showing");
                }
                return;
            }
            if (mLoading) {
                LogUtils.w(TAG, "[uc interstitial ad is loading] ");
                if (mLoadListener != null) {
                    mLoadListener.onAdError(-1, "uc interstitial ad is loading");
                }
                return;
            }
            // An already cached ad is reported as loaded at once, without a second request.
            if (!isReady()) {
                LogUtils.d(TAG, "[uc interstitial ad] posId=" + mPosId);
                mLoading = true;
                if (mHandler != null) {
                    // Watchdog: if no load callback arrives within 8000 ms, loading is cleared so
                    // a later load() can retry. A late cached callback still marks the ad ready.
                    mHandler.sendEmptyMessageDelayed(LOADING_TIMEOUT, 8 * 1000);
                }
                // orientation: 2 for landscape games, 1 otherwise
                AdPlacement placement = new AdPlacement.Builder()
                        .setCodeId(mPosId)
                        .setOrientation(ZeusSDK.getInstance().isLandscapeGame() ? 2 : 1)
                        .build();
                // A new native loader is created for each request from the current activity.
                NGAdBase ngAdBase = NGAdSdk.getAdManager().createAdNative(mReference.get());
                LogUtils.d(TAG, "[uc interstitial ad onRequestAd] " + mPosId);
                AdsEventInfo ad = new AdsEventInfo();
                ad.eventName = "sdk_request_ad";
                ad.scene = mScene;
                ad.adType = AdType.INTERSTITIAL;
                ad.adPlat = AdPlatform.UC_AD;
                ad.adPosId = mPosId;
                ZeusAdsAnalytics.adEvent(ad);
                // The result arrives later in mFullScreenVideoListener, which alone ends the
                // loading state apart from the watchdog.
                ngAdBase.loadFullScreenVideoAd(placement, mFullScreenVideoListener);
            } else {
                // Uses the parameter, which at this point is the same object as mLoadListener.
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        } else {
            if (mLoadListener != null) {
                mLoadListener.onAdError(-1, "activity is null");
            }
        }
    }

    /**
     * Shown as a toast at show time for reward shows when the stored "adguide" flag is set, since
     * the reward depends on a click.
     */
    private static final String INTERSTITIAL_GUIDE_HINT = "点击广告才能获得奖励！";

    @Override
    public void show(final Activity act,
                     final String scene,
                     final boolean isReward) {
        // 记录场景id
        mScene = scene;
        mIsReward = isReward;
        // The scene and reward mode are stored before this check, so even a failed show overwrites
        // the values used by later callbacks.
        if (isReady()) {
            mOnReward = false;
            LogUtils.d(TAG, "[to show uc interstitial ad] ");
            AdsEventInfo ad = new AdsEventInfo();
            ad.eventName = "call_show_ad";
            ad.scene = mScene;
            ad.adType = AdType.INTERSTITIAL;
            ad.adPlat = AdPlatform.UC_AD;
            ad.adPosId = mPosId;
            ZeusAdsAnalytics.adEvent(ad);
            // A null activity, or a mediation manager that is missing or not ready, shows nothing
            // and reports an error.
            if (mFullScreenVideoAd != null && act != null
                    && mFullScreenVideoAd.getMediationManager() != null
                    && mFullScreenVideoAd.getMediationManager().isReady()) {
                mOnReward = false;
                // The listener is attached just before playing, so every show reports through the
                // same interaction listener.
                mFullScreenVideoAd.setFullScreenVideoAdInteractionListener(mFullScreenVideoAdInteractionListener);
                mFullScreenVideoAd.showFullScreenVideoAd(act);
            } else if (mListener != null) {
                mListener.onAdError(-1, "uc interstitial ad can not show");
            }
        } else {
            if (mListener != null) {
                mListener.onAdError(-1, "uc interstitial ad is not ready,please load ad first!");
            }
        }
    }

    @Override
    public void destroy() {
        // Unlike onAdClose, this neither resets mShowing nor schedules a reload.
        destroyAd();
        mLoaded = false;
    }

    /***************************************下面是回调区域***************************************/
    private NGAdBase.FullScreenVideoAdListener mFullScreenVideoListener = new NGAdBase.FullScreenVideoAdListener() {

        @Override
        public void onError(int code, String message) {
            LogUtils.e(TAG, "[uc interstitial ad onError] code=" + code + ", msg=" + message);
            mLoading = false;
            if (mHandler != null) {
                // Clears every pending message, which here can only be the watchdog timeout.
                mHandler.removeCallbacksAndMessages(null);
            }
            if (mLoadListener != null) {
                mLoadListener.onAdError(code, message);
            }
            AdsEventInfo ad = new AdsEventInfo();
            ad.eventName = "sdk_request_ad_failed";
            ad.scene = mScene;
            ad.adType = AdType.INTERSTITIAL;
            ad.adPlat = AdPlatform.UC_AD;
            ad.adPosId = mPosId;
            ad.msg = "code=" + code + ", msg=" + message;
            ZeusAdsAnalytics.adEvent(ad);
        }

        @Override
        public void onFullScreenVideoAdLoad(NGFullScreenVideoAd fullScreenVideoAd) {
            LogUtils.d(TAG, "[uc interstitial ad onFullScreenVideoAdLoad] " + fullScreenVideoAd);
            // The request stays loading until onFullScreenVideoCached, onError or the watchdog, so
            // a load() in between makes no second request.
        }

        @Override
        public void onFullScreenVideoCached(NGFullScreenVideoAd fullScreenVideoAd) {
            LogUtils.d(TAG, "[uc interstitial ad onFullScreenVideoCached] " + fullScreenVideoAd);
            // Only the cached callback makes the ad ready, ends the loading state and cancels the
            // watchdog.
            mLoading = false;
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
            mLoaded = true;
            // The loaded object is kept only from this callback; the earlier load callback's
            // object is ignored.
            mFullScreenVideoAd = fullScreenVideoAd;
            if (mLoadListener != null) {
                mLoadListener.onAdLoaded();
            }
            AdsEventInfo ad = new AdsEventInfo();
            ad.eventName = "sdk_request_ad_success";
            ad.scene = mScene;
            ad.adType = AdType.INTERSTITIAL;
            ad.adPlat = AdPlatform.UC_AD;
            ad.adPosId = mPosId;
            ZeusAdsAnalytics.adEvent(ad);
        }
    };

    /**
     * True from onAdShow until onAdClose; load() refuses to run while it is set.
     */
    private boolean mShowing = false;
    /**
     * 全屏视频广告点击|视频播放互动回调类
     */
    private NGFullScreenVideoAd.FullScreenVideoAdInteractionListener mFullScreenVideoAdInteractionListener = new NGFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
        @Override
        public void onAdShow() {
            LogUtils.d(TAG, "[uc interstitial ad onAdShow] ");
            mShowing = true;
            // Clearing mLoaded makes isReady() false, so a second show() during or after playback
            // reports not ready.
            mLoaded = false;
            if (mListener != null) {
                mListener.onAdShow(AdPlatform.UC_AD, mScene);
            }
            if (mIsReward) {
                // The hint needs both a reward show and the stored "adguide" flag set to true.
                if (ZeusStorageManager.getInstance().getBoolean("adguide")) {
                    ToastUtils.showToast(INTERSTITIAL_GUIDE_HINT);
                }
            }
            AdsEventInfo ad = new AdsEventInfo();
            ad.eventName = "show_ad";
            ad.scene = mScene;
            ad.adType = AdType.INTERSTITIAL;
            ad.adPlat = AdPlatform.UC_AD;
            ad.isReward = mIsReward;
            ad.adPosId = mPosId;
            ZeusAdsAnalytics.adEvent(ad);
        }

        @Override
        public void onAdVideoBarClick() {
            LogUtils.d(TAG, "[uc interstitial ad onAdVideoBarClick] ");
            if (mListener != null) {
                mListener.onAdClick(AdPlatform.UC_AD, mScene);
            }
            // The reward is earned by clicking the bar, not by watching to the end; completing or
            // skipping the video leaves this flag unchanged.
            mOnReward = true;
            AdsEventInfo ad = new AdsEventInfo();
            ad.eventName = "click_ad";
            ad.scene = mScene;
            ad.adType = AdType.INTERSTITIAL;
            ad.adPlat = AdPlatform.UC_AD;
            ad.adPosId = mPosId;
            ZeusAdsAnalytics.adEvent(ad);
        }

        @Override
        public void onAdClose() {
            LogUtils.d(TAG, "[uc interstitial ad onAdClose] ");
            if (mListener != null) {
                mListener.onAdClose(AdPlatform.UC_AD, mScene);
            }
            mShowing = false;
            // The ad is released right away; mLoaded was already cleared on show, so isReady()
            // stays false until the reload caches a new ad.
            destroyAd();
            // Runs 500 ms after close; for a reward show with a click it calls onAdReward,
            // otherwise onAdRewardFailed, then clears the click flag. Non-reward shows report
            // neither.
            ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mIsReward) {
                        if (mOnReward) {
                            if (mListener != null) {
                                mListener.onAdReward();
                            }
                        } else {
                            if (mListener != null) {
                                mListener.onAdRewardFailed();
                            }
                        }
                        mOnReward = false;
                    }
                }
            }, 500);
            // At 1000 ms, after the reward verdict, a new ad is requested; mShowing is already
            // false here, so the request goes ahead unless one is still pending.
            ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    load(null);
                }
            }, 1000);
        }

        @Override
        public void onVideoComplete() {
            // Only logged; completion plays no part in the reward.
            LogUtils.d(TAG, "[uc interstitial ad onVideoComplete] ");
        }

        @Override
        public void onSkippedVideo() {
            // Only logged; a skip does not cancel a reward already earned by a click.
            LogUtils.d(TAG, "[uc interstitial ad onSkippedVideo] ");
        }
    };

    /**
     * Public, and called by both destroy() and onAdClose; it leaves the loading and showing flags
     * untouched.
     */
    public void destroyAd() {
        if (mFullScreenVideoAd != null
                && mFullScreenVideoAd.getMediationManager() != null) {
            mFullScreenVideoAd.getMediationManager().destroy();
        }
        // Nulled even when no mediation manager was present, so isReady() is false afterward in
        // every case.
        mFullScreenVideoAd = null;
    }
}
