// Stand-in backend server: orders and the signed order check, official-pay reports, cash-out, redeem codes and gift bags.
package com.zeus.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zeus.core.impl.security.SignVerifier;

import java.util.HashMap;
import java.util.Map;

/**
 * Orders start unpaid; only the test-side StubState.markOrderPaid pays one. Paid order checks and
 * redeem replies carry a ms timestamp and a SignVerifier signature with the state's sign key.
 */
final class PayHandler implements StubHandler {
    private StubState state;

    @Override
    public void register(StubServer server) {
        state = server.state();
        server.onUser("payment_order2", this::createOrder);
        server.onUser("check_pay_result2", this::checkOrder);
        server.onUser("check_pay_result_mjb", this::checkOrder);
        server.onUser("upload_pay_order_info", this::uploadOrderInfo);
        server.onUser("zeus_load_officialpay_order_info", this::officialOrders);
        server.onUser("zeus_officialpay_order_report_success", this::reportOfficialOrder);
        server.on("zeus_load_product_id_info", this::productIds);
        server.onUser("zeus_cash_out", this::cashOut);
        server.onUser("zeus_cash_out_order_query", this::cashOutOrder);
        server.onUser("zeus_cash_out_history", this::cashOutHistory);
        server.onUser("use_redeem_code2", this::redeem);
        server.onUser("load_gift_bag_list", this::giftBags);
        server.onUser("gift_bag_confirm", this::confirmGiftBag);
    }

    /** Body {productId, price (cents), ...}; data {orderId, productId, price, orderTime}. */
    private StubReply createOrder(StubRequest request, StubState.Account user) {
        JSONObject in = request.bodyJson();
        if (in == null || SessionHandler.isEmpty(in.getString("productId")) || in.getIntValue("price") < 0) {
            return StubReply.fail("订单参数错误");
        }
        StubState.Order order = new StubState.Order(state.newOrderId(), user.userId,
                in.getString("productId"), in.getIntValue("price"), System.currentTimeMillis());
        state.orders.put(order.orderId, order);
        JSONObject data = orderJson(order);
        data.put("price", order.price);
        return StubReply.ok(data);
    }

    private StubState.Order userOrder(String orderId, StubState.Account user) {
        StubState.Order order = state.orders.get(orderId);
        return order != null && order.userId == user.userId ? order : null;
    }

    private static JSONObject orderJson(StubState.Order order) {
        JSONObject data = new JSONObject(true);
        data.put("orderId", order.orderId);
        data.put("productId", order.productId);
        data.put("orderTime", order.orderTime);
        return data;
    }

    private StubReply checkOrder(StubRequest request, StubState.Account user) {
        StubState.Order order = userOrder(request.query("orderId"), user);
        if (order == null || !request.has("appKey")) {
            return StubReply.fail("订单不存在");
        }
        if (request.has("productId") && !request.query("productId").equals(order.productId)) {
            return StubReply.fail("商品不一致");
        }
        if (!order.paid) {
            return StubReply.fail("订单未支付");
        }
        Map<String, String> fields = new HashMap<>();
        fields.put("orderId", order.orderId);
        fields.put("orderTime", String.valueOf(order.orderTime));
        fields.put("payAmount", String.valueOf(order.price));
        fields.put("productId", order.productId);
        fields.put("timestamp", String.valueOf(state.now()));
        JSONObject data = new JSONObject(true);
        data.putAll(fields);
        data.put("sign", SignVerifier.sign(SignVerifier.buildSignContent(fields), state.signKey()));
        return StubReply.ok(data);
    }

    /** Body {orderId, ...}: kept on the user's order. */
    private StubReply uploadOrderInfo(StubRequest request, StubState.Account user) {
        JSONObject in = request.bodyJson();
        StubState.Order order = in == null ? null : userOrder(in.getString("orderId"), user);
        if (order == null) {
            return StubReply.fail("订单不存在");
        }
        order.uploaded = in;
        return StubReply.ok(orderJson(order));
    }

    /** The user's paid orders not yet reported back by reportOfficialOrder. */
    private StubReply officialOrders(StubRequest request, StubState.Account user) {
        if (!String.valueOf(user.userId).equals(request.query("userId"))) {
            return StubReply.fail("用户不匹配");
        }
        JSONArray data = new JSONArray();
        for (StubState.Order order : state.orders.values()) {
            if (order.userId == user.userId && order.paid && !order.reported) {
                JSONObject json = orderJson(order);
                json.put("payAmount", order.price);
                data.add(json);
            }
        }
        return StubReply.ok(data);
    }

