/*
 * Service interface for password accounts. Login and register report through their listeners,
 * logout takes none, and getAccountInfo returns an AccountInfo.
 */
package com.zeus.account.api;

import android.app.Activity;

import com.zeus.account.api.entity.AccountInfo;
import com.zeus.core.impl.base.IService;

/**
 * The SDK's own password accounts, registered as "account_service" in the service config.
 */
public interface IZeusAccount extends IService {

    void accountLogin(Activity activity, OnAccountLoginListener listener);

    void accountRegister(Activity activity, OnAccountRegisterListener listener);

    void accountLogout();

    AccountInfo getAccountInfo();
}
