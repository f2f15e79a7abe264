// Stand-in for the outside ad SDK's loader: a load on a started SDK reports an ad for the code id.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class TTAdNative {

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    /**
     * No ad is fetched in this stub, whereas the SDK requests one over the network. On a started
     * SDK with a non-empty code id, the load and cached callbacks both fire for the same new ad,
     * one right after the other, in a single task posted to the main looper.
     */
    public void loadFullScreenVideoAd(final AdSlot slot, final FullScreenVideoAdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!TTAdSdk.isSdkReady()) {
                    listener.onError(4001, "ad sdk not started");
                } else if (TextUtils.isEmpty(slot.getCodeId())) {
                    listener.onError(4002, "empty code id");
                } else {
                    TTFullScreenVideoAd ad = new TTFullScreenVideoAd(slot.getCodeId());
                    listener.onFullScreenVideoAdLoad(ad);
                    listener.onFullScreenVideoCached(ad);
                }
            }
        });
    }
}
