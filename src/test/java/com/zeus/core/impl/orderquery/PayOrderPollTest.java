/*
 * Tests OrderPollTask, which repeatedly checks an order against the stub server until it is paid
 * or its tries run out. Each test signs in anew after clearing OrderService's pending unchecked
 * orders, and places orders through ServerApi. Retries are observed through the check_order_failed
 * log line, which appears once per failed check, and through the task's queryCount and
 * maxQueryCount. idle advances the scheduler so each scheduled retry fires at an exact
 * millisecond.
 */
package com.zeus.core.impl.orderquery;

import static com.zeus.core.impl.AppTestSupport.await;
import static com.zeus.core.impl.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.alibaba.fastjson.JSON;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.base.net.ReplyRecorder;
import com.zeus.core.impl.base.net.ResultRecorder.OrderCheck;
import com.zeus.core.impl.order.OrderService;
import com.zeus.core.impl.net.ServerApi;
import com.zeus.core.impl.paydialog.PayLoadingDialog;
import com.zeus.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PayOrderPollTest {

    private StubServer server;

    @Before
    public void signedIn() throws Exception {
        // An earlier test's session and failed orders live in statics: the start signs in anew.
        AppTestSupport.freshLoginState();
        // The unchecked orders live in the OrderService singleton, so they are cleared through
        // reflection to keep one test's failures out of the next.
        Field unchecked = OrderService.class.getDeclaredField("uncheckedOrders");
        unchecked.setAccessible(true);
        ((Map<?, ?>) unchecked.get(OrderService.getInstance())).clear();
        server = AppTestSupport.startBackend();
        AppTestSupport.agreePrivacy();
        assertTrue(AppTestSupport.playGame().startsWith("登录成功"));
    }

    @After
    public void stop() {
        server.stop();
    }

    private static String order(String productId, int price) {
        ReplyRecorder reply = new ReplyRecorder();
        ServerApi.orderToServer("{\"productId\":\"" + productId + "\",\"price\":" + price + "}", reply);
        return JSON.parseObject(reply.await().result).getString("orderId");
    }

    private static long failedChecks() {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains("\"check_order_failed\"")).count();
    }

    @Test
    public void paidOrderSucceedsUnpaidFailsAfterItsTries() {
        String gold = order("gold", 600);
        String gems = order("gems", 1200);
        server.state().markOrderPaid(gold);

        OrderCheck paid = new OrderCheck();
        // With true a PayLoadingDialog is shown while polling, and it is closed once the paid
        // result arrives.
        new OrderPollTask(gold, "payload-" + gold, 3, paid).start(true);
        idle(0);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof PayLoadingDialog && loading.isShowing());
        await(() -> paid.result != null);
        assertEquals(gold, paid.result.getOrderId());
        assertEquals("gold", paid.result.getProductId());
        assertEquals(600, paid.result.getPayAmount());
        assertFalse(loading.isShowing());

        OrderCheck unpaid = new OrderCheck();
        new OrderPollTask(gems, "payload-" + gems, 3, unpaid).start(false);
        // Each pass idles 100 ms so the scheduled retries actually run while waiting.
        await(() -> {
            idle(100);
            return unpaid.code != null;
        });
        assertEquals(-2, (int) unpaid.code);
        assertNull(unpaid.result);
        // One check for the paid order plus 3 tries for the unpaid one gives 4 hits.
        assertEquals(1 + 3, server.state().hits("check_pay_result2"));

        OrderCheck none = new OrderCheck();
        // An empty order id fails at once with -1 and sends no request, so the hit count stays at
        // 4.
        new OrderPollTask("", "payload", 3, none).start(false);
        idle(0);
        assertEquals(-1, (int) none.code);
        assertEquals(4, server.state().hits("check_pay_result2"));
    }

    @Test
    public void retriesBackOffAndStopAtThePaidCheck() {
        String gold = order("gold", 600);
        OrderCheck checked = new OrderCheck();
        OrderPollTask task = new OrderPollTask(gold, null, 15, checked);
        task.start(false);
        idle(0);
        // 15 requested tries are capped at 10.
        assertEquals(10, task.maxQueryCount);
        // The delays before the second to fifth checks. Each round idles one millisecond short to
        // show no retry has run yet; the last millisecond then starts the next check.
        long[] backOff = {1000, 1500, 1500, 2000};
        for (int i = 0; i < backOff.length; i++) {
            int done = i + 1;
            await(() -> failedChecks() == done);
            idle(backOff[i] - 1);
            assertEquals(done, task.queryCount);
            if (done == backOff.length) {
                // Paid after the fourth failure, so the fifth check succeeds and polling stops at
                // 5 hits.
                server.state().markOrderPaid(gold);
            }
            idle(1);
            assertEquals(done + 1, task.queryCount);
        }
        await(() -> checked.result != null);
        assertEquals(gold, checked.result.getOrderId());
        assertEquals(5, server.state().hits("check_pay_result2"));

        OrderCheck once = new OrderCheck();
        // Zero tries still makes one check, so the hit count rises to 6.
        new OrderPollTask(order("gems", 1200), null, 0, once).start(false);
        await(() -> once.code != null);
        assertEquals(6, server.state().hits("check_pay_result2"));
    }
}
