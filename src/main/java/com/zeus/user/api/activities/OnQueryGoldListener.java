/*
 * Reports a failed gold query with a code and message; it has no success callback.
 */
package com.zeus.user.api.activities;

public interface OnQueryGoldListener {

    void onFailed(int code, String msg);
}
