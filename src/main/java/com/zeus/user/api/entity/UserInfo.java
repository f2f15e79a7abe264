/*
 * Mutable bean for the logged-in user. Its toString builds the log line that ZeusUserManager
 * writes after a switched-account login.
 */
package com.zeus.user.api.entity;

/**
 * The logged-in user as the host game sees it.
 */
public class UserInfo {
    private String userId;
    private String userName;
    private String token;
    private boolean dependableUserId;
    /**
     * The channel's own id for the user, kept apart from userId; ChannelUserInfo has a field of
     * the same name.
     */
    private String channelUserId;
    private String headImageUrl;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isDependableUserId() {
        return dependableUserId;
    }

    public void setDependableUserId(boolean dependableUserId) {
        this.dependableUserId = dependableUserId;
    }

    public String getChannelUserId() {
        return channelUserId;
    }

    public void setChannelUserId(String channelUserId) {
        this.channelUserId = channelUserId;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public void setHeadImageUrl(String headImageUrl) {
        this.headImageUrl = headImageUrl;
    }

    /**
     * Leaves token out, so log lines built from this object never contain it. Unset strings print
     * as text, for example userName='null'.
     */
    @Override
    public String toString() {
        return "UserInfo{userId='" + userId + "', userName='" + userName + "', dependableUserId="
                + dependableUserId + ", channelUserId='" + channelUserId + "', headImageUrl='"
                + headImageUrl + "'}";
    }
}
