/*
 * Receives a registration's outcome: the account, or a failure code and message.
 */
package com.zeus.core.impl.account2;

import com.zeus.account.impl.ZeusAccountInfo;

public interface RegisterCallback {
    void onRegisterSuccess(ZeusAccountInfo accountInfo);
    void onRegisterFailed(int code, String msg);
}
