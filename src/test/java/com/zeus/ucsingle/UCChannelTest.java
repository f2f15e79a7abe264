/*
 * Drives the UC channel's user and pay services through the stubbed UC SDK. It covers init after
 * privacy agreement, login, account switching and exit, the params sent for a payment and the
 * result of paid and unpaid orders, login and pay requested before init, and init or activity
 * failures. freshPlugin resets UCSDK and the SDK statics, sets payment to unpaid, and fetches both
 * services from the registry. Tests run the main looper with idle, and the Login and Pay recorders
 * count calls so a listener answered twice is caught.
 */
package com.zeus.ucsingle;

import static com.zeus.core.impl.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Process;

import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.feamber.pool.GameActivity;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.service.ServiceRegistry;
import com.zeus.pay.api.entity.PayParams;
import com.zeus.pay.impl.ifc.OnChannelPayListener;
import com.zeus.pay.impl.ifc.PayServiceAdapter;
import com.zeus.pay.impl.ifc.entity.ChannelPayResult;
import com.zeus.pay.impl.ifc.entity.PayInfo;
import com.zeus.stub.server.StubServer;
import com.zeus.user.impl.ifc.IUserService;
import com.zeus.user.impl.ifc.OnChannelLoginListener;
import com.zeus.user.impl.ifc.entity.ChannelUserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class UCChannelTest {

    /**
     * Prefix of the channel extra info for a UC account, followed by the account name, e.g.
     * "uc-1000001-player".
     */
    private static final String SID = "uc-1000001-";

    /**
     * Counts every answer so tests can prove a listener is told exactly once; code stays 0 unless
     * a failure arrives.
     */
    static class Login implements OnChannelLoginListener {
        int calls;
        int code;
        ChannelUserInfo user;

        @Override
        public void onLoginSuccess(ChannelUserInfo userInfo) {
            calls++;
            user = userInfo;
        }

        @Override
        public void onLoginFailed(int code, String msg) {
            calls++;
            this.code = code;
        }
    }

    /**
     * Counts every answer like Login; result is set only on success and code only on failure.
     */
    static class Pay implements OnChannelPayListener {
        int calls;
        int code;
        ChannelPayResult result;

        @Override
        public void onPaySuccess(ChannelPayResult result) {
            calls++;
            this.result = result;
        }

        @Override
        public void onPayFailed(int code, String msg) {
            calls++;
            this.code = code;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private IUserService user;
    private PayServiceAdapter pay;

    @Before
    public void freshPlugin() {
        // UCSDK and the UC SDK live in statics across tests.
        AppTestSupport.freshUcPlugin();
        UCGameSdk.defaultSdk().setPayPaid(false);
        user = (IUserService) ServiceRegistry.getInstance().getService("user_service");
        pay = (PayServiceAdapter) ServiceRegistry.getInstance().getService("pay_service");
    }

    /** What PrivacyPolicyManager.initSdkAfterAgree starts with once privacy is agreed. */
    private static void agree() {
        ServiceRegistry.getInstance().onPrivacyPolicyAgree();
    }

    /**
     * Builds a PayInfo whose game order id and payload are derived from the Zeus order id, e.g.
     * "z-1" gives "game-z-1" and "payload-z-1"; price is in hundredths, so 1990 is sent as
     * "19.90".
     */
    private static PayInfo order(String zeusOrderId, int price) {
        PayParams params = new PayParams();
        params.setOrderId("game-" + zeusOrderId);
        params.setProductId("gold");
        params.setProductName("金币礼包");
        params.setDeveloperPayload("payload-" + zeusOrderId);
        params.setPrice(price);
        PayInfo info = new PayInfo();
        info.setZeusOrderId(zeusOrderId);
        info.setPayParams(params);
        return info;
    }

    @Test
    public void ucInitLoginSwitchAndExit() {
        assertTrue(user instanceof UCUserService);
        // The launcher is created before the game so that, after agreement, UC init runs with the
        // launcher still present.
        ActivityController<Activity> launcher = Robolectric.buildActivity(Activity.class).create();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        agree();
        idle(0);
        // The finished launcher goes after UC init and the game is recreated (a rotation): the game
        // keeps the UC events.
        launcher.destroy();
        game.recreate();

        // The login after the launcher is destroyed and the game recreated still succeeds on the
        // recreated game.
        Login login = new Login();
        user.login(login);
        idle(0);
        assertEquals("uc", login.user.getChannelName());
        assertEquals(SID + "player", login.user.getChannelExtraInfo());

        // Switches to lin and back to player; each logs the request with the full id, and the user
        // manager reports both switches as uc.
        for (String account : new String[]{"lin", "player"}) {
            UCGameSdk.defaultSdk().switchAccount(account);
            idle(0);
            assertTrue(ShadowLog.getLogsForTag(UCSDK.class.getName()).stream()
                    .anyMatch(item -> item.msg.equals("[onAccountSwitchRequest] " + SID + account)));
        }
        assertEquals(2, ShadowLog.getLogsForTag("ZeusUserManager").stream()
                .filter(item -> item.msg.startsWith("[onSwitchUserAccount]") && item.msg.contains("channelName='uc'")).count());

        // exit finishes the game and kills the process, recorded by ShadowProcess.
        user.exit();
        idle(0);
        assertTrue(game.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void gameLoginThroughUcReachesTheBackendAndASwitchLogsTheNewUserIn() {
        StubServer server = AppTestSupport.startShippedBackend();
        try {
            // Login state is reset and consent stored before the game starts, so its resume starts
            // UC with consent already in place.
            AppTestSupport.freshLoginState();
            AppTestSupport.agreePrivacy();
            // The game's resume starts UC (consent stored); its login reaches UC after 2 s.
            Activity game = AppTestSupport.startGame();
            AppTestSupport.idle(2000);
            // The status text starts with 登录 once login is done; the expected text shows the
            // backend user id twice.
            AppTestSupport.await(() -> AppTestSupport.status(game).startsWith("登录"));
            long player = server.state().findAccount("third:uc:" + SID + "player").userId;
            assertEquals("登录成功：用户" + player + "（" + player + "）", AppTestSupport.status(game));

            for (String account : new String[]{"lin", "player"}) {
                UCGameSdk.defaultSdk().switchAccount(account);
                // Each switch waits until the backend has an account for the new id and
                // AuthManager holds that account's user id.
                AppTestSupport.await(() -> server.state().findAccount("third:uc:" + SID + account) != null
                        && AuthManager.getUserId() == server.state().findAccount("third:uc:" + SID + account).userId);
            }
            assertEquals(player, AuthManager.getUserId());
            // Three logins in all: the first plus one per switch, and switching back to player
            // ends on the first user id.
            assertEquals(3, server.state().hits("user_login"));

            // An order after the start reaches UC, which answers unpaid.
            Pay unpaid = new Pay();
            // freshPlugin left payment unpaid, so the order answers 12003.
            pay.pay(order("z-0", 100), unpaid);
            idle(0);
            assertEquals(12003, unpaid.code);
        } finally {
            server.stop();
        }
    }

    @Test
    public void payThroughThePayServiceAnswersUnpaidThenPaid() {
        ServiceConfig.getParams().put("notify_url", "https://pay.service.example/uc/notify");
        Robolectric.buildActivity(Activity.class).setup();
        agree();
        user.login(new Login());
        idle(0);

        Pay unpaid = new Pay();
        pay.pay(order("z-1", 1990), unpaid);
        idle(0);
        // The stub keeps the last params it was sent: app_name comes from elsewhere, product_name
        // and notify_url from the order and config, attach_info is the payload, and cp_order_id is
        // the Zeus order id.
        SDKParams sent = UCGameSdk.defaultSdk().getLastPayParams();
        assertEquals("Zeus SDK", sent.get("app_name"));
        assertEquals("金币礼包", sent.get("product_name"));
        assertEquals("19.90", sent.get("order_amount"));
        assertEquals("https://pay.service.example/uc/notify", sent.get("notify_url"));
        assertEquals("payload-z-1", sent.get("attach_info"));
        assertEquals("z-1", sent.get("cp_order_id"));
        // The unpaid order is answered once, with 12003.
        assertEquals(1, unpaid.calls);
        assertEquals(12003, unpaid.code);

        // With payment marked paid, the result carries the Zeus order id, the game order id, the
        // product and the payload from the PayInfo; 600 is sent as "6.00".
        UCGameSdk.defaultSdk().setPayPaid(true);
        Pay paid = new Pay();
        pay.pay(order("z-2", 600), paid);
        idle(0);
        assertEquals("6.00", UCGameSdk.defaultSdk().getLastPayParams().get("order_amount"));
        assertEquals(1, paid.calls);
        assertEquals("z-2", paid.result.getZeusOrderId());
        assertEquals("game-z-2", paid.result.getOrderId());
        assertEquals("gold", paid.result.getProductId());
        assertEquals("payload-z-2", paid.result.getDeveloperPayload());
    }

    @Test
    public void loginBeforeInitAndPayBeforeLoginRunOnceInTurn() {
        // Login and pay are requested before agreement; even with an activity and the looper run,
        // neither is answered yet.
        Login login = new Login();
        user.login(login);
        Pay early = new Pay();
        pay.pay(order("z-3", 100), early);
        Robolectric.buildActivity(Activity.class).setup();
        idle(0);
        assertEquals(0, login.calls + early.calls);

        // Agreement starts init, after which the waiting login and then the waiting order each run
        // once; the order z-3 reaches UC and answers unpaid.
        agree();
        idle(0);
        assertEquals(1, login.calls);
        assertEquals(SID + "player", login.user.getChannelExtraInfo());
        assertEquals(1, early.calls);
        assertEquals(12003, early.code);
        SDKParams sent = UCGameSdk.defaultSdk().getLastPayParams();
        assertEquals("z-3", sent.get("cp_order_id"));

        // A later login answers only its own listener and does not send the order again.
        Login again = new Login();
        user.login(again);
        idle(0);
        assertEquals(1, again.calls);
        assertEquals(1, login.calls);
        assertEquals(1, early.calls);
        // The same params object shows that the second login did not resend the order.
        assertSame(sent, UCGameSdk.defaultSdk().getLastPayParams());
    }

    @Test
    public void loginAndPayErrorsAnswerOnceAndDoNotBlockTheNextLogin() {
        // No game id: init fails and the waiting login is told so.
        ServiceConfig.getParams().remove("UC_GAMEID");
        // init is run again so that it picks up the missing game id; agreement then makes it fail
        // with 301, which the waiting login receives.
        user.init(app);
        Login noGame = new Login();
        user.login(noGame);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        agree();
        idle(0);
        assertEquals(1, noGame.calls);
        assertEquals(301, noGame.code);
        // A login after the failed init runs init again and is told of its failure.
        Login late = new Login();
        user.login(late);
        idle(0);
        assertEquals(301, late.code);

        // Init succeeds after the activity went: a login with no activity fails, the next one runs.
        ServiceConfig.getParams().put("UC_GAMEID", "1000001");
        // With the game id back, init succeeds, but the activity is destroyed before the looper
        // runs, so the first login fails with 301 and the one after a new activity gets the user.
        user.init(app);
        agree();
        first.pause().stop().destroy();
        idle(0);
        Login noActivity = new Login();
        user.login(noActivity);
        idle(0);
        assertEquals(1, noActivity.calls);
        assertEquals(301, noActivity.code);
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        Login next = new Login();
        user.login(next);
        idle(0);
        assertEquals(SID + "player", next.user.getChannelExtraInfo());

        // Pay with no activity left is refused at once.
        second.pause().stop().destroy();
        Pay noActivityPay = new Pay();
        pay.pay(order("z-4", 100), noActivityPay);
        assertEquals(1, noActivityPay.calls);
        assertEquals(12003, noActivityPay.code);
    }
}
