/*
 * Persists one chosen host endpoint, with its expiry and last success time, as a single object in
 * ZeusCache's encryption-backed storage under one fixed key. save builds an instance from a
 * HostEndpoint, load reads it back and returns null on any failure, and clear deletes it. A loaded
 * entry becomes a HostEndpoint again through toEndpoint or toRenewalFallbackEndpoint, which differ
 * only in the renew policy they attach.
 */
package com.zeus.core.impl.base.net;

import com.zeus.core.impl.endpoint.HostEndpoint;
import com.zeus.core.impl.cache.ZeusCache;

public final class EndpointCache {

    /**
     * Stored as the enum name string rather than the enum; parseEndpointType maps it back.
     */
    private String endpointType;
    private String endpointValue;
    private long expireTime;
    private long lastSuccessTime;

    public EndpointCache() {
    }

    public EndpointCache(final HostEndpoint.EndpointType type, final String value, final long expireTime,
                         final long lastSuccessTime) {
        this.endpointType = type.name();
        this.endpointValue = value;
        this.expireTime = expireTime;
        this.lastSuccessTime = lastSuccessTime;
    }

    /**
     * An unknown or null name makes valueOf throw, which is caught, so a damaged entry reads as
     * PRIMARY instead of failing.
     */
    private HostEndpoint.EndpointType parseEndpointType() {
        try {
            return HostEndpoint.EndpointType.valueOf(endpointType);
        } catch (Exception ignored) {
            return HostEndpoint.EndpointType.PRIMARY;
        }
    }

    public static void clear() {
        ZeusCache.getInstance().deleteEncryption("core_host_endpoint_cache");
    }

    public static EndpointCache load() {
        try {
            return ZeusCache.getInstance().getObjectEncryption("core_host_endpoint_cache", EndpointCache.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Example: now = 1,000 gives 3,601,000, that is 3,600,000 ms later.
     */
    public static long renewalExpireMillis(final long now) {
        // one hour
        return now + 3600000L;
    }

    /**
     * A null endpoint leaves any existing entry untouched.
     */
    public static void save(final HostEndpoint endpoint, final long expireTime, final long lastSuccessTime) {
        if (endpoint == null) {
            return;
        }
        final EndpointCache cache = new EndpointCache(endpoint.getType(), endpoint.getValue(), expireTime,
                lastSuccessTime);
        ZeusCache.getInstance().saveObjectEncryption("core_host_endpoint_cache", cache);
    }

    public String getEndpointType() {
        return endpointType;
    }

    public String getEndpointValue() {
        return endpointValue;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public long getLastSuccessTime() {
        return lastSuccessTime;
    }

    public boolean isExpired(final long now) {
        // A non-positive expireTime counts as expired at once; otherwise the bound is inclusive,
        // so now equal to expireTime is already expired.
        return expireTime <= 0L || now >= expireTime;
    }

    public void setEndpointType(String endpointType) {
        this.endpointType = endpointType;
    }

    public void setEndpointValue(String endpointValue) {
        this.endpointValue = endpointValue;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setLastSuccessTime(long lastSuccessTime) {
        this.lastSuccessTime = lastSuccessTime;
    }

    public HostEndpoint toEndpoint() {
        return new HostEndpoint(parseEndpointType(), endpointValue, HostEndpoint.RenewPolicy.KEEP_EXPIRY);
    }

    public HostEndpoint toRenewalFallbackEndpoint() {
        return new HostEndpoint(parseEndpointType(), endpointValue, HostEndpoint.RenewPolicy.HOUR_RENEW);
    }
}
