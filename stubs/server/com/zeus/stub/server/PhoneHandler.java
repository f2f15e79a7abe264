// Stand-in backend server: phone login, SMS codes, passwords, guest-to-phone binding and the phone-change steps.
package com.zeus.stub.server;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Phone accounts by number and their password digests (PasswordCipher, as the client sends them).
 * Login, code and password replies are envelope S; an SMS login of an unknown number asks for
 * confirmation (data.action confirmCreateNew). The phone-change keys answer envelope C and keep
 * each change by request id: step 0 real name (only with a RealNameHandler profile), 1 old phone, 2 new
 * phone, 3 confirm, 4 done. A token that names no live session gets 71902, a wrong SMS code 71904,
 * a wrong ID number 71905, an unknown request or a step out of order 71915 (so does the third
 * failed check, which closes the request), and a commit whose new number was taken meanwhile 99999.
 * A done change blocks the next one for CHANGE_INTERVAL.
 */
public final class PhoneHandler implements StubHandler {
    static final long CHANGE_INTERVAL = 30L * 24 * 60 * 60 * 1000;

    private StubServer server;
    private StubState state;
    private int registrations;
    private final Map<String, StubState.Account> phones = new HashMap<>();
    private final Map<Long, String> passwords = new HashMap<>();
    private final Map<String, Change> changes = new HashMap<>();
    private final Map<Long, String> activeChanges = new HashMap<>();
    private final Map<Long, Long> lastChanges = new HashMap<>();

    private static final class Change {
        final String requestId = UUID.randomUUID().toString();
        final long userId;
        int step;
        int failures;
        String smsPhone;
        String newPhone;

        Change(long userId, int step) {
            this.userId = userId;
            this.step = step;
        }
    }

    private interface ChangeEndpoint {
        StubReply handle(JSONObject in, StubState.Account user, String token);
    }

    @Override
    public void register(StubServer server) {
        this.server = server;
        state = server.state();
        server.on("phone_get_code", this::sendCode);
        server.on("phone_login", this::login);
        server.on("update_pwd", this::updatePassword);
        onChange(server, "phone_change_status", this::status);
        onChange(server, "phone_change_begin", this::begin);
        onChange(server, "phone_change_verify_real_name", this::verifyRealName);
        onChange(server, "phone_change_send_sms", this::sendChangeSms);
        onChange(server, "phone_change_verify_sms", this::verifyChangeSms);
        onChange(server, "phone_change_commit", this::commit);
    }

    /** A new account for a phone number (also the test-side call for a number taken by someone else). */
    public StubState.Account addPhoneAccount(String phone) {
        synchronized (state) {
            StubState.Account account = state.account("phone:" + phone + "#" + (++registrations));
            account.phone = phone;
            account.name = phone;
            phones.put(phone, account);
            return account;
        }
    }

    private static boolean isPhone(String text) {
        return text != null && text.matches("[0-9]{11}");
    }

    private StubReply sendCode(StubRequest request) {
        String phone = request.decrypted("checksum");
        if (!isPhone(phone)) {
            return StubReply.s(false, "手机号码不正确", null);
        }
        state.issueSmsCode(phone);
        return StubReply.s(true, "验证码已发送", null);
    }

