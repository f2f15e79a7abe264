// Stand-in backend server: login (guest by device id, third/channel), token refresh and the alpha-user query.
package com.zeus.stub.server;

import com.alibaba.fastjson.JSONObject;

/**
 * user_login answers in envelope S and user_login_v2 in C; the refresh keys likewise (the phone
 * refresh in S). Each login opens a new session; a refresh token works once and ends the
 * session's access tokens.
 */
final class SessionHandler implements StubHandler {
    private StubState state;

    @Override
    public void register(StubServer server) {
        state = server.state();
        server.on("user_login", request -> login(request, false));
        server.on("user_login_v2", request -> login(request, true));
        server.on("user_refresh", request -> refresh(request, false));
        server.on("phone_user_refresh", request -> refresh(request, false));
        server.on("user_refresh_v2", request -> refresh(request, true));
        server.onUser("user_get_alpha_user", this::alphaUser);
    }

    private static StubReply reply(boolean envelopeC, boolean success, String message, Object data) {
        return envelopeC ? StubReply.c(success ? 1 : 0, message, data) : StubReply.s(success, message, data);
    }

    private StubReply login(StubRequest request, boolean envelopeC) {
        JSONObject in = request.payload("checksum");
        if (in == null) {
            return reply(envelopeC, false, "checksum无效", null);
        }
        if (isEmpty(in.getString("appKey"))) {
            return reply(envelopeC, false, "appKey为空", null);
        }
        StubState.Account account;
        String type = in.getString("type");
        if ("AUTO".equals(type)) {
            String deviceId = in.getString("deviceId");
            if (isEmpty(deviceId)) {
                return reply(envelopeC, false, "deviceId为空", null);
            }
            account = state.account("device:" + deviceId);
            if (account.name == null) {
                account.name = "游客" + account.userId;
                account.nickName = account.name;
            }
        } else if ("THIRD".equals(type)) {
            // A channel that sends no third id identifies its user by the session in extension.
            String thirdId = isEmpty(in.getString("thirdId")) ? in.getString("extension") : in.getString("thirdId");
            if (isEmpty(in.getString("thirdPlat")) || isEmpty(thirdId)) {
                return reply(envelopeC, false, "第三方账号信息为空", null);
            }
            account = state.account("third:" + in.getString("thirdPlat") + ":" + thirdId);
            String nickName = in.getString("nickName");
            account.nickName = isEmpty(nickName) ? (account.nickName == null ? "用户" + account.userId : account.nickName) : nickName;
            account.name = account.nickName;
            account.extension = in.getString("extension");
        } else {
            return reply(envelopeC, false, "不支持的登录类型: " + type, null);
        }
        String[] session = state.issueSession(account);
        return reply(envelopeC, true, "登录成功", account.toJson(session[0], session[1]));
    }

    private StubReply refresh(StubRequest request, boolean envelopeC) {
        StubState.Account account = state.spendRefreshToken(request.query("refreshToken"));
        if (account == null) {
            return reply(envelopeC, false, "Token Expired", null);
        }
        String[] session = state.issueSession(account);
        JSONObject data = new JSONObject(true);
        data.put("accessToken", session[0]);
        data.put("refreshToken", session[1]);
        data.put("destroyStatus", account.destroyStatus);
        return reply(envelopeC, true, "刷新成功", data);
    }

    private StubReply alphaUser(StubRequest request, StubState.Account user) {
        String phone = request.query("phoneNumber");
        if (phone.isEmpty()) {
            return StubReply.fail("phoneNumber为空");
        }
        boolean alpha = state.isAlpha(phone);
        JSONObject data = new JSONObject(true);
        data.put("phoneNumber", phone);
        data.put("state", alpha ? 0 : 1);
        data.put("skipPay", alpha ? 1 : 0);
        return StubReply.ok(data);
    }

    static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
