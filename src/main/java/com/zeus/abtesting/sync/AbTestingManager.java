/*
 * Singleton that starts the A/B group fetch. The work runs later on the SDK's worker, so
 * fetchGroup returns before any result.
 */
package com.zeus.abtesting.sync;

import com.zeus.core.impl.ZeusSDK;

/**
 * The device's A/B testing group, fetched from the backend and kept in the cache key
 * "cache_ab_testing_group".
 */
public class AbTestingManager {
    static final String TAG = "AbTestingManager";
    private static final AbTestingManager INSTANCE = new AbTestingManager();

    public static AbTestingManager getInstance() {
        return INSTANCE;
    }

    /**
     * Fetches the group on the SDK worker; nothing is sent without a network.
     */
    public void fetchGroup() {
        // Each call queues a new task; repeated calls are not merged.
        ZeusSDK.getInstance().post(new GroupFetchTask(this));
    }
}
