/*
 * Holds one error record, made of an id, a value and a timestamp, and turns it into ContentValues
 * for a database write.
 */
package com.zeus.core.impl.error;

import android.content.ContentValues;

public class ErrorInfoModel {
    /**
     * ID
     */
    private int errorId;

    private String value;

    /**
     * 时间戳
     */
    private long timestamp;

    public int getErrorId() {
        return errorId;
    }

    public void setErrorId(int errorId) {
        this.errorId = errorId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("value", value);
        // Only value and timestamp are written, not errorId. A zero timestamp is replaced by the
        // current time and kept in the field, so a second call reuses the same time.
        if (timestamp == 0L) {
            timestamp = System.currentTimeMillis();
        }
        values.put("timestamp", timestamp);
        return values;
    }

    @Override
    public String toString() {
        return "ErrorInfoModel{" +
                "id=" + errorId +
                ", value='" + value + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }

}
