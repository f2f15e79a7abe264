/*
 * Handles a login success in order: settle age and real-name state, report the age, cache the
 * account and make it current. It then queues LoginSuccessDispatch on the main thread.
 * currentAccount is set before the dispatch, so the caller already sees the new account.
 */
package com.zeus.core.impl.account2;

import com.zeus.account.impl.ZeusAccountInfo;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.log.api.LogUtils;

class LoginSuccessTask implements Runnable {
        final LoginListener listener;
        final ZeusAccountInfo info;
        LoginSuccessTask(LoginListener listener, ZeusAccountInfo accountInfo) {
            this.listener=listener;
            this.info=accountInfo;
        }

        @Override
        public void run() {
            AccountManager.handleAccountInfo(info);
            LogUtils.d(AccountManager.TAG, "[onAccountLoginSuccess] " + info);
            AccountManager.submitAge(info.getAccountId(), info.getAge());
            AccountManager.saveAccountCache(info);
            AccountManager.currentAccount=info;
            ZeusSDK.getInstance().runOnMainThread(new LoginSuccessDispatch(this));
        }
    }