    /** Body {orderId}: a paid order of the user is marked reported. */
    private StubReply reportOfficialOrder(StubRequest request, StubState.Account user) {
        JSONObject in = request.bodyJson();
        StubState.Order order = in == null ? null : userOrder(in.getString("orderId"), user);
        if (order == null || !order.paid) {
            return StubReply.fail(order == null ? "订单不存在" : "订单未支付");
        }
        order.reported = true;
        return StubReply.ok(orderJson(order));
    }

    /** The published object's entry for sdkName. */
    private StubReply productIds(StubRequest request) {
        String published = state.published("zeus_load_product_id_info");
        Object data = published == null || !request.has("appKey") ? null
                : JSON.parseObject(published).get(request.query("sdkName"));
        return data == null ? StubReply.fail("未配置") : StubReply.ok(data);
    }

    /** Body {cpBizNo, amount (cents)}; one application per cpBizNo. */
    private StubReply cashOut(StubRequest request, StubState.Account user) {
        JSONObject in = request.bodyJson();
        if (in == null || SessionHandler.isEmpty(in.getString("cpBizNo")) || in.getIntValue("amount") <= 0) {
            return StubReply.fail("提现参数错误");
        }
        if (state.cashOuts.containsKey(in.getString("cpBizNo"))) {
            return StubReply.fail("重复的提现单号");
        }
        JSONObject order = new JSONObject(true);
        order.put("cpBizNo", in.getString("cpBizNo"));
        order.put("amount", in.getIntValue("amount"));
        order.put("userId", user.userId);
        order.put("status", "APPLIED");
        order.put("createTime", System.currentTimeMillis());
        state.cashOuts.put(in.getString("cpBizNo"), order);
        return StubReply.ok(order);
    }

    private StubReply cashOutOrder(StubRequest request, StubState.Account user) {
        JSONObject order = state.cashOuts.get(request.query("cpBizNo"));
        if (order == null || order.getLongValue("userId") != user.userId) {
            return StubReply.fail("提现单不存在");
        }
        return StubReply.ok(order);
    }

    private StubReply cashOutHistory(StubRequest request, StubState.Account user) {
        if (!request.has("appKey")) {
            return StubReply.fail("appKey为空");
        }
        JSONArray data = new JSONArray();
        for (JSONObject order : state.cashOuts.values()) {
            if (order.getLongValue("userId") == user.userId) {
                data.add(order);
            }
        }
        return StubReply.ok(data);
    }

    /** Each code works once; the reply's data (string values) and timestamp are signed. */
    private StubReply redeem(StubRequest request, StubState.Account user) {
        String code = request.query("code");
        String product = state.redeemCodes.get(code);
        if (product == null) {
            return StubReply.fail("兑换码无效");
        }
        if (!state.usedRedeemCodes.add(code)) {
            return StubReply.fail("兑换码已使用");
        }
        Map<String, String> data = new HashMap<>();
        data.put("code", code);
        data.put("product", product);
        data.put("userId", String.valueOf(user.userId));
        String timestamp = String.valueOf(state.now());
        Map<String, String> signed = new HashMap<>(data);
        signed.put("timestamp", timestamp);
        JSONObject json = new JSONObject(true);
        json.put("code", 1);
        json.put("msg", "success");
        json.put("data", data);
        json.put("timestamp", timestamp);
        json.put("sign", SignVerifier.sign(SignVerifier.buildSignContent(signed), state.signKey()));
        return StubReply.json(json);
    }

    /** Envelope S: the gift bags for one role, each with its own claim number. */
    private StubReply giftBags(StubRequest request, StubState.Account user) {
        if (!request.has("accountId") || !request.has("roleId") || !request.has("realmId")) {
            return StubReply.s(false, "角色信息为空", null);
        }
        JSONArray data = new JSONArray();
        for (String bag : state.giftBags) {
            String role = request.query("accountId") + "|" + request.query("roleId") + "|" + request.query("realmId");
            String magicNum = SignVerifier.sign(role + "|" + bag, state.signKey()).substring(0, 16);
            String claim = state.giftBagClaims.get(magicNum);
            if (claim == null) {
                state.giftBagClaims.put(magicNum, "");
            }
            JSONObject json = new JSONObject(true);
            json.put("name", bag);
            json.put("magicNum", magicNum);
            json.put("claimed", claim != null && !claim.isEmpty());
            data.add(json);
        }
        return StubReply.s(true, "success", data);
    }

    private StubReply confirmGiftBag(StubRequest request, StubState.Account user) {
        String claim = state.giftBagClaims.get(request.query("magicNum"));
        if (claim == null) {
            return StubReply.s(false, "礼包码无效", null);
        }
        if (!claim.isEmpty()) {
            return StubReply.s(false, "礼包已领取", null);
        }
        state.giftBagClaims.put(request.query("magicNum"), String.valueOf(user.userId));
        return StubReply.s(true, "领取成功", null);
    }
}
