/*
 * Reads the OAID through OaidServiceBinder from a service that also checks the caller's package
 * and signing certificate.
 */
package com.zeus.oaid.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.zeus.core.impl.crypto.Signer;
import com.zeus.oaid.OnOaidCallback;

import java.security.MessageDigest;

/**
 * OAID of OPPO (and OnePlus) devices, from the HeyTap open-id service, which asks for the caller's
 * package and signing-certificate SHA1.
 */
public class OppoDeviceHelper {

    private final Context context;

    public OppoDeviceHelper(Context context) {
        this.context = context;
    }

    public void getID(OnOaidCallback callback) {
        // Transaction code 1 with three string arguments, in this order: package name, certificate
        // SHA1, then "OUID".
        OaidServiceBinder.read(context, OaidServiceBinder.serviceIntent("action.com.heytap.openid.OPEN_ID_SERVICE",
                        "com.heytap.openid", "com.heytap.openid.IdentifyService"),
                "com.heytap.openid.IOpenID", 1, callback, context.getPackageName(), signatureSha1(), "OUID");
    }

    private String signatureSha1() {
        try {
            // Only the first signing certificate is digested.
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // SHA1 digest of the certificate bytes, as hex text from Signer.toHex.
            return Signer.toHex(MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray()));
        } catch (Exception e) {
            // Any failure sends "" in place of the SHA1.
            return "";
        }
    }
}
