package com.zeus.core.impl;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.feamber.pool.GameActivity;
import com.zeus.core.impl.base.net.ReplyRecorder;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.login.LoginHelper;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.login2.LoginManager;
import com.zeus.core.impl.privacy.PrivacyPolicyManager;
import com.zeus.core.impl.service.ServiceRegistry;
import com.zeus.ucsingle.UCSDK;
import com.zeus.stub.server.StubServer;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.uc.gamesdk.UCGameSdk;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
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

    /** Starts the game and waits until its SDK login has answered; returns what the game shows. */
    public static String playGame() {
        GameActivity game = startGame();
        TextView status = (TextView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        await(() -> status.getText().toString().startsWith("登录"));
        return status.getText().toString();
    }

    /** Lets the main looper run what is due within the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits, bounded, until the condition holds, idling the main looper meanwhile. */
    public static void await(BooleanSupplier done) {
        ReplyRecorder.await(done);
    }

    /** Waits, bounded, until the stand-in has had no request for half a second. */
    public static void settle(StubServer server) throws InterruptedException {
        int quiet = 0;
        for (int i = 0, last = -1; i < 200 && quiet < 5; i++) {
            idle(100);
            Thread.sleep(100);
            int now = server.state().totalHits();
            quiet = now == last ? quiet + 1 : 0;
            last = now;
        }
    }

    /**
     * Starts login and consent afresh, as a new process would: the static session and flags of
     * AuthManager, LoginManager and LoginHelper, and PrivacyPolicyManager's consent, dialog and
     * post-consent start flags.
     */
    public static void freshLoginState() {
        resetStatics(AuthManager.class, LoginManager.class, LoginHelper.class, PrivacyPolicyManager.class);
    }

    /** Sets the non-final static fields of the classes to false, 0, "" or null; empties collections. */
    public static void resetStatics(Class<?>... types) {
        try {
            for (Class<?> type : types) {
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                        continue;
                    }
                    field.setAccessible(true);
                    Class<?> t = field.getType();
                    if (Collection.class.isAssignableFrom(t)) {
                        ((Collection<?>) field.get(null)).clear();
                    } else {
                        field.set(null, t == boolean.class ? Boolean.FALSE : t == long.class ? Long.valueOf(0)
                                : t == int.class ? Integer.valueOf(0) : t == String.class ? "" : null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Drops the UC plug-in's static instance and takes its event receiver off the UC SDK, then
     * lets the registry's user service init a new one, as the app start does.
     */
    public static void freshUcPlugin() {
        try {
            Field instance = UCSDK.class.getDeclaredField("sInstance");
            Field receiver = UCSDK.class.getDeclaredField("mSDKEventReceiver");
            instance.setAccessible(true);
            receiver.setAccessible(true);
            UCSDK old = (UCSDK) instance.get(null);
            UCGameSdk.defaultSdk().unregisterSDKEventReceiver((SDKEventReceiver) receiver.get(old));
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ServiceRegistry.getInstance().getService("user_service").init(RuntimeEnvironment.getApplication());
    }
}
