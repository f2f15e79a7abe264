/*
 * Tracks when and how often a notification message was shown, keyed by message id and type, and
 * converts that record to ContentValues for storage. The surrogate id can be read and set, but
 * toContentValues does not write it. The creation timestamp defaults to the current time at the
 * first conversion and is kept in the object from then on. The show time and show count are plain
 * values here; nothing in this class increments or refreshes them.
 */
package com.zeus.core.impl.model;

import android.content.ContentValues;

public class NotificationMessageModel {
    /**
     * 唯一标识
     */
    private int id;
    /**
     * 消息id
     */
    private int messageId;
    /**
     * 消息类型
     */
    private int messageType;
    /**
     * 最近展示时间
     */
    private long messageShowTime;
    /**
     * 消息展示次数
     */
    private int messageShowCount;
    /**
     * 创建时间
     */
    private long timestamp;

    /**
     * 获取id
     */
    public int getId() {
        return id;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public long getMessageShowTime() {
        return messageShowTime;
    }

    /**
     * 消息类型
     */
    public int getMessageType() {
        return messageType;
    }

    /**
     * Writes messageId, messageType, messageShowTime and messageShowCount under their field names,
     * plus the timestamp. The id is not included, so the values carry no row key of their own.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("messageId", messageId);
        values.put("messageType", messageType);
        values.put("messageShowTime", messageShowTime);
        values.put("messageShowCount", messageShowCount);

        // A zero timestamp is replaced with the current time and stored back in the field.
        // Example: the first call at time T writes T, and a later call on the same object writes T
        // again rather than a newer time.
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }
        values.put("timestamp", timestamp);
        return values;
    }

    @Override
    public String toString() {
        return "NotificationMessageModel{" +
                "id=" + id +
                ", messageId='" + messageId + '\'' +
                ", messageType='" + messageType + '\'' +
                ", messageShowTime='" + messageShowTime + '\'' +
                ", messageShowCount='" + messageShowCount + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMessageShowCount() {
        return messageShowCount;
    }

    public void setMessageShowCount(int messageShowCount) {
        this.messageShowCount = messageShowCount;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setMessageShowTime(long messageShowTime) {
        this.messageShowTime = messageShowTime;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
