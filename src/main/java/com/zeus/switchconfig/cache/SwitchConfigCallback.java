/*
 * Delivers either the loaded switch map, whose values are strings to compare as text, or a failure
 * code and message.
 */
package com.zeus.switchconfig.cache;

import java.util.HashMap;

/**
 * Result of a switch-config load: switch_key to "true"/"false".
 */
public interface SwitchConfigCallback {

    void onSuccess(HashMap<String, String> switches);

    void onFailed(int code, String msg);
}
