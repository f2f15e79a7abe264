// Stand-in backend server: account deletion (status, begin, SMS send and verify, commit, revoke) and its agreement page over https.
package com.zeus.stub.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Each account's deletion: NORMAL until a begun request is committed, then PENDING (revocable until
 * its cooling-off ends) until the deletion job destroys it (DESTROYED) or it is revoked (REVOKED).
 * Calls carry {appKey, userId, requestId, code} in checksum and the login token, which must belong
 * to that user (else code 72002). While PENDING or DESTROYED the account's login and refresh
 * replies carry the status as destroyStatus.
 */
public final class DestroyHandler implements StubHandler {
    public static final long COOLING_OFF = 15L * 24 * 60 * 60 * 1000;
    private static final String AGREEMENT_PATH = "/account/destroy/agreement/";
    private static SSLContext tls;

    private StubState state;
    private final Map<Long, Deletion> deletions = new HashMap<>();
    private boolean outage;
    private HttpsServer agreementServer;

    private static final class Deletion {
        String status = "NORMAL";
        String appKey;
        String requestId;
        String phone;
        boolean smsRequired;
        boolean verified;
        long smsSentAt;
        long expiresAt;
    }

    private interface Action {
        StubReply run(JSONObject in, StubState.Account user, Deletion deletion);
    }

    @Override
    public void register(StubServer server) {
        state = server.state();
        server.on("account_destroy_status", request -> call(request, (in, user, d) -> StubReply.ok(status(user, d))));
        server.on("account_destroy_begin", request -> call(request, this::begin));
        server.on("account_destroy_send_sms", request -> call(request, this::sendSms));
        server.on("account_destroy_verify_sms", request -> call(request, this::verifySms));
        server.on("account_destroy_commit", request -> call(request, this::commit));
        server.on("account_destroy_revoke", request -> call(request, this::revoke));
    }

    private StubReply call(StubRequest request, Action action) {
        if (outage) {
            return StubReply.status(503, "Service Unavailable");
        }
        JSONObject in = request.payload("checksum");
        if (in == null || SessionHandler.isEmpty(in.getString("appKey"))) {
            return StubReply.fail("参数错误");
        }
        StubState.Account user = state.userForToken(request.header("token"));
        if (user == null || user.userId != in.getLongValue("userId")) {
            return StubReply.c(72002, "登录凭证无效", null);
        }
        Deletion deletion = deletions.computeIfAbsent(user.userId, id -> new Deletion());
        if (deletion.appKey == null) {
            deletion.appKey = in.getString("appKey");
        }
        return action.run(in, user, deletion);
    }

    /** The status reply's data; it also becomes what the account's login replies carry. */
    private JSONObject status(StubState.Account user, Deletion d) {
        long now = state.now();
        boolean pending = "PENDING".equals(d.status);
        JSONObject data = new JSONObject(true);
        data.put("destroyStatus", d.status);
        data.put("requestId", d.requestId);
        data.put("serverTime", now);
        data.put("expiresAt", pending ? d.expiresAt : null);
        data.put("canRevoke", pending && now < d.expiresAt);
        data.put("enabled", !"DESTROYED".equals(d.status));
        data.put("appKey", d.appKey);
        data.put("userId", String.valueOf(user.userId));
        user.destroyStatus = pending || "DESTROYED".equals(d.status) ? data : null;
        return data;
    }

    private StubReply begin(JSONObject in, StubState.Account user, Deletion d) {
        String current = status(user, d).getString("destroyStatus");
        if ("PENDING".equals(current) || "DESTROYED".equals(current)) {
            return StubReply.fail("账号已在注销流程中");
        }
        d.requestId = UUID.randomUUID().toString();
        d.phone = user.phone;
        d.smsRequired = !SessionHandler.isEmpty(user.phone);
        d.verified = !d.smsRequired;
        d.smsSentAt = 0;
        JSONObject data = new JSONObject(true);
        data.put("requestId", d.requestId);
        data.put("smsRequired", d.smsRequired);
        data.put("phone", user.phone);
        // The account type as the server numbers it: 1 guest, 2 channel, 3 phone.
        data.put("type", user.extension != null ? 2 : d.smsRequired ? 3 : 1);
        data.put("userId", String.valueOf(user.userId));
        data.put("appKey", d.appKey);
        data.put("realName", null);
        return StubReply.ok(data);
    }

