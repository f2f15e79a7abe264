/*
 * Test mode is whatever ZeusCache holds under core_test_mode, read afresh on every call.
 */
package com.zeus.core.impl.debug;

import com.zeus.core.impl.cache.ZeusCache;

/**
 * Test mode: on for an alpha (internal test) account, as the login found it (cache core_test_mode).
 */
public final class DebugMode {

    private DebugMode() {
    }

    public static boolean isTestMode() {
        return ZeusCache.getInstance().getBoolean("core_test_mode");
    }
}
