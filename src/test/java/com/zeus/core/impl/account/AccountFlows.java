package com.zeus.core.impl.account;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.feamber.pool.GameActivity;
import com.zeus.core.impl.AppTestSupport;

import org.robolectric.shadows.ShadowDialog;

/**
 * What the deletion, switch and settings tests share: fresh static login and deletion state, the
 * game started and logged in, and lookups in the newest dialog.
 */
public final class AccountFlows {

    private AccountFlows() {
    }

    /** Static state of the login, deletion and switch flows back to a first launch. */
    public static void resetStatics() {
        AppTestSupport.freshLoginState();
        AppTestSupport.resetStatics(AccountDestroyManager.class, AccountSwitch.class);
    }

    /**
     * Starts the game (its onCreate logs in) and waits for the login outcome on its screen; a
     * channel login is asked 2 s after the call.
     */
    public static GameActivity startLoggedIn() {
        GameActivity game = AppTestSupport.startGame();
        AppTestSupport.idle(2000);
        AppTestSupport.await(() -> status(game).startsWith("登录"));
        return game;
    }

    public static String status(GameActivity game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        return String.valueOf(((TextView) content.getChildAt(0)).getText());
    }

    public static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    public static View view(Dialog dialog, String id) {
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id",
                dialog.getContext().getPackageName()));
    }

    public static String text(Dialog dialog, String id) {
        return String.valueOf(((TextView) view(dialog, id)).getText());
    }

    public static void click(Dialog dialog, String id) {
        view(dialog, id).performClick();
        AppTestSupport.idle(0);
    }
}
