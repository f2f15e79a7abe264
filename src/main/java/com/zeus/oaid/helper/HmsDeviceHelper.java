/*
 * Reads the OAID through OaidServiceBinder from an identifier service found by action.
 */
package com.zeus.oaid.helper;

import android.content.Context;

import com.zeus.oaid.OnOaidCallback;

/**
 * OAID of Huawei and Honor devices without the HMS identifier client, from the open-device-id service of HMS Core.
 */
public class HmsDeviceHelper {

    private final Context context;

    public HmsDeviceHelper(Context context) {
        this.context = context;
    }

    public void getOaid(OnOaidCallback callback) {
        // No class name, so the intent names only the package and the system resolves the service
        // by action inside it; transaction code 1.
        OaidServiceBinder.read(context, OaidServiceBinder.serviceIntent("com.uodis.opendevice.OPENIDS_SERVICE",
                        "com.huawei.hwid", null),
                "com.uodis.opendevice.aidl.OpenDeviceIdentifierService", 1, callback);
    }
}
