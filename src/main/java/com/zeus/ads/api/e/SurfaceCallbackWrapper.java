/*
 * Passes SurfaceHolder callbacks on to a target held only weakly, so registering this wrapper with
 * a holder does not keep the target reachable. Once the target has been collected, each event is
 * dropped without error.
 */
package com.zeus.ads.api.e;

import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;

public class SurfaceCallbackWrapper implements SurfaceHolder.Callback {
    private WeakReference<SurfaceHolder.Callback> callbackRef;

    public SurfaceCallbackWrapper(SurfaceHolder.Callback callback) {
        this.callbackRef = new WeakReference<>(callback);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (this.callbackRef != null && this.callbackRef.get() != null) {
            this.callbackRef.get().surfaceChanged(holder, format, width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (this.callbackRef != null && this.callbackRef.get() != null) {
            this.callbackRef.get().surfaceCreated(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (this.callbackRef != null && this.callbackRef.get() != null) {
            this.callbackRef.get().surfaceDestroyed(holder);
        }
    }
}
