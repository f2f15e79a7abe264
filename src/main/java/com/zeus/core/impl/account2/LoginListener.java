/*
 * Sits between the login dialog and the caller's LoginCallback. On success it passes a
 * LoginSuccessTask to ZeusSDK.post, which records the account before the caller hears of it. A
 * failure is logged and then sent straight to the caller on the main thread. A null caller
 * callback is allowed and receives nothing.
 */
package com.zeus.core.impl.account2;

import com.zeus.account.impl.ZeusAccountInfo;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.log.api.LogUtils;

class LoginListener implements LoginCallback {
        final LoginCallback callback;
        LoginListener(LoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onLoginSuccess(ZeusAccountInfo accountInfo) {
            ZeusSDK.getInstance().post(new LoginSuccessTask(this,accountInfo));
        }

        @Override
        public void onLoginFailed(int code, String msg) {
            LogUtils.e(AccountManager.TAG, "[onAccountLoginFailed] code=" + code + ",msg=" + msg);
            ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if(callback!=null){
                        callback.onLoginFailed(code,msg);
                    }
                }
            });
        }
    }
