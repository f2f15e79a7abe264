/*
 * Carries a silent status request's sequence number and the account, app key, user id, token and
 * version it was sent with, and moves the network result onto AccountDestroyManager's main
 * handler. A success goes through SilentStatusTask to handleSilentResponse, which checks that
 * snapshot against the current state.
 */
package com.zeus.core.impl.account;

import com.zeus.core.impl.auth.AuthResult;
import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.log.api.LogUtils;

class SilentStatusCallback implements RequestCallback {
    final int sequence;
    final AuthResult account;
    final String appKey;
    final long userId;
    final String token;
    final long version;

    SilentStatusCallback(int sequence, AuthResult account, String appKey, long userId, String token, long version) {
        this.sequence = sequence;
        this.account = account;
        this.appKey = appKey;
        this.userId = userId;
        this.token = token;
        this.version = version;
    }

    @Override
    public void onFailed(final int code, final String message) {
        AccountDestroyManager.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A timeout, cancellation or newer request has already changed these, so a late
                // failure records nothing and plans no retry.
                if (AccountDestroyManager.silentRequestPending && sequence == AccountDestroyManager.requestSequence) {
                    AccountDestroyManager.silentRequestPending = false;
                    LogUtils.w(AccountDestroyManager.TAG, "[AccountDestroy silent status failed] userId=" + SilentStatusCallback.this.userId
                            + ",code=" + code + ",message=" + message);
                    AccountDestroyManager.recordResult(SilentStatusCallback.this.account, false);
                    AccountDestroyManager.scheduleStartupRetry();
                }

            }
        });
    }

    @Override
    public void onSuccess(String result) {
        AccountDestroyManager.mainHandler.post(new SilentStatusTask(this, result));
    }
}
