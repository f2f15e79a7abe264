package com.zeus.core.impl;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.feamber.pool.GameActivity;
import com.zeus.core.impl.base.net.ReplyRecorder;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.stub.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test support shared by the job tests: the backend stand-in on this machine, privacy consent
 * stored as the dialog stores it, the example game started as the launcher starts it, and bounded
 * waits on the paused main looper.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the backend stand-in and points the SDK's API base and reply-sign key at it. */
    public static StubServer startBackend() {
        StubServer server = StubServer.start();
        ServiceConfig.getParams().put("api_base_url", server.baseUrl());
        ServiceConfig.getParams().put("sign_key", server.state().signKey());
        return server;
    }

    /** Stores the privacy consent, as an earlier launch's agree would have. */
    public static void agreePrivacy() {
        RuntimeEnvironment.getApplication().getSharedPreferences("zeus_cache", 0).edit()
                .putString("core_privacy_policy_is_agree", "true").commit();
    }

    /** Starts the game activity; its onCreate runs the SDK login. */
    public static GameActivity startGame() {
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** Lets the main looper run what is due within the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits, bounded, until the condition holds, idling the main looper meanwhile. */
    public static void await(BooleanSupplier done) {
        ReplyRecorder.await(done);
    }
}
