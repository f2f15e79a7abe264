// Stand-in backend server: its in-memory state (accounts, sessions, orders, codes) and the test-side calls.
package com.zeus.stub.server;

import com.alibaba.fastjson.JSONObject;
import com.zeus.core.impl.crypto.Signer;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * All state of one server. Requests run under this object's lock, and so do the test-side calls.
 */
public final class StubState {
    private final SecureRandom random = new SecureRandom();
    private final String signKey = UUID.randomUUID().toString().replace("-", "");
    private long nextUserId = 100001;
    private long nextOrder = 1;
    private final Map<String, Account> accountsByLogin = new HashMap<>();
    private final Map<Long, Account> accountsById = new HashMap<>();
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final Map<String, Long> sessionUsers = new HashMap<>();
    /** Refresh token to the access token of its session. */
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Set<String> alphaPhones = new HashSet<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Map<String, JSONObject> cashOuts = new LinkedHashMap<>();
    final Map<String, String> redeemCodes = new HashMap<>();
    final Set<String> usedRedeemCodes = new HashSet<>();
    final List<String> giftBags = new ArrayList<>();
    final Map<String, String> giftBagClaims = new HashMap<>();
    final List<String> sensitiveWords = new ArrayList<>();
    final Map<String, String> abGroups = new HashMap<>();
    private final Map<String, String> published = new HashMap<>();
    private final Map<String, List<String>> received = new HashMap<>();
    private final Map<String, Integer> hits = new HashMap<>();
    private long clockSkew;

    /** A backend account; login keys such as "device:<id>" or "third:<plat>:<id>" lead to it. */
    public static final class Account {
        public final long userId;
        public String name;
        public String phone;
        public String email;
        public String nickName;
        public String extension;
        public boolean suspect;
        /** The deletion state sent as data.destroyStatus on login and refresh; null for none. */
        public JSONObject destroyStatus;

        Account(long userId) {
            this.userId = userId;
        }

        /** The login reply's data: the account with a new session's tokens. */
        public JSONObject toJson(String token, String refreshToken) {
            JSONObject json = new JSONObject(true);
            json.put("userId", userId);
            json.put("name", name);
            json.put("phone", phone);
            json.put("email", email);
            json.put("nickName", nickName);
            json.put("token", token);
            json.put("refreshToken", refreshToken);
            JSONObject extend = new JSONObject(true);
            extend.put("appUserId", userId);
            extend.put("sdkUserId", String.valueOf(userId));
            extend.put("headImgUrl", "");
            extend.put("extension", extension);
            json.put("extendInfo", extend);
            json.put("destroyStatus", destroyStatus);
            return json;
        }
    }

    static final class Order {
        final String orderId;
        final long userId;
        final String productId;
        final int price;
        final long orderTime;
        boolean paid;
        boolean reported;
        JSONObject uploaded;

        Order(String orderId, long userId, String productId, int price, long orderTime) {
            this.orderId = orderId;
            this.userId = userId;
            this.productId = productId;
            this.price = price;
            this.orderTime = orderTime;
        }
    }

    // ---- accounts and sessions (used by the handlers) ----

    /** The account behind a login key, created on first use. */
    public synchronized Account account(String loginKey) {
        Account account = accountsByLogin.get(loginKey);
        if (account == null) {
            account = new Account(nextUserId++);
            accountsByLogin.put(loginKey, account);
            accountsById.put(account.userId, account);
        }
        return account;
    }

    /** The account behind a login key, or null; creates none. */
    public synchronized Account findAccount(String loginKey) {
        return accountsByLogin.get(loginKey);
    }

    public synchronized Account accountById(long userId) {
        return accountsById.get(userId);
    }

    /** A new session: [access token, refresh token]. */
    public synchronized String[] issueSession(Account account) {
        String token = newToken();
        String refreshToken = newToken();
        accessTokens.put(token, account.userId);
        sessionUsers.put(token, account.userId);
        refreshTokens.put(refreshToken, token);
        return new String[]{token, refreshToken};
    }

    /** Ends the session of an access token: it and its refresh token stop working. */
    public synchronized void endSession(String token) {
        accessTokens.remove(token);
        refreshTokens.values().remove(token);
    }

    public synchronized Account userForToken(String token) {
        Long userId = token == null ? null : accessTokens.get(token);
        return userId == null ? null : accountsById.get(userId);
    }

    /**
     * Spends a refresh token (each works once) and ends the access token of its session.
     * Returns the session's account, or null when the token is unknown or already spent.
     */
    public synchronized Account spendRefreshToken(String refreshToken) {
        String token = refreshTokens.remove(refreshToken);
        if (token == null) {
            return null;
        }
        accessTokens.remove(token);
        return accountsById.get(sessionUsers.get(token));
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Signer.toHex(bytes);
    }

    /** Sends an SMS code to a phone (recorded, readable with lastSmsCode). */
    public synchronized String issueSmsCode(String phone) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        return code;
    }

    /** Whether a code is the last one sent to the phone. */
    synchronized boolean smsCodeMatches(String phone, String code) {
        return code != null && code.equals(smsCodes.get(phone));
    }

    synchronized String newOrderId() {
        return String.format(Locale.ROOT, "Z%d%06d", System.currentTimeMillis(), nextOrder++);
    }

    synchronized void record(String key, String body) {
        received.computeIfAbsent(key, k -> new ArrayList<>()).add(body);
    }

    synchronized int hit(String key) {
        return hits.merge(key, 1, Integer::sum);
    }

    /** The server's clock in ms, for the timestamps it signs. */
    synchronized long now() {
        return System.currentTimeMillis() + clockSkew;
    }

    boolean isAlpha(String phone) {
        return alphaPhones.contains(phone);
    }

    // ---- test-side calls ----

    /** The key the server signs order checks and redeem replies with (the client's sign key). */
    public String signKey() {
        return signKey;
    }

    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Marks an order paid, as the payment channel would; false for an unknown order. */
    public synchronized boolean markOrderPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order != null) {
            order.paid = true;
        }
        return order != null;
    }

    /** Sets the server's clock off by the given ms, as a server whose time is wrong. */
    public synchronized void skewClock(long millis) {
        clockSkew = millis;
    }

    /** Makes a phone an alpha tester whose account may skip pay. */
    public synchronized void grantAlphaUser(String phone) {
        alphaPhones.add(phone);
    }

    /** Ends every access token, as their expiry would; refresh tokens stay usable. */
    public synchronized void expireTokens() {
        accessTokens.clear();
    }

    public synchronized void addRedeemCode(String code, String product) {
        redeemCodes.put(code, product);
    }

    public synchronized void addGiftBag(String name) {
        giftBags.add(name);
    }

    public synchronized void addSensitiveWord(String word) {
        sensitiveWords.add(word);
    }

    /**
     * Publishes operator content for an endpoint key: the host-config document, the switch array,
     * the A/B groups, the FAQ, and the other remote settings.
     */
    public synchronized void publish(String key, String json) {
        published.put(key, json);
    }

    public synchronized String published(String key) {
        return published.get(key);
    }

    /** Bodies received by a reporting endpoint, in order. */
    public synchronized List<String> received(String key) {
        return new ArrayList<>(received.getOrDefault(key, List.of()));
    }

    /** How many requests an endpoint key has answered. */
    public synchronized int hits(String key) {
        return hits.getOrDefault(key, 0);
    }

    /** How many requests all endpoints have answered. */
    public synchronized int totalHits() {
        return hits.values().stream().mapToInt(Integer::intValue).sum();
    }
}
