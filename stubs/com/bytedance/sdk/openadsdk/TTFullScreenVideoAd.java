// Stand-in for the outside ad SDK's full-screen ad: show calls the listener (show, click when asked, complete, close).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TTFullScreenVideoAd {

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    /** Set by a test to have the next shows report a click. */
    public static volatile boolean clickOnShow;

    private FullScreenVideoAdInteractionListener listener;
    private boolean shown;
    private boolean destroyed;

    private final String codeId;

    TTFullScreenVideoAd(String codeId) {
        this.codeId = codeId;
    }

    @Override
    public String toString() {
        return "TTFullScreenVideoAd(" + codeId + ")";
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public MediationFullScreenManager getMediationManager() {
        return new MediationFullScreenManager() {
            @Override
            public boolean isReady() {
                return !shown && !destroyed;
            }

            @Override
            public void destroy() {
                destroyed = true;
            }
        };
    }

    /**
     * Nothing is displayed and the activity is only null-checked. The real SDK opens its ad
     * screen; this instead posts the listener calls to the main thread in a fixed order.
     */
    public void showFullScreenVideoAd(Activity activity) {
        if (shown || destroyed || activity == null) {
            return;
        }
        shown = true;
        final FullScreenVideoAdInteractionListener l = listener;
        final boolean click = clickOnShow;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (l == null) {
                    return;
                }
                l.onAdShow();
                if (click) {
                    l.onAdVideoBarClick();
                }
                l.onVideoComplete();
                l.onAdClose();
            }
        });
    }
}
