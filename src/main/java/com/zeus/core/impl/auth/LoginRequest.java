/*
 * Builds the login request body for one account type. Callers set the device, user, app and
 * channel fields, and for THIRD accounts a ThirdPartyInfo and extension, then call toJson.
 * fromJson rebuilds a request from the same keys.
 */
package com.zeus.core.impl.auth;

import com.alibaba.fastjson.JSONObject;

public class LoginRequest {
    private AccountType type;
    private String deviceId;
    private String userName;
    private ThirdPartyInfo thirdInfo;
    private String extension;
    private String appSign;
    private String appKey;
    private int channelId;
    private String thirdPlat;

    /**
     * The type is fixed at construction and decides which fields toJson writes.
     */
    public LoginRequest(AccountType type) {
        this.type = type;
    }

    public AccountType getType() {
        return type;
    }

    public void setAppSign(String appSign) {
        this.appSign = appSign;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
    public void setThirdPlat(String thirdPlat) {
        this.thirdPlat = thirdPlat;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setThirdInfo(ThirdPartyInfo thirdInfo) {
        this.thirdInfo = thirdInfo;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        // fastjson writes the enum by its name, which fromJson reads back with
        // AccountType.valueOf.
        jsonObject.put("type", type);
        jsonObject.put("deviceId", deviceId);
        jsonObject.put("userName", userName);
        jsonObject.put("thirdPlat", thirdPlat);
        // For THIRD, the third-party id, nickname and extension are added, so thirdInfo must be
        // set beforehand or this throws NullPointerException. For other types, extension is not
        // written even if set.
        if (type == AccountType.THIRD) {
            jsonObject.put("thirdId", thirdInfo.getThirdId());
            jsonObject.put("nickName", thirdInfo.getNickName());
            jsonObject.put("extension", extension);
        }
        jsonObject.put("appSign", appSign);
        jsonObject.put("appKey", appKey);
        jsonObject.put("channelId", channelId);
        return jsonObject.toString();
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public static LoginRequest fromJson(JSONObject jsonObject) {
        // A missing or unknown type makes valueOf throw, so the whole parse fails rather than
        // returning a partial request.
        AccountType type = AccountType.valueOf(jsonObject.getString("type"));
        LoginRequest loginRequest = new LoginRequest(type);
        loginRequest.deviceId = jsonObject.getString("deviceId");
        loginRequest.userName = jsonObject.getString("userName");
        loginRequest.thirdPlat = jsonObject.getString("thirdPlat");
        if (type == AccountType.THIRD) {
            String thirdId = jsonObject.getString("thirdId");
            String nickName = jsonObject.getString("nickName");
            loginRequest.thirdInfo = new ThirdPartyInfo(thirdId, nickName);
            loginRequest.extension = jsonObject.getString("extension");
        }
        loginRequest.appSign = jsonObject.getString("appSign");
        loginRequest.appKey = jsonObject.getString("appKey");
        // getIntValue turns a missing channelId into 0.
        loginRequest.channelId = jsonObject.getIntValue("channelId");
        return loginRequest;
    }

}
