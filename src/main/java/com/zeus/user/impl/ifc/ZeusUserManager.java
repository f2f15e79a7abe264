/*
 * Static entry that a channel calls when its own UI switches accounts. The new channel user goes
 * to AuthManager for an SDK login, and the outcome is only logged.
 */
package com.zeus.user.impl.ifc;

import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.log.api.LogUtils;
import com.zeus.user.api.entity.UserInfo;
import com.zeus.user.impl.ifc.entity.ChannelUserInfo;

/**
 * Entry for channel-side user events.
 */
public final class ZeusUserManager {

    private static final String TAG = "ZeusUserManager";

    private ZeusUserManager() {
    }

    /**
     * The channel switched to another user (from the channel's own UI).
     */
    public static void onSwitchUserAccount(ChannelUserInfo userInfo) {
        // Logged through ChannelUserInfo.toString, which omits channelExtraInfo.
        LogUtils.i(TAG, "[onSwitchUserAccount] " + userInfo);
        // Neither callback calls any host-game listener; both only write a log line, and a failure
        // is not retried.
        AuthManager.loginWithChannelInfo(userInfo, new Callback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo data) {
                LogUtils.i(TAG, "[switched user login success] " + data);
            }

            @Override
            public void onFailed(int code, String msg) {
                LogUtils.w(TAG, "[switched user login failed] code=" + code + ",msg=" + msg);
            }
        });
    }
}
