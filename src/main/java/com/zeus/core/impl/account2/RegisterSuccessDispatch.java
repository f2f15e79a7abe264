/*
 * Last step of a registration success: on the main thread it hands the new account to the caller's
 * callback, if one was given.
 */
package com.zeus.core.impl.account2;

class RegisterSuccessDispatch implements Runnable{
    final RegisterSuccessTask task;
    RegisterSuccessDispatch(RegisterSuccessTask task) {
        this.task=task;
    }

    @Override
    public void run() {
        RegisterCallback callback=task.listener.callback;
        if(callback!=null){
            callback.onRegisterSuccess(task.info);
        }
    }
}