    private static boolean isOpen(JSONObject in, Deletion d) {
        return d.requestId != null && d.requestId.equals(in.getString("requestId"))
                && ("NORMAL".equals(d.status) || "REVOKED".equals(d.status));
    }

    private StubReply sendSms(JSONObject in, StubState.Account user, Deletion d) {
        if (!isOpen(in, d) || !d.smsRequired) {
            return StubReply.fail("注销申请无效");
        }
        long now = state.now();
        if (now - d.smsSentAt < 60000) {
            return StubReply.fail("验证码发送过于频繁");
        }
        d.smsSentAt = now;
        state.issueSmsCode(d.phone);
        JSONObject data = new JSONObject(true);
        data.put("retryAfterSeconds", 60);
        return StubReply.ok(data);
    }

    private StubReply verifySms(JSONObject in, StubState.Account user, Deletion d) {
        if (!isOpen(in, d) || !d.smsRequired || !state.smsCodeMatches(d.phone, in.getString("code"))) {
            return StubReply.fail("验证码错误");
        }
        d.verified = true;
        JSONObject data = new JSONObject(true);
        data.put("verified", true);
        return StubReply.ok(data);
    }

    private StubReply commit(JSONObject in, StubState.Account user, Deletion d) {
        if (!isOpen(in, d) || !d.verified) {
            return StubReply.fail(d.verified ? "注销申请无效" : "请先完成短信验证");
        }
        d.status = "PENDING";
        d.expiresAt = state.now() + COOLING_OFF;
        return StubReply.ok(status(user, d));
    }

    private StubReply revoke(JSONObject in, StubState.Account user, Deletion d) {
        if (!status(user, d).getBooleanValue("canRevoke") || !d.requestId.equals(in.getString("requestId"))) {
            return StubReply.fail("当前无法撤销注销");
        }
        d.status = "REVOKED";
        return StubReply.ok(status(user, d));
    }

    // ---- test-side calls ----

    /** The deletion job: every pending deletion whose cooling-off has ended is DESTROYED. */
    public void destroyExpired() {
        synchronized (state) {
            for (Map.Entry<Long, Deletion> entry : deletions.entrySet()) {
                Deletion d = entry.getValue();
                if ("PENDING".equals(d.status) && state.now() >= d.expiresAt) {
                    d.status = "DESTROYED";
                    status(state.accountById(entry.getKey()), d);
                }
            }
        }
    }

    /** While on, every deletion endpoint answers 503. */
    public void setOutage(boolean on) {
        synchronized (state) {
            outage = on;
        }
    }

    /**
     * The https address of the app's deletion agreement page, served on this machine with a
     * certificate made for the loopback address; the client must trust {@link #tls()}.
     */
    public synchronized String agreementUrl(String appKey) {
        if (agreementServer == null) {
            try {
                agreementServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            agreementServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
            agreementServer.createContext(AGREEMENT_PATH, exchange -> {
                String name = exchange.getRequestURI().getRawPath().substring(AGREEMENT_PATH.length());
                StubServer.send(exchange, StubReply.page(name.endsWith(".html") ? 200 : 404, "账号注销协议",
                        name.replaceFirst("\\.html$", ""), "注销提交后进入" + COOLING_OFF / 86400000 + "天冷静期，"
                        + "冷静期内可撤销，期满后账号及其数据将被永久删除。"));
            });
            agreementServer.start();
        }
        InetSocketAddress address = agreementServer.getAddress();
        return "https://" + address.getHostString() + ":" + address.getPort() + AGREEMENT_PATH + appKey + ".html";
    }

    public synchronized void stopAgreementPage() {
        if (agreementServer != null) {
            agreementServer.stop(0);
            agreementServer = null;
        }
    }

    /**
     * A TLS context holding a self-signed certificate for the loopback address, made once per run
     * with the JDK's keytool; it serves the page and, as a client's context, trusts it.
     */
    public static synchronized SSLContext tls() {
        if (tls == null) {
            try {
                File store = File.createTempFile("zeus-stub", ".p12");
                store.delete();
                store.deleteOnExit();
                String password = UUID.randomUUID().toString();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                        "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                        "-dname", "CN=localhost", "-ext",
                        "SAN=ip:" + InetAddress.getLoopbackAddress().getHostAddress() + ",dns:localhost",
                        "-storetype", "PKCS12", "-keystore", store.getPath(),
                        "-storepass", password, "-keypass", password).inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IllegalStateException("keytool failed");
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    keys.load(in, password.toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, password.toCharArray());
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keys);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
                tls = context;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return tls;
    }
}
