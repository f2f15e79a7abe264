// Stand-in backend server: host config, switch config, A/B groups, publisher pages, remote settings, telemetry, FAQ, sensitive words, user portrait.
package com.zeus.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zeus.core.impl.crypto.Signer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Operator content comes from StubState.publish under the endpoint's key; what a client
 * reports is kept for StubState.received.
 */
final class SettingsHandler implements StubHandler {
    private StubServer server;
    private StubState state;

    @Override
    public void register(StubServer server) {
        this.server = server;
        state = server.state();
        server.on("zeus_host_config_refresh", this::hostConfig);
        server.on("zeus_load_switch_config", this::switches);
        server.on("zeus_ab_testing_group", this::abGroup);
        server.on("zeus_load_publisher_extra_params", this::publisherParams);
        server.onPrefix("/docs/", this::publisherPage);
        for (String key : new String[]{"zeus_load_init_delay_config", "zeus_load_custom_event_config",
                "zeus_load_game_message", "zeus_load_common_question"}) {
            server.on(key, request -> request.has("appKey") ? published(key) : StubReply.fail("appKey为空"));
        }
        server.on("zeus_get_city_code", request -> published("zeus_get_city_code"));
        server.on("zeus_check_version_update2", this::versionCheck);
        server.on("zeus_upload_init_delay_info", request -> report("zeus_upload_init_delay_info", request));
        server.onUser("zeus_submit_question", (request, user) -> report("zeus_submit_question", request));
        server.on("zeus_load_test_device_info", this::testDevice);
        server.on("zeus_sensitive_words_check", this::sensitiveWords);
        server.onUser("load_user_portrait", this::portrait);
    }

    private StubReply published(String key) {
        String json = state.published(key);
        return json == null ? StubReply.fail("未配置") : StubReply.ok(JSON.parse(json));
    }

    /** The published document {version, main_host, backup_host, ip_list, expire_timestamp}, hex-encoded. */
    private StubReply hostConfig(StubRequest request) {
        String json = state.published("zeus_host_config_refresh");
        return json == null ? StubReply.status(404, "no host config")
                : new StubReply(200, "text/plain; charset=utf-8", Signer.encode(json));
    }

    /** The bare array of {switch_key, switch_value}; a request without appKey/channel gets a C failure. */
    private StubReply switches(StubRequest request) {
        if (!request.has("appKey") || !request.has("channel")) {
            return StubReply.fail("appKey或channel为空");
        }
        String json = state.published("zeus_load_switch_config");
        return StubReply.json(json == null ? new JSONArray() : JSON.parseArray(json));
    }

    /**
     * GET appKey, deviceId, group (the cached one): data is the device's group among the published
     * groups; a device keeps the group it was given or sends.
     */
    private StubReply abGroup(StubRequest request) {
        String json = state.published("zeus_ab_testing_group");
        if (json == null) {
            return StubReply.fail("未配置实验");
        }
        if (!request.has("appKey") || !request.has("deviceId")) {
            return StubReply.fail("appKey或deviceId为空");
        }
        JSONArray groups = JSON.parseArray(json);
        String group = state.abGroups.get(request.query("deviceId"));
        if (group == null) {
            group = groups.contains(request.query("group")) ? request.query("group")
                    : groups.getString(Math.floorMod(request.query("deviceId").hashCode(), groups.size()));
            state.abGroups.put(request.query("deviceId"), group);
        }
        return StubReply.ok(group);
    }

    private StubReply publisherParams(StubRequest request) {
        String publisher = request.query("publisher");
        if (!request.has("appKey") || publisher.isEmpty()) {
            return StubReply.fail("appKey或publisher为空");
        }
        String base = server.baseUrl() + "/docs/" + encodePath(publisher);
        JSONObject data = new JSONObject(true);
        data.put("publisherName", publisher);
        data.put("termsOfService", base + "/terms.html");
        data.put("privacyPolicy", base + "/privacy.html");
        return StubReply.ok(data);
    }

    private static String encodePath(String text) {
        return java.net.URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** /docs/<publisher>/terms.html or privacy.html: the publisher's page. */
    private StubReply publisherPage(StubRequest request) {
        String[] parts = request.path.substring("/docs/".length()).split("/");
        String title = parts.length != 2 ? null
                : "terms.html".equals(parts[1]) ? "用户协议" : "privacy.html".equals(parts[1]) ? "隐私政策" : null;
        if (title == null) {
            return StubReply.status(404, "no such page");
        }
        return StubReply.page(200, title, parts[0], null);
    }

    /** The published {versionCode, ...} with needUpdate against the caller's versionCode. */
    private StubReply versionCheck(StubRequest request) {
        String json = state.published("zeus_check_version_update2");
        if (json == null || !request.has("appKey") || !request.has("versionCode")) {
            return StubReply.fail(json == null ? "未配置" : "参数错误");
        }
        JSONObject data = JSON.parseObject(json);
        data.put("needUpdate", data.getIntValue("versionCode") > Integer.parseInt(request.query("versionCode")));
        return StubReply.ok(data);
    }

    private StubReply report(String key, StubRequest request) {
        if (request.bodyJson() == null) {
            return StubReply.fail("参数错误");
        }
        state.record(key, request.body);
        JSONObject data = new JSONObject();
        data.put("count", state.received(key).size());
        return StubReply.ok(data);
    }

    /** Body {deviceId, ...}: whether the device is in the published array of test devices. */
    private StubReply testDevice(StubRequest request) {
        JSONObject in = request.bodyJson();
        if (in == null || SessionHandler.isEmpty(in.getString("deviceId"))) {
            return StubReply.fail("deviceId为空");
        }
        String json = state.published("zeus_load_test_device_info");
        JSONObject data = new JSONObject(true);
        data.put("deviceId", in.getString("deviceId"));
        data.put("testDevice", json != null && JSON.parseArray(json).contains(in.getString("deviceId")));
        return StubReply.ok(data);
    }

    /** Body {appKey, channel, userId, content: Base64 of UTF-8, bizType}: 36001 when a listed word occurs. */
    private StubReply sensitiveWords(StubRequest request) {
        JSONObject in = request.bodyJson();
        String text;
        try {
            text = new String(Base64.getMimeDecoder().decode(in.getString("content")), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return StubReply.fail("content无效");
        }
        if (SessionHandler.isEmpty(in.getString("bizType")) || text.isEmpty()) {
            return StubReply.fail("参数错误");
        }
        for (String word : state.sensitiveWords) {
            if (text.contains(word)) {
                return StubReply.c(36001, "包含敏感词", null);
            }
        }
        return StubReply.ok(null);
    }

    /** Envelope S: the user's payments from the paid orders; white for an alpha tester's phone. */
    private StubReply portrait(StubRequest request, StubState.Account user) {
        int payAmount = 0;
        for (StubState.Order order : state.orders.values()) {
            if (order.userId == user.userId && order.paid) {
                payAmount += order.price;
            }
        }
        boolean white = user.phone != null && state.isAlpha(user.phone);
        JSONArray tags = new JSONArray();
        if (payAmount > 0) {
            tags.add("paid");
        }
        if (white) {
            tags.add("alpha");
        }
        JSONObject data = new JSONObject(true);
        data.put("hasPaid", payAmount > 0);
        data.put("payAmount", payAmount);
        data.put("suspect", user.suspect);
        data.put("white", white);
        data.put("tags", tags);
        return StubReply.s(true, "success", data);
    }
}
