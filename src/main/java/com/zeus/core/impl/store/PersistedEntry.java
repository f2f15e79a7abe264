/*
 * Holds one categorized key/value row and turns it into ContentValues with the columns name, value
 * and timestamp. The category is kept only in memory and is not put into those values.
 */
package com.zeus.core.impl.store;

import android.content.ContentValues;

/**
 * @Description: 通用的 持久化 KeyValue 存储类
 */
public class PersistedEntry {
    // 分类
    private int category;

    // 键
    private String key;

    // 值
    private String value;

    //时间戳
    private long timestamp;

    /**
     *  获取表列名和值，时间戳未设置时取当前时间
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("name", key);
        values.put("value", value);
        // A timestamp of 0 counts as unset. It is stamped with the current time and kept in the
        // field, so repeated calls write the same time.
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }
        values.put("timestamp", timestamp);
        return values;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
