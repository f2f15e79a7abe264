/*
 * Player events for one video id, invoked by VideoCallbackReceiver.
 */
package com.zeus.ads.api.f;

public interface VideoPlayCallback {
    void onPlayFinish();

    void onPlayError(int code, String msg);

    void onClose();

    void onClick();

    void onPlayStart();
}
