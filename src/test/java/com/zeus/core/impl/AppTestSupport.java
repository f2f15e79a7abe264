/*
 * Shared helpers for the Robolectric tests. They start a StubServer and write its base URL and
 * sign key into ServiceConfig's params, store privacy consent in the zeus_cache preferences,
 * launch GameActivity, and read or tap dialog views by resource id name. Waits are bounded and
 * advance the paused main looper, so posted SDK work runs only inside idle, await or settle.
 * freshStart resets the statics of the login and privacy classes by reflection, then starts the
 * server, then stores consent, so each test starts like a new process. settle lets a test end only
 * after the server and the Volley queue have both been still for several rounds.
 */
package com.zeus.core.impl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.feamber.pool.GameActivity;
import com.zeus.core.impl.base.net.ResultRecorder;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.login.LoginHelper;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.login2.LoginManager;
import com.zeus.core.impl.privacy.PrivacyPolicyManager;
import com.zeus.core.impl.service.ServiceRegistry;
import com.zeus.net.request.RequestManager;
import com.zeus.ucsingle.UCSDK;
import com.zeus.stub.server.StubServer;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.uc.gamesdk.UCGameSdk;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Test support shared by the test classes: the backend stand-in on this machine, privacy consent
 * stored as the dialog stores it, the example game started as the launcher starts it, and bounded
 * waits on the paused main looper.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Starts the backend stand-in and points the SDK at it. The tests play as guests: those of
     * the shipped channel login (user_auth_allowed) turn it back on.
     */
    public static StubServer startBackend() {
        // The params are written after startShippedBackend returns, so this "false" overrides
        // whatever user_auth_allowed held before.
        StubServer server = startShippedBackend();
        ServiceConfig.getParams().put("user_auth_allowed", "false");
        return server;
    }

    /** Starts the backend stand-in and points the SDK's API base and reply-sign key at it. */
    public static StubServer startShippedBackend() {
        StubServer server = StubServer.start();
        // These are written before any activity is built, so the game's first requests already use
        // the server's address, and replies signed with its key pass the check.
        ServiceConfig.getParams().put("api_base_url", server.baseUrl());
        ServiceConfig.getParams().put("sign_key", server.state().signKey());
        return server;
    }

    /** Stores the privacy consent, as an earlier launch's agree would have. */
    public static void agreePrivacy() {
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, so the flag is on disk before the
        // next activity reads it. The value is stored as the string "true", not as a boolean.
        RuntimeEnvironment.getApplication().getSharedPreferences("zeus_cache", 0).edit()
                .putString("core_privacy_policy_is_agree", "true").commit();
    }

    /** Starts the game activity; its onCreate runs the SDK login. */
    public static GameActivity startGame() {
        // setup drives the activity through create, start, resume and visible, so onCreate's login
        // request is sent here; its answer is only delivered when the main looper is idled.
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** Starts the game and waits until its SDK login has answered; returns what the game shows. */
    public static String playGame() {
        GameActivity game = startGame();
        // The game writes its status to the first child of the content view. Both the success and
        // failure texts the tests assert share this prefix, so the wait ends on either outcome.
        await(() -> status(game).startsWith("登录"));
        return status(game);
    }

    /** What the game's screen shows. */
    public static String status(Activity game) {
        // Requires the content view's first child to be a TextView; any other layout throws
        // ClassCastException here.
        return String.valueOf(((TextView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)).getText());
    }

    /** The dialog's view of the given id name. */
    public static <T extends View> T view(Dialog dialog, String id) {
        // getIdentifier resolves the id name at run time against the dialog context's package, so
        // tests name views without importing the R class.
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id",
                dialog.getContext().getPackageName()));
    }

    public static String text(Dialog dialog, String id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) view(dialog, id)).getText());
    }

    /** Taps the dialog's view of the given id name and runs what it posted. */
    public static void click(Dialog dialog, String id) {
        view(dialog, id).performClick();
        // idle(0) runs only tasks that are already due; work the click posts with a delay still
        // needs a later idle or await.
        idle(0);
    }

    /** The first view under root of the type whose text is the given one (any text if null), or null. */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        // A non-null text requires type to be TextView or a subclass, because the root is cast to
        // TextView for the comparison.
        if (type.isInstance(root) && (text == null || text.equals(String.valueOf(((TextView) root).getText())))) {
            return type.cast(root);
        }
        // Pre-order, depth-first, children in index order, so the first match in that order wins.
        // The loop condition also ends at leaves that are not ViewGroups.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the main looper run what is due within the given time. */
    public static void idle(long millis) {
        // Moves the paused looper's clock forward by millis and runs everything scheduled up to
        // then. This is how the SDK's 1 s, 2 s, 3 s and 8 s timers pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits, bounded, until the condition holds, idling the main looper meanwhile. */
    public static void await(BooleanSupplier done) {
        ResultRecorder.await(done);
    }

    /** Waits for the toast with the given text. */
    public static void awaitToast(String text) {
        // Compares only against the latest toast, so an earlier toast with the same text that has
        // since been replaced does not count.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Waits, bounded, until the stand-in has had no request for half a second and the SDK's
     * request queue has delivered every answer, so that follow-up requests have ended.
     */
    public static void settle(StubServer server) throws Exception {
        // Each round advances the looper 100 ms and sleeps 100 ms of real time so the server and
        // network threads can progress. quiet counts rounds in a row where the hit count is
        // unchanged and no request is in flight; any change resets it to 0. last starts at -1, so
        // the first round never counts. Five quiet rounds take at least 500 ms, and 200 rounds cap
        // the wait at about 20 s before the assertion fails.
        int quiet = 0;
        for (int i = 0, last = -1; i < 200 && quiet < 5; i++) {
            idle(100);
            Thread.sleep(100);
            int now = server.state().totalHits();
            quiet = now == last && requestsDone() ? quiet + 1 : 0;
            last = now;
        }
        assertTrue("requests still going", quiet == 5);
    }

    private static boolean requestsDone() throws ReflectiveOperationException {
        // Reads Volley's private mCurrentRequests set of the SDK's queue. Volley adds a request to
        // it on add and removes it when the request finishes, so an empty set means no answer is
        // still pending.
        Field queue = RequestManager.class.getDeclaredField("requestQueue");
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        queue.setAccessible(true);
        current.setAccessible(true);
        Set<?> requests = (Set<?>) current.get(queue.get(RequestManager.getInstance()));
        // RequestQueue locks this same set when it adds and finishes requests, so locking it here
        // gives a consistent read from the test thread.
        synchronized (requests) {
            return requests.isEmpty();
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
                    // Final fields are skipped and keep their values, which leaves constants and
                    // other static finals untouched.
                    if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                        continue;
                    }
                    field.setAccessible(true);
                    Class<?> t = field.getType();
                    // The field must hold a non-null collection. It is emptied in place, so any
                    // code still holding that instance sees it empty.
                    if (Collection.class.isAssignableFrom(t)) {
                        ((Collection<?>) field.get(null)).clear();
                    } else {
                        // Only the boolean, long and int primitives get a zero value. Every
                        // reference type other than String becomes null, and other primitive types
                        // would be rejected by Field.set.
                        field.set(null, t == boolean.class ? Boolean.FALSE : t == long.class ? Long.valueOf(0)
                                : t == int.class ? Integer.valueOf(0) : t == String.class ? "" : null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            // Turns a missing or inaccessible field into an immediate test failure that carries
            // the reflective cause.
            throw new AssertionError(e);
        }
    }

    /**
     * Starts as a new process after an earlier launch's agree: login and consent state (and the
     * given classes' statics) fresh, the backend stand-in started, the consent stored.
     */
    public static StubServer freshStart(Class<?>... statics) {
        // Statics are reset before the server starts so that no earlier session or flag is left
        // over. Consent is stored last; all of this must come before any activity is built.
        freshLoginState();
        resetStatics(statics);
        StubServer server = startBackend();
        agreePrivacy();
        return server;
    }

    /**
     * Drops the UC plug-in's static instance and takes its event receiver off the UC SDK (its
     * lifecycle listener, marked not inited, registers it no more), then lets the registry's user
     * service init a new one, as the app start does.
     */
    public static void freshUcPlugin() {
        try {
            // The fields are looked up by name, so renaming them in UCSDK fails here with an
            // AssertionError.
            Field instance = UCSDK.class.getDeclaredField("sInstance");
            Field receiver = UCSDK.class.getDeclaredField("mSDKEventReceiver");
            Field init = UCSDK.class.getDeclaredField("mInit");
            instance.setAccessible(true);
            receiver.setAccessible(true);
            init.setAccessible(true);
            // The old instance's receiver and flag are read and changed before sInstance is
            // cleared, because afterwards that instance is no longer reachable.
            UCSDK old = (UCSDK) instance.get(null);
            UCGameSdk.defaultSdk().unregisterSDKEventReceiver((SDKEventReceiver) receiver.get(old));
            init.set(old, false);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // sInstance is now null, so this init builds a new UCSDK.
        ServiceRegistry.getInstance().getService("user_service").init(RuntimeEnvironment.getApplication());
    }
}
