/*
 * Checks VideoAdHelper's two jobs: delivering player broadcasts to the callback registered under
 * the same id, and copying the bundled video asset to its cache path only when the service config
 * asks for a package. Broadcasts are handled by a receiver the app start registered, so they reach
 * callbacks only after the looper is idled.
 */
package com.zeus.ads.api.f;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.config.ServiceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsVideoTest {

    private final List<String> events = new ArrayList<>();

    private VideoPlayCallback recorder(final String id) {
        return new VideoPlayCallback() {
            public void onPlayFinish() {
                events.add(id + " finish");
            }

            public void onPlayError(int code, String msg) {
                events.add(id + " error " + code + " " + msg);
            }

            public void onClose() {
                events.add(id + " close");
            }

            public void onClick() {
                events.add(id + " click");
            }

            public void onPlayStart() {
                events.add(id + " start");
            }
        };
    }

    @Test
    public void playerBroadcastsReachTheCallbackOfTheirId() {
        // The receiver was registered by the application start.
        Application app = RuntimeEnvironment.getApplication();
        VideoAdHelper.registerCallback("v1", recorder("v1"));
        VideoAdHelper.registerCallback("v2", recorder("v2"));
        VideoAdHelper.sendPlayStartBroadcast(app, "v1");
        VideoAdHelper.sendClickBroadcast(app, "v2");
        VideoAdHelper.sendPlayErrorBroadcast(app, "v1", 3, "decode");
        // v3 has no callback, so its finish is dropped without an error.
        VideoAdHelper.sendPlayFinishBroadcast(app, "v3");
        AppTestSupport.idle(0);
        // Unregistering v2 before its close broadcast drops that close, while v1 keeps receiving
        // events in the order they were sent.
        VideoAdHelper.unregisterCallback("v2");
        VideoAdHelper.sendCloseBroadcast(app, "v2");
        VideoAdHelper.sendPlayFinishBroadcast(app, "v1");
        VideoAdHelper.sendCloseBroadcast(app, "v1");
        AppTestSupport.idle(0);
        assertEquals("[v1 start, v2 click, v1 error 3 decode, v1 finish, v1 close]", events.toString());
    }

    @Test
    public void initCopiesTheBundledVideoOnlyWhenPackaged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File cached = new File(VideoAdHelper.getVideoCachePath(app));
        // The start ran without need_package.
        Thread.sleep(100);
        assertFalse(cached.exists());
        // init reads need_package, so it is put into ServiceConfig's params before init runs
        // again.
        ServiceConfig.getParams().put("need_package", "true");
        VideoAdHelper.init(app);
        byte[] asset;
        try (InputStream in = app.getAssets().open("zeus_ads_video.mp4")) {
            asset = in.readAllBytes();
        }
        // The copy completes after init returns, so the test waits for the full length before
        // comparing the bytes.
        AppTestSupport.await(() -> cached.length() == asset.length);
        assertArrayEquals(asset, Files.readAllBytes(cached.toPath()));
    }
}
