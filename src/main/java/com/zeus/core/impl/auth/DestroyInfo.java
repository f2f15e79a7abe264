package com.zeus.core.impl.auth;

import com.alibaba.fastjson.JSONObject;

/**
 * Account deletion state, read from the "destroyStatus" object of auth responses.
 */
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
        JSONObject jSONObject = new JSONObject();
        // The status is stored under the key "destroyStatus" as its enum name. fromJson reads the
        // same key, and a name it does not know comes back as a null status.
        jSONObject.put("destroyStatus", this.status == null ? null : this.status.name());
        jSONObject.put("appKey", this.appKey);
        jSONObject.put("channel", this.channel);
        jSONObject.put("userId", this.userId);
        jSONObject.put("requestId", this.requestId);
        jSONObject.put("expiresAt", this.expiresAt);
        jSONObject.put("serverTime", this.serverTime);
        jSONObject.put("canRevoke", this.canRevoke);
        return jSONObject;
    }

    /**
     * A null input gives null, so callers can pass a possibly absent sub-object straight in.
     */
    public static DestroyInfo fromJson(JSONObject jSONObject) {
        if (jSONObject == null) {
            return null;
        }
        DestroyInfo sDKAccountDestroyStatusInfo = new DestroyInfo();
        sDKAccountDestroyStatusInfo.status = DestroyStatus.fromName(jSONObject.getString("destroyStatus"));
        sDKAccountDestroyStatusInfo.appKey = jSONObject.getString("appKey");
        sDKAccountDestroyStatusInfo.channel = jSONObject.getString("channel");
        sDKAccountDestroyStatusInfo.userId = jSONObject.getString("userId");
        sDKAccountDestroyStatusInfo.requestId = jSONObject.getString("requestId");
        // getLong keeps a missing expiresAt as null. serverTime and canRevoke default to 0 and
        // false instead.
        sDKAccountDestroyStatusInfo.expiresAt = jSONObject.getLong("expiresAt");
        sDKAccountDestroyStatusInfo.serverTime = jSONObject.getLongValue("serverTime");
        sDKAccountDestroyStatusInfo.canRevoke = jSONObject.getBooleanValue("canRevoke");
        return sDKAccountDestroyStatusInfo;
    }
}
