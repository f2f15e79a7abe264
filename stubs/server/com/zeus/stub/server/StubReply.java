// Stand-in backend server: an HTTP reply and the protocol's envelopes C and S.
package com.zeus.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class StubReply {
    static final String JSON_TYPE = "application/json; charset=utf-8";

    final int status;
    final String type;
    final String body;

    public StubReply(int status, String type, String body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }

    /** Envelope C: {"code","msg","data"}; code 1 is success. */
    public static StubReply c(int code, String msg, Object data) {
        return envelope("code", code, "msg", msg, data);
    }

    public static StubReply ok(Object data) {
        return c(1, "success", data);
    }

    public static StubReply fail(String msg) {
        return c(0, msg, null);
    }

    /** Envelope S: {"success","message","data"}. */
    public static StubReply s(boolean success, String message, Object data) {
        return envelope("success", success, "message", message, data);
    }

    private static StubReply envelope(String stateKey, Object state, String textKey, String text, Object data) {
        JSONObject json = new JSONObject(true);
        json.put(stateKey, state);
        json.put(textKey, text);
        json.put("data", data);
        return json(json);
    }

    public static StubReply json(Object json) {
        return new StubReply(200, JSON_TYPE, JSON.toJSONString(json));
    }

    /**
     * An HTML page headed by its owner's name (URL-encoded, as in the page's path) and its title,
     * with a paragraph of text unless that is null.
     */
    static StubReply page(int status, String title, String encodedOwner, String text) {
        String owner = URLDecoder.decode(encodedOwner, StandardCharsets.UTF_8)
                .replace("&", "&amp;").replace("<", "&lt;");
        return new StubReply(status, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body><h1>" + owner + " " + title + "</h1>"
                + (text == null ? "" : "<p>" + text + "</p>") + "</body></html>");
    }

    /** A non-200 status with a C body, e.g. 401 for a stale token. */
    public static StubReply status(int status, String msg) {
        JSONObject json = new JSONObject(true);
        json.put("code", status);
        json.put("msg", msg);
        return new StubReply(status, JSON_TYPE, json.toJSONString());
    }
}
