/*
 * Exercises the UC ad factory's interstitial and full-screen video ads against the StubServer
 * backend: SDK start from the service config, load, show, click, reward, reload, error paths and a
 * load watchdog. Before each test the static SDK flags are reset, privacy is agreed and the game
 * started, then the test waits until the factory holds a new interstitial ad, a sign that the
 * start finished creating the ads. TTFullScreenVideoAd.clickOnShow decides whether a show includes
 * a click, and Recorder turns every callback into a word so whole sequences compare as one string.
 */
package com.zeus.ads.uc;

import static com.zeus.core.impl.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.zeus.ads.api.fullscreenvideo.IFullScreenVideoAd;
import com.zeus.ads.api.fullscreenvideo.IFullScreenVideoAdListener;
import com.zeus.ads.api.interstitial.IInterstitialAd;
import com.zeus.ads.api.interstitial.IInterstitialAdListener;
import com.zeus.ads.api.plugin.AdPlatform;
import com.zeus.ads.api.plugin.OnAdLoadListener;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import cn.alletia.nga.NGAdSdk;
import cn.alletia.track.inner.CollectorConfig;
import cn.alletia.track.inner.TrackingEngine;
import cn.alletia.track.inner.UserTrackRouter;
import cn.alletia.track.inner.UtTrackingInitializer;

@RunWith(RobolectricTestRunner.class)
public class AdsUcTest {

    private StubServer server;
    private Activity game;
    private final List<String> events = new ArrayList<>();

    /** Records every ad callback as a word; "onLoaded" runs once on the next load result. */
    private class Recorder implements IInterstitialAdListener, IFullScreenVideoAdListener, OnAdLoadListener {
        /**
         * Set by a test to show the ad from inside the load callback, so load and show run as one
         * flow.
         */
        Runnable onLoaded;

        public void onAdLoaded() {
            events.add("loaded");
            if (onLoaded != null) {
                onLoaded.run();
            }
        }

        public void onAdError(int code, String msg) {
            events.add("error " + msg);
        }

        public void onAdShow(AdPlatform platform, String scene) {
            events.add("show " + scene);
        }

        public void onAdClick(AdPlatform platform, String scene) {
            events.add("click");
        }

        public void onAdClose(AdPlatform platform, String scene) {
            events.add("close");
        }

        public void onAdReward() {
            events.add("reward");
        }

        public void onAdRewardFailed() {
            events.add("noReward");
        }

        public void onVideoPlayStart() {
            events.add("play");
        }

        public void onVideoPlayFinish() {
            events.add("finish");
        }
    }

    /** The game starts after agreement with the backend stand-in as API base; waits for the ads. */
    @Before
    public void startGame() {
        server = AppTestSupport.startBackend();
        // The SDKs keep their state in statics: start from a fresh process state.
        NGAdSdk.startSucceeded = false;
        NGAdSdk.starting = false;
        NGAdSdk.pendingRunnables.clear();
        NGAdSdk.started.set(false);
        UserTrackRouter.getInstance().trackingInitialized = false;
        UtTrackingInitializer.initialized = false;
        TTFullScreenVideoAd.clickOnShow = false;
        AppTestSupport.agreePrivacy();
        IInterstitialAd before = UCAdFactory.getInterstitialAd();
        game = AppTestSupport.startGame();
        // before was taken ahead of the start, so a different instance means the start has created
        // its ads.
        AppTestSupport.await(() -> UCAdFactory.getInterstitialAd() != before);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startInitsTrackingAndAdSdkFromServiceConfig() {
        List<String> init = server.state().received("nga_init");
        assertEquals(1, init.size());
        // The app id from the service config is sent once in nga_init and reaches TTAdSdk as
        // ext-pool_ad.
        assertEquals("pool_ad", JSON.parseObject(init.get(0)).getString("appId"));
        assertEquals("ext-pool_ad", TTAdSdk.getConfig().getAppId());
        assertTrue(NGAdSdk.isSdkReady());
        assertTrue(NGAdSdk.startSucceeded);
        assertTrue(UserTrackRouter.getInstance().isInitialized());
        assertTrue(UtTrackingInitializer.initialized);
        // The tracking collector takes its secret from the same config.
        assertEquals("pool_ut_secret", ((CollectorConfig) TrackingEngine.getInstance().setup.createCollectorSpec()).secret);
        assertTrue(UCAdFactory.getFullScreenVideoAd() instanceof UCFullScreenVideoAd);
    }

    @Test
    public void interstitialShowsFromLoadedRewardsTheClickAndReloads() {
        final IInterstitialAd ad = UCAdFactory.getInterstitialAd();
        final Recorder recorder = new Recorder();
        ad.setAdListener(recorder);
        // This show asks for a reward; with the click from clickOnShow it arrives after close.
        recorder.onLoaded = () -> ad.show(game, "level_end", true);
        TTFullScreenVideoAd.clickOnShow = true;
        // Clearing the log leaves only this flow's tracker records for the check below.
        ShadowLog.clear();
        ad.load(recorder);
        idle(0);
        // The loaded ad was used by the show, so none is ready until the reload, which the second
        // idle(500) completes.
        assertFalse(ad.isReady());
        idle(500);
        assertEquals("[loaded, show level_end, click, close, reward]", events.toString());
        List<String> tracked = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZeusEventTracker")) {
            JSONObject record = JSON.parseObject(item.msg);
            assertEquals("pool_interstitial INTERSTITIAL", record.getString("id") + " " + record.getString("category"));
            tracked.add(record.getString("event"));
        }
        // call_show_ad comes before sdk_request_ad_success because the show runs inside
        // onAdLoaded, ahead of the success record.
        assertEquals("[sdk_request_ad, call_show_ad, sdk_request_ad_success, show_ad, click_ad]", tracked.toString());
        idle(500);
        assertTrue(ad.isReady());
    }

