/*
 * Bridges the TTAdNative loader to the NG ad interfaces. loadFullScreenVideoAd builds the AdSlot
 * at once on the calling thread but defers the actual load into NGAdSdk.runWhenStarted, so nothing
 * is requested until the ad SDK has started. Loader callbacks are forwarded to the NG listener,
 * with each loaded ad wrapped in FullScreenVideoAd. That wrapper passes interaction listeners,
 * mediation status and show calls on to the wrapped ad.
 */
package cn.alletia.track.inner;

import android.app.Activity;
import android.content.Context;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.MediationFullScreenManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

import cn.alletia.nga.NGAdSdk;
import cn.alletia.nga.ad.NGAdBase;
import cn.alletia.nga.ad.NGFullScreenVideoAd;
import cn.alletia.nga.config.AdPlacement;

/**
 * 广告 SDK 加载器的适配：广告位转成 AdSlot，加载在广告 SDK 启动后执行（{@link NGAdSdk#runWhenStarted}），
 * 回调与广告对象转成 NG 接口。
 */
public class TTAdNativeAdapter implements NGAdBase {

    public static final String TAG = "TTAdNativeAdapter";

    /**
     * Loader that does the work; it is called only inside runWhenStarted tasks.
     */
    private final TTAdNative adNative;
    /**
     * Used only in the debug log line of each load.
     */
    private final Context context;

    public TTAdNativeAdapter(TTAdNative adNative, Context context) {
        this.adNative = adNative;
        this.context = context;
    }

    @Override
    public void loadFullScreenVideoAd(AdPlacement placement, final FullScreenVideoAdListener listener) {
        // Only the code id and orientation are taken from the placement; other AdSlot fields keep
        // their builder defaults.
        final AdSlot slot = new AdSlot.Builder().setCodeId(placement.getCodeId())
                .setOrientation(placement.getOrientation()).build();
        Logger.d(TAG, "load full screen video, codeId=", placement.getCodeId(), ", context=", context);
        NGAdSdk.runWhenStarted(new Runnable() {
            @Override
            public void run() {
                adNative.loadFullScreenVideoAd(slot, new TTAdNative.FullScreenVideoAdListener() {
                    // Last wrapper made, scoped to this one load's listener.
                    private FullScreenVideoAd wrapped;

                    @Override
                    public void onError(int code, String message) {
                        listener.onError(code, message);
                    }

                    @Override
                    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                        listener.onFullScreenVideoAdLoad(wrap(ad));
                    }

                    @Override
                    public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                        listener.onFullScreenVideoCached(wrap(ad));
                    }

                    // The load and cached callbacks hand over the same wrapper for the same ad.
                    private FullScreenVideoAd wrap(TTFullScreenVideoAd ad) {
                        // Reuses the wrapper while the same ad object arrives, so a load and a
                        // cached callback for one ad give the same instance; a different ad
                        // replaces it.
                        if (wrapped == null || wrapped.ad != ad) {
                            wrapped = new FullScreenVideoAd(ad);
                        }
                        return wrapped;
                    }
                });
            }
        });
    }

    /** 广告 SDK 的全屏视频广告包装成 {@link NGFullScreenVideoAd}。 */
    public static class FullScreenVideoAd implements NGFullScreenVideoAd {
        /**
         * Package-visible so the load listener can compare the wrapped ad by identity.
         */
        final TTFullScreenVideoAd ad;

        FullScreenVideoAd(TTFullScreenVideoAd ad) {
            this.ad = ad;
        }

        @Override
        public void setFullScreenVideoAdInteractionListener(final FullScreenVideoAdInteractionListener listener) {
            // A null listener is passed to the wrapped ad as null; otherwise each callback is
            // forwarded one to one.
            ad.setFullScreenVideoAdInteractionListener(listener == null ? null
                    : new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                @Override
                public void onAdShow() {
                    listener.onAdShow();
                }

                @Override
                public void onAdVideoBarClick() {
                    listener.onAdVideoBarClick();
                }

                @Override
                public void onAdClose() {
                    listener.onAdClose();
                }

                @Override
                public void onVideoComplete() {
                    listener.onVideoComplete();
                }

                @Override
                public void onSkippedVideo() {
                    listener.onSkippedVideo();
                }
            });
        }

        @Override
        public MediationManager getMediationManager() {
            // Returns null when the wrapped ad has no mediation manager. Otherwise each call makes
            // a new view that passes isReady and destroy to that manager.
            final MediationFullScreenManager manager = ad.getMediationManager();
            if (manager == null) {
                return null;
            }
            return new MediationManager() {
                @Override
                public boolean isReady() {
                    return manager.isReady();
                }

                @Override
                public void destroy() {
                    manager.destroy();
                }
            };
        }

        @Override
        public void showFullScreenVideoAd(Activity activity) {
            // Shows the ad in the given activity; the wrapper adds no checks of its own.
            ad.showFullScreenVideoAd(activity);
        }
    }
}
