/*
 * Passes the result of the registration dialog on to the caller's listener. On success, it
 * converts ZeusAccountInfo into the public AccountInfo with the task's ZeusAccountImpl. When the
 * listener is null, success and failure are both ignored.
 */
package com.zeus.account.impl;

import com.zeus.account.api.OnAccountRegisterListener;
import com.zeus.core.impl.account2.RegisterCallback;

class AccountRegisterCallback implements RegisterCallback {

    final AccountRegisterTask task;

    AccountRegisterCallback(AccountRegisterTask task) {
        this.task = task;
    }

    @Override
    public void onRegisterSuccess(ZeusAccountInfo accountInfo) {
        if (task.listener != null) {
            task.listener.onAccountRegisterSuccess(task.accountImpl.toAccountInfo(accountInfo));
        }
    }

    @Override
    public void onRegisterFailed(int code, String message) {
        if (task.listener != null) {
            task.listener.onAccountRegisterFailed(code, message);
        }
    }
}
