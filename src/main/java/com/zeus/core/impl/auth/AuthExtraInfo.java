/*
 * Holds extra account fields from a third-party channel and converts them to and from JSON;
 * instances come only from fromJson because the constructor is private, and toJson writes the same
 * four keys that fromJson reads.
 */
package com.zeus.core.impl.auth;

import com.alibaba.fastjson.JSONObject;

/**
 * 第三方渠道拓展信息
 */
public class AuthExtraInfo {
    private Long appUserId;
    private String sdkUserId;
    private String headImgUrl;
    private String extension;

    private AuthExtraInfo() {
    }

    public Long getAppUserId() {
        return appUserId;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public String getSdkUserId() {
        return sdkUserId;
    }

    /**
     * Returns JSON text rather than a JSONObject, so an enclosing AuthResult embeds it as a string
     * value.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appUserId", appUserId);
        jsonObject.put("sdkUserId", sdkUserId);
        jsonObject.put("headImgUrl", headImgUrl);
        jsonObject.put("extension", extension);
        return jsonObject.toString();
    }

    @Override
    public String toString() {
        return "AuthExtraInfo{" +
                "appUserId=" + appUserId +
                ", sdkUserId='" + sdkUserId + '\'' +
                ", headImgUrl='" + headImgUrl + '\'' +
                ", extension='" + extension + '\'' +
                '}';
    }

    /**
     * getLong leaves appUserId null when its key is missing, and getString leaves each other
     * missing key null as well.
     */
    public static AuthExtraInfo fromJson(JSONObject jsonObject) {
        AuthExtraInfo authExtendInfo = new AuthExtraInfo();
        authExtendInfo.appUserId = jsonObject.getLong("appUserId");
        authExtendInfo.sdkUserId = jsonObject.getString("sdkUserId");
        authExtendInfo.headImgUrl = jsonObject.getString("headImgUrl");
        authExtendInfo.extension = jsonObject.getString("extension");
        return authExtendInfo;
    }

}
