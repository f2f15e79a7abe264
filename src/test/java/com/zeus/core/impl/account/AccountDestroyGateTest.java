/*
 * Checks that a pending deletion holds the login. On relaunch the status query is answered as
 * pending, so the game keeps its started text and a deletion dialog with no close button shows
 * until the player revokes; then the held login completes. With the handler in outage, the startup
 * check is retried twice with growing waits, and after the third failure the login fails with code
 * -4.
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

import com.feamber.pool.GameActivity;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.stub.server.DestroyHandler;
import com.zeus.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountDestroyGateTest {

    private StubServer server;
    private DestroyHandler destroy;

    @Before
    public void start() {
        server = AccountFlows.freshStart();
        destroy = server.handler(DestroyHandler.class);
        ServiceConfig.getParams().put("account_destroy_enabled", "true");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void pendingDeletionHoldsLoginUntilRevokedWhileNormalPasses() {
        GameActivity game = AccountFlows.startLoggedIn();
        assertEquals("登录成功：游客100001（100001）", status(game));
        // One status query has already gone out: the check runs as part of the login.
        assertEquals(1, server.state().hits("account_destroy_status"));

        // The player asked for deletion on another device: the account is now pending.
        AccountFlows.commitPending();

        // The next launch: the stored login is refreshed and its reply carries the pending status.
        AccountFlows.resetStatics();
        GameActivity next = AppTestSupport.startGame();
        AppTestSupport.await(() -> latest() != null && latest().isShowing());
        Dialog dialog = latest();
        // idle(0) lets the dialog finish binding the pending status before its texts are read.
        AppTestSupport.idle(0);
        assertEquals("账号注销中", text(dialog, "zeus_destroy_title"));
        assertTrue(text(dialog, "zeus_destroy_remaining").startsWith("剩余 14 天 23 小时"));
        assertEquals(View.GONE, view(dialog, "zeus_destroy_close").getVisibility());
        assertEquals("游戏已启动", status(next));

        // Revoking while the cooling-off lasts lets the held login complete.
        click(dialog, "zeus_destroy_submit");
        Dialog revoke = latest();
        click(revoke, "zeus_destroy_revoke_submit");
        AppTestSupport.await(() -> status(next).startsWith("登录"));
        assertEquals("登录成功：游客100001（100001）", status(next));
        assertFalse(dialog.isShowing());
    }
    @Test
    public void failedChecksRetryAsWrittenThenFailTheLogin() {
        destroy.setOutage(true);
        GameActivity game = AppTestSupport.startGame();
        for (int attempt = 1; attempt <= 2; attempt++) {
            // nextStartupCheckTime turns positive once a failed check has scheduled the next one,
            // so each round's idles are measured from that point.
            AppTestSupport.await(() -> AccountDestroyManager.nextStartupCheckTime > 0);
            assertEquals("游戏已启动", status(game));
            // The waits are 5-7 s after the first failure and 15-17 s after the second.
            AppTestSupport.idle(attempt == 1 ? 4900 : 14900);
            assertEquals(attempt, server.state().hits("account_destroy_status"));
            AppTestSupport.idle(2200);
            int checks = attempt + 1;
            AppTestSupport.await(() -> server.state().hits("account_destroy_status") == checks);
        }
        AppTestSupport.await(() -> status(game).startsWith("登录"));
        assertEquals(3, server.state().hits("account_destroy_status"));
        assertEquals("登录失败：201 code=-4,msg=暂时无法确认账号状态，请重试登录", status(game));
    }
}
