/*
 * Receives the server reply to a pre-login verification and passes each outcome through
 * runOnMainThread. A failure goes to VerifyFailureTask and a success to VerifySuccessTask, and
 * both read the originating task and the pending record kept here.
 */
package com.zeus.core.impl.realname;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.net.RequestCallback;

class VerifyCallback implements RequestCallback {
    final PreLoginVerifyTask task;
    final PendingCertificationStore.CertificationRecord record;

    VerifyCallback(PreLoginVerifyTask preLoginVerifyTask, PendingCertificationStore.CertificationRecord certificationRecord) {
        task = preLoginVerifyTask;
        record = certificationRecord;
    }

    @Override
    public void onFailed(int code, String message) {
        ZeusSDK.getInstance().runOnMainThread(new VerifyFailureTask(this, code, message));
    }

    @Override
    public void onSuccess(String response) {
        ZeusSDK.getInstance().runOnMainThread(new VerifySuccessTask(this, response));
    }
}
