/*
 * Channel logout result: success, or a code and message on failure.
 */
package com.zeus.user.impl.ifc;

public interface OnChannelLogoutListener {

    void onLogoutSuccess();

    void onLogoutFailed(int code, String msg);
}
