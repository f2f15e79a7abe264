/*
 * Reads the OAID through OaidServiceBinder from a service bound by explicit component.
 */
package com.zeus.oaid.helper;

import android.content.Context;

import com.zeus.oaid.OnOaidCallback;

/**
 * OAID of Samsung devices, from the device-id service.
 */
public class SamsungDeviceHelper {

    private final Context context;

    public SamsungDeviceHelper(Context context) {
        this.context = context;
    }

    public void getSumsungID(OnOaidCallback callback) {
        // The null action makes the intent rely on the component alone; transaction code 1, no
        // arguments.
        OaidServiceBinder.read(context, OaidServiceBinder.serviceIntent(null,
                        "com.samsung.android.deviceidservice", "com.samsung.android.deviceidservice.DeviceIdService"),
                "com.samsung.android.deviceidservice.IDeviceIdService", 1, callback);
    }
}
