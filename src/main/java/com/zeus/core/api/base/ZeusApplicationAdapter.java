/*
 * Abstract but with no abstract methods. Both hooks are empty by default, so a channel overrides
 * only what it needs.
 */
package com.zeus.core.api.base;

import android.app.Application;
import android.content.Context;

/**
 * Channel hook into the host application, named by "application_adapter" in the service config;
 * the application class forwards attachBaseContext and onCreate to it.
 */
public abstract class ZeusApplicationAdapter {

    public void onProxyAttachBaseContext(Application application, Context base) {
    }

    public void onProxyCreate(Application application) {
    }
}
