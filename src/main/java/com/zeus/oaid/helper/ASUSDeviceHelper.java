/*
 * Reads the OAID through OaidServiceBinder from a service bound by explicit component.
 */
package com.zeus.oaid.helper;

import android.content.Context;

import com.zeus.oaid.OnOaidCallback;

/**
 * OAID of ASUS devices, from the supplementary device-id service.
 */
public class ASUSDeviceHelper {

    private final Context context;

    public ASUSDeviceHelper(Context context) {
        this.context = context;
    }

    public void getID(OnOaidCallback callback) {
        // Transaction code 3 with no string arguments; the result or failure reaches the callback
        // before this returns.
        OaidServiceBinder.read(context, OaidServiceBinder.serviceIntent("com.asus.msa.action.ACCESS_DID",
                        "com.asus.msa.SupplementaryDID", "com.asus.msa.SupplementaryDID.SupplementaryDIDService"),
                "com.asus.msa.SupplementaryDID.IDidAidlInterface", 3, callback);
    }
}
