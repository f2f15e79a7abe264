// Stand-in backend server: the ad SDK's backend (init request, lifecycle stats, business-log upload).
package com.zeus.stub.server;

import com.alibaba.fastjson.JSONObject;

/**
 * The ad SDK posts JSON under /nga/. Init answers the external app id derived from the appId
 * with the log config; every body is kept for StubState.received under "nga_init", "nga_stat"
 * or "nga_log".
 */
final class AdHandler implements StubHandler {
    private StubState state;

    @Override
    public void register(StubServer server) {
        state = server.state();
        server.onPrefix("/nga/", this::serve);
    }

    private StubReply serve(StubRequest request) {
        String key = "nga_" + request.path.substring("/nga/".length());
        if (!key.matches("nga_(init|stat|log)")) {
            return StubReply.status(404, "no such path");
        }
        JSONObject in = request.bodyJson();
        if (in == null) {
            return StubReply.fail("参数错误");
        }
        state.record(key, request.body);
        if (!"nga_init".equals(key)) {
            return StubReply.ok(null);
        }
        if (SessionHandler.isEmpty(in.getString("appId"))) {
            return StubReply.fail("appId为空");
        }
        JSONObject logConfig = new JSONObject();
        logConfig.put("logType", 1);
        JSONObject data = new JSONObject(true);
        data.put("externalAppId", "ext-" + in.getString("appId"));
        data.put("logConfig", logConfig);
        return StubReply.c(1, "ok", data);
    }
}
