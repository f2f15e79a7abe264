/*
 * Register outcome: the account on success, or an error code and message.
 */
package com.zeus.account.api;

import com.zeus.account.api.entity.AccountInfo;

public interface OnAccountRegisterListener {

    void onAccountRegisterSuccess(AccountInfo accountInfo);

    void onAccountRegisterFailed(int code, String msg);
}
