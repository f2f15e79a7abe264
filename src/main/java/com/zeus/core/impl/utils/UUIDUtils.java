/*
 * Keeps one generated identifier per install in ZeusCache.
 */
package com.zeus.core.impl.utils;

import android.content.Context;
import android.text.TextUtils;

import com.zeus.core.impl.cache.ZeusCache;

import java.util.UUID;

public final class UUIDUtils {

    private static final String KEY_UUID = "zeus_device_uuid";

    private UUIDUtils() {
    }

    /**
     * A random UUID made on first use and kept, so it stays the same for this install.
     */
    public static synchronized String getUUID(Context context) {
        // The method is synchronized, so two threads on first use cannot both see an empty value
        // and save different UUIDs.
        String uuid = ZeusCache.getInstance().getString(KEY_UUID);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            ZeusCache.getInstance().saveString(KEY_UUID, uuid);
        }
        return uuid;
    }
}
