/*
 * Covers the deletion manager's rules with a logged-in guest. Identical status queries that are
 * still in flight share one request unless removePending drops it. Revoke is offered only while
 * the server still allows it. Stale continuations, and answers that arrive after the 8 s timeout,
 * are ignored. The dialog is released when its activity is destroyed. Setup logs in before each
 * test, and that login sends one status query, so the hit counts below are relative to it.
 */
package com.zeus.core.impl.account;

import static com.zeus.core.impl.AppTestSupport.click;
import static com.zeus.core.impl.AppTestSupport.text;
import static com.zeus.core.impl.account.AccountFlows.latest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Dialog;

import com.alibaba.fastjson.JSON;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.auth.AuthResult;
import com.zeus.core.impl.base.net.ReplyRecorder;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.stub.server.DestroyHandler;
import com.zeus.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountDestroyRulesTest {

    private StubServer server;
    private DestroyHandler destroy;

    @Before
    public void start() {
        server = AccountFlows.freshStart();
        destroy = server.handler(DestroyHandler.class);
        ServiceConfig.getParams().put("account_destroy_enabled", "true");
        ServiceConfig.getParams().put("account_destroy_agreement_url", destroy.agreementUrl("feamber_pool"));
        AccountFlows.startLoggedIn();
    }

    @After
    public void stop() {
        destroy.stopAgreementPage();
        server.stop();
    }

    private int hits(String key) {
        return server.state().hits(key);
    }

    @Test
    public void identicalStatusQueriesShareOneRequestUntilDropped() {
        String token = AuthManager.getCurrentAccount().getToken();
        int before = hits("account_destroy_status");
        ReplyRecorder first = new ReplyRecorder();
        ReplyRecorder second = new ReplyRecorder();
        AccountDestroyStatus.requestStatus("feamber_pool", 100001, null, token, first);
        AccountDestroyStatus.requestStatus("feamber_pool", 100001, null, token, second);
        AppTestSupport.await(() -> first.result != null && second.result != null);
        // Same app key, account and token while the first query is still in flight: both recorders
        // get the same result object, and only one request reaches the server.
        assertSame(first.result, second.result);
        assertEquals(before + 1, hits("account_destroy_status"));

        // A dropped query is not joined: the next caller asks again.
        ReplyRecorder third = new ReplyRecorder();
        ReplyRecorder fourth = new ReplyRecorder();
        AccountDestroyStatus.requestStatus("feamber_pool", 100001, null, token, third);
        // removePending drops the in-flight entry, so fourth sends its own request. Together with
        // third's this makes two more hits (before + 3).
        AccountDestroyStatus.removePending("feamber_pool", 100001);
        AccountDestroyStatus.requestStatus("feamber_pool", 100001, null, token, fourth);
        AppTestSupport.await(() -> third.result != null && fourth.result != null);
        assertEquals(before + 3, hits("account_destroy_status"));
    }

    @Test
    public void revokeOnlyWhileTheServerAllowsItBeforeExpiry() {
        AccountFlows.commitPending();
        // The clock is set one minute short of the end of the cooling-off, so the remaining time
        // shows in its under-one-hour form.
        server.state().skewClock(DestroyHandler.COOLING_OFF - 60000);
        AccountDestroyManager.openDestroyWindow();
        AppTestSupport.await(() -> latest() != null && "账号注销中".equals(text(latest(), "zeus_destroy_title")));
        Dialog dialog = latest();
        assertEquals("剩余不足1小时", text(dialog, "zeus_destroy_remaining"));
        click(dialog, "zeus_destroy_submit");
        Dialog revoke = latest();
        assertNotSame(dialog, revoke);
        click(revoke, "zeus_destroy_revoke_cancel");
        assertFalse(revoke.isShowing());

        // The cooling-off ends; a refreshed status no longer lets the button revoke.
        server.state().skewClock(DestroyHandler.COOLING_OFF);
        AppTestSupport.idle(16000);
        AccountDestroyManager.checkOnForeground();
        int queries = hits("account_destroy_status");
        AppTestSupport.await(() -> "查询注销进度".equals(text(dialog, "zeus_destroy_submit")));
        assertEquals("冷静期已结束", text(dialog, "zeus_destroy_remaining"));
        click(dialog, "zeus_destroy_submit");
        // With the cooling-off over, the click queries the status again instead of opening a
        // revoke dialog.
        AppTestSupport.await(() -> hits("account_destroy_status") == queries + 2);
        // No second revoke dialog opened and nothing was sent to revoke.
        assertSame(revoke, latest());
        assertEquals(0, hits("account_destroy_revoke"));
    }

    @Test
    public void staleAnswersAndContinuationsAreDropped() {
        // A login continuation for an account that is no longer current never runs.
        AuthResult replaced = AuthResult.fromJson(JSON.parseObject(AuthManager.getCurrentAccount().toJson()));
        boolean[] ran = {false};
        // The copy is a different object from the current account, so the continuation is dropped;
        // the status count stays at the one from setup.
        AccountDestroyManager.checkAndRun(replaced, () -> ran[0] = true, true);
        AppTestSupport.idle(1000);
        assertFalse(ran[0]);
        assertEquals(1, hits("account_destroy_status"));

        // The window's first query outlasts its 8 s timeout: the answer that comes late is dropped.
        ReplyRecorder late = new ReplyRecorder();
        Dialog dialog;
        // The block holds the server state's monitor while the looper moves 8001 ms, one past the
        // 8 s timeout, so the reply can only arrive after the timeout has fired.
        synchronized (server.state()) {
            AccountDestroyManager.openDestroyWindow();
            AppTestSupport.idle(0);
            dialog = latest();
            AppTestSupport.idle(8001);
            // Joins the same query, so it gets the late answer together with the window.
            AccountDestroyStatus.requestStatus("feamber_pool", 100001, null, AuthManager.getCurrentAccount().getToken(), late);
        }
        late.await();
        AppTestSupport.idle(0);
        assertEquals("账号状态查询", text(dialog, "zeus_destroy_title"));
        assertEquals("服务器未响应，请稍后重试", text(dialog, "zeus_destroy_message"));
        // Two hits: the login's query and the window's query, which late joined without sending
        // one of its own.
        assertEquals(2, hits("account_destroy_status"));

        // Submit on the timeout page queries again, and with the server answering, the dialog
        // reaches the agreement.
        click(dialog, "zeus_destroy_submit");
        AppTestSupport.await(() -> "注销须知".equals(text(dialog, "zeus_destroy_title")));
    }
    @Test
    public void windowOfAnActivityThatEndsIsReleased() {
        // The window opens over other, the current activity at that point. A newer activity is
        // then set up before other is destroyed, and the window must close with the activity that
        // holds it.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        AccountDestroyManager.openDestroyWindow();
        AppTestSupport.await(() -> latest() != null && "注销须知".equals(text(latest(), "zeus_destroy_title")));
        Dialog dialog = latest();
        // The game moves on to a new activity and the one holding the window ends.
        Robolectric.buildActivity(Activity.class).setup();
        other.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }
}
