/*
 * Extends Callback with onLoginResult, delivering a result plus its server message.
 */
package com.zeus.core.impl.login2;

import com.zeus.core.impl.base.net.Callback;

public interface LoginResultCallback<T> extends Callback<T> {
    void onLoginResult(T result, String message);
}
