/*
 * Asks the server for this device's A/B test group, sending the group already cached under
 * "cache_ab_testing_group". When the device has no network it requests nothing, and no callback is
 * ever called.
 */
package com.zeus.abtesting.sync;

import com.zeus.abtesting.sync.request.AbTestApi;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.utils.NetworkUtils;

class GroupFetchTask implements Runnable {

    final AbTestingManager manager;

    GroupFetchTask(AbTestingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(ZeusSDK.getInstance().getContext());
        if (isNetworkAvailable) {
            String cacheGroup = ZeusCache.getInstance().getString("cache_ab_testing_group");
            // A null cache is sent as "" so the group parameter always has a value. The task
            // passes itself to the callback, which can reach manager through it.
            AbTestApi.requestGroup(cacheGroup == null ? "" : cacheGroup, new GroupRequestCallback(this));
        }
    }
}
