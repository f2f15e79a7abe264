// Stand-in of the HMS ads identifier client (not on Maven Central): answers only where HMS Core is installed.
package com.huawei.hms.ads.identifier;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        try {
            context.getPackageManager().getPackageInfo("com.huawei.hwid", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("HMS Core not installed");
        }
        // The id is built from Build.FINGERPRINT, not read from HMS Core's identifier service as
        // the real client does.
        return new Info(UUID.nameUUIDFromBytes(("hms:" + Build.FINGERPRINT).getBytes()).toString());
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
