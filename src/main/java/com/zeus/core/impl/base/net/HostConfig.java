/*
 * Holds a host configuration read from JSON: a version, a main host, backup hosts, an IP list and
 * a lifetime in seconds. fromJSON is the entry point and passes each host through normalizeHost,
 * which trims it and drops it with a warning log if it carries a scheme, port, path, space, query
 * or fragment. IP entries are kept as long as they are non-empty. Any parse failure yields null
 * rather than a partial object, and the getters stand in defaults for null lists and non-positive
 * lifetimes.
 */
package com.zeus.core.impl.base.net;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zeus.log.api.LogUtils;

import java.util.ArrayList;
import java.util.List;

public final class HostConfig {

    private static final String TAG = HostConfig.class.getName();

    private int version;
    private String mainHost;
    /**
     * Setters accept null, so the getters below substitute an empty list.
     */
    private List<String> backupHost = new ArrayList<>();
    private List<String> ipList = new ArrayList<>();
    /**
     * In seconds; 86400 is one day.
     */
    private long expireTimestamp = 86400L;

    /**
     * Skips null and empty strings without trimming the rest; a null array yields an empty list.
     */
    private static List<String> parseStringArray(final JSONArray array) {
        final List<String> results = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                final String value = array.getString(i);
                if (!TextUtils.isEmpty(value)) {
                    results.add(value);
                }
            }
        }
        return results;
    }

    /**
     * 格式：{@code {"version","main_host","backup_host","ip_list","expire_timestamp"}}。
     */
    public static HostConfig fromJSON(final String json) {
        // Null or empty input, a JSON value that is not an object, or any exception while reading
        // fields all return null.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            final JSONObject object = JSON.parseObject(json);
            if (object == null) {
                return null;
            }
            final HostConfig config = new HostConfig();
            // getIntValue gives 0 when "version" is absent.
            config.setVersion(object.getIntValue("version"));
            // A malformed main host becomes null here instead of failing the whole config.
            config.setMainHost(normalizeHost("main_host", object.getString("main_host")));
            config.setBackupHost(parseHostList("backup_host", object.getJSONArray("backup_host")));
            config.setIpList(parseStringArray(object.getJSONArray("ip_list")));
            long expire = object.getLongValue("expire_timestamp");
            // A missing or non-positive lifetime, such as 0 or -5, falls back to 86400 seconds.
            if (expire <= 0L) {
                expire = 86400L;
            }
            config.setExpireTimestamp(expire);
            return config;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean isWellFormedHost(final String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        final String trimmed = host.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        // Rejects anything more than a bare host name, e.g. "host:8080" for its colon or "a/b" for
        // its slash; the checks run on the trimmed text, so only leading and trailing spaces are
        // tolerated.
        if (trimmed.contains("://") || trimmed.contains("/") || trimmed.contains(" ")
                || trimmed.contains(":") || trimmed.contains("?") || trimmed.contains("#")) {
            return false;
        }
        return true;
    }

    private static List<String> parseHostList(final String field, final JSONArray array) {
        final List<String> hosts = new ArrayList<>();
        for (final String host : parseStringArray(array)) {
            final String normalized = normalizeHost(field, host);
            if (normalized != null) {
                hosts.add(normalized);
            }
        }
        return hosts;
    }

    private static String normalizeHost(final String field, final String host) {
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        if (!isWellFormedHost(host)) {
            LogUtils.w(TAG, "[host config] " + field + " looks malformed, ignored: " + host);
            return null;
        }
        // Returns the trimmed form, so " host1 " is stored as "host1".
        return host.trim();
    }

    public List<String> getBackupHost() {
        return backupHost != null ? backupHost : new ArrayList<String>();
    }

    public long getExpireMillis() {
        // Converts seconds to milliseconds, e.g. 3600 gives 3,600,000; a non-positive value gives
        // one day.
        return expireTimestamp > 0L ? expireTimestamp * 1000L : 86400000L;
    }

    public long getExpireTimestamp() {
        return expireTimestamp;
    }

    public List<String> getIpList() {
        return ipList != null ? ipList : new ArrayList<String>();
    }

    public String getMainHost() {
        return mainHost;
    }

    public int getVersion() {
        return version;
    }

    public void setBackupHost(List<String> backupHost) {
        this.backupHost = backupHost;
    }

    public void setExpireTimestamp(long expireTimestamp) {
        this.expireTimestamp = expireTimestamp;
    }

    public void setIpList(List<String> ipList) {
        this.ipList = ipList;
    }

    public void setMainHost(String mainHost) {
        this.mainHost = mainHost;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "HostConfig{" +
                "version=" + version +
                ", mainHost='" + mainHost + '\'' +
                ", backupHost=" + backupHost +
                ", ipList=" + ipList +
                ", expireTimestamp=" + expireTimestamp +
                '}';
    }
}
