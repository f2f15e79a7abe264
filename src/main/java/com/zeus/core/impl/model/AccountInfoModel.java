/*
 * Holds one account's real-name verification record and flattens it into ContentValues for a
 * database row. The id field is set and printed by toString but is not among the written columns.
 * The timestamp is filled in lazily the first time the record is converted.
 */
package com.zeus.core.impl.model;

import android.content.ContentValues;

public class AccountInfoModel {
    private int id;
    private String accountId;
    private boolean isRealName;
    private String realName;
    private String idCard;
    /**
     * Milliseconds since the epoch. A value of 0 means not yet set, and toContentValues replaces
     * it with the current time.
     */
    private long timestamp;

    public void setId(int id) {
        this.id = id;
    }

    public String getRealName() {
        return realName;
    }

    public boolean isRealName() {
        return isRealName;
    }

    /**
     * Maps each field to its snake_case column name. The flag is stored as 1 or 0 because SQLite
     * has no boolean column type.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("is_real_name", isRealName ? 1 : 0);
        values.put("real_name", realName);
        values.put("id_card", idCard);
        // The generated time is written back to the field, so converting the same object twice
        // yields the same timestamp rather than a newer one.
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }
        values.put("timestamp", timestamp);
        return values;
    }

    @Override
    public String toString() {
        return "AccountInfoModel{" +
                "id=" + id +
                ", accountId='" + accountId + '\'' +
                ", isRealName=" + isRealName +
                ", realName='" + realName + '\'' +
                ", idCard='" + idCard + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setIsRealName(boolean isRealName) {
        this.isRealName = isRealName;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
