/*
 * Receives a login's outcome: the account, or a failure code and message.
 */
package com.zeus.core.impl.account2;

import com.zeus.account.impl.ZeusAccountInfo;

public interface LoginCallback {
    void onLoginSuccess(ZeusAccountInfo accountInfo);
    void onLoginFailed(int code, String msg);
}
