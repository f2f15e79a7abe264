/*
 * Exercises the phone login activity that the SDK starts at game start, and guest-to-phone
 * binding, through PhoneTestSupport's user-like helpers against a stub server. Every test sets its
 * ServiceConfig flags before startGame, opens the dialog with openPhoneLogin and ticks the consent
 * checkbox before acting. The tests cover SMS login with number checks, the countdown, a wrong
 * code and sending once the code is whole; setting a password in reset mode and then logging in
 * with it; a guest refusing a number that another account holds; a binding saved for recovery and
 * finished once after a restart; and the guest and WeChat choices.
 */
package com.zeus.core.impl.phonechange;

import static com.zeus.core.impl.AppTestSupport.awaitToast;
import static com.zeus.core.impl.AppTestSupport.click;
import static com.zeus.core.impl.AppTestSupport.status;
import static com.zeus.core.impl.AppTestSupport.text;
import static com.zeus.core.impl.AppTestSupport.view;
import static com.zeus.core.impl.phonechange.PhoneTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.feamber.pool.GameActivity;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.login.LoginHelper;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.stub.server.PhoneHandler;
import com.zeus.stub.server.StubServer;
import com.zeus.user.api.OnLoginListener;
import com.zeus.user.api.entity.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Phone login and guest-to-phone binding from the game's start, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {
    /**
     * Id names shared by the dialog's login, reset and bind modes.
     */
    private static final String NUMBER = "zeus_dialog_phone_login_number_et";
    private static final String CODE = "zeus_dialog_phone_login_code_et";
    private static final String GET_CODE = "zeus_dialog_phone_login_code_get";

    private StubServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.freshStart();
        // Phone login is on for every test here; each test adds its own flags before starting the
        // game.
        ServiceConfig.getParams().put("is_phone_login", "true");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void smsLoginFromStartCreatesAccountAfterConfirm() {
        ServiceConfig.getParams().put("user_auth_allowed", "true");
        GameActivity game = AppTestSupport.startGame();
        Dialog dialog = openPhoneLogin();
        // Consent is ticked first; without it the dialog refuses its actions, as the guest test
        // shows.
        click(dialog, "zeus_dialog_phone_login_checkbox");
        // Ten digits: the number check refuses it with a toast before any code is sent.
        type(dialog, NUMBER, "1380000000");
        click(dialog, GET_CODE);
        awaitToast("手机号码不正确");

        type(dialog, NUMBER, "13800000001");
        String code = requestCode(server, dialog, GET_CODE, "13800000001");
        // The countdown label counts down whole seconds from 60; one idle second later it reads
        // 59s.
        assertEquals("60s", text(dialog, GET_CODE));
        assertFalse(view(dialog, GET_CODE).isEnabled());
        AppTestSupport.idle(1000);
        assertEquals("59s", text(dialog, GET_CODE));
        // A complete wrong code is sent as soon as it is typed and comes back as a login failure
        // toast.
        type(dialog, CODE, (code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
        awaitToast("登陆失败:验证码错误");

        // Typed a digit at a time, the six-digit code is sent once it is whole.
        for (int i = 1; i <= code.length(); i++) {
            type(dialog, CODE, code.substring(0, i));
        }
        // A number with no account yet needs this confirmation before the account is created.
        clickText("创建新账号");
        AppTestSupport.await(() -> status(game).startsWith("登录"));
        // 100001 is the user id the fresh stub server gives its first account.
        assertEquals("登录成功：13800000001（100001）", status(game));
        assertEquals("13800000001", AuthManager.getCurrentAccount().getPhone());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void passwordSetInResetModeIsAcceptedForPasswordLogin() {
        ServiceConfig.getParams().put("user_auth_allowed", "true");
        GameActivity game = AppTestSupport.startGame();
        // The account made by the SMS login is the one whose password the reset sets.
        long userId = loginBySms(server, game, "13800000002");

        // Settings opens the dialog in reset mode for "update password".
        AccountBindDialog reset = new AccountBindDialog(game, 0L, false, false, false, true);
        reset.show();
        AppTestSupport.idle(50);
        assertEquals("修改密码", text(reset, "zeus_dialog_phone_login_title"));
        // In reset mode the number comes from the logged-in account and cannot be edited.
        assertEquals("13800000002", text(reset, NUMBER));
        assertFalse(view(reset, NUMBER).isEnabled());
        type(reset, CODE, requestCode(server, reset, GET_CODE, "13800000002"));
        type(reset, "zeus_dialog_phone_login_pwd_et", "abc12345");
        click(reset, "zeus_dialog_phone_login_enter");
        // The password has digits and letters but no symbol, so the format rule refuses it with a
        // toast.
        awaitToast("密码格式错误，要求密码长度8~16位，必须包含数字、字母和符号");
        type(reset, "zeus_dialog_phone_login_pwd_et", "Abc12345!");
        click(reset, "zeus_dialog_phone_login_enter");
        awaitToast("密码设置成功");
        assertFalse(reset.isShowing());

        long[] loggedIn = new long[1];
        // The last flag is false here, so the dialog opens in normal login mode; the listener
        // records the user id of the login.
        AccountBindDialog login = new AccountBindDialog(game, 0L, false, false, false, false)
                .setListener(new RecordingListener() {
                    @Override
                    public void onLoginSuccess(com.zeus.core.impl.auth.AuthResult result) {
                        loggedIn[0] = result.getUserId();
                    }
                });
        login.show();
        AppTestSupport.idle(50);
        click(login, "zeus_dialog_phone_login_checkbox");
        // Switches the dialog to password login before the number and password are typed.
        click(login, "zeus_dialog_phone_login_pwd");
        type(login, NUMBER, "13800000002");
        // Differs from the set password only in its last character, so the server refuses it.
        type(login, "zeus_dialog_phone_login_pwd_et", "Abc12345?");
        click(login, "zeus_dialog_phone_login_enter");
        awaitToast("登陆失败:手机号或密码错误");
        type(login, "zeus_dialog_phone_login_pwd_et", "Abc12345!");
        click(login, "zeus_dialog_phone_login_enter");
        AppTestSupport.await(() -> loggedIn[0] != 0);
        // The password login lands on the same account that the SMS login created.
        assertEquals(userId, loggedIn[0]);
    }

    /** Starts the guest game and opens the binding dialog the way the game's bind call does. */
    private Dialog guestOpensBinding(GameActivity game, UserInfo[] bound) {
        // bindAccount is called only after the guest login has finished; the listener stores the
        // bound user in bound[0].
        AppTestSupport.await(() -> status(game).startsWith("登录成功"));
        LoginHelper.bindAccount(game, new OnLoginListener() {
            @Override
            public void onLoginSuccess(UserInfo userInfo) {
                bound[0] = userInfo;
            }

            @Override
            public void onLoginFailed(int code, String msg) {
            }
        });
        // The bind call opens the same phone login activity, in binding mode, with consent then
        // ticked.
        Dialog dialog = openPhoneLogin();
        click(dialog, "zeus_dialog_phone_login_checkbox");
        return dialog;
    }

    private static boolean recoveryStored() {
        // Any entry in this preferences file means a binding was saved before its request finished
        // and is waiting to be completed at the next start.
        return !RuntimeEnvironment.getApplication()
                .getSharedPreferences("guest_phone_binding_recovery", 0).getAll().isEmpty();
    }

    @Test
    public void guestBindsNewPhoneAfterRefusingAnotherAccountsPhone() {
        GameActivity game = AppTestSupport.startGame();
        UserInfo[] bound = new UserInfo[1];
        Dialog dialog = guestOpensBinding(game, bound);
        // The guest account gets user id 100001 from the fresh stub server.
        assertEquals("登录成功：游客100001（100001）", status(game));
        assertEquals("绑定手机号", text(dialog, "zeus_dialog_phone_login_title"));
        assertEquals("绑定", text(dialog, "zeus_dialog_phone_login_enter"));

        // The number now belongs to another account, so once its code is typed the dialog offers
        // to choose another number instead of binding it.
        server.handler(PhoneHandler.class).addPhoneAccount("13900000009");
        type(dialog, NUMBER, "13900000009");
        type(dialog, CODE, requestCode(server, dialog, GET_CODE, "13900000009"));
        clickText("换个手机号");
        // Choosing another number clears the field and ends the countdown, so a code can be
        // requested again at once.
        assertEquals("", text(dialog, NUMBER));
        assertTrue(view(dialog, GET_CODE).isEnabled());

        type(dialog, NUMBER, "13800000003");
        type(dialog, CODE, requestCode(server, dialog, GET_CODE, "13800000003"));
        clickText("确认绑定");
        AppTestSupport.await(() -> bound[0] != null);
        // The guest keeps its user id, now marked dependable, and the account carries the bound
        // phone.
        assertEquals("100001", bound[0].getUserId());
        assertTrue(bound[0].isDependableUserId());
        assertEquals("13800000003", AuthManager.getCurrentAccount().getPhone());
        // A binding that finished in one go leaves no recovery entry.
        assertFalse(recoveryStored());
    }

    @Test
    public void bindingSavedBeforeItsRequestIsFinishedOnceAfterRestart() {
        GameActivity game = AppTestSupport.startGame();
        Dialog dialog = guestOpensBinding(game, new UserInfo[1]);
        type(dialog, NUMBER, "13800000004");
        type(dialog, CODE, requestCode(server, dialog, GET_CODE, "13800000004"));
        // Once the typed code has been checked, a newer one makes it stale: the binding request
        // saved first then fails.
        AppTestSupport.await(() -> server.state().hits("phone_login") == 1);
        // A newer code is issued on the server, so the typed code is stale when the saved binding
        // request is sent.
        server.state().issueSmsCode("13800000004");
        clickText("确认绑定");
        awaitToast("手机号绑定尚未完成，请使用该手机号重新验证");
        // The failed binding leaves its recovery entry for the next start.
        assertTrue(recoveryStored());

        dialog.dismiss();
        // A new login state and a new game start play the role of a restart, while the recovery
        // entry stays in preferences.
        AppTestSupport.freshLoginState();
        GameActivity restarted = AppTestSupport.startGame();
        Dialog resumed = openPhoneLogin();
        // The resumed dialog is prefilled with the saved number, locked, with the password option
        // hidden, so only this number can finish the binding.
        assertEquals("13800000004", text(resumed, NUMBER));
        assertFalse(view(resumed, NUMBER).isEnabled());
        assertEquals(View.GONE, view(resumed, "zeus_dialog_phone_login_pwd").getVisibility());
        click(resumed, "zeus_dialog_phone_login_checkbox");
        // Typing a fresh code finishes the saved binding: the same guest id logs in with the phone
        // now on the account.
        type(resumed, CODE, requestCode(server, resumed, GET_CODE, "13800000004"));
        AppTestSupport.await(() -> status(restarted).startsWith("登录成功"));
        assertEquals("登录成功：游客100001（100001）", status(restarted));
        assertEquals("13800000004", AuthManager.getCurrentAccount().getPhone());
        assertFalse(recoveryStored());

        // Counts phone logins so far; the next start must add none, which shows the recovery is
        // not run a second time.
        int logins = server.state().hits("phone_login");
        AppTestSupport.freshLoginState();
        GameActivity again = AppTestSupport.startGame();
        AppTestSupport.await(() -> status(again).startsWith("登录成功"));
        assertEquals(logins, server.state().hits("phone_login"));
    }

    @Test
    public void guestChoiceNeedsConsentThenLogsInAsGuest() {
        ServiceConfig.getParams().put("user_auth_allowed", "true");
        // No WeChat app id is configured, so the WeChat choice is hidden and the guest choice
        // shows.
        ServiceConfig.getParams().put("support_auto_auth", "true");
        GameActivity game = AppTestSupport.startGame();
        Dialog dialog = openPhoneLogin();
        assertEquals(View.GONE, view(dialog, "zeus_dialog_phone_login_wx").getVisibility());
        click(dialog, "zeus_dialog_phone_login_guest");
        // Without consent the guest tap only toasts and the dialog stays open.
        awaitToast("阅读并同意底部相关协议，即可登录游戏");
        assertTrue(dialog.isShowing());
        click(dialog, "zeus_dialog_phone_login_checkbox");
        click(dialog, "zeus_dialog_phone_login_guest");
        AppTestSupport.await(() -> status(game).startsWith("登录成功"));
        assertEquals("登录成功：游客100001（100001）", status(game));
    }

    @Test
    public void weChatChoiceLogsInThroughTheChannel() {
        ServiceConfig.getParams().put("user_auth_allowed", "true");
        // With a WeChat app id and a platform set, the WeChat choice shows and the guest choice is
        // hidden.
        ServiceConfig.getParams().put("WX_APP_ID", "wx_pool");
        ServiceConfig.getParams().put("platform", "uc");
        GameActivity game = AppTestSupport.startGame();
        Dialog dialog = openPhoneLogin();
        assertEquals(View.GONE, view(dialog, "zeus_dialog_phone_login_guest").getVisibility());
        click(dialog, "zeus_dialog_phone_login_checkbox");
        click(dialog, "zeus_dialog_phone_login_wx");
        // Gives the channel login time to run before waiting for the status text.
        AppTestSupport.idle(2000);
        AppTestSupport.await(() -> status(game).startsWith("登录"));
        assertEquals("登录成功：用户100001（100001）", status(game));
        assertFalse(dialog.isShowing());
        // The channel login leaves a dependable user id, unlike the plain guest login.
        assertTrue(AuthManager.isDependableUserId());
    }

    /** A bind listener that only records; tests override what they watch. */
    private static class RecordingListener implements AccountBindDialog.BindListener {
        @Override
        public void onGuestLogin() {
        }

        @Override
        public void onLoginSuccess(com.zeus.core.impl.auth.AuthResult authResult) {
        }

        @Override
        public void onLoginSuccess(com.zeus.core.impl.auth.AuthResult authResult, String message) {
        }

        @Override
        public void onWeChatLogin(com.zeus.user.impl.ifc.entity.ChannelUserInfo userInfo) {
        }

        @Override
        public void onClose() {
        }
    }
}
