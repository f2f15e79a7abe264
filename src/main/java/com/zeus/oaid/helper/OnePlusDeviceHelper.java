/*
 * Reads the OAID exactly as its parent class does; only the type differs.
 */
package com.zeus.oaid.helper;

import android.content.Context;

/**
 * OnePlus devices serve the OAID through the same HeyTap open-id service as OPPO.
 */
public class OnePlusDeviceHelper extends OppoDeviceHelper {

    public OnePlusDeviceHelper(Context context) {
        super(context);
    }
}
