/*
 * Carries an account-deletion record for one app key, channel and user: its status, request id,
 * expiry and server timestamps, and whether the deletion can still be revoked. toJson and fromJson
 * use the same keys, so a record survives a round trip inside AuthResult or AuthTokenInfo.
 */
package com.zeus.core.impl.auth;

import com.alibaba.fastjson.JSONObject;

public class DestroyInfo {
    // 注销状态
    private DestroyStatus status;
    // 游戏ID
    private String appKey;
    // 发行渠道值
    private String channel;
    // 账号ID
    private String userId;
    // 请求编号
    private String requestId;
    // 过期时间戳
    private Long expiresAt;
    // 服务端时间戳
    private long serverTime;
    // 是否允许撤销注销
    private boolean canRevoke;

    public String getAppKey() {
        return appKey;
    }

    public String getChannel() {
        return channel;
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    public String getRequestId() {
        return requestId;
    }

    public long getServerTime() {
        return serverTime;
    }

    public DestroyStatus getStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        // The status is stored by enum name under the key destroyStatus, and fromJson reads it
        // back through DestroyStatus.fromName.
        jsonObject.put("destroyStatus", this.status == null ? null : this.status.name());
        jsonObject.put("appKey", this.appKey);
        jsonObject.put("channel", this.channel);
        jsonObject.put("userId", this.userId);
        jsonObject.put("requestId", this.requestId);
        jsonObject.put("expiresAt", this.expiresAt);
        jsonObject.put("serverTime", this.serverTime);
        jsonObject.put("canRevoke", this.canRevoke);
        return jsonObject;
    }

    /**
     * A null object gives null, which is how callers represent an absent key. An unknown status
     * name leaves status null.
     */
    public static DestroyInfo fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        DestroyInfo destroyInfo = new DestroyInfo();
        destroyInfo.status = DestroyStatus.fromName(jsonObject.getString("destroyStatus"));
        destroyInfo.appKey = jsonObject.getString("appKey");
        destroyInfo.channel = jsonObject.getString("channel");
        destroyInfo.userId = jsonObject.getString("userId");
        destroyInfo.requestId = jsonObject.getString("requestId");
        // expiresAt stays null when missing, while serverTime and canRevoke fall back to 0 and
        // false because they are primitives.
        destroyInfo.expiresAt = jsonObject.getLong("expiresAt");
        destroyInfo.serverTime = jsonObject.getLongValue("serverTime");
        destroyInfo.canRevoke = jsonObject.getBooleanValue("canRevoke");
        return destroyInfo;
    }
}
