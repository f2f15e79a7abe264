/*
 * Holds the sequence and account snapshot, including refresh token and version, of a session
 * refresh started after a 72002 reply, and posts the outcome to the main handler. A success goes
 * straight to handleStartupRefresh through StartupRefreshTask; a failure goes through
 * StartupRefreshResultTask, which first checks for an expired login.
 */
package com.zeus.core.impl.account;

import com.zeus.core.impl.auth.AuthResult;
import com.zeus.core.impl.base.net.RequestCallback;

class StartupRefreshCallback implements RequestCallback {
    final int sequence;
    final AuthResult account;
    final String appKey;
    final long userId;
    final String token;
    final String refreshToken;
    final long version;

    StartupRefreshCallback(int sequence, AuthResult account, String appKey, long userId, String token, String refreshToken, long version) {
        this.sequence = sequence;
        this.account = account;
        this.appKey = appKey;
        this.userId = userId;
        this.token = token;
        this.refreshToken = refreshToken;
        this.version = version;
    }

    @Override
    public void onFailed(final int code, final String message) {
        AccountDestroyManager.mainHandler.post(new StartupRefreshResultTask(this, code, message));
    }

    @Override
    public void onSuccess(String result) {
        AccountDestroyManager.mainHandler.post(new StartupRefreshTask(this));
    }
}
