/*
 * Records a download that has not yet finished: app key, name, package, download and icon URLs,
 * and the APK's MD5. It converts this record to ContentValues keyed by the camel-case field names.
 * Every field has a getter, so a stored row read back into this model exposes all of its data. The
 * id is kept for identification but is not written. A timestamp still at zero is set to the
 * current time during conversion and kept in the object.
 */
package com.zeus.core.impl.model;

import android.content.ContentValues;

public class PendingDownloadModel {

    private int id;
    private String appKey;
    private String appName;
    private String packageName;
    private String downloadUrl;
    private String iconUrl;
    /**
     * Stored exactly as given. Nothing in this class computes or checks it against a file.
     */
    private String apkMd5;
    private long timestamp;

    public void setId(int id) {
        this.id = id;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Produces six string columns plus the timestamp, omitting id. Any of the strings may be null
     * and are written as null values.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("appKey", appKey);
        values.put("appName", appName);
        values.put("packageName", packageName);
        values.put("downloadUrl", downloadUrl);
        values.put("iconUrl", iconUrl);
        values.put("apkMd5", apkMd5);
        // Stamps the current time only on the first conversion. Example: an object converted at
        // time T and again later writes T both times, and getTimestamp returns T.
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }
        values.put("timestamp", timestamp);
        return values;
    }

    @Override
    public String toString() {
        return "PendingDownloadModel{" +
                "id=" + id +
                ", appKey='" + appKey + '\'' +
                ", appName='" + appName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", apkMd5='" + apkMd5 + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }

    public String getApkMd5() {
        return apkMd5;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setApkMd5(String apkMd5) {
        this.apkMd5 = apkMd5;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
