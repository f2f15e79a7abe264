/*
 * Handles a failed session refresh on the main handler. The pending check is abandoned and the
 * login verified again only in one case. AuthManager must report an expired token while this
 * refresh is still the in-flight request for the held action. The account, user id, app key,
 * token, refresh token and version must also be unchanged, with no deletion status. Any other
 * failure goes to handleStartupRefresh like a success, which retries the status or waits for the
 * startup retry.
 */
package com.zeus.core.impl.account;

import android.text.TextUtils;

import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.login2.LoginManager;
import com.zeus.log.api.LogUtils;

class StartupRefreshResultTask implements Runnable {
    final StartupRefreshCallback callback;
    final int code;
    final String message;

    StartupRefreshResultTask(StartupRefreshCallback callback, int code, String message) {
        this.callback = callback;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        LogUtils.w(AccountDestroyManager.TAG, "[AccountDestroy startup refresh result] userId=" + this.callback.userId
                + ",code=" + this.code + ",message=" + this.message);
        if (AuthManager.isTokenExpiredError(this.code, this.message)
                && AccountDestroyManager.silentRequestPending
                && this.callback.sequence == AccountDestroyManager.requestSequence
                && AccountDestroyManager.currentUser == this.callback.account
                && AccountDestroyManager.pendingAction != null
                && this.callback.account == AuthManager.getCurrentAccount()
                && AuthManager.isAuthorized()
                && this.callback.userId == AuthManager.getUserId()
                && TextUtils.equals(this.callback.appKey, LoginManager.getLoginAppKey())
                && TextUtils.equals(this.callback.token, this.callback.account.getToken())
                && TextUtils.equals(this.callback.refreshToken, this.callback.account.getRefreshToken())
                && this.callback.version == this.callback.account.getVersion()
                && !AccountDestroyManager.isDestroying(this.callback.account)) {
            // Cancels everything tied to the held check: the in-flight flag and sequence, the
            // action itself, and the queued startup retry with its generation, so no late reply or
            // task resumes it.
            AccountDestroyManager.silentRequestPending = false;
            ++AccountDestroyManager.requestSequence;
            AccountDestroyManager.pendingAction = null;
            ++AccountDestroyManager.checkGeneration;
            AccountDestroyManager.nextStartupCheckTime = 0L;
            if (AccountDestroyManager.startupCheckTask != null) {
                AccountDestroyManager.mainHandler.removeCallbacks(AccountDestroyManager.startupCheckTask);
                AccountDestroyManager.startupCheckTask = null;
            }

            LogUtils.w(AccountDestroyManager.TAG, "[AccountDestroy startup identity invalid] userId=" + this.callback.userId);
            // The held action is not run here; the account is passed to verifyLogin instead.
            AuthManager.verifyLogin(this.callback.account, true);
        } else {
            AccountDestroyManager.handleStartupRefresh(this.callback.sequence, this.callback.account,
                    this.callback.appKey, this.callback.userId, this.callback.token);
        }
    }
}
