/*
 * Drives the account dialogs end to end: registration with security questions, logout, login, a
 * restored login after a simulated restart, cancel, password recovery and the input filters. Each
 * test gets its own backend, agreed privacy and a started game from AppTestSupport, and reaches
 * the account service through ServiceRegistry under account_service. Views are found by resource
 * name, typed into and clicked, and outcomes are read back from toasts, dialog state and a Result
 * listener the service calls. The server is stopped after every test so the next one starts with
 * its own.
 */
package com.zeus.account.impl;

import static com.zeus.core.impl.AppTestSupport.await;
import static com.zeus.core.impl.AppTestSupport.awaitToast;
import static com.zeus.core.impl.AppTestSupport.click;
import static com.zeus.core.impl.AppTestSupport.idle;
import static com.zeus.core.impl.AppTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zeus.account.api.IZeusAccount;
import com.zeus.account.api.OnAccountLoginListener;
import com.zeus.account.api.OnAccountRegisterListener;
import com.zeus.account.api.entity.AccountInfo;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.account2.AccountManager;
import com.zeus.core.impl.database.AccountRecordDao;
import com.zeus.core.impl.service.ServiceRegistry;
import com.zeus.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AccountPasswordTest {

    /** Records what the account service reports to the game. */
    static class Result implements OnAccountLoginListener, OnAccountRegisterListener {
        /**
         * volatile because await polls these fields from the test thread while the service may
         * write them from another; info is set on success, and code stays null until a failure is
         * reported.
         */
        volatile AccountInfo info;
        volatile Integer code;

        @Override
        public void onAccountLoginSuccess(AccountInfo accountInfo) {
            info = accountInfo;
        }

        @Override
        public void onAccountLoginFailed(int code, String msg) {
            this.code = code;
        }

        @Override
        public void onAccountRegisterSuccess(AccountInfo accountInfo) {
            info = accountInfo;
        }

        @Override
        public void onAccountRegisterFailed(int code, String msg) {
            this.code = code;
        }
    }

    private StubServer server;
    private Activity game;
    private IZeusAccount accounts;

    @Before
    public void start() {
        server = AppTestSupport.startBackend();
        AppTestSupport.agreePrivacy();
        game = AppTestSupport.startGame();
        accounts = (IZeusAccount) ServiceRegistry.getInstance().getService("account_service");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Returns what the field holds after its input filters ran, which can differ from text; an
     * empty result means the filter refused the whole input.
     */
    static String type(Dialog dialog, String name, String text) {
        EditText edit = (EditText) view(dialog, name);
        edit.setText(text);
        return edit.getText().toString();
    }

    /**
     * Waits for a dialog that is a different instance from previous and already showing, because
     * the next dialog opens some time after the click on the previous one.
     */
    static Dialog shownAfter(Dialog previous) {
        await(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Picks question index q of the bank in slot (1..3) through its popup list. */
    static void pick(Dialog security, int slot, int q) {
        click(security, "zeus_dialog_security_q" + slot);
        ViewGroup list = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView()).getChildAt(0);
        // Items sit at even child positions, so question q is child q*2; q = 4 picks child 8.
        list.getChildAt(q * 2).performClick();
    }

    private AccountInfo register(String name, String password) {
        Result result = new Result();
        accounts.accountRegister(game, result);
        // idle(0) lets the dialog opened by accountRegister become the latest dialog before it is
        // read.
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, "zeus_dialog_account_register_id", name);
        type(dialog, "zeus_dialog_account_register_password", password);
        type(dialog, "zeus_dialog_account_register_password2", password + "x");
        click(dialog, "zeus_dialog_account_register_ensure");
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        type(dialog, "zeus_dialog_account_register_password2", password);
        click(dialog, "zeus_dialog_account_register_ensure");

        Dialog security = shownAfter(dialog);
        // Question 0 in slot 2 brings a repeat among the three slots, which the refusal toast
        // checked next shows; question 4 then makes all three distinct.
        pick(security, 2, 0);
        for (int i = 1; i <= 3; i++) {
            // The answers are name-answer1 to name-answer3, which the recovery test types back for
            // the account river.
            type(security, "zeus_dialog_security_a" + i, name + "-answer" + i);
        }
        click(security, "zeus_dialog_security_ensure");
        assertEquals("3个密保问题不能重复，请选择不同的问题", ShadowToast.getTextOfLatestToast());
        pick(security, 2, 4);
        assertEquals("您就读的第一所小学校名是？",
                ((TextView) view(security, "zeus_dialog_security_q2_text")).getText().toString());
        click(security, "zeus_dialog_security_ensure");
        await(() -> result.info != null);
        // Success also closes the register dialog that was opened first.
        assertFalse(dialog.isShowing());
        return result.info;
    }

    @Test
    public void registerLogoutLoginAndRestart() throws Exception {
        // Both names go through the same cycle; only sky_20 is expected to come back real-name,
        // and that flag must agree in the returned info, the local AccountRecordDao row, the login
        // result and the restored account.
        for (String name : new String[]{"sky_20", "moonwalker"}) {
            boolean realName = name.equals("sky_20");
            AccountInfo registered = register(name, "secret_1");
            assertEquals(name, registered.getAccountId());
            assertEquals(realName, registered.isRealName());
            assertEquals(realName, AccountRecordDao.getInstance().queryByAccountId(name).isRealName());
            assertEquals(name, accounts.getAccountInfo().getAccountId());

            // Logout clears the current account, so the next login has to go through the dialog.
            accounts.accountLogout();
            assertNull(accounts.getAccountInfo());

            Result result = new Result();
            accounts.accountLogin(game, result);
            idle(0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            type(dialog, "zeus_dialog_account_login_id", name);
            // The filter refuses the '-', so nothing is typed and the dialog asks for a password.
            assertEquals("", type(dialog, "zeus_dialog_account_login_password", "secret-1"));
            click(dialog, "zeus_dialog_account_login_ensure");
            assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
            type(dialog, "zeus_dialog_account_login_password", "secret_2");
            click(dialog, "zeus_dialog_account_login_ensure");
            awaitToast("账号或密码错误");
            assertTrue(dialog.isShowing());
            type(dialog, "zeus_dialog_account_login_password", "secret_1");
            click(dialog, "zeus_dialog_account_login_ensure");
            await(() -> result.info != null);
            assertEquals(name, result.info.getAccountId());
            assertEquals(realName, result.info.isRealName());
            // The wrong password tried earlier did not report a failure code to the listener while
            // the dialog stayed open.
            assertNull(result.code);

            // A restart: the process loses the account, the start's AccountManager.init restores it.
            Field current = AccountManager.class.getDeclaredField("currentAccount");
            current.setAccessible(true);
            current.set(null, null);
            AccountManager.init();
            assertEquals(name, accounts.getAccountInfo().getAccountId());
            assertEquals(realName, accounts.getAccountInfo().isRealName());
        }
    }

    @Test
    public void closeAfterAFailedLoginAnswersCancel() {
        Result result = new Result();
        accounts.accountLogin(game, result);
        idle(0);
        Dialog login = ShadowDialog.getLatestDialog();
        type(login, "zeus_dialog_account_login_id", "nobody");
        type(login, "zeus_dialog_account_login_password", "secret_1");
        click(login, "zeus_dialog_account_login_ensure");
        awaitToast("账号或密码错误");
        click(login, "zeus_dialog_account_login_close");
        // Closing the dialog after the failed attempt reports code 14003 through
        // onAccountLoginFailed.
        assertEquals(Integer.valueOf(14003), result.code);
    }

    @Test
    public void findPasswordThroughThreePages() {
        // Registers river with slot 2 set to question 4 and answers river-answer1 to
        // river-answer3, which the recovery pages check below.
        register("river", "secret_1");
        accounts.accountLogout();

        Result result = new Result();
        accounts.accountLogin(game, result);
        idle(0);
        Dialog login = ShadowDialog.getLatestDialog();
        click(login, "zeus_dialog_account_login_forget_pwd");
        Dialog find = shownAfter(login);
        ViewFlipper flipper = (ViewFlipper) view(find, "zeus_dialog_find_pwd_flipper");

        // An unregistered name keeps the flipper on page 0 with a toast; a registered one moves it
        // to page 1.
        type(find, "zeus_dialog_find_pwd_account", "nobody");
        click(find, "zeus_dialog_find_pwd_step1_next");
        awaitToast("该账号尚未注册");
        assertEquals(0, flipper.getDisplayedChild());
        type(find, "zeus_dialog_find_pwd_account", "river");
        click(find, "zeus_dialog_find_pwd_step1_next");
        await(() -> flipper.getDisplayedChild() == 1);

        // The container alternates a question TextView and its answer EditText, so question i is
        // child 2i and its answer child 2i+1; child 2 shows the question picked for slot 2 at
        // registration.
        LinearLayout qa = (LinearLayout) view(find, "zeus_dialog_find_pwd_qa_container");
        assertEquals("您母亲的姓名是？", ((TextView) qa.getChildAt(0)).getText().toString());
        assertEquals("您就读的第一所小学校名是？", ((TextView) qa.getChildAt(2)).getText().toString());
        // For i == 2 this types river-answer2 as the third answer, which must fail step 2 and keep
        // page 1; child 5, that answer, is then corrected to river-answer3.
        for (int i = 0; i < 3; i++) {
            ((EditText) qa.getChildAt(i * 2 + 1)).setText("river-answer" + (i == 2 ? 2 : i + 1));
        }
        click(find, "zeus_dialog_find_pwd_step2_next");
        awaitToast("密保验证未通过，请确认您的答案后重新输入");
        assertEquals(1, flipper.getDisplayedChild());
        ((EditText) qa.getChildAt(5)).setText("river-answer3");
        click(find, "zeus_dialog_find_pwd_step2_next");
        await(() -> flipper.getDisplayedChild() == 2);

        // Two differing new passwords are refused with the same mismatch toast as at registration.
        type(find, "zeus_dialog_find_pwd_new_pwd", "fresh_22");
        type(find, "zeus_dialog_find_pwd_new_pwd2", "fresh_23");
        click(find, "zeus_dialog_find_pwd_step3_confirm");
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        type(find, "zeus_dialog_find_pwd_new_pwd2", "fresh_22");
        click(find, "zeus_dialog_find_pwd_step3_confirm");
        awaitToast("密码重置成功，请前往登录");
        // Success closes the recovery dialog but leaves the login dialog open for the steps below;
        // the old password now fails and the new one logs in.
        assertFalse(find.isShowing());

        type(login, "zeus_dialog_account_login_id", "river");
        type(login, "zeus_dialog_account_login_password", "secret_1");
        click(login, "zeus_dialog_account_login_ensure");
        awaitToast("账号或密码错误");
        type(login, "zeus_dialog_account_login_password", "fresh_22");
        click(login, "zeus_dialog_account_login_ensure");
        await(() -> result.info != null);
        assertEquals("river", result.info.getAccountId());
    }

    @Test
    public void inputFiltersKeepToTheirCharactersAndLengths() {
        accounts.accountLogin(game, new Result());
        idle(0);
        Dialog login = ShadowDialog.getLatestDialog();
        // The login id accepts Chinese, letters, digits and underscore, but a string holding an
        // emoji surrogate pair is refused whole, leaving the field empty.
        assertEquals("玩家_01", type(login, "zeus_dialog_account_login_id", "玩家_01"));
        assertEquals("", type(login, "zeus_dialog_account_login_id", "玩家\uD83D\uDE00"));
        EditText id = (EditText) view(login, "zeus_dialog_account_login_id");
        // The id stops at 15 characters: starting from 14, the two appends end at abcdefghijklmno
        // and no further.
        id.setText("abcdefghijklmn");
        id.getText().append("op");
        id.getText().append("o");
        assertEquals("abcdefghijklmno", id.getText().toString());
        EditText password = (EditText) view(login, "zeus_dialog_account_login_password");
        // The password stops at 20 characters: starting from 18, the appends stu and st end at
        // exactly 20.
        password.setText("abcdefghijklmnopqr");
        password.getText().append("stu");
        password.getText().append("st");
        assertEquals("abcdefghijklmnopqrst", password.getText().toString());
        click(login, "zeus_dialog_account_login_close");
        assertFalse(login.isShowing());

        accounts.accountRegister(game, new Result());
        idle(0);
        Dialog register = ShadowDialog.getLatestDialog();
        // Registration is stricter than login here: Chinese characters are refused in the id.
        assertEquals("", type(register, "zeus_dialog_account_register_id", "玩家"));
        assertEquals("player_1", type(register, "zeus_dialog_account_register_id", "player_1"));
        // short has 5 characters, under the 6 to 20 the ensure click requires.
        type(register, "zeus_dialog_account_register_password", "short");
        type(register, "zeus_dialog_account_register_password2", "short");
        click(register, "zeus_dialog_account_register_ensure");
        assertEquals("密码长度6~20个字符", ShadowToast.getTextOfLatestToast());

        // The name goes to the remote word check as a nickname; a refused one keeps the dialog open.
        server.state().addSensitiveWord("admin");
        type(register, "zeus_dialog_account_register_id", "admin_1");
        type(register, "zeus_dialog_account_register_password", "secret_1");
        type(register, "zeus_dialog_account_register_password2", "secret_1");
        click(register, "zeus_dialog_account_register_ensure");
        awaitToast("账号名称包含敏感词，请重新输入");
        assertSame(register, ShadowDialog.getLatestDialog());
        // Exactly one remote check was made, for the refused name.
        assertEquals(1, server.state().hits("zeus_sensitive_words_check"));
    }
}
