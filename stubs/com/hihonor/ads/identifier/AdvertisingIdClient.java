// Stand-in of the Honor ads identifier client (not on Maven Central): answers only where Honor ID is installed.
package com.hihonor.ads.identifier;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        try {
            context.getPackageManager().getPackageInfo("com.hihonor.id", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("Honor id service not installed");
        }
        Info info = new Info();
        // The id is built from Build.FINGERPRINT, not read from Honor's identifier service as the
        // real client does.
        info.id = UUID.nameUUIDFromBytes(("honor:" + Build.FINGERPRINT).getBytes()).toString();
        return info;
    }

    public static class Info {
        public String id;
    }
}
