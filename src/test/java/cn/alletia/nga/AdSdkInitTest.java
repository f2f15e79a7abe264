/*
 * Robolectric test that drives the ad SDK end to end against a local StubServer: init, start, two
 * full-screen video loads, one show, and a log upload. NGAdSdk keeps its state in statics, so the
 * test resets them first. The steps must run in this order, because each later step relies on the
 * init response that the successful init stored.
 */
package cn.alletia.nga;

import static com.zeus.core.impl.AppTestSupport.await;
import static com.zeus.core.impl.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.zeus.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.alletia.nga.ad.NGAdBase;
import cn.alletia.nga.ad.NGFullScreenVideoAd;
import cn.alletia.nga.config.AdPlacement;
import cn.alletia.nga.config.NGAdConfig;
import cn.alletia.nga.config.NGAdSpProvider;
import cn.alletia.nga.config.NGCustomController;
import cn.alletia.track.inner.Logger;

@RunWith(RobolectricTestRunner.class)
public class AdSdkInitTest {

    /**
     * Started fresh before each test and stopped after it, so recorded requests never carry over;
     * serverUrl feeds every NGAdConfig built here.
     */
    private StubServer server;
    private String serverUrl;

    @Before
    public void startServer() {
        server = StubServer.start();
        serverUrl = server.baseUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds a config for appId and blocks in await until a callback fires. It returns "success",
     * or the code and message joined by one space, so code 0 gives "0 " followed by the message.
     */
    private String init(String appId) {
        // A one-slot array, so the anonymous callback can write a value that the enclosing method
        // then reads.
        final String[] result = new String[1];
        NGAdConfig config = new NGAdConfig.Builder().appId(appId).appName("pool").serverUrl(serverUrl)
                .customController(new NGCustomController() {
                    @Override
                    public String getDevOaid() {
                        // The oaid the test later expects to find in the store that NGAdSpProvider
                        // returns.
                        return "oaid-1";
                    }
                }).build();
        NGAdSdk.init(RuntimeEnvironment.getApplication(), config, new NGAdSdk.Callback() {
            @Override
            public void success() {
                result[0] = "success";
            }

            @Override
            public void fail(int code, String msg) {
                result[0] = code + " " + msg;
            }
        });
        await(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void initStartAndLoadThroughTheAdBackend() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The SDK keeps its state in statics: start from a fresh process state.
        NGAdSdk.startSucceeded = false;
        NGAdSdk.starting = false;
        NGAdSdk.pendingRunnables.clear();
        NGAdSdk.bizLogInitialized.set(false);
        // An empty appId fails with code 0, stores no init response and leaves business logging
        // off.
        assertEquals("0 appId为空", init(""));
        assertNull(NGAdSdk.getSdkState().getInitResponse());
        assertFalse(NGAdSdk.bizLogInitialized.get());

        // game1 succeeds. The TTAdSdk config then reports app id ext-game1, the stored response
        // has log type 1, and business logging is on.
        assertEquals("success", init("game1"));
        assertEquals("ext-game1", TTAdSdk.getConfig().getAppId());
        assertEquals(1, NGAdSdk.getSdkState().getInitResponse().logConfig.logType);
        assertTrue(NGAdSdk.bizLogInitialized.get());
        // The stats upload is asynchronous, so the test waits until some nga_stat request body
        // contains event 102.
        await(() -> server.state().received("nga_stat").stream().anyMatch(r -> r.contains("\"event\":102")));

        final boolean[] started = new boolean[1];
        // start finishes synchronously here: started is asserted right after the call, with no
        // wait.
        NGAdSdk.start(new NGAdSdk.Callback() {
            @Override
            public void success() {
                started[0] = true;
            }

            @Override
            public void fail(int code, String msg) {
            }
        });
        assertTrue(started[0]);
        assertTrue(TTAdSdk.isSdkReady());
        // Starting stored the custom controller's oaid under the cn.uc.gamesdk.oaid key.
        assertEquals("oaid-1", NGAdSpProvider.obtainSp(app).getString("cn.uc.gamesdk.oaid", null));

        final List<Object> loaded = new ArrayList<>();
        NGAdBase.FullScreenVideoAdListener listener = new NGAdBase.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                loaded.add(code);
            }

            @Override
            public void onFullScreenVideoAdLoad(NGFullScreenVideoAd ad) {
                loaded.add(ad);
            }

            @Override
            public void onFullScreenVideoCached(NGFullScreenVideoAd ad) {
                loaded.add(ad);
            }
        };
        NGAdBase adNative = NGAdSdk.getAdManager().createAdNative(app);
        // An empty code id fails with 4002. pos1 in orientation 2 then reports the load and the
        // cached callback with the same ad object, which makes three entries.
        adNative.loadFullScreenVideoAd(new AdPlacement.Builder().setCodeId("").build(), listener);
        adNative.loadFullScreenVideoAd(new AdPlacement.Builder().setCodeId("pos1").setOrientation(2).build(), listener);
        // Runs pending looper work, so the asynchronous load callbacks land before the asserts.
        idle(0);
        assertEquals(3, loaded.size());
        assertEquals(4002, loaded.get(0));
        assertSame(loaded.get(1), loaded.get(2));

        NGFullScreenVideoAd ad = (NGFullScreenVideoAd) loaded.get(2);
        final List<String> events = new ArrayList<>();
        ad.setFullScreenVideoAdInteractionListener(new NGFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {
                events.add("show");
            }

            @Override
            public void onAdVideoBarClick() {
                events.add("click");
            }

            @Override
            public void onAdClose() {
                events.add("close");
            }

            @Override
            public void onVideoComplete() {
                events.add("complete");
            }

            @Override
            public void onSkippedVideo() {
                events.add("skip");
            }
        });
        assertTrue(ad.getMediationManager().isReady());
        // On a fresh Robolectric activity the ad plays through as show, complete, close, with no
        // click or skip, and afterwards it is no longer ready.
        ad.showFullScreenVideoAd(Robolectric.buildActivity(Activity.class).setup().get());
        idle(0);
        assertEquals("[show, complete, close]", events.toString());
        assertFalse(ad.getMediationManager().isReady());

        // With the init response stored, the SDK's own log lines are uploaded.
        Logger.w("AdSdkInitTest", "upload me");
        // The log upload is asynchronous, so the test waits for an nga_log request that carries
        // the message.
        await(() -> server.state().received("nga_log").stream().anyMatch(r -> r.contains("upload me")));
        // Index 1 is the second nga_init request the server recorded; it must carry a session id
        // and the business version.
        JSONObject init = JSON.parseObject(server.state().received("nga_init").get(1));
        assertNotNull(init.getString("sessionId"));
        assertEquals("3.2.6.1", init.getString("bizVersion"));
    }
}
