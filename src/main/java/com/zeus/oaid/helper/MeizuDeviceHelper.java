/*
 * Reads the OAID from a content provider and reports it to the callback on the calling thread.
 */
package com.zeus.oaid.helper;

import android.content.Context;
import android.text.TextUtils;

import com.zeus.oaid.OnOaidCallback;

/**
 * OAID of Meizu devices, from the Flyme open-id provider.
 */
public class MeizuDeviceHelper {

    private final Context context;

    public MeizuDeviceHelper(Context context) {
        this.context = context;
    }

    public void getMeizuID(OnOaidCallback callback) {
        String oaid = ProviderReader.query(context, "content://com.meizu.flyme.openidsdk/", new String[]{"oaid"});
        // Both a null and an empty value, including a missing provider, are reported as failure
        // -1.
        if (TextUtils.isEmpty(oaid)) {
            callback.onFailed(-1, "flyme openid provider gave no oaid");
        } else {
            callback.onSuccess(oaid);
        }
    }
}
