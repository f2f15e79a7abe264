/*
 * Routes the server reply to a request that binds a pre-login pending certification to the
 * logged-in account. A failure ends that account's status query and leaves the pending record in
 * place. A success passes the response to BindingSuccessTask through runOnMainThread.
 */
package com.zeus.core.impl.realname;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.log.api.LogUtils;

class BindingCallback implements RequestCallback {
    final RealNameManager.AccountSession session;
    final PendingCertificationStore.CertificationRecord record;

    BindingCallback(RealNameManager.AccountSession session, PendingCertificationStore.CertificationRecord record) {
        this.session = session;
        this.record = record;
    }

    @Override
    public void onFailed(int code, String message) {
        LogUtils.w(RealNameManager.TAG, "[real name pending binding failed; original account retained for retry] account=" + this.session.getKey() + ",requestId=" + this.record.requestId + ",code=" + code);
        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                // Age -1 with code -1 marks a failed query. finishSession still allows the cached
                // certified state to turn it into a success.
                RealNameManager.finishSession(session, -1, -1);
            }
        });
    }

    @Override
    public void onSuccess(String response) {
        ZeusSDK.getInstance().runOnMainThread(new BindingSuccessTask(this, response));
    }
}
