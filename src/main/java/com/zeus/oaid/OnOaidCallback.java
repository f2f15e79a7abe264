/*
 * Result of an OAID lookup: the id, or a failure code and message.
 */
package com.zeus.oaid;

public interface OnOaidCallback {

    void onSuccess(String oaid);

    void onFailed(int code, String msg);
}
