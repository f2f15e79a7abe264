/*
 * Describes a completed download and converts it into ContentValues whose keys are the camel-case
 * field names. It covers the app name, package, source and icon URLs, notification id, local file
 * path and size. The row id is kept for reading back and for toString, but it is not among the
 * written values. A timestamp still at zero is replaced by the current time during conversion, and
 * that time stays in the object afterwards.
 */
package com.zeus.core.impl.model;

import android.content.ContentValues;

public class DownloadFinishModel {

    private int id;
    private String appName;
    private String packageName;
    private String downloadUrl;
    private String iconUrl;
    private int notificationId;
    private String filePath;
    /**
     * Milliseconds since the epoch. Zero marks it as unset until toContentValues stamps it.
     */
    private long timestamp;
    private long fileSize;

    public void setId(int id) {
        this.id = id;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getId() {
        return id;
    }


    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }


    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return "DownloadFinishModel{" +
                "id=" + id +
                ", appName='" + appName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", notificationId=" + notificationId +
                ", filePath='" + filePath + '\'' +
                ", fileSize=" + fileSize +
                ", timestamp=" + timestamp +
                '}';
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Builds eight columns and leaves out id. notificationId and fileSize go in as numbers, and
     * the remaining fields go in as strings, which may be null. Example: a model with timestamp 0
     * converted at time T stores T in the values, and getTimestamp returns T from then on.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("appName", appName);
        values.put("packageName", packageName);
        values.put("downloadUrl", downloadUrl);
        values.put("iconUrl", iconUrl);
        values.put("notificationId", notificationId);
        values.put("filePath", filePath);
        values.put("fileSize", fileSize);
        // The field itself is updated here, not just the values. A second conversion or a later
        // getTimestamp therefore sees the first stamped time.
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }
        values.put("timestamp", timestamp);
        return values;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
