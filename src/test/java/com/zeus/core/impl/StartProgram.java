/*
 * Runs as a JUnit test but acts as a demo. It starts the StubServer with the shipped params,
 * leaving user_auth_allowed as shipped, and builds the launcher from the manifest's launch intent.
 * It then advances time so the delayed privacy activity starts, prints the top window and presses
 * agree. Finally it builds the game activity that agree started and prints its screen once login
 * has answered. Robolectric records started intents but does not launch them, so each activity is
 * taken from ShadowApplication's queue and built by hand. The server is stopped in finally, even
 * when a step fails.
 */
package com.zeus.core.impl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zeus.core.impl.utils.ResourceStringUtils;
import com.zeus.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The start command (README): runs the backend stand-in on this machine, launches the manifest's
 * launcher activity under Robolectric and prints what the top window shows (the privacy dialog),
 * then presses the dialog's agree button and prints what the game shows once its SDK login has
 * answered. Not part of the test suite; run it with -Dtest=StartProgram.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws Exception {
        StubServer server = AppTestSupport.startShippedBackend();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity launcher = startActivity(launch);
            // The privacy dialog's activity starts after a 1 s delay.
            AppTestSupport.idle(1000);
            Intent dialog = shadowOf(app).getNextStartedActivity();
            // When no activity was started, the press is skipped and the next started intent is
            // taken as the game's.
            if (dialog != null) {
                printTopWindow(startActivity(dialog).getClass().getSimpleName() + " over "
                        + launcher.getClass().getSimpleName());
                // The button is found by the text of the agree string resource, which is what the
                // user sees, not by an id.
                Button agree = AppTestSupport.find(topWindow(), Button.class,
                        ResourceStringUtils.get(app, "zeus_privacy_policy_agree"));
                System.out.println("=== press [" + agree.getText() + "] ===");
                agree.performClick();
            }
            // The game's intent is taken only after the click, so it must be the agree handler
            // that queued it. A null intent fails in startActivity.
            Activity game = startActivity(shadowOf(app).getNextStartedActivity());
            // The channel (UC) login runs 2 s after the game asks for it.
            AppTestSupport.idle(2000);
            // The idle lets the delayed channel login fire; await then waits, bounded, for its
            // answer to reach the status text.
            AppTestSupport.await(() -> AppTestSupport.status(game).startsWith("登录"));
            printTopWindow(game.getClass().getSimpleName());
        } finally {
            server.stop();
        }
    }

    private static Activity startActivity(Intent intent) throws ClassNotFoundException {
        // The class is loaded by the name in the intent's component, so any launcher or dialog
        // activity can be built with its own intent and extras.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** A showing dialog is above its activity's window; else the last window added. */
    private static View topWindow() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        // WindowManagerGlobal is not public API and is reached by reflection. getWindowViews lists
        // root views in the order they were added, so the last one is the topmost.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        List<View> views = (List<View>) global.getMethod("getWindowViews").invoke(instance);
        return views.get(views.size() - 1);
    }

    private static void printTopWindow(String title) throws Exception {
        System.out.println("=== " + title + " (top window) ===");
        print(topWindow());
        System.out.println("=== end ===");
    }

    private static void print(View view) {
        // Invisible and gone subtrees are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button is tested before TextView because Button extends TextView and would otherwise
        // print as text.
        if (view instanceof Button) {
            System.out.println("[button] " + ((Button) view).getText());
        } else if (view instanceof TextView) {
            System.out.println("[text] " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Empty groups are printed by class name, so a bare backdrop layout still shows up in
            // the output.
            if (group.getChildCount() == 0) {
                System.out.println("[" + view.getClass().getSimpleName() + "]");
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
