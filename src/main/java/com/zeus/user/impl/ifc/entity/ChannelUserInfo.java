/*
 * Mutable bean a channel SDK fills after login. It arrives through OnChannelLoginListener, and
 * ZeusUserManager passes it to AuthManager when the channel switches accounts.
 */
package com.zeus.user.impl.ifc.entity;

/**
 * The user a channel SDK logged in.
 */
public class ChannelUserInfo {
    private String channelName;
    private String channelUserId;
    private String channelUserName;
    /**
     * Free-form string from the channel; toString leaves it out, so it never shows in the
     * switch-account log line.
     */
    private String channelExtraInfo;

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelUserId() {
        return channelUserId;
    }

    public void setChannelUserId(String channelUserId) {
        this.channelUserId = channelUserId;
    }

    public String getChannelUserName() {
        return channelUserName;
    }

    public void setChannelUserName(String channelUserName) {
        this.channelUserName = channelUserName;
    }

    public String getChannelExtraInfo() {
        return channelExtraInfo;
    }

    public void setChannelExtraInfo(String channelExtraInfo) {
        this.channelExtraInfo = channelExtraInfo;
    }

    @Override
    public String toString() {
        return "ChannelUserInfo{channelName='" + channelName + "', channelUserId='" + channelUserId
                + "', channelUserName='" + channelUserName + "'}";
    }
}
