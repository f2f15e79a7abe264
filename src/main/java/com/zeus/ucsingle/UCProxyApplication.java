/*
 * Application hooks for the UC channel; both attach and create are left empty, so nothing runs at
 * those points.
 */
package com.zeus.ucsingle;

import android.app.Application;
import android.content.Context;

import com.zeus.core.api.base.ZeusApplicationAdapter;

public class UCProxyApplication extends ZeusApplicationAdapter {

    @Override
    public void onProxyAttachBaseContext(Application application, Context base) {
    }

    @Override
    public void onProxyCreate(Application application) {
    }
}
