/*
 * Reads the OAID from a content provider's call method rather than a query.
 */
package com.zeus.oaid.helper;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * OAID of Nubia devices, from the device-id provider's "getOAID" call; null when absent.
 */
public class NubiaDeviceHelper {

    private final Context context;

    public NubiaDeviceHelper(Context context) {
        this.context = context;
    }

    public String getNubiaID() {
        Uri uri = Uri.parse("content://cn.nubia.provider.deviceid.dataid");
        // An unstable client keeps a crash in the provider's process from affecting this one;
        // try-with-resources closes it.
        try (ContentProviderClient client = context.getContentResolver().acquireUnstableContentProviderClient(uri)) {
            if (client == null) {
                return null;
            }
            Bundle bundle = client.call("getOAID", null, null);
            // Only code 0 counts as success; a bundle without a code defaults to -1, which gives
            // null.
            return bundle != null && bundle.getInt("code", -1) == 0 ? bundle.getString("id") : null;
        } catch (Exception e) {
            // Provider or binder errors also give null.
            return null;
        }
    }
}
