/*
 * Every hook does nothing by default, so a listener such as ZeusApplication's defines only
 * onResume.
 */
package com.zeus.core.impl.base.lifecycle;

/**
 * Listener of the host activities' lifecycle; override only the hooks you need.
 */
public abstract class ActivityLifecycleAdapter {

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
