/*
 * Represents a signed-in account (identity, contact fields and token pair) plus optional channel
 * extras and account-deletion state, serialized to and from one JSON text. Objects are built only
 * by fromJson, and later changes go through setters. Only setDestroyStatus bumps version, so code
 * that keeps an earlier getVersion value can tell that the deletion state was replaced.
 */
package com.zeus.core.impl.auth;

import com.alibaba.fastjson.JSONObject;

public class AuthResult {
    private Long userId;
    private String name;
    private String phone;
    private String email;
    private String nickName;
    private String token;
    private String refreshToken;
    private AuthExtraInfo extendInfo;
    private DestroyInfo destroyStatus;
    // 内存标记位，用于标识状态发生改变
    private volatile long version;

    private AuthResult() {
    }

    public DestroyInfo getDestroyStatus() {
        return destroyStatus;
    }

    public long getVersion() {
        return version;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getToken() {
        return token;
    }

    public Long getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    /**
     * Writes destroyStatus as a nested object and extendInfo as the text returned by
     * AuthExtraInfo.toJson, and leaves out either key when it is null. version is not written, so
     * a reloaded object starts again at 0.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userId", userId);
        jsonObject.put("name", name);
        jsonObject.put("phone", phone);
        jsonObject.put("email", email);
        jsonObject.put("nickName", nickName);
        jsonObject.put("token", token);
        jsonObject.put("refreshToken", refreshToken);
        if (destroyStatus != null) {
            jsonObject.put("destroyStatus", destroyStatus.toJson());
        }
        if (extendInfo != null) {
            jsonObject.put("extendInfo", extendInfo.toJson());
        }

        return jsonObject.toString();
    }

    @Override
    public String toString() {
        return "AuthResult{" +
                "userId=" + userId +
                ", userName='" + name + '\'' +
                ", phone='" + phone + '\'' +
                ", email='" + email + '\'' +
                ", nickName='" + nickName + '\'' +
                ", token='" + token + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", extendInfo=" + extendInfo +
                '}';
    }


    /**
     * Each call adds one to version even when the same DestroyInfo is set again; for example, two
     * calls with one object take version from 0 to 2.
     */
    public void setDestroyStatus(DestroyInfo destroyStatus) {
        this.destroyStatus = destroyStatus;
        this.version += 1;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public AuthExtraInfo getExtendInfo() {
        return extendInfo;
    }

    public String getNickName() {
        return nickName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * getLongValue turns a missing userId into 0 rather than null. destroyStatus becomes null when
     * its key is absent, because DestroyInfo.fromJson returns null for a null object.
     */
    public static AuthResult fromJson(JSONObject jsonObject) {
        AuthResult authResult = new AuthResult();
        authResult.userId = jsonObject.getLongValue("userId");
        authResult.name = jsonObject.getString("name");
        authResult.phone = jsonObject.getString("phone");
        authResult.email = jsonObject.getString("email");
        authResult.nickName = jsonObject.getString("nickName");
        authResult.token = jsonObject.getString("token");
        authResult.refreshToken = jsonObject.getString("refreshToken");
        authResult.destroyStatus = DestroyInfo.fromJson(jsonObject.getJSONObject("destroyStatus"));
        // extendInfo stays null unless its key yields an object, which matches toJson leaving the
        // key out when it is null.
        JSONObject extendInfoObj = jsonObject.getJSONObject("extendInfo");
        if (extendInfoObj != null) {
            authResult.extendInfo = AuthExtraInfo.fromJson(extendInfoObj);
        }
        return authResult;
    }

}
