/*
 * Passes the result of the login dialog on to the caller's listener. On success, it turns
 * ZeusAccountInfo into the public AccountInfo through the task's ZeusAccountImpl. With a null
 * listener, both outcomes are dropped.
 */
package com.zeus.account.impl;

import com.zeus.account.api.OnAccountLoginListener;
import com.zeus.core.impl.account2.LoginCallback;

class AccountLoginCallback implements LoginCallback {

    final AccountLoginTask task;

    AccountLoginCallback(AccountLoginTask task) {
        this.task = task;
    }

    @Override
    public void onLoginSuccess(ZeusAccountInfo accountInfo) {
        if (task.listener != null) {
            task.listener.onAccountLoginSuccess(task.accountImpl.toAccountInfo(accountInfo));
        }
    }

    @Override
    public void onLoginFailed(int code, String message) {
        if (task.listener != null) {
            task.listener.onAccountLoginFailed(code, message);
        }
    }
}
