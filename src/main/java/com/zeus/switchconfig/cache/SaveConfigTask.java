/*
 * Runnable that stores a switch-config string in ZeusCache and then marks the cache as filled,
 * writing the string before the flag.
 */
package com.zeus.switchconfig.cache;

import com.zeus.core.impl.cache.ZeusCache;

class SaveConfigTask implements Runnable {
    final String config;

    SaveConfigTask(String config) {
        this.config = config;
    }

    @Override
    public void run() {
        ZeusCache.getInstance().saveString("KEY_SWITCH_CONFIG", config);
        ZeusCache.getInstance().saveBoolean("KEY_SWITCH_CONFIG_HAS_CACHE", true);
    }
}
