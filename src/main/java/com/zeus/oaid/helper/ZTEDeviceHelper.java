/*
 * Reads the OAID through OaidServiceBinder from a service bound by action and explicit component.
 */
package com.zeus.oaid.helper;

import android.content.Context;

import com.zeus.oaid.OnOaidCallback;

/**
 * OAID of ZTE, FreeMe and SSUI devices, from the MSA id service.
 */
public class ZTEDeviceHelper {

    private final Context context;

    public ZTEDeviceHelper(Context context) {
        this.context = context;
    }

    public void getID(OnOaidCallback callback) {
        // Transaction code 3 with no string arguments.
        OaidServiceBinder.read(context, OaidServiceBinder.serviceIntent("com.bun.msa.action.bindto.service",
                        "com.mdid.msa", "com.mdid.msa.service.MsaIdService"),
                "com.bun.lib.MsaIdInterface", 3, callback);
    }
}
