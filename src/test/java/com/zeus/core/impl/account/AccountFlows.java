package com.zeus.core.impl.account;

import android.app.Dialog;

import com.feamber.pool.GameActivity;
import com.zeus.core.impl.AppTestSupport;

import org.robolectric.shadows.ShadowDialog;

/**
 * What the deletion, switch and settings tests share: fresh static login and deletion state, the
 * game started and logged in, and the newest dialog.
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
        AppTestSupport.await(() -> AppTestSupport.status(game).startsWith("登录"));
        return game;
    }

    public static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }
}
