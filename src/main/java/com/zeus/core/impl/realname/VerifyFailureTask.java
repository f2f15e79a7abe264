/*
 * Handles a failed pre-login verification. It tries to delete the pending record made for the
 * request, logging any failure without rethrowing it. The server code and message reach the caller
 * only if the user is still logged out, the session id is unchanged and the login app key still
 * matches.
 */
package com.zeus.core.impl.realname;

import android.text.TextUtils;

import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.login2.LoginManager;
import com.zeus.log.api.LogUtils;

class VerifyFailureTask implements Runnable {
    final VerifyCallback verifyCallback;
    final int code;
    final String message;

    VerifyFailureTask(VerifyCallback verifyCallback, int code, String message) {
        this.verifyCallback = verifyCallback;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            // Cleanup runs even when the caller is stale, so the failed request's record is
            // removed regardless.
            if (!RealNameManager.encryptedStore.removePending(verifyCallback.task.appKey, verifyCallback.record.requestId)) {
                LogUtils.w(RealNameManager.TAG, "[real name failed pending cleanup retained] appKey=" + verifyCallback.task.appKey);
            }
        } catch (RuntimeException e) {
            LogUtils.e(RealNameManager.TAG, "[real name failed pending cleanup failed] appKey=" + verifyCallback.task.appKey + ",requestId=" + verifyCallback.record.requestId, e);
        }
        if (!AuthManager.isAuthorized() && verifyCallback.task.snapshot == RealNameManager.sessionId && TextUtils.equals(verifyCallback.task.appKey, LoginManager.getLoginAppKey()) && verifyCallback.task.callback != null) {
            verifyCallback.task.callback.onFailed(code, message);
        }
    }
}
