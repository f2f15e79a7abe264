/*
 * Exercises ServerApi calls end to end against the stub server, with a signed-in session. Each
 * call reports into a ReplyRecorder (or a ResultRecorder for typed results), and the data helper
 * waits for it, asserts that no error code came back and returns the raw result string. The stub
 * server's state is prepared through server.state() (published configs, paid orders, redeem codes,
 * gift bags, sensitive words, clock skew) before the matching call. The last test shows that
 * signed replies are refused with 12005 or 1102 when their time or key does not match, and that an
 * unsigned reply is refused as well.
 */
package com.zeus.core.impl.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zeus.core.api.base.ContentType;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.base.net.ReplyRecorder;
import com.zeus.core.impl.base.net.ResultRecorder;
import com.zeus.core.impl.base.net.ResultRecorder.OrderCheck;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.faq.QuestionCategory;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.pay.impl.ifc.entity.CheckOrderResult;
import com.zeus.stub.server.StubReply;
import com.zeus.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetServerApiTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // NetStart.backend resets the SDK's static state, starts the stub server and stores
        // privacy consent; the game start and sign-in follow.
        server = NetStart.backend();
        AppTestSupport.startGame();
        // Waiting for authorization before any test body runs means every call below goes out with
        // the new session.
        AppTestSupport.await(AuthManager::isAuthorized);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String data(ReplyRecorder reply) {
        // A null code means the call succeeded; any error code fails the test here instead of
        // later on a null result.
        assertEquals(null, reply.await().code);
        return reply.result;
    }

    /** An order is placed, checked unpaid then paid with its signature, uploaded and reported. */
    @Test
    public void ordersArePlacedCheckedAndReported() {
        ReplyRecorder order = new ReplyRecorder();
        ServerApi.orderToServer("{\"productId\":\"gem_60\",\"price\":600}", order);
        String orderId = JSON.parseObject(data(order)).getString("orderId");
        // Before payment the check reports -2 rather than a result.
        assertEquals(Integer.valueOf(-2), checkOrder(orderId).code);

        // Once the stub server marks the order paid, the check returns its id, amount and product
        // as sent when it was placed.
        server.state().markOrderPaid(orderId);
        CheckOrderResult paid = checkOrder(orderId).result;
        assertEquals(orderId, paid.getOrderId());
        assertEquals(600, paid.getPayAmount());
        assertEquals("gem_60", paid.getProductId());

        ReplyRecorder upload = new ReplyRecorder();
        // Uploading the order's pay info adds it to the official list that
        // loadOfficialPayOrderInfo returns.
        ServerApi.uploadPayOrderInfo("{\"orderId\":\"" + orderId + "\",\"payType\":\"uc\"}", upload);
        assertEquals(orderId, JSON.parseObject(data(upload)).getJSONObject("data").getString("orderId"));
        ReplyRecorder official = new ReplyRecorder();
        ServerApi.loadOfficialPayOrderInfo(official);
        assertEquals(orderId, JSON.parseArray(data(official)).getJSONObject(0).getString("orderId"));
        ReplyRecorder report = new ReplyRecorder();
        // After the order is reported it leaves the official list, so the next load returns an
        // empty JSON array.
        ServerApi.reportOfficialPayOrder("{\"orderId\":\"" + orderId + "\"}", report);
        data(report);
        ReplyRecorder reported = new ReplyRecorder();
        ServerApi.loadOfficialPayOrderInfo(reported);
        assertEquals("[]", data(reported));

        // The product id map is published under its config key; loading it for channel "uc"
        // returns only that channel's map.
        server.state().publish("zeus_load_product_id_info", "{\"uc\":{\"gem_60\":\"uc.gem.60\"}}");
        ReplyRecorder products = new ReplyRecorder();
        ServerApi.loadProductIdInfo("uc", products);
        assertEquals("uc.gem.60", JSON.parseObject(data(products)).getString("gem_60"));
    }

    /** Cash-out once per number, a redeem code once, a gift bag claimed once. */
    @Test
    public void cashOutRedeemCodesAndGiftBags() {
        ReplyRecorder cashOut = new ReplyRecorder();
        ServerApi.cashOut("{\"cpBizNo\":\"cb-1\",\"amount\":100}", cashOut);
        assertEquals("APPLIED", JSON.parseObject(data(cashOut)).getString("status"));
        ReplyRecorder again = new ReplyRecorder();
        ServerApi.cashOut("{\"cpBizNo\":\"cb-1\",\"amount\":100}", again);
        // The same cpBizNo a second time is refused with -2, so one business number cashes out
        // once.
        assertEquals(Integer.valueOf(-2), again.await().code);
        ReplyRecorder query = new ReplyRecorder();
        ServerApi.queryCashOutOrder("cb-1", query);
        // The query and the history both see the single cash-out applied above.
        assertEquals(100, JSON.parseObject(data(query)).getIntValue("amount"));
        ReplyRecorder history = new ReplyRecorder();
        ServerApi.queryCashOutHistory(history);
        assertEquals(1, JSON.parseArray(data(history)).size());

        server.state().addRedeemCode("VIP 2024", "gift_pack");
        assertEquals("gift_pack", data(redeem("VIP 2024")));
        // A redeem code works once; using it again gives 1102.
        assertEquals(Integer.valueOf(1102), redeem("VIP 2024").code);

        server.state().addGiftBag("新手礼包");
        ReplyRecorder bags = new ReplyRecorder();
        ServerApi.loadGiftBagList("acc-1", "角色 1", "s1", bags);
        JSONObject bag = JSON.parseArray(data(bags)).getJSONObject(0);
        assertEquals("新手礼包", bag.getString("name"));
        ReplyRecorder confirm = new ReplyRecorder();
        // The confirm call takes the magicNum from the listed bag; a second confirm of the same
        // bag gives -2.
        ServerApi.confirmGiftBag(bag.getString("magicNum"), confirm);
        assertEquals("领取成功", data(confirm));
        ReplyRecorder twice = new ReplyRecorder();
        ServerApi.confirmGiftBag(bag.getString("magicNum"), twice);
        assertEquals(Integer.valueOf(-2), twice.await().code);
    }

    /** Remote settings and telemetry, the FAQ and the sensitive-word check. */
    @Test
    public void settingsTelemetryFaqAndSensitiveWords() {
        // Each config is published under the key its loader fetches, before any of the loads
        // below.
        server.state().publish("zeus_load_init_delay_config", "{\"delayMs\":1500}");
        server.state().publish("zeus_load_custom_event_config", "[\"level_up\"]");
        server.state().publish("zeus_load_game_message", "{\"title\":\"维护公告\",\"content\":\"今晚维护\"}");
        server.state().publish("zeus_check_version_update2", "{\"versionCode\":99}");
        server.state().publish("zeus_load_common_question", "[{\"categoryId\":\"1\",\"categoryName\":\"充值\","
                + "\"questions\":[{\"question\":\"未到账？\",\"answer\":\"请稍候\"}]}]");
        ReplyRecorder delay = new ReplyRecorder();
        ServerApi.loadInitDelayConfig(delay);
        assertEquals(1500, JSON.parseObject(data(delay)).getIntValue("delayMs"));
        ReplyRecorder events = new ReplyRecorder();
        ServerApi.loadCustomEventConfig(events);
        assertEquals("[\"level_up\"]", data(events));
        ReplyRecorder message = new ReplyRecorder();
        ServerApi.loadGameMessage(message);
        assertEquals("维护公告", JSON.parseObject(data(message)).getString("title"));
        ReplyRecorder version = new ReplyRecorder();
        ServerApi.checkVersionUpdate(version);
        // The published versionCode 99 makes the check report needUpdate as true.
        assertTrue(JSON.parseObject(data(version)).getBooleanValue("needUpdate"));
        ReplyRecorder upload = new ReplyRecorder();
        ServerApi.uploadInitDelayInfo("{\"delayMs\":1200}", upload);
        // One upload so far, so the stub server counts 1.
        assertEquals(1, JSON.parseObject(data(upload)).getIntValue("count"));
        ReplyRecorder device = new ReplyRecorder();
        ServerApi.loadTestDeviceInfo("{\"deviceId\":\"d-1\"}", device);
        assertEquals(false, JSON.parseObject(data(device)).getBooleanValue("testDevice"));

        // The FAQ reply comes back parsed into QuestionCategory objects, not as a raw string.
        ResultRecorder<List<QuestionCategory>> faq = new ResultRecorder<>();
        ServerApi.loadCommonQuestions(faq);
        assertEquals("请稍候", faq.await().result.get(0).questions.get(0).answer);
        ReplyRecorder question = new ReplyRecorder();
        ServerApi.submitQuestion("{\"content\":\"充值未到账\"}", question);
        data(question);

        server.state().addSensitiveWord("外挂");
        ReplyRecorder clean = new ReplyRecorder();
        // Text without a listed word is echoed back unchanged; text containing one is refused with
        // -2.
        ServerApi.checkSensitiveWords("小明", ContentType.NICKNAME, clean);
        assertEquals("小明", data(clean));
        ReplyRecorder sensitive = new ReplyRecorder();
        ServerApi.checkSensitiveWords("卖外挂", ContentType.NICKNAME, sensitive);
        assertEquals(Integer.valueOf(-2), sensitive.await().code);
    }

    /** A signed reply outside its window (2 min for orders, 10 for codes) or with another key is refused. */
    @Test
    public void signedRepliesAreCheckedForKeyAndTime() {
        ReplyRecorder order = new ReplyRecorder();
        ServerApi.orderToServer("{\"productId\":\"gem_60\",\"price\":600}", order);
        String orderId = JSON.parseObject(data(order)).getString("orderId");
        server.state().markOrderPaid(orderId);
        server.state().addRedeemCode("A", "gift_a");
        server.state().addRedeemCode("B", "gift_b");
        // Each redeem below needs its own code, because a code can only be used once.
        server.state().addRedeemCode("C", "gift_c");

        // Replies signed 3 minutes in the past: outside the 2-minute window for order checks, so
        // the check gives 12005, but inside the 10-minute window for codes, so "A" still redeems.
        server.state().skewClock(-3 * 60 * 1000L);
        assertEquals(Integer.valueOf(12005), checkOrder(orderId).code);
        assertEquals("gift_a", data(redeem("A")));
        // At 11 minutes even the code window is exceeded, so redeeming "B" gives 1102.
        server.state().skewClock(-11 * 60 * 1000L);
        assertEquals(Integer.valueOf(1102), redeem("B").code);

        server.state().skewClock(0);
        // With the clock back in step but the client's sign_key changed, both kinds of signed
        // reply are refused.
        ServiceConfig.getParams().put("sign_key", "another-key");
        assertEquals(Integer.valueOf(12005), checkOrder(orderId).code);
        assertEquals(Integer.valueOf(1102), redeem("C").code);

        // The shipped config refuses an unsigned reply.
        server.on("check_pay_result2", request -> StubReply.ok(JSON.parseObject("{\"orderId\":\"x\",\"payAmount\":\"99900\"}")));
        // The reply carries an order id and amount but no signature, so it is refused with 12005.
        assertEquals(Integer.valueOf(12005), checkOrder("x").code);
    }

    private static ReplyRecorder redeem(String code) {
        ReplyRecorder reply = new ReplyRecorder();
        // The second argument is passed as an empty string; the wait happens here, so callers can
        // read the code straight away.
        ServerApi.useCdKey(code, "", reply);
        reply.await();
        return reply;
    }

    private static ResultRecorder<CheckOrderResult> checkOrder(String orderId) {
        OrderCheck check = new OrderCheck();
        // The product id is always "gem_60", matching the orders placed in these tests.
        ServerApi.queryOrderResult(orderId, "gem_60", check);
        return check.await();
    }
}
