/*
 * Tests the phone-binding reminder that PayBindPhoneReminder adds to a game's pay listener. A
 * wrapped listener still forwards every result to the game's own listener, and only a successful
 * payment queues a reminder dialog, shown 3 s later. Each test starts from a signed-in guest with
 * phone login turned on in ServiceConfig, and payAndWait drives one paid order and returns the
 * dialog it newly shows. The reminder's limits are kept in ZeusCache under per-user keys for the
 * day, the count shown that day and the last time shown; the tests write these keys directly to
 * reach each limit.
 */
package com.zeus.core.impl.login;

import static com.zeus.core.impl.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.feamber.pool.GameActivity;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.base.activity.ZeusPhoneLoginActivity;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.pay.api.OnPayListener;
import com.zeus.pay.api.entity.PayOrderInfo;
import com.zeus.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;


@RunWith(RobolectricTestRunner.class)
public class PayBindPhoneReminderTest {

    /**
     * Used to build past timestamps for the reminder's "last" key.
     */
    private static final long MINUTE = 60_000L;

    /** The game's own pay listener. */
    static class Paid implements OnPayListener {
        /**
         * Counted so a test can check that the wrapper forwards each result exactly once to the
         * game's listener.
         */
        int successes;
        int failures;

        @Override
        public void onPaySuccess(PayOrderInfo payOrderInfo) {
            successes++;
        }

        @Override
        public void onPayFailed(int code, String msg) {
            failures++;
        }

        @Override
        public void onPayCancel() {
        }
    }

    private StubServer server;
    private ActivityController<GameActivity> gameController;
    private Activity game;

    @Before
    public void guestInGame() throws Exception {
        // The earlier test's session (or its pending phone binding) and the reminder's lifecycle
        // registration are static: the start signs in anew and registers the reminder again.
        server = AppTestSupport.freshStart(PayBindPhoneReminder.class);
        gameController = Robolectric.buildActivity(GameActivity.class).setup();
        game = gameController.get();
        AppTestSupport.await(() -> AppTestSupport.status(game).startsWith("登录成功：游客"));
        // The host turns phone login on (channel user auth and is_phone_login) for the signed-in guest.
        ServiceConfig.getParams().put("user_auth_allowed", "true");
        ServiceConfig.getParams().put("is_phone_login", "true");
        ((ShadowViewRootImpl) Shadow.extract(game.getWindow().getDecorView().getViewRootImpl()))
                .callWindowFocusChanged(true);
    }

    @After
    public void stop() {
        // The params map outlives the test, so the keys put in the setup are taken out again;
        // otherwise the next test would start with phone login already on.
        ServiceConfig.getParams().remove("user_auth_allowed");
        ServiceConfig.getParams().remove("is_phone_login");
        server.stop();
    }

    /** A paid order reported through the wrapped listener; the reminder shown 3 s later, or null. */
    private static Dialog payAndWait(Paid paid) {
        // Robolectric's latest dialog is global, so a new reminder is told apart by identity from
        // whatever was latest before the payment.
        Dialog before = ShadowDialog.getLatestDialog();
        PayBindPhoneReminder.wrapPayListener(paid).onPaySuccess(new PayOrderInfo());
        // 3000 ms is the reminder's delay after a paid order.
        idle(3000);
        Dialog latest = ShadowDialog.getLatestDialog();
        // Only a dialog that is new and still showing counts; the same dialog as before, or no
        // dialog at all, gives null.
        return latest != before && latest != null && latest.isShowing() ? latest : null;
    }

    private static String key(String part) {
        // The reminder keeps its state per user: the same prefix and user id with "day", "count"
        // or "last" as the final part.
        return "user_pay_bind_phone_reminder:feamber_pool:" + AuthManager.getUserId() + ":" + part;
    }

    @Test
    public void guestSeesReminderAfterPaidOrderAndBindsPhone() {
        Paid paid = new Paid();
        OnPayListener failed = PayBindPhoneReminder.wrapPayListener(paid);
        // A failed payment is forwarded to the game listener but queues no reminder, even after
        // the full 3 s.
        failed.onPayFailed(12003, "支付失败");
        idle(3000);
        assertEquals(1, paid.failures);
        assertNull(ShadowDialog.getLatestDialog());

        Dialog before = ShadowDialog.getLatestDialog();
        PayBindPhoneReminder.wrapPayListener(paid).onPaySuccess(new PayOrderInfo());
        assertEquals(1, paid.successes);
        // One millisecond short of the delay: no dialog may be shown yet.
        idle(2999);
        assertSame(before, ShadowDialog.getLatestDialog());
        // Another activity shown over the game and closed again keeps the queued reminder.
        gameController.pause();
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        gameController.resume();
        // The last millisecond reaches the 3 s mark with the game resumed, and the reminder
        // appears.
        idle(1);
        Dialog reminder = ShadowDialog.getLatestDialog();
        assertTrue(reminder.isShowing());
        View root = reminder.getWindow().getDecorView();
        assertTrue(AppTestSupport.find(root, TextView.class, "保护账号及游戏资产") != null);

        // The bind button closes the dialog and opens the phone login screen; the cache count of 1
        // shows that this showing was recorded.
        AppTestSupport.find(root, TextView.class, "绑定手机号").performClick();
        idle(0);
        assertFalse(reminder.isShowing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ZeusPhoneLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, ZeusCache.getInstance().getInt(key("count")));
    }

    @Test
    public void noReminderForUserWithoutPhoneLogin() {
        // With phone login off the reminder is skipped, but the payment still reaches the game
        // listener.
        ServiceConfig.getParams().put("is_phone_login", "false");
        Paid paid = new Paid();
        assertNull(payAndWait(paid));
        assertEquals(1, paid.successes);
    }

    @Test
    public void remindsAtMostThreeADayAndFiveMinutesApart() {
        ZeusCache cache = ZeusCache.getInstance();
        long now = System.currentTimeMillis();
        String today = ReminderTimeUtils.formatDate(now);
        cache.saveString(key("day"), today);
        cache.saveInt(key("count"), 3);
        // Today's count already at the cap of 3 and the last reminder 10 minutes ago: only the
        // daily cap blocks this one.
        cache.saveLong(key("last"), now - 10 * MINUTE);
        assertNull(payAndWait(new Paid()));

        // With a count of 2 the third showing of the day is allowed, and the count rises to 3.
        cache.saveInt(key("count"), 2);
        Dialog third = payAndWait(new Paid());
        assertTrue(third != null);
        assertEquals(3, cache.getInt(key("count")));
        // Closed so the next payment starts with no reminder on screen.
        third.dismiss();

        cache.saveInt(key("count"), 1);
        // Count 1 is under the cap, but the last showing was 4 minutes ago, inside the 5-minute
        // gap.
        cache.saveLong(key("last"), System.currentTimeMillis() - 4 * MINUTE);
        assertNull(payAndWait(new Paid()));

        // Yesterday's date with a full count: a new day resets the count, so this showing becomes
        // the day's first and the day key moves to today.
        cache.saveString(key("day"), ReminderTimeUtils.formatDate(now - 24 * 60 * MINUTE));
        cache.saveInt(key("count"), 3);
        cache.saveLong(key("last"), now - 24 * 60 * MINUTE);
        assertTrue(payAndWait(new Paid()) != null);
        assertEquals(1, cache.getInt(key("count")));
        assertEquals(today, cache.getString(key("day")));
    }
}
