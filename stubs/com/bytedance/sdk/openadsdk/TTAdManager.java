// Stand-in for the outside ad SDK's manager: creates loaders, tells the SDK version.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }

    public String getSDKVersion() {
        return TTAdSdk.VERSION;
    }
}
