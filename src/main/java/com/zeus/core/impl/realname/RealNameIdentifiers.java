/*
 * Supplies the two identifiers the real-name requests send: one random UUID fixed for the life of
 * the process, and the install UUID from UUIDUtils with its dashes removed. Only the second needs
 * the SDK context.
 */
package com.zeus.core.impl.realname;

import android.content.Context;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.utils.UUIDUtils;

import java.util.UUID;

/**
 * Identifiers the real-name requests carry: a UUID of this app session (the certification
 * request's ai, once its dashes are stripped) and a token of this install (the online report's si).
 */
public final class RealNameIdentifiers {

    /**
     * Made when the class is first loaded, so every call in the same process gets the same value.
     */
    private static final String SESSION_UUID = UUID.randomUUID().toString();

    private RealNameIdentifiers() {
    }

    /**
     * A 36-character UUID, made once per app session.
     */
    public static String getSessionUuid() {
        return SESSION_UUID;
    }

    /**
     * The install's UUID without dashes; "" before the SDK has a context.
     */
    public static String getDeviceToken() {
        Context context = ZeusSDK.getInstance().getContext();
        // Each '-' is dropped; a context not yet set gives "" instead of calling UUIDUtils.
        return context == null ? "" : UUIDUtils.getUUID(context).replace("-", "");
    }
}
