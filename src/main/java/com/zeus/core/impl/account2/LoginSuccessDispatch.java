/*
 * Last step of a login success: on the main thread it hands the account to the caller's callback,
 * if one was given.
 */
package com.zeus.core.impl.account2;

class LoginSuccessDispatch implements Runnable{
    final LoginSuccessTask task;
    LoginSuccessDispatch(LoginSuccessTask task) {
        this.task=task;
    }

    @Override
    public void run() {
        LoginCallback callback=task.listener.callback;
        if(callback!=null){
            callback.onLoginSuccess(task.info);
        }
    }
}
