/*
 * Checks account switching on the UC channel, both through LoginHelper.switchAccount and through
 * the settings dialog. Each test starts the game against a stub server with fresh statics and a
 * fresh UC plugin signed in as "player". Whether the channel's own accounts are used is turned on
 * per test through the service config. Outcome keeps the listener's answer, and the switch helper
 * idles the main looper so that queued work runs before the test reads it.
 */
package com.zeus.core.impl.account;

import static com.zeus.core.impl.AppTestSupport.click;
import static com.zeus.core.impl.AppTestSupport.status;
import static com.zeus.core.impl.AppTestSupport.text;
import static com.zeus.core.impl.AppTestSupport.view;
import static com.zeus.core.impl.account.AccountFlows.latest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import cn.uc.gamesdk.UCGameSdk;

import com.feamber.pool.GameActivity;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.login.LoginHelper;
import com.zeus.core.impl.settings.SettingsDialog;
import com.zeus.stub.server.StubServer;
import com.zeus.user.api.OnLoginListener;
import com.zeus.user.api.entity.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountSwitchTest {

    /**
     * Stub backend, started fresh for each test and stopped after it.
     */
    private StubServer server;

    static class Outcome implements OnLoginListener {
        /**
         * Null until the listener answers. On success it holds "ok " and the user id; on failure
         * it holds the code and the message. One string comparison therefore checks either case.
         */
        String result;

        @Override
        public void onLoginSuccess(UserInfo userInfo) {
            result = "ok " + userInfo.getUserId();
        }

        @Override
        public void onLoginFailed(int code, String msg) {
            result = code + " " + msg;
        }
    }

    @Before
    public void start() {
        server = AccountFlows.freshStart();
        AppTestSupport.freshUcPlugin();
        UCGameSdk.defaultSdk().switchAccount("player");
        // Lets work queued by the account change run before the test begins.
        AppTestSupport.idle(0);
    }

    @After
    public void stop() {
        server.stop();
        // Other tests sign in to UC as "player".
        AppTestSupport.freshUcPlugin();
        UCGameSdk.defaultSdk().switchAccount("player");
        AppTestSupport.idle(0);
    }

    /** The app signs players in with their UC accounts. */
    private static void channelAccounts() {
        // When set after the game starts, it affects only the calls made afterwards. When set
        // before, it also changes the game's own login, as the status in the second test shows.
        ServiceConfig.getParams().put("user_auth_allowed", "true");
    }

    private static Outcome switchAccount(GameActivity game) {
        Outcome outcome = new Outcome();
        LoginHelper.switchAccount(game, outcome);
        AppTestSupport.idle(0);
        return outcome;
    }

    @Test
    public void guestConfirmsAndGetsTheChannelAccountThenTheSameAccountIsNotChanged() {
        GameActivity game = AccountFlows.startLoggedIn();
        assertEquals("登录成功：游客100001（100001）", status(game));
        // Without the channel's accounts, a switch is refused at once with code 304.
        assertEquals("304 不支持切换账号", switchAccount(game).result);

        // The channel's own accounts are turned on: a guest is asked before switching.
        channelAccounts();
        Outcome first = switchAccount(game);
        Dialog confirm = latest();
        click(confirm, "zeus_dialog_account_switch_continue");
        // The continue button starts the channel switch, and its answer comes later, so the test
        // waits instead of reading the result right away.
        AppTestSupport.await(() -> first.result != null);
        // The guest 100001 comes back as user 100002.
        assertEquals("ok 100002", first.result);
        assertEquals("账号切换成功", ShadowToast.getTextOfLatestToast());
        assertFalse(confirm.isShowing());

        // A channel account switches without asking; the player keeps the same UC account.
        Outcome second = switchAccount(game);
        // No new dialog was shown, so the latest one is still the confirmation that was closed.
        assertTrue(latest() == confirm);
        AppTestSupport.await(() -> second.result != null);
        assertEquals("304 账号未更换", second.result);
        assertEquals("账号未更换", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsRowSwitchesToAnotherUcAccountAndOffersRestartWithItsTips() {
        channelAccounts();
        GameActivity game = AccountFlows.startLoggedIn();
        assertEquals("登录成功：用户100001（100001）", status(game));
        new SettingsDialog(game).show();
        Dialog settings = latest();
        assertEquals(View.VISIBLE, view(settings, "zeus_dialog_settings_account_switch").getVisibility());

        // The player signs in to another account in the UC login that the switch opens.
        UCGameSdk.defaultSdk().switchAccount("lin");
        click(settings, "zeus_dialog_settings_account_switch");
        AppTestSupport.await(() -> !settings.isShowing());
        // Gives the restart dialog time to appear after the settings dialog closes.
        AppTestSupport.idle(200);
        Dialog restart = latest();
        assertTrue(restart.isShowing());
        assertEquals("账号已切换，请重启游戏以加载新账号的数据", text(restart, "zeus_dialog_account_restart_tips"));
    }
}
