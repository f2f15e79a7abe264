// Stand-in backend server: password accounts (login, register with security questions, security check, password reset, reported age).
package com.zeus.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Bodies are the client's JSON {appPackage, name, ...}; accounts are kept per appPackage and name.
 * The password arrives as the client's PasswordCipher digest and is kept and compared as such. The
 * answers come under "securityQuestions" on register and under "answers" on verify, as the client
 * sends them. A passed verify allows one password reset of that account.
 */
final class AccountHandler implements StubHandler {
    private final Map<String, PasswordAccount> accounts = new HashMap<>();

    private static final class PasswordAccount {
        String password;
        /** questionId to answer, in the order the user chose them. */
        final Map<Integer, String> answers = new LinkedHashMap<>();
        /** -1 until the client reports an age. */
        int age = -1;
        boolean resetAllowed;
    }

    @Override
    public void register(StubServer server) {
        server.on("zeus_account_login", this::login);
        server.on("zeus_account_register", this::registerAccount);
        server.on("zeus_account_security_questions", this::questions);
        server.on("zeus_account_security_verify", this::verify);
        server.on("zeus_account_reset_pwd", this::resetPassword);
        server.on("zeus_account_report_age", this::reportAge);
    }

    private PasswordAccount find(JSONObject in) {
        return in == null ? null : accounts.get(in.getString("appPackage") + ":" + in.getString("name"));
    }

    /** data {"age"} when an age was reported for the account, else {}. */
    private StubReply login(StubRequest request) {
        JSONObject in = request.bodyJson();
        PasswordAccount account = find(in);
        if (account == null || !account.password.equals(in.getString("password"))) {
            return StubReply.fail("账号或密码错误");
        }
        JSONObject data = new JSONObject(true);
        if (account.age >= 0) {
            data.put("age", account.age);
        }
        return StubReply.ok(data);
    }

    private StubReply registerAccount(StubRequest request) {
        JSONObject in = request.bodyJson();
        if (in == null || SessionHandler.isEmpty(in.getString("appPackage")) || SessionHandler.isEmpty(in.getString("name"))
                || SessionHandler.isEmpty(in.getString("password"))) {
            return StubReply.fail("注册参数错误");
        }
        if (find(in) != null) {
            return StubReply.fail("该账号已被注册");
        }
        PasswordAccount account = new PasswordAccount();
        JSONArray questions = in.getJSONArray("securityQuestions");
        for (int i = 0; questions != null && i < questions.size(); i++) {
            JSONObject qa = questions.getJSONObject(i);
            if (SessionHandler.isEmpty(qa.getString("answer")) || account.answers.put(qa.getIntValue("questionId"), qa.getString("answer")) != null) {
                return StubReply.fail("密保问题无效");
            }
        }
        if (account.answers.size() != 3) {
            return StubReply.fail("请设置3个密保问题");
        }
        account.password = in.getString("password");
        accounts.put(in.getString("appPackage") + ":" + in.getString("name"), account);
        return StubReply.ok(in.getString("name"));
    }

    /** data: the account's questions as [{questionId}]. */
    private StubReply questions(StubRequest request) {
        PasswordAccount account = find(request.bodyJson());
        if (account == null) {
            return StubReply.fail("该账号尚未注册");
        }
        JSONArray data = new JSONArray();
        for (Integer id : account.answers.keySet()) {
            JSONObject question = new JSONObject(true);
            question.put("questionId", id);
            data.add(question);
        }
        return StubReply.ok(data);
    }

    private StubReply verify(StubRequest request) {
        JSONObject in = request.bodyJson();
        PasswordAccount account = find(in);
        JSONArray answers = in == null ? null : in.getJSONArray("answers");
        if (account == null || answers == null || answers.size() != account.answers.size()) {
            return StubReply.fail("密保验证未通过");
        }
        Set<Integer> answered = new HashSet<>();
        for (int i = 0; i < answers.size(); i++) {
            JSONObject qa = answers.getJSONObject(i);
            String answer = account.answers.get(qa.getIntValue("questionId"));
            if (!answered.add(qa.getIntValue("questionId")) || answer == null || !answer.equals(qa.getString("answer"))) {
                account.resetAllowed = false;
                return StubReply.fail("密保验证未通过");
            }
        }
        account.resetAllowed = true;
        return StubReply.ok(null);
    }

    private StubReply resetPassword(StubRequest request) {
        JSONObject in = request.bodyJson();
        PasswordAccount account = find(in);
        if (account == null || !account.resetAllowed || SessionHandler.isEmpty(in.getString("password"))) {
            return StubReply.fail("请先通过密保验证");
        }
        account.resetAllowed = false;
        account.password = in.getString("password");
        return StubReply.ok(null);
    }

    private StubReply reportAge(StubRequest request) {
        JSONObject in = request.bodyJson();
        PasswordAccount account = find(in);
        if (account == null || !in.containsKey("age") || in.getIntValue("age") < 0) {
            return StubReply.fail("参数错误");
        }
        account.age = in.getIntValue("age");
        return StubReply.ok(null);
    }
}
