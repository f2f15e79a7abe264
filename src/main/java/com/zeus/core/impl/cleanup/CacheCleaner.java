/*
 * Single login-success hook that deletes the stored core_test_mode key, so the test mode of a
 * previous account does not carry over.
 */
package com.zeus.core.impl.cleanup;

import com.zeus.core.impl.cache.ZeusCache;

/**
 * Drops the cached state that belonged to the previous login when a new one succeeds: the test
 * mode of an alpha account (the login sets it again for an alpha account).
 */
public final class CacheCleaner {

    private CacheCleaner() {
    }

    public static void onLoginSuccess() {
        ZeusCache.getInstance().delete("core_test_mode");
    }
}
