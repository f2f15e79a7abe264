/*
 * Holds one user-portrait record: paid flag, pay amount, suspect flag, white flag and tags string.
 * It converts the record to and from a fastjson object under the same five keys, so toJsonString
 * output reads back through fromJson.
 */
package com.zeus.core.impl.portrait;

import com.alibaba.fastjson.JSONObject;

/**
 * 用户画像信息
 */
public class UserPortraitInfo {

    /**
     * 是否已经支付 true-是 false-否
     */
    private boolean hasPaid;

    /**
     * 支付金额
     */
    private int payAmount;

    /**
     * 是否可疑 true-是 false-否
     */
    private boolean suspect;

    /**
     * 标签
     */
    private String tags;

    /**
     * 是否是白名单 true-是 false-否
     */
    private boolean white;

    public void setHasPaid(boolean hasPaid) {
        this.hasPaid = hasPaid;
    }

    public void setSuspect(boolean suspect) {
        this.suspect = suspect;
    }

    public boolean getHasPaid() {
        return hasPaid;
    }

    public boolean getSuspect() {
        return suspect;
    }

    public boolean getWhite() {
        return white;
    }

    /**
     * Returns null only if building the JSON throws; a null tags value comes back as null through
     * fromJson.
     */
    public String toJsonString() {
        try {
            JSONObject json = new JSONObject();
            json.put("hasPaid", getHasPaid());
            json.put("payAmount", getPayAmount());
            json.put("suspect", getSuspect());
            json.put("white", getWhite());
            json.put("tags", getTags());
            return json.toJSONString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return "UserPortraitInfo{" +
                "hasPaid=" + hasPaid +
                ", payAmount=" + payAmount +
                ", suspect=" + suspect +
                ", tags='" + tags + '\'' +
                ", white=" + white +
                '}';
    }

    public int getPayAmount() {
        return payAmount;
    }

    public String getTags() {
        return tags;
    }

    public void setWhite(boolean white) {
        this.white = white;
    }

    public void setPayAmount(int payAmount) {
        this.payAmount = payAmount;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public static UserPortraitInfo fromJson(JSONObject json) {
        if (json != null) {
            try {
                UserPortraitInfo info = new UserPortraitInfo();
                // fastjson's getBoolean and getInteger give null for a missing key, and unboxing
                // that into these primitive setters throws. The catch turns the throw into null,
                // so a record missing hasPaid, payAmount, suspect or white is rejected, while a
                // missing tags is accepted.
                info.setHasPaid(json.getBoolean("hasPaid"));
                info.setPayAmount(json.getInteger("payAmount"));
                info.setSuspect(json.getBoolean("suspect"));
                info.setWhite(json.getBoolean("white"));
                info.setTags(json.getString("tags"));
                return info;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
