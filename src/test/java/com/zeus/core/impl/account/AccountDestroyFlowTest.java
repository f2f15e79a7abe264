/*
 * Drives the account deletion dialog from the settings panel through to the end, against the
 * StubServer's DestroyHandler. Setup enables deletion in ServiceConfig and points the agreement
 * URL at a page the handler serves over TLS. It also makes HttpsURLConnection trust the handler's
 * certificate, and stop undoes this. The phone test goes through the agreement, an SMS code, the
 * account details and a final confirmation with a 3 s countdown before committing. The guest test
 * skips SMS, then moves the server clock past the cooling-off and advances the looper until the
 * periodic check shows the account destroyed and local data is cleared.
 */
package com.zeus.core.impl.account;

import static com.zeus.core.impl.AppTestSupport.click;
import static com.zeus.core.impl.AppTestSupport.text;
import static com.zeus.core.impl.AppTestSupport.view;
import static com.zeus.core.impl.account.AccountFlows.latest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.feamber.pool.GameActivity;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.net.ServerApi;
import com.zeus.core.impl.settings.SettingsDialog;
import com.zeus.stub.server.DestroyHandler;
import com.zeus.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class AccountDestroyFlowTest {

    /**
     * Captured when the class loads, before start replaces it, so stop can restore the JVM-wide
     * default for the tests that follow.
     */
    private static final SSLSocketFactory DEFAULT_TLS = HttpsURLConnection.getDefaultSSLSocketFactory();
    private StubServer server;
    private DestroyHandler destroy;
    private String agreementUrl;

    @Before
    public void start() {
        server = AccountFlows.freshStart();
        destroy = server.handler(DestroyHandler.class);
        agreementUrl = destroy.agreementUrl("feamber_pool");
        // The device trusts the stand-in's certificate, as it would a published one.
        HttpsURLConnection.setDefaultSSLSocketFactory(DestroyHandler.tls().getSocketFactory());
        ServiceConfig.getParams().put("account_destroy_enabled", "true");
        ServiceConfig.getParams().put("account_destroy_agreement_url", agreementUrl);
        ServiceConfig.getParams().put("yunbu", "true");
    }

    @After
    public void stop() {
        HttpsURLConnection.setDefaultSSLSocketFactory(DEFAULT_TLS);
        destroy.stopAgreementPage();
        server.stop();
    }

    /** Opens the deletion from the settings panel and reads the agreement as the WebView would. */
    private Dialog openAndAgree(GameActivity game) {
        new SettingsDialog(game).show();
        Dialog settings = latest();
        click(settings, "zeus_dialog_settings_account_destroy");
        // latest() != settings keeps the wait from matching the settings dialog itself before the
        // deletion dialog has opened.
        AppTestSupport.await(() -> latest() != settings && "注销须知".equals(text(latest(), "zeus_destroy_title")));
        Dialog dialog = latest();
        // The first submit shows the agreement page. Robolectric's WebView loads nothing, so the
        // test fetches the page itself through ServerApi and then calls onPageFinished by hand, as
        // a real load would.
        click(dialog, "zeus_destroy_submit");
        WebView page = (WebView) view(dialog, "zeus_destroy_agreement");
        assertEquals(agreementUrl, shadowOf(page).getLastLoadedUrl());
        assertTrue(ServerApi.fetchAgreement(agreementUrl).contains("feamber_pool 账号注销协议"));
        shadowOf(page).getWebViewClient().onPageFinished(page, agreementUrl);
        return dialog;
    }

    private void commit(Dialog dialog) {
        // The submit button starts disabled with a 3 s countdown. idle(3000) runs the countdown
        // out before the box is checked and submit is pressed.
        assertEquals("确认注销（3秒）", text(dialog, "zeus_destroy_submit"));
        assertFalse(view(dialog, "zeus_destroy_submit").isEnabled());
        AppTestSupport.idle(3000);
        ((CheckBox) view(dialog, "zeus_destroy_confirm")).setChecked(true);
        click(dialog, "zeus_destroy_submit");
        AppTestSupport.await(() -> "账号注销中".equals(text(dialog, "zeus_destroy_title")));
        // Read right after commit, so almost the whole cooling-off is left.
        assertTrue(text(dialog, "zeus_destroy_remaining").startsWith("剩余 14 天 23 小时"));
        assertEquals("撤销注销", text(dialog, "zeus_destroy_submit"));
    }

    @Test
    public void phoneAccountAgreesVerifiesSmsAndCommits() {
        GameActivity game = AccountFlows.startLoggedIn();
        // Giving account 100001 a phone number in the server's state sends the dialog down the SMS
        // branch; the guest test leaves it unset and sees no SMS request.
        server.state().accountById(100001).phone = "13812345678";
        Dialog dialog = openAndAgree(game);

        // Submitting before the box is checked only shows a toast; the agreement stays on screen.
        click(dialog, "zeus_destroy_submit");
        assertEquals("请先阅读并勾选同意注销协议", ShadowToast.getTextOfLatestToast());
        ((CheckBox) view(dialog, "zeus_destroy_confirm")).setChecked(true);
        click(dialog, "zeus_destroy_submit");
        AppTestSupport.await(() -> "短信验证".equals(text(dialog, "zeus_destroy_title")));
        // The number is masked, showing its first three and last four digits.
        assertEquals("验证码将发送至 138****5678", text(dialog, "zeus_destroy_message"));

        click(dialog, "zeus_destroy_send");
        AppTestSupport.awaitToast("验证码已发送");
        String code = server.state().lastSmsCode("13812345678");
        EditText input = (EditText) view(dialog, "zeus_destroy_code");
        // One digit short. The dialog rejects it before sending, as the zero verify_sms hits show.
        input.setText(code.substring(1));
        click(dialog, "zeus_destroy_submit");
        assertEquals("请输入6位数字验证码", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.state().hits("account_destroy_verify_sms"));
        input.setText(code);
        click(dialog, "zeus_destroy_submit");
        AppTestSupport.await(() -> "账号信息确认".equals(text(dialog, "zeus_destroy_title")));
        assertEquals("100001", text(dialog, "zeus_destroy_user_id"));
        assertEquals("138****5678", text(dialog, "zeus_destroy_phone"));

        click(dialog, "zeus_destroy_submit");
        assertEquals("最终确认", text(dialog, "zeus_destroy_title"));
        commit(dialog);
    }
    @Test
    public void guestCommitsWithoutSmsAndThePeriodicCheckFindsItDestroyed() {
        GameActivity game = AccountFlows.startLoggedIn();
        Dialog dialog = openAndAgree(game);
        ((CheckBox) view(dialog, "zeus_destroy_confirm")).setChecked(true);
        click(dialog, "zeus_destroy_submit");
        AppTestSupport.await(() -> "账号信息确认".equals(text(dialog, "zeus_destroy_title")));
        assertTrue(text(dialog, "zeus_destroy_note").startsWith("游客账号注销后"));
        click(dialog, "zeus_destroy_submit");
        commit(dialog);
        // The guest path never asked the server for an SMS.
        assertEquals(0, server.state().hits("account_destroy_send_sms"));

        // The cooling-off ends and the account is destroyed; the periodic re-check (every 60-70 s
        // at first) finds it. The clock moves a second at a time and waits for a sent check's
        // answer, so that the check's 8 s timeout cannot overtake it.
        server.state().skewClock(DestroyHandler.COOLING_OFF);
        destroy.destroyExpired();
        // 70 one-second steps cover the longest first check interval. The loop stops early once
        // the destroyed title shows.
        for (int s = 0; s < 70 && !"账号已注销".equals(text(dialog, "zeus_destroy_title")); s++) {
            AppTestSupport.idle(1000);
            AppTestSupport.await(() -> !AccountDestroyManager.silentRequestPending);
        }
        AppTestSupport.await(() -> "账号已注销".equals(text(dialog, "zeus_destroy_title")));
        assertEquals("已注销账号：100001", text(dialog, "zeus_destroy_completed_account_info"));
        // Exactly one success event means the change to destroyed was reported once.
        assertEquals(1, successEvents());
        // Applying the same DESTROYED status again reports nothing more.
        AccountDestroyManager.checkOnForeground();
        AppTestSupport.idle(1000);
        assertEquals(1, successEvents());

        // Submit on the destroyed page starts the local cleanup. The shadow ActivityManager
        // records the request to clear the app's user data, which the await polls for.
        click(dialog, "zeus_destroy_submit");
        assertEquals("正在清除本机数据", text(dialog, "zeus_destroy_cleanup_title"));
        AppTestSupport.idle(2000);
        ActivityManager manager = (ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE);
        AppTestSupport.await(() -> shadowOf(manager).isApplicationUserDataCleared());
    }

    private static long successEvents() {
        // Counts the lines in Robolectric's captured log for this test that carry the success
        // event as JSON.
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains("\"event\":\"account_destroy_success\"")).count();
    }
}