    private StubReply login(StubRequest request) {
        JSONObject in = request.payload("checksum");
        if (in == null || SessionHandler.isEmpty(in.getString("appKey"))) {
            return StubReply.s(false, "参数错误", null);
        }
        String phone = in.getString("thirdId");
        StubState.Account account = phones.get(phone);
        if (!isPhone(phone)) {
            return StubReply.s(false, "手机号码不正确", null);
        } else if ("PHONE_PWD".equals(in.getString("type"))) {
            String stored = account == null ? null : passwords.get(account.userId);
            if (stored == null || !stored.equals(in.getString("password"))) {
                return StubReply.s(false, "手机号或密码错误", null);
            }
        } else if ("SMS".equals(in.getString("type"))) {
            JSONObject extension = in.getJSONObject("extension");
            if (extension == null || !state.smsCodeMatches(phone, extension.getString("captcha"))) {
                return StubReply.s(false, "验证码错误", null);
            }
            if (account == null && extension.getBooleanValue("confirmBindGuest")) {
                // Only the guest account of the sending device can take the number.
                StubState.Account guest = state.accountById(extension.getLongValue("userId"));
                if (guest == null || guest != state.findAccount("device:" + in.getString("deviceId"))
                        || guest.phone != null) {
                    return StubReply.s(false, "游客账号无效", null);
                }
                guest.phone = phone;
                phones.put(phone, guest);
                account = guest;
            } else if (account == null && extension.getBooleanValue("confirmCreateNew")) {
                account = addPhoneAccount(phone);
            } else if (account == null) {
                JSONObject data = new JSONObject();
                data.put("action", "confirmCreateNew");
                return StubReply.s(false, "该手机号尚未注册", data);
            }
        } else {
            return StubReply.s(false, "不支持的登录类型: " + in.getString("type"), null);
        }
        String[] session = state.issueSession(account);
        JSONObject data = account.toJson(session[0], session[1]);
        // A phone account carries no channel extend info.
        data.remove("extendInfo");
        return StubReply.s(true, "登录成功", data);
    }

    private StubReply updatePassword(StubRequest request) {
        JSONObject in = request.payload("checksum");
        if (in == null || SessionHandler.isEmpty(in.getString("password"))) {
            return StubReply.s(false, "参数错误", null);
        }
        String phone = in.getString("thirdId");
        JSONObject extension = in.getJSONObject("extension");
        if (extension == null || !state.smsCodeMatches(phone, extension.getString("captcha"))) {
            return StubReply.s(false, "验证码错误", null);
        }
        StubState.Account account = phones.get(phone);
        if (account == null) {
            return StubReply.s(false, "该手机号尚未注册", null);
        }
        passwords.put(account.userId, in.getString("password"));
        return StubReply.s(true, "密码设置成功", null);
    }

    // ---- phone change ----

    private void onChange(StubServer server, String key, ChangeEndpoint endpoint) {
        server.on(key, request -> {
            String token = request.header("token");
            StubState.Account user = state.userForToken(token);
            if (user == null) {
                return StubReply.c(71902, "登录已失效，请重新登录", null);
            }
            JSONObject in = request.payload("checksum");
            if (in == null || SessionHandler.isEmpty(in.getString("appKey"))) {
                return StubReply.fail("参数错误");
            }
            return endpoint.handle(in, user, token);
        });
    }

    private long nextChangeAt(StubState.Account user) {
        Long last = lastChanges.get(user.userId);
        return last == null ? 0 : last + CHANGE_INTERVAL;
    }

    private StubReply status(JSONObject in, StubState.Account user, String token) {
        JSONObject data = new JSONObject(true);
        data.put("enabled", user.phone != null);
        data.put("phone", user.phone);
        data.put("nextChangeAt", nextChangeAt(user));
        data.put("serverTime", System.currentTimeMillis());
        return StubReply.ok(data);
    }

    /** Resumes the user's open change, or starts one. */
    private StubReply begin(JSONObject in, StubState.Account user, String token) {
        if (user.phone == null) {
            return StubReply.fail("账号未绑定手机号");
        }
        if (nextChangeAt(user) > System.currentTimeMillis()) {
            return StubReply.fail("距离上次更换不足30天，暂时无法更换");
        }
        Change change = changes.get(activeChanges.get(user.userId));
        if (change == null) {
            RealNameHandler realNames = server.handler(RealNameHandler.class);
            change = new Change(user.userId, realNames.profile(in.getString("appKey"), user.userId) != null ? 0 : 1);
            changes.put(change.requestId, change);
            activeChanges.put(user.userId, change.requestId);
        }
        return StubReply.ok(data(in, user, change));
    }

