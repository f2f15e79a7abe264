/*
 * Handles a registration success like a login: settle age and real-name state, report the age,
 * cache the account and make it current. It then queues RegisterSuccessDispatch on the main
 * thread. currentAccount is set first, so the caller already sees the new account.
 */
package com.zeus.core.impl.account2;

import com.zeus.account.impl.ZeusAccountInfo;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.log.api.LogUtils;

class RegisterSuccessTask implements Runnable {
        final RegisterListener listener;
        final ZeusAccountInfo info;
        RegisterSuccessTask(RegisterListener listener, ZeusAccountInfo accountInfo) {
            this.listener=listener;
            this.info=accountInfo;
        }

        @Override
        public void run() {
            AccountManager.handleAccountInfo(info);
            LogUtils.d(AccountManager.TAG, "[onAccountRegisterSuccess] " + info);
            AccountManager.submitAge(info.getAccountId(), info.getAge());
            AccountManager.saveAccountCache(info);
            AccountManager.currentAccount=info;
            ZeusSDK.getInstance().runOnMainThread(new RegisterSuccessDispatch(this));
        }
    }
