/*
 * Reads the OAID through OaidServiceBinder from a service bound by action and explicit component.
 */
package com.zeus.oaid.helper;

import android.content.Context;

import com.zeus.oaid.OnOaidCallback;

/**
 * OAID of Lenovo and Motorola devices, from the ZUI device-id service.
 */
public class LenovoDeviceHelper {

    private final Context context;

    public LenovoDeviceHelper(Context context) {
        this.context = context;
    }

    public void getID(OnOaidCallback callback) {
        // Transaction code 1 with no string arguments.
        OaidServiceBinder.read(context, OaidServiceBinder.serviceIntent("com.zui.deviceidservice.action",
                        "com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService"),
                "com.zui.deviceidservice.IDeviceidInterface", 1, callback);
    }
}
