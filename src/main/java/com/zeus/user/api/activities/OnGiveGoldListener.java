/*
 * Reports a failed gold grant with a code and message; it has no success callback.
 */
package com.zeus.user.api.activities;

public interface OnGiveGoldListener {

    void onFailed(int code, String msg);
}
