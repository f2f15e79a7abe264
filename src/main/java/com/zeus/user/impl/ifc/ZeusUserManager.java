package com.zeus.user.impl.ifc;

import com.zeus.log.api.LogUtils;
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
        LogUtils.i(TAG, "[onSwitchUserAccount] " + userInfo);
        // Hook: AuthManager.loginWithChannelInfo(userInfo, callback) joins here with the login
        // cluster (issue 3).
    }
}