    @Test
    public void fullScreenVideoPlaysThroughAndReloads() {
        final IFullScreenVideoAd ad = UCAdFactory.getFullScreenVideoAd();
        final Recorder recorder = new Recorder();
        ad.setAdListener(recorder);
        recorder.onLoaded = () -> ad.show(game, "shop");
        ad.load(recorder);
        idle(0);
        // A full-screen video reports play and finish around its show, with no reward involved.
        assertEquals("[loaded, show shop, play, finish, close]", events.toString());
        assertFalse(ad.isReady());
        // After idle(1000) the reload has made a new ad ready, which the second show uses without
        // another load.
        idle(1000);
        assertTrue(ad.isReady());
        TTFullScreenVideoAd.clickOnShow = true;
        events.clear();
        ad.show(game, "gift");
        idle(0);
        assertEquals("[show gift, play, click, finish, close]", events.toString());
    }

    @Test
    public void rewardOnlyForAClickDuringTheShow() {
        IInterstitialAd ad = UCAdFactory.getInterstitialAd();
        Recorder recorder = new Recorder();
        ad.setAdListener(recorder);
        TTFullScreenVideoAd.clickOnShow = true;
        // A null load listener is accepted; events still reach the listener set by setAdListener.
        ad.load(null);
        idle(0);
        ad.show(game, "a", false);
        idle(1000);
        TTFullScreenVideoAd.clickOnShow = false;
        ad.show(game, "b", true);
        idle(1000);
        // The first show's click earns nothing (no reward asked) and does not carry over.
        assertEquals("[show a, click, close, show b, close, noReward]", events.toString());
    }

    @Test
    public void showWithoutReadyAdReportsAnError() {
        IFullScreenVideoAd ad = UCAdFactory.getFullScreenVideoAd();
        Recorder recorder = new Recorder();
        ad.setAdListener(recorder);
        ad.show(game, "a");
        ad.load(null);
        idle(0);
        // The first show fails as not ready; after the load, a null activity fails with a
        // different message, and no loaded word appears because load got no listener.
        ad.show(null, "b");
        assertEquals("[error uc fullscreen video ad is not ready,please load ad first!,"
                + " error uc fullscreen video ad can not show]", events.toString());
    }

    @Test
    public void loadWatchdogFreesAStuckLoad() {
        // An ad SDK start that never answers: loads wait in the start queue.
        NGAdSdk.startSucceeded = false;
        NGAdSdk.starting = true;
        IInterstitialAd ad = UCAdFactory.getInterstitialAd();
        Recorder recorder = new Recorder();
        // The first load is queued behind the start; the second, while that one is pending, is
        // refused as loading.
        ad.load(recorder);
        ad.load(recorder);
        // The watchdog frees the stuck load at 8000 ms: at 7999 the third load is still refused,
        // one millisecond later the fourth is queued, leaving two queued runnables.
        idle(7999);
        ad.load(recorder);
        idle(1);
        ad.load(recorder);
        assertEquals("[error uc interstitial ad is loading, error uc interstitial ad is loading]", events.toString());
        assertEquals(2, NGAdSdk.pendingRunnables.size());
    }
}
