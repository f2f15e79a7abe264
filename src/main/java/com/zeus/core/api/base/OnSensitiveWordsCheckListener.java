/*
 * Outcome of ZeusPlatform.sensitiveWordsCheck: the server result, or a code and message.
 */
package com.zeus.core.api.base;

public interface OnSensitiveWordsCheckListener {

    void onSuccess(String result);

    void onFailed(int code, String msg);
}
