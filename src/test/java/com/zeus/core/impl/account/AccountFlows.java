/*
 * Test helpers for the account flows. resetStatics and freshStart return the login, deletion and
 * switch statics to a first launch. startLoggedIn brings the game up and waits until its screen
 * shows a login outcome. commitPending drives the server's two-step deletion with the current
 * account's token, so the game must already be logged in when it runs. latest reads the dialog
 * that Robolectric saw shown last.
 */
package com.zeus.core.impl.account;

import android.app.Dialog;

import com.alibaba.fastjson.JSON;
import com.feamber.pool.GameActivity;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.base.net.ReplyRecorder;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.net.ServerApi;
import com.zeus.stub.server.StubServer;

import org.robolectric.shadows.ShadowDialog;

/**
 * What the deletion, switch and settings tests share: fresh static login and deletion state, the
 * game started and logged in, a deletion committed from another device, and the newest dialog.
 */
public final class AccountFlows {

    private AccountFlows() {
    }

    /** Static state of the login, deletion and switch flows back to a first launch. */
    public static void resetStatics() {
        AppTestSupport.freshLoginState();
        AppTestSupport.resetStatics(AccountDestroyManager.class, AccountSwitch.class);
    }

    /** AppTestSupport.freshStart with the deletion and switch flows' statics fresh too. */
    public static StubServer freshStart() {
        return AppTestSupport.freshStart(AccountDestroyManager.class, AccountSwitch.class);
    }

    /**
     * Starts the game (its onCreate logs in) and waits for the login outcome on its screen; a
     * channel login is asked 2 s after the call.
     */
    public static GameActivity startLoggedIn() {
        GameActivity game = AppTestSupport.startGame();
        AppTestSupport.idle(2000);
        // Both outcomes, success and failure, begin with this prefix, so the wait ends on either
        // one and the caller asserts which.
        AppTestSupport.await(() -> AppTestSupport.status(game).startsWith("登录"));
        return game;
    }

    /** Deletion asked and committed for the logged-in guest, as from another device. */
    static void commitPending() {
        String token = AuthManager.getCurrentAccount().getToken();
        ReplyRecorder begin = new ReplyRecorder();
        ServerApi.beginAccountDestroy("feamber_pool", 100001, token, begin);
        // The begin reply's data.requestId ties the commit to this request; a reply without a data
        // object fails here with a NullPointerException.
        String requestId = JSON.parseObject(begin.await().result).getJSONObject("data").getString("requestId");
        ReplyRecorder commit = new ReplyRecorder();
        ServerApi.commitAccountDestroy("feamber_pool", 100001, requestId, token, commit);
        // Waits so that the deletion is committed on the server before the caller goes on.
        commit.await();
    }

    public static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }
}
