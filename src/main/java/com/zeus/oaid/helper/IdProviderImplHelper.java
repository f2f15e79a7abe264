/*
 * Reads the OAID at construction time by reflection; callers then take it from the public field.
 */
package com.zeus.oaid.helper;

import android.content.Context;

/**
 * OAID from the system's built-in id provider (com.android.id.impl.IdProviderImpl, found on
 * Xiaomi and other AOSP-based systems); oaid stays null where the provider is absent.
 */
public class IdProviderImplHelper {

    public String oaid;

    public IdProviderImplHelper(Context context) {
        try {
            // Reflection is used because the class is present only on some system images.
            Class<?> clazz = Class.forName("com.android.id.impl.IdProviderImpl");
            Object provider = clazz.getDeclaredConstructor().newInstance();
            oaid = (String) clazz.getMethod("getOAID", Context.class).invoke(provider, context);
        } catch (Exception e) {
            // Any failure, whether the class or method is missing or the call throws, leaves oaid
            // null.
            oaid = null;
        }
    }
}
