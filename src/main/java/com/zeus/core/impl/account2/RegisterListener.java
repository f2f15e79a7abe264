/*
 * Sits between the register dialog and the caller's RegisterCallback. On success it passes a
 * RegisterSuccessTask to ZeusSDK.post, which records the account before the caller is told. A
 * failure is logged and then sent straight to the caller on the main thread. A null caller
 * callback is allowed and receives nothing.
 */
package com.zeus.core.impl.account2;

import com.zeus.account.impl.ZeusAccountInfo;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.log.api.LogUtils;

class RegisterListener implements RegisterCallback {
        final RegisterCallback callback;

        RegisterListener(RegisterCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onRegisterSuccess(ZeusAccountInfo accountInfo) {
            ZeusSDK.getInstance().post(new RegisterSuccessTask(this,accountInfo));
        }

        @Override
        public void onRegisterFailed(int code, String msg) {
            LogUtils.e(AccountManager.TAG, "[onAccountRegisterFailed] code=" + code + ",msg=" + msg);
            ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if(callback!=null){
                        callback.onRegisterFailed(code,msg);
                    }
                }
            });

        }
    }
