/*
 * Implements the public account API. Login and register are posted to the main thread as tasks
 * that show a dialog and report through a listener. Logout and the current-account query call
 * AccountManager directly on the calling thread.
 */
package com.zeus.account.impl;

import android.app.Activity;

import com.zeus.account.api.IZeusAccount;
import com.zeus.account.api.OnAccountLoginListener;
import com.zeus.account.api.OnAccountRegisterListener;
import com.zeus.account.api.entity.AccountInfo;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.account2.AccountManager;

public class ZeusAccountImpl implements IZeusAccount {

    public ZeusAccountImpl() {
    }

    @Override
    public void accountLogin(Activity activity, OnAccountLoginListener loginListener) {
        ZeusSDK.getInstance().runOnMainThread(new AccountLoginTask(this, activity, loginListener));
    }

    @Override
    public void accountRegister(Activity activity, OnAccountRegisterListener registerListener) {
        ZeusSDK.getInstance().runOnMainThread(new AccountRegisterTask(this, activity, registerListener));
    }

    @Override
    public void accountLogout() {
        AccountManager.clearAccount();
    }

    @Override
    public AccountInfo getAccountInfo() {
        return toAccountInfo(AccountManager.getCurrentAccount());
    }

    /**
     * Copies the id, password and real-name flag into the public AccountInfo, and leaves the age
     * out. A null input, such as a null from getCurrentAccount, gives null.
     */
    final AccountInfo toAccountInfo(ZeusAccountInfo accountInfo) {
        if (accountInfo == null) {
            return null;
        }
        AccountInfo info = new AccountInfo();
        info.setAccountId(accountInfo.getAccountId());
        info.setPassword(accountInfo.getPassword());
        info.setRealName(accountInfo.isRealName());
        return info;
    }
}
