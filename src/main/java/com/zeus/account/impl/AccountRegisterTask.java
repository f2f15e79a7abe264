/*
 * When run, opens the registration dialog on the given activity. Its outcome returns through an
 * AccountRegisterCallback, which reads this task's listener and accountImpl. ZeusAccountImpl
 * schedules this task on the main thread.
 */
package com.zeus.account.impl;

import android.app.Activity;

import com.zeus.account.api.OnAccountRegisterListener;
import com.zeus.core.impl.account2.AccountManager;

class AccountRegisterTask implements Runnable {

    final ZeusAccountImpl accountImpl;
    final Activity activity;
    final OnAccountRegisterListener listener;

    AccountRegisterTask(ZeusAccountImpl accountImpl, Activity activity, OnAccountRegisterListener listener) {
        this.accountImpl = accountImpl;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void run() {
        AccountManager.showRegisterDialog(activity, new AccountRegisterCallback(this));
    }
}
