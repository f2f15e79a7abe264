/*
 * Reads the OAID from a content provider URI through ProviderReader.
 */
package com.zeus.oaid.helper;

import android.content.Context;

/**
 * OAID of Vivo devices, from the system identifier provider; null when absent.
 */
public class VivoDeviceHelper {

    private final Context context;

    public VivoDeviceHelper(Context context) {
        this.context = context;
    }

    public String getOaid() {
        // No selection arguments; ProviderReader takes the "value" column of the first row.
        return ProviderReader.query(context, "content://com.vivo.vms.IdProvider/IdentifierId/OAID", null);
    }
}
