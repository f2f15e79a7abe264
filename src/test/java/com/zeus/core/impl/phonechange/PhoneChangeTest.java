/*
 * Drives the phone-change wizard from start to finish on Robolectric. Each test starts a fresh app
 * against a stub server with phone login, real-name auth and phone change switched on, logs in by
 * SMS through PhoneTestSupport, then opens PhoneChangeDialog and works its views by id name. The
 * helpers keep a fixed order: openWizard waits for the first status reply, and every submit waits
 * in settle until the submit label stops showing a busy text, so a title assertion reads the next
 * screen and not a passing one. The tests cover the full change and its one-change limit, each
 * refusal path, an SMS cooldown that outlives a reopened window, and a late reply to a request
 * that is no longer pending.
 */
package com.zeus.core.impl.phonechange;

import static com.zeus.core.impl.AppTestSupport.awaitToast;
import static com.zeus.core.impl.AppTestSupport.click;
import static com.zeus.core.impl.AppTestSupport.text;
import static com.zeus.core.impl.AppTestSupport.view;
import static com.zeus.core.impl.phonechange.PhoneTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.alibaba.fastjson.JSONObject;
import com.feamber.pool.GameActivity;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.auth.AuthResult;
import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.base.net.ReplyRecorder;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.login2.LoginStorage;
import com.zeus.core.impl.net.ServerApi;
import com.zeus.stub.server.PhoneHandler;
import com.zeus.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The phone change wizard from a phone login at the start, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhoneChangeTest {
    /**
     * The ID number that certify records for the account. The identity step accepts only this
     * value; the differing number typed in the tests is refused as a mismatch.
     */
    private static final String ID = "11010519491231002X";
    /**
     * Resource id names of the wizard's views, resolved by AppTestSupport's text, view and click
     * helpers. The one submit view changes its label with each step, which is why settle reads it.
     */
    private static final String TITLE = "zeus_dialog_phone_change_title";
    private static final String TIPS = "zeus_dialog_phone_change_tips";
    private static final String SUBMIT = "zeus_dialog_phone_change_submit";
    private static final String ID_NUM = "zeus_dialog_phone_change_id_et";
    private static final String NUMBER = "zeus_dialog_phone_change_number_et";
    private static final String CODE = "zeus_dialog_phone_change_code_et";
    private static final String GET_CODE = "zeus_dialog_phone_change_code_get";

    private StubServer server;
    private GameActivity game;

    @Before
    public void setUp() {
        // The flags go into ServiceConfig after freshStart and before startGame, so they are in
        // place when the game and SDK start.
        server = AppTestSupport.freshStart();
        ServiceConfig.getParams().put("is_phone_login", "true");
        ServiceConfig.getParams().put("user_auth_allowed", "true");
        ServiceConfig.getParams().put("phone_change_enabled", "true");
        game = AppTestSupport.startGame();
    }

    @After
    public void tearDown() {
        // Stops this test's stub server so the next test's freshStart begins with an empty one.
        server.stop();
    }

    /** Opens the wizard as the settings' phone row does and waits for the status reply. */
    private Dialog openWizard() {
        // Holds only while the three flags from setUp are set; the wizard is opened directly
        // rather than from the settings row.
        assertTrue(PhoneChangeFlow.isEnabled());
        PhoneChangeDialog dialog = new PhoneChangeDialog(game);
        dialog.show();
        // Lets the work posted by show run before settle starts polling the submit label.
        AppTestSupport.idle(50);
        settle(dialog);
        return dialog;
    }

    private static void settle(Dialog dialog) {
        // True only once the submit label is non-empty and is neither of the two busy texts. An
        // empty label means the status reply has not filled the screen yet, so it keeps waiting
        // too.
        AppTestSupport.await(() -> !text(dialog, SUBMIT).equals("处理中…")
                && !text(dialog, SUBMIT).equals("正在提交…") && !text(dialog, SUBMIT).isEmpty());
    }

    /**
     * Click and then wait. Use this when the next assertion needs the server's reply; a bare click
     * is used only where the dialog closes instead.
     */
    private static void submit(Dialog dialog) {
        click(dialog, SUBMIT);
        settle(dialog);
    }

    /** Gives the account a real-name record, as the certification would. */
    private static void certify(long userId) {
        // Calls the server API directly, without any UI. await blocks until the reply comes, and a
        // non-null result shows the record was stored.
        ReplyRecorder reply = new ReplyRecorder();
        ServerApi.submitRealNameInfo("feamber_pool", userId, "0123456789abcdef0123456789abcdef", "张三", ID,
                false, reply);
        assertNotNull(reply.await().result);
    }

    /** Sends and types the SMS code of the current step. */
    private void enterCode(Dialog dialog, String phone) {
        // The new number has to be typed before this call when the step is for a new phone,
        // because requestCode waits for a code sent to that number.
        String code = requestCode(server, dialog, GET_CODE, phone);
        // Lets the send request finish, so the submit label is settled before the code is typed.
        settle(dialog);
        type(dialog, CODE, code);
    }

    @Test
    public void wizardChangesThePhoneThenShowsTheLimit() {
        // The SMS login creates the account for this number; certify then adds the real-name
        // record, which is what brings in the identity step.
        long userId = loginBySms(server, game, "13800000001");
        certify(userId);
        // Kept so the test can check later that the change replaced the token and revoked the old
        // one on the server.
        String oldToken = AuthManager.getCurrentAccount().getToken();
        Dialog dialog = openWizard();
        assertEquals("开始更换", text(dialog, SUBMIT));
        assertTrue(text(dialog, TIPS).contains("138****0001"));

        submit(dialog);
        assertEquals("验证身份", text(dialog, TITLE));
        // A different ID number: the submit is refused with a toast and the wizard stays on the
        // identity step.
        type(dialog, ID_NUM, "110105194912310038");
        submit(dialog);
        awaitToast("身份证号码与实名信息不一致");
        type(dialog, ID_NUM, ID);
        submit(dialog);
        assertEquals("验证原手机号", text(dialog, TITLE));
        enterCode(dialog, "13800000001");
        submit(dialog);
        assertEquals("验证新手机号", text(dialog, TITLE));
        // Typed before enterCode because requestCode reads the last code sent to this new number.
        type(dialog, NUMBER, "13900000002");
        enterCode(dialog, "13900000002");
        submit(dialog);
        assertEquals("确认更换", text(dialog, TITLE));
        assertEquals("原手机号：138****0001\n新手机号：139****0002\n确认后请使用新手机号登录。",
                text(dialog, TIPS));

        // A bare click, not submit: a successful commit closes the wizard, and the result is shown
        // in a new latest dialog.
        click(dialog, SUBMIT);
        AppTestSupport.await(() -> !dialog.isShowing());
        assertEquals("更换成功", text(ShadowDialog.getLatestDialog(), TITLE));
        AuthResult account = AuthManager.getCurrentAccount();
        assertEquals("13900000002", account.getPhone());
        // After the change the account holds a new token, the same one is saved by LoginStorage,
        // and the stub server no longer maps the old token to a user.
        assertNotEquals(oldToken, account.getToken());
        assertEquals(account.getToken(), LoginStorage.getToken(game));
        assertNull(server.state().userForToken(oldToken));

        ShadowDialog.getLatestDialog().dismiss();
        // A second opening after a completed change shows the limit screen, with the new masked
        // number and submit disabled.
        Dialog again = openWizard();
        assertEquals("暂时无法更换", text(again, TITLE));
        assertTrue(text(again, TIPS).contains("139****0002"));
        assertFalse(view(again, SUBMIT).isEnabled());
    }

    @Test
    public void eachRefusalLeadsToItsScreen() {
        long userId = loginBySms(server, game, "13800000005");
        certify(userId);
        Dialog dialog = openWizard();
        submit(dialog);
        // The first two mismatches only toast and keep the identity step. The third submit, with
        // the same wrong number still in the field, hits the limit.
        for (int i = 0; i < 2; i++) {
            type(dialog, ID_NUM, "110105194912310038");
            submit(dialog);
            awaitToast("身份证号码与实名信息不一致");
            assertEquals("验证身份", text(dialog, TITLE));
        }
        // The wrong number is still in the field, so this is the third failed check; the wizard
        // goes back to the current-binding screen.
        submit(dialog);
        awaitToast("验证失败次数过多，请重新发起更换");
        assertEquals("当前绑定", text(dialog, TITLE));

        dialog.dismiss();
        dialog = openWizard();
        submit(dialog);
        type(dialog, ID_NUM, ID);
        submit(dialog);
        String code = requestCode(server, dialog, GET_CODE, "13800000005");
        settle(dialog);
        // Changes only the first digit so the code is sure to be wrong: a leading '9' becomes '0'
        // and any other becomes '9', so "123456" turns into "923456".
        type(dialog, CODE, (code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
        submit(dialog);
        awaitToast("验证码错误或已过期");
        assertEquals("验证原手机号", text(dialog, TITLE));
        type(dialog, CODE, code);
        submit(dialog);
        type(dialog, NUMBER, "13900000006");
        enterCode(dialog, "13900000006");
        submit(dialog);
        // Between the confirm screen and the commit, the stub registers an account on the new
        // number, so the commit cannot be confirmed and the wizard falls back to the current
        // binding.
        server.handler(PhoneHandler.class).addPhoneAccount("13900000006");
        submit(dialog);
        awaitToast("更换结果暂未确认，请稍后重新查询");
        assertEquals("当前绑定", text(dialog, TITLE));

        // The commit went out, so reopening keeps that change and no new one may start over it.
        dialog.dismiss();
        dialog = openWizard();
        submit(dialog);
        awaitToast("上次更换的结果确认中，请重新登录后再试");
        assertEquals("开始更换", text(dialog, SUBMIT));

        // With every token expired on the server, the status reply on reopening gives the
        // login-expired screen, whose only action is to log in again.
        server.state().expireTokens();
        dialog.dismiss();
        dialog = openWizard();
        assertEquals("登录已失效", text(dialog, TITLE));
        assertEquals("重新登录", text(dialog, SUBMIT));
    }

    @Test
    public void smsCooldownOutlivesTheWindow() {
        // No certify here: without a real-name record the first submit goes straight to the
        // old-phone step and skips the identity step.
        loginBySms(server, game, "13800000007");
        Dialog dialog = openWizard();
        submit(dialog);
        assertEquals("验证原手机号", text(dialog, TITLE));
        String code = requestCode(server, dialog, GET_CODE, "13800000007");
        settle(dialog);
        dialog.dismiss();

        dialog = openWizard();
        submit(dialog);
        assertEquals("验证原手机号", text(dialog, TITLE));
        // The countdown from the send in the earlier window is still running in the new window, so
        // the get-code button is disabled and shows the seconds left.
        assertFalse(view(dialog, GET_CODE).isEnabled());
        assertTrue(text(dialog, GET_CODE).endsWith("秒后重新获取"));
        // The click on the disabled button sends nothing, so the last code on the server is still
        // the one from the first window.
        click(dialog, GET_CODE);
        assertEquals(code, server.state().lastSmsCode("13800000007"));
    }

    @Test
    public void replyForARequestNoLongerPendingIsRefused() {
        loginBySms(server, game, "13800000008");
        AuthResult account = AuthManager.getCurrentAccount();
        // Calls PhoneChangeFlow directly without a dialog; the value of the returned pair is the
        // window token that ties requests to this window.
        Object window = PhoneChangeFlow.openDialog(account).getValue();
        String[] outcome = new String[2];
        // One callback records both outcomes: a requestId on success in slot 0, the failure
        // message in slot 1.
        Callback<JSONObject> record = new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                outcome[0] = result.getString("requestId");
            }

            @Override
            public void onFailed(int code, String msg) {
                outcome[1] = msg;
            }
        };
        // begin must come back first, because it starts the pending change that sendSms belongs
        // to.
        PhoneChangeFlow.handleRequest(account, (PhoneChangeStore.WindowToken) window, "begin", null, record);
        AppTestSupport.await(() -> outcome[0] != null);
        JSONObject values = new JSONObject();
        values.put("purpose", "old");
        PhoneChangeFlow.handleRequest(account, (PhoneChangeStore.WindowToken) window, "sendSms", values, record);
        // A newer window drops the pending change before the reply is read.
        PhoneChangeFlow.openDialog(account);
        AppTestSupport.await(() -> outcome[1] != null);
        // The sendSms reply arrives after the newer window dropped its change, so the flow refuses
        // it with the progress-updated message and does not treat it as a success.
        assertEquals("更换进度已更新，请重新操作", outcome[1]);
    }
}
