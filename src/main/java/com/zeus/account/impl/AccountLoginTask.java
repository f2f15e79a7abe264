/*
 * When run, opens the login dialog on the given activity. The result comes back through an
 * AccountLoginCallback, which reads this task's listener and accountImpl. ZeusAccountImpl posts
 * this task to the main thread.
 */
package com.zeus.account.impl;

import android.app.Activity;

import com.zeus.account.api.OnAccountLoginListener;
import com.zeus.core.impl.account2.AccountManager;

class AccountLoginTask implements Runnable {

    final ZeusAccountImpl accountImpl;
    final Activity activity;
    final OnAccountLoginListener listener;

    AccountLoginTask(ZeusAccountImpl accountImpl, Activity activity, OnAccountLoginListener listener) {
        this.accountImpl = accountImpl;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void run() {
        AccountManager.showLoginDialog(activity, new AccountLoginCallback(this));
    }
}
