/*
 * Host-game notice that the user has been logged out; it carries no data.
 */
package com.zeus.user.api;

public interface OnLogoutListener {

    void onLogout();
}