    /** The user's open change named by the request id, if it stands at the step. */
    private Change open(JSONObject in, StubState.Account user, int step) {
        String requestId = in.getString("requestId");
        Change change = changes.get(requestId);
        return change != null && requestId.equals(activeChanges.get(user.userId)) && change.step == step
                ? change : null;
    }

    private static StubReply outOfStep() {
        return StubReply.c(71915, "更换请求已失效，请重新查询", null);
    }

    private StubReply failed(Change change, int code, String msg) {
        if (++change.failures >= 3) {
            activeChanges.remove(change.userId);
            return StubReply.c(71915, "验证失败次数过多，请重新发起更换", null);
        }
        return StubReply.c(code, msg, null);
    }

    private static JSONObject data(JSONObject in, StubState.Account user, Change change) {
        JSONObject data = new JSONObject(true);
        data.put("step", change.step);
        data.put("requestId", change.requestId);
        data.put("appKey", in.getString("appKey"));
        data.put("userId", user.userId);
        data.put("phone", change.newPhone);
        return data;
    }

    private StubReply verifyRealName(JSONObject in, StubState.Account user, String token) {
        Change change = open(in, user, 0);
        if (change == null) {
            return outOfStep();
        }
        RealNameHandler realNames = server.handler(RealNameHandler.class);
        if (!realNames.isPerson(in.getString("appKey"), user.userId, in.getString("idNum"))) {
            return failed(change, 71905, "身份证号码与实名信息不一致");
        }
        change.step = 1;
        return StubReply.ok(data(in, user, change));
    }

    private StubReply sendChangeSms(JSONObject in, StubState.Account user, String token) {
        boolean old = "old".equals(in.getString("purpose"));
        Change change = open(in, user, old ? 1 : 2);
        if (change == null) {
            return outOfStep();
        }
        String phone = old ? user.phone : in.getString("phone");
        if (!isPhone(phone)) {
            return StubReply.fail("手机号码不正确");
        } else if (!old && phone.equals(user.phone)) {
            return StubReply.fail("新手机号不能与原手机号相同");
        } else if (!old && phones.containsKey(phone)) {
            return StubReply.fail("该手机号已绑定其他账号");
        }
        change.smsPhone = phone;
        state.issueSmsCode(phone);
        return StubReply.ok(data(in, user, change).fluentPut("smsSent", true));
    }

    private StubReply verifyChangeSms(JSONObject in, StubState.Account user, String token) {
        boolean old = "old".equals(in.getString("purpose"));
        Change change = open(in, user, old ? 1 : 2);
        if (change == null) {
            return outOfStep();
        }
        String phone = old ? user.phone : in.getString("phone");
        if (phone == null || !phone.equals(change.smsPhone) || !state.smsCodeMatches(phone, in.getString("code"))) {
            return failed(change, 71904, "验证码错误或已过期");
        }
        if (!old) {
            change.newPhone = phone;
        }
        change.step = old ? 2 : 3;
        return StubReply.ok(data(in, user, change));
    }

    private StubReply commit(JSONObject in, StubState.Account user, String token) {
        Change change = open(in, user, 3);
        if (change == null) {
            return outOfStep();
        }
        if (phones.containsKey(change.newPhone)) {
            return StubReply.c(99999, "新手机号已被占用，更换未完成", null);
        }
        phones.remove(user.phone);
        phones.put(change.newPhone, user);
        user.phone = change.newPhone;
        user.name = change.newPhone;
        change.step = 4;
        activeChanges.remove(user.userId);
        lastChanges.put(user.userId, System.currentTimeMillis());
        // The old session ends with the old number; the reply carries the new one.
        state.endSession(token);
        String[] session = state.issueSession(user);
        return StubReply.ok(data(in, user, change).fluentPut("token", session[0])
                .fluentPut("refreshToken", session[1]));
    }
}
