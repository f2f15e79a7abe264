/*
 * Order matters: UT is initialized with the key pair before the router opens its UT channel and
 * initializes itself. The ad SDK initializes asynchronously, and only its success callback starts
 * it and builds the ads. A failure therefore leaves UCAdFactory's getters returning null.
 */
package com.zeus.core.impl;

import android.app.Application;

import cn.alletia.nga.NGAdSdk;
import cn.alletia.nga.config.NGAdConfig;
import cn.alletia.track.inner.ChannelType;
import cn.alletia.track.inner.TrackingConfig;
import cn.alletia.track.inner.UserTrackRouter;
import cn.alletia.track.inner.UtTrackingInitializer;

import com.zeus.ads.uc.UCAdFactory;
import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.impl.config.AgreementUrlProvider;
import com.zeus.core.impl.utils.AppUtils;
import com.zeus.core.impl.utils.ParamsUtils;
import com.zeus.log.api.LogUtils;

/**
 * Starts the outside SDKs once privacy is agreed: UT ("ut_app_key", "ut_app_secret") with the
 * tracking router, then the ad SDK ("ad_app_id", its backend at the API base URL); a started ad
 * SDK gets the channel's ads.
 */
final class AdTrackingStarter {

    private static final String TAG = "AdTrackingStarter";

    private AdTrackingStarter() {
    }

    static void start(Application app) {
        // A fresh TrackingConfig carrying only the key pair; every other setting stays unset.
        new UtTrackingInitializer().initUt(app, new TrackingConfig()
                .setAppKey(ParamsUtils.getString("ut_app_key"), ParamsUtils.getString("ut_app_secret")));
        UserTrackRouter.getInstance().initChannel(ChannelType.UT, app);
        UserTrackRouter.getInstance().init();
        NGAdConfig config = new NGAdConfig.Builder().appId(ParamsUtils.getString("ad_app_id"))
                .appName(AppUtils.getAppName(app)).serverUrl(AgreementUrlProvider.getApiBaseUrl()).build();
        NGAdSdk.init(app, config, new NGAdSdk.Callback() {
            @Override
            public void success() {
                NGAdSdk.start(null);
                // The activity is read at callback time and may be null if none has been created
                // yet.
                UCAdFactory.create(ZeusPlatform.getInstance().getActivity());
            }

            @Override
            public void fail(int code, String msg) {
                // Failure is only logged; nothing retries the ad SDK.
                LogUtils.w(TAG, "[ad sdk init failed] code=" + code + ", msg=" + msg);
            }
        });
    }
}
