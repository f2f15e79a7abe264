/*
 * Immutable description of one request target: its type, the host or IP, and how the endpoint
 * cache is written after a success. HostFailover builds its plans from these values, uses matches
 * to avoid adding the same target twice, and chooses the cache expiry from the renew policy.
 */
package com.zeus.core.impl.endpoint;

/**
 * 单个请求端点：类型、域名或 IP，以及成功后的缓存续期策略。
 */
public final class HostEndpoint {

  private final EndpointType type;
  private final String value;
  /**
   * 请求成功后缓存的续期策略
   */
  private final RenewPolicy renewPolicy;

  public HostEndpoint(EndpointType type, String value, RenewPolicy renewPolicy) {
    this.type = type;
    this.value = value;
    this.renewPolicy = renewPolicy;
  }

  public static HostEndpoint of(EndpointType type, String value) {
    // Endpoints built through of always get FULL_RENEW.
    return new HostEndpoint(type, value, RenewPolicy.FULL_RENEW);
  }

  public EndpointType getType() {
    return type;
  }

  public RenewPolicy getRenewPolicy() {
    return renewPolicy;
  }

  public String getValue() {
    return value;
  }

  /**
   * 类型与值都相同时视为同一端点。
   */
  public boolean matches(HostEndpoint other) {
    // Ignores renewPolicy and compares value case-sensitively; a null value never matches, not
    // even itself. equals is not overridden, so plan deduplication relies on this method.
    return other != null
            && type == other.type
            && value != null
            && value.equals(other.value);
  }

  @Override
  public String toString() {
    return "HostEndpoint{type=" + type + ", value='" + value + "'}";
  }

  /**
   * 端点类型：主域名、备用域名、直连 IP。
   */
  public enum EndpointType {PRIMARY, BACKUP, IP}

  /**
   * 请求成功后写入缓存时过期时间的处理方式。
   */
  public enum RenewPolicy {
    /**
     * 保留原缓存的过期时间。
     */
    KEEP_EXPIRY,
    /**
     * 按配置的过期时长重新写入。
     */
    FULL_RENEW,
    /**
     * 续期 1 小时。
     */
    HOUR_RENEW,
  }
}
