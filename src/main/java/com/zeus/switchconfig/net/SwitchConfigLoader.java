/*
 * Fetches the app's switch settings from a server and turns the JSON response into a key-to-value
 * map. load builds the request URL and hands the response to ConfigLoadCallback, which calls parse
 * and fills the cache; parse also reads cached text.
 */
package com.zeus.switchconfig.net;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zeus.ads.api.utils.NumberUtils;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.proxy.RequestProxy;
import com.zeus.switchconfig.cache.SwitchConfigCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public final class SwitchConfigLoader {
    static final String TAG = "SwitchConfigLoader";

    // Parses a JSON array of switch_key/switch_value entries, keeping only boolean values.
    public static HashMap<String, String> parse(String data) {
        if (!TextUtils.isEmpty(data)) {
            JSONArray array = JSON.parseArray(data);
            HashMap<String, String> map = new HashMap<>();
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String key = obj.getString("switch_key");
                String value = obj.getString("switch_value");
                // Entries with an empty key, or with a value that NumberUtils.isBoolean rejects,
                // are skipped. A repeated key keeps the later value, and if no entry passes, the
                // map is empty rather than null.
                if (!TextUtils.isEmpty(key) && NumberUtils.isBoolean(value)) {
                    map.put(key, value);
                }
            }
            return map;
        }
        return null;
    }

    public static void load(SwitchConfigCallback listener) {
        // Runs only when ZeusSDK reports isYunbu; otherwise the listener gets -1 at once and no
        // request is sent.
        if (!ZeusSDK.getInstance().isYunbu()) {
            if (listener != null) {
                listener.onFailed(-1, "不支持");
            }
            return;
        }
        String url = RequestProxy.getUrlByKey("zeus_load_switch_config");
        if (!TextUtils.isEmpty(url)) {
            try {
                // The configured URL is assumed to have no query yet. If encoding throws, the
                // unmodified URL is still requested.
                url = url + "?appKey=" + URLEncoder.encode(ZeusSDK.getInstance().getAppKey(), "UTF-8")
                        + "&channel=" + URLEncoder.encode(ZeusSDK.getInstance().getChannelName(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            HttpUtils.get(url, new ConfigLoadCallback(listener));
        } else {
            if (listener != null) {
                listener.onFailed(-1, "url is null.");
            }
        }
    }
}
