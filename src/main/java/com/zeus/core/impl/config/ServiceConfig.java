/*
 * Reads the zeus_service_config asset of key=value pairs into two static maps. Values with commas
 * become lists keyed by their own name; single values whose key contains analytics_service are
 * pooled into one list under analytics_service; other single values go into params. Any key
 * analytics_service_baiduaction turns OAID off. Each loadConfig clears both maps first, and the
 * getters hand out the live maps.
 */
package com.zeus.core.impl.config;

import android.content.Context;
import android.text.TextUtils;

import com.zeus.core.impl.check.OaidManager;
import com.zeus.core.impl.utils.FileUtils;
import com.zeus.log.api.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ServiceConfig {

    private static final String TAG = "ServiceConfig";

    /**
     * Single, non-empty values by key.
     */
    private static Map params = new HashMap();

    /**
     * Lists of strings, from comma values or pooled analytics services.
     */
    private static Map listParams = new HashMap();

    public static void loadConfig(Context context) {
        LogUtils.i(TAG, "[ServiceConfigParamsParse] ");
        // A load replaces what an earlier load read.
        params.clear();
        listParams.clear();

        Map<String, String> serviceConfig = FileUtils.parseAssetsKeyValueConfigFile(context, "zeus_service_config");
        if (serviceConfig != null && serviceConfig.size() > 0) {
            LogUtils.i(TAG, "[ServiceConfigParamsParse] " + serviceConfig);
            Iterator<Map.Entry<String, String>> iterator = serviceConfig.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String name = entry.getKey();
                String value = entry.getValue();
                // Checked before the empty test, so the key disables OAID even with an empty
                // value.
                if ("analytics_service_baiduaction".equals(name)) {
                    OaidManager.setEnabled(false);
                }
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                    if (value.contains(",")) {
                        // comma separated values are collected as a list under their own key
                        String[] split = value.split(",");
                        if (split == null || split.length <= 0) {
                            continue;
                        }
                        List<String> items = new ArrayList<>();
                        for (String item : split) {
                            items.add(item);
                        }
                        // Only a name already holding a list merges here; "analytics_service=x,y"
                        // joins any pooled single analytics values under the same key.
                        final List<String> list = (List<String>) listParams.get(name);
                        if (list != null) {
                            list.addAll(items);
                            listParams.put(name, list);
                        } else {
                            listParams.put(name, items);
                        }
                    } else {
                        // all single analytics services are gathered under one shared key
                        if (name.contains("analytics_service")) {
                            List<String> services = (List<String>) listParams.get("analytics_service");
                            if (services == null) {
                                services = new ArrayList<>();
                            }
                            services.add(value);
                            listParams.put("analytics_service", services);
                        } else {
                            params.put(name, value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the live map, so callers see later loads and any change they make.
     */
    public static Map getListParams() {
        return listParams;
    }

    /**
     * Also live; a later loadConfig clears it in place.
     */
    public static Map getParams() {
        return params;
    }

}
