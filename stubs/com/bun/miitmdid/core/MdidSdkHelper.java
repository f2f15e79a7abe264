// Stand-in of the MSA device-identifier SDK (not on Maven Central): the OAID follows the build fingerprint.
package com.bun.miitmdid.core;

import android.content.Context;
import android.os.Build;

import com.bun.miitmdid.interfaces.IIdentifierListener;

import java.util.UUID;

public class MdidSdkHelper {

    /**
     * Answers the listener at once with the device OAID; returns 0 (no error code).
     */
    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        // The OAID in this stub is not read from the device. It is a name-based UUID of the build
        // fingerprint, so every device with the same build gets the same id, and the listener is
        // answered synchronously, before InitSdk returns.
        final String oaid = UUID.nameUUIDFromBytes(("msa:" + Build.FINGERPRINT).getBytes()).toString();
        listener.OnSupport(isGetOAID, () -> oaid);
        return 0;
    }
}
