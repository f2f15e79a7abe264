/*
 * Typed readers over ServiceConfig's parameter map; getInt and getBoolean both go through
 * getString.
 */
package com.zeus.core.impl.utils;

import com.zeus.core.impl.config.ServiceConfig;

/**
 * SDK params (app key, channel, UC_GAMEID, GAME_ORIENTATION, ...): the single values of the
 * service config asset "zeus_service_config". A missing value reads as "", 0 or false.
 */
public final class ParamsUtils {

    private ParamsUtils() {
    }

    public static String getString(String key) {
        Object value = ServiceConfig.getParams().get(key);
        return value == null ? "" : value.toString().trim();
    }

    public static int getInt(String key) {
        try {
            // " 42 " is trimmed to "42" and gives 42; "4.5", "" or "abc" throw and give 0.
            return Integer.parseInt(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean getBoolean(String key) {
        // Only "true" in any letter case counts; "1" or "yes" give false.
        return "true".equalsIgnoreCase(getString(key));
    }
}
