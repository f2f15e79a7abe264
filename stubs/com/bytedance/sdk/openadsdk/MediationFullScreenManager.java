// Stand-in for the outside ad SDK's mediation manager of one full-screen ad.
package com.bytedance.sdk.openadsdk;

public interface MediationFullScreenManager {
    boolean isReady();

    void destroy();
}
