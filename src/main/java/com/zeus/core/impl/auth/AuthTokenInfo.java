/*
 * Parses the token part of an account response: an access token, a refresh token and optional
 * deletion state. fromJson returns null when the response carries neither a full token pair nor
 * deletion state.
 */
package com.zeus.core.impl.auth;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

public class AuthTokenInfo {
    private String accessToken;
    private String refreshToken;
    private DestroyInfo destroyStatus;

    public String getAccessToken() {
        return accessToken;
    }

    public DestroyInfo getDestroyStatus() {
        return destroyStatus;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public String toString() {
        return "AuthTokenInfo{" +
                "accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                '}';
    }

    public static AuthTokenInfo fromJson(JSONObject jsonObject) {
        // A null input also yields null.
        if (jsonObject != null) {
            // 只有销户信息、没有 token 时，也是合法的账号响应数据
            String accessToken = jsonObject.getString("accessToken");
            String refreshToken = jsonObject.getString("refreshToken");
            // Example: accessToken "a" with refreshToken missing and no destroyStatus gives null.
            // The same tokens with a destroyStatus object give an instance whose refreshToken is
            // null.
            if ((TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)) && jsonObject.getJSONObject("destroyStatus") == null) {
                return null;
            }
            AuthTokenInfo authTokenInfo = new AuthTokenInfo();
            authTokenInfo.accessToken = jsonObject.getString("accessToken");
            authTokenInfo.refreshToken = jsonObject.getString("refreshToken");
            authTokenInfo.destroyStatus = DestroyInfo.fromJson(jsonObject.getJSONObject("destroyStatus"));
            return authTokenInfo;
        }
        return null;
    }

}
