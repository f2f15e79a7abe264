// Stand-in backend server: one parsed request (query, body, headers, codec-decoded payloads).
package com.zeus.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.zeus.core.impl.crypto.Signer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class StubRequest {
    public final String method;
    public final String path;
    public final String body;
    private final Map<String, String> query = new HashMap<>();
    private final HttpExchange exchange;

    StubRequest(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getRawPath();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(header("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        body = out.toString(StandardCharsets.UTF_8);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** A query value, URL-decoded; "" when absent. */
    public String query(String name) {
        String value = query.get(name);
        return value == null ? "" : value;
    }

    public boolean has(String name) {
        return !query(name).isEmpty();
    }

    /** The JSON body as an object, or null when it is not one. */
    public JSONObject bodyJson() {
        try {
            return JSON.parseObject(body);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A query value sent through Signer.encrypt (checksum, realInfo), decrypted; null if unreadable. */
    public String decrypted(String name) {
        try {
            return has(name) ? Signer.decrypt(query(name)) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** An encrypted query value holding a JSON object, e.g. payload("checksum"); null if unreadable. */
    public JSONObject payload(String name) {
        try {
            String text = decrypted(name);
            return text == null ? null : JSON.parseObject(text);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
