/*
 * Static holder for the channel's two ad objects, built by create and read through the getters.
 * Each create replaces both, so the getters return null before the first call and for any type
 * without a position id. Callers must check for null.
 */
package com.zeus.ads.uc;

import android.app.Activity;
import android.text.TextUtils;

import com.zeus.ads.api.fullscreenvideo.IFullScreenVideoAd;
import com.zeus.ads.api.interstitial.IInterstitialAd;
import com.zeus.core.impl.utils.ParamsUtils;

/**
 * Creates the UC ads the service config names, once the ad SDK is started: the ad app id
 * "ad_app_id" and one position id per ad type ("uc_interstitial_pos_id",
 * "uc_fullscreen_video_pos_id"); a type without a position id gets no ad.
 */
public final class UCAdFactory {

    private static IInterstitialAd interstitialAd;
    private static IFullScreenVideoAd fullScreenVideoAd;

    private UCAdFactory() {
    }

    /**
     * The activity may be null, since AdTrackingStarter passes ZeusPlatform's current activity.
     * Both ads share the one app id.
     */
    public static void create(Activity activity) {
        String appId = ParamsUtils.getString("ad_app_id");
        String interstitialPosId = ParamsUtils.getString("uc_interstitial_pos_id");
        String videoPosId = ParamsUtils.getString("uc_fullscreen_video_pos_id");
        interstitialAd = TextUtils.isEmpty(interstitialPosId) ? null
                : new UCInterstitialAd(activity, appId, interstitialPosId);
        fullScreenVideoAd = TextUtils.isEmpty(videoPosId) ? null
                : new UCFullScreenVideoAd(activity, appId, videoPosId);
    }

    public static IInterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    public static IFullScreenVideoAd getFullScreenVideoAd() {
        return fullScreenVideoAd;
    }
}
