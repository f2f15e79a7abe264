package com.zeus.core.impl.endpoint;

import android.text.TextUtils;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.config.AgreementUrlProvider;
import com.zeus.core.impl.base.net.EndpointCache;
import com.zeus.core.impl.base.net.HostConfig;
import com.zeus.core.impl.base.net.INetRequestService;
import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.core.impl.base.net.RequestMethod;
import com.zeus.log.api.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * 域名容灾：按端点计划依次尝试，失败时切换到下一个端点。
 */
public final class HostFailover {

  private static final String TAG = "HostFailover";

  private abstract static class FailoverHolder {

    static final HostFailover instance = new HostFailover();
  }

  private HostFailover() {
  }

  // 延迟初始化
  public static HostFailover getInstance() {
    return FailoverHolder.instance;
  }

  /**
   * 将 url 中的 host 替换为指定的域名或 IP
   */
  private static String replaceHost(String url, String newHostOrIp) {
    // Empty url, host or replacement returns url unchanged.
    String host = extractHost(url);
    if (TextUtils.isEmpty(url) || TextUtils.isEmpty(host) || TextUtils.isEmpty(newHostOrIp)) {
      return url;
    }
    int idx = url.indexOf(host);
    if (idx < 0) {
      return url;
    }
    // Only the first occurrence of the host text is replaced.
    return url.substring(0, idx) + newHostOrIp + url.substring(idx + host.length());
  }

  /**
   * url 的 host 与身份域名一致时按端点计划容灾请求，否则直接请求。
   *
   * @param service  net service
   * @param method   request method
   * @param url      original url
   * @param postBody for POST requests
   * @param params   request params
   * @param callback business callback
   */
  public void request(INetRequestService service, RequestMethod method, String url, String postBody,
          Map<String, Object> params, RequestCallback callback) {
    String identityHost = HostConfigManager.getInstance().getIdentityHost();
    String host = extractHost(url);
    // Any of these sends the request directly: no identity host, no host in url, a different host,
    // failover disabled, or isYunbu false.
    if (TextUtils.isEmpty(identityHost) || TextUtils.isEmpty(host)
            || !identityHost.equalsIgnoreCase(host)
            || AgreementUrlProvider.isFailoverDisabled()
            || !ZeusSDK.getInstance().isYunbu()) {
      LogUtils.d(TAG, "[host failover] bypass (host mismatch, identityHost=" + identityHost + "): " + url);
      dispatchDirect(service, method, url, postBody, params, callback);
      return;
    }
    // path + query，from the first "/" in (scheme://host)
    int hostIndex = url.indexOf(host);
    String path = url.substring(hostIndex + host.length());
    if (TextUtils.isEmpty(path)) {
      path = "/";
    }
    String mainHost = pickMainHost(identityHost, HostConfigManager.getInstance().getConfig());
    if (!mainHost.equalsIgnoreCase(identityHost)) {
      LogUtils.i(TAG, "[host failover] main_host override active: " + identityHost + " -> " + mainHost);
    }
    // The plan is fixed here; degrade and blacklist state changing later does not affect this
    // request.
    List<HostEndpoint> plan = buildPlan(mainHost, identityHost);
    LogUtils.d(TAG, "[host failover] " + method + " " + url + ", plan=" + plan);
    new FailoverAttempt(service, method, url, path, params, postBody, callback, mainHost, plan)
            .start();
  }

  /**
   * Pick the main host: {@link HostConfig#getMainHost()} if present and different from
   * identity host, otherwise identity host.
   */
  private static String pickMainHost(String identityHost, HostConfig config) {
    String remoteMainHost = config.getMainHost();
    if (!TextUtils.isEmpty(remoteMainHost) && !remoteMainHost.equalsIgnoreCase(identityHost)) {
      return remoteMainHost;
    }
    return identityHost;
  }

  /**
   * Send the request as-is, without failover.
   */
  private static void dispatchDirect(INetRequestService service, RequestMethod method, String url,
          String postBody, Map<String, Object> params, RequestCallback callback) {
    if (service == null) {
      if (callback != null) {
        callback.onFailed(-1, "not found net service");
      }
      return;
    }
    if (method == RequestMethod.POST) {
      service.postRequest(url, postBody, params, callback);
    } else {
      service.getRequest(url, params, callback);
    }
  }

  /**
   * Valid content is JSON (starts with '{' or '['); anything else is treated as hijacked.
   */
  private static boolean isJsonLike(String content) {
    if (content == null) {
      return false;
    }
    String trimmed = content.trim();

    return trimmed.startsWith("{") || trimmed.startsWith("[");
  }

  /**
   * A single failover sequence — walks {@link #plan}, tries every endpoint in order.
   * <br><br>
   * Endpoints can be reached two ways:
   * <ul>
   *     <li>{@link HostEndpoint.EndpointType#PRIMARY} / {@link HostEndpoint.EndpointType#BACKUP}
   *         — domains, requested via the host-swapped URL.</li>
   *     <li>{@link HostEndpoint.EndpointType#IP} — direct IP, requested through
   *         {@link IpDirectRequest} on the host executor.</li>
   * </ul>
   */
  private final class FailoverAttempt {

    private final INetRequestService service;
    private final RequestMethod method;
    private final String url;
    private final String path;
    private final Map<String, Object> params;
    private final String postBody;
    private final RequestCallback callback;
    /**
     * Main host passed along with direct IP requests.
     */
    private final String mainHost;

    /**
     * Ordered endpoint plan built at construction time.
     */
    private final List<HostEndpoint> plan;

    /**
     * Code of the last failed endpoint; keeps its initial value when no endpoint reported a failure.
     */
    private int lastCode = -4;

    /**
     * Short description of the last endpoint failure, surfaced when all endpoints are
     * exhausted so callers can see why.
     */
    private String lastError = "all endpoints exhausted";
    private int index;

    FailoverAttempt(INetRequestService service, RequestMethod method, String url, String path,
            Map<String, Object> params, String postBody, RequestCallback callback,
            String mainHost, List<HostEndpoint> plan) {
      this.service = service;
      this.method = method;
      this.url = url;
      this.path = path;
      this.params = params;
      this.postBody = postBody;
      this.callback = callback;
      this.mainHost = mainHost;
      this.plan = plan;
    }

    void start() {
      tryNext();
    }

    private void tryNext() {
      // The plan always holds at least the PRIMARY main host, so this is reached only after real
      // attempts.
      if (index >= plan.size()) {
        LogUtils.w(TAG, "[host failover] all " + plan.size() + " endpoints exhausted, plan=" + plan
                + ", last failure: " + lastError);
        // 全部端点失败，记录一次以便触发紧急刷新配置
        HostConfigManager.getInstance().recordFailoverExhaustion();
        if (callback != null) {
          callback.onFailed(lastCode,
                  "request failed, all endpoints exhausted, plan=" + plan + ", last failure: "
                          + lastError);
        }
        return;
      }
      // Index advances before the request, so the log position is 1-based and a callback resumes
      // at the next endpoint.
      final HostEndpoint endpoint = plan.get(index++);
      LogUtils.d(TAG, "[host failover] try (" + index + "/" + plan.size() + ") " + endpoint);
      final RequestCallback attemptCallback = new RequestCallback() {
        @Override
        public void onFailed(int code, String msg) {
          // 401 直接交给业务回调，不切换端点
          if (isUnauthorized(code)) {
            if (callback != null) {
              callback.onFailed(code, msg);
            }
            return;
          }
          // IP 端点返回 5xx 时计入后端健康状态
          if (endpoint.getType() == HostEndpoint.EndpointType.IP && code >= 500 && code < 600) {
            BackendHealth.recordServerError();
          }
          lastCode = code;
          lastError = "endpoint=" + endpoint + ",code=" + code + ",msg=" + msg;
          LogUtils.w(TAG, "[host failover] endpoint failed " + endpoint + ",code=" + code + ",msg=" + msg);
          onEndpointFailed(endpoint);
          // Attempts run one after another; each attempt's callback is expected once, as a second
          // call would advance the plan again.
          tryNext();
        }

        @Override
        public void onSuccess(String data) {
          // 返回内容不是 JSON 时视为被劫持，切换到下一个端点
          if (!isJsonLike(data)) {
            LogUtils.w(TAG, "[host failover] success but content looks hijacked, downgrade. " + endpoint);
            lastCode = -2;
            lastError = "endpoint=" + endpoint + ",content looks hijacked (not json)";
            // Hijacked content counts as an endpoint failure, including the circuit breaker for
            // IPs.
            onEndpointFailed(endpoint);
            tryNext();
            return;
          }

          LogUtils.d(TAG, "[host failover] succeeded: " + endpoint);
          // Any successful endpoint, not only the cached one, is written to the endpoint cache.
          onEndpointSucceeded(endpoint);
          if (callback != null) {
            callback.onSuccess(data);
          }
        }
      };

      // IP 端点在线程池中直连请求
      if (endpoint.getType() == HostEndpoint.EndpointType.IP) {
        try {
          HostExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
              IpDirectRequest.requestByIp(endpoint.getValue(), mainHost, method, path, params, postBody,
                      5000, attemptCallback);
            }
          });
        } catch (RejectedExecutionException ex) {
          // A rejected task fails synchronously on the caller thread and moves on to the next
          // endpoint.
          attemptCallback.onFailed(-4, "host network executor saturated");
        }
        return;
      }
      // A missing service fails only domain endpoints; IP endpoints do not use it.
      if (service == null) {
        attemptCallback.onFailed(-1, "not found net service");
        return;
      }
      String requestUrl = replaceHost(url, endpoint.getValue());
      if (method == RequestMethod.POST) {
        service.postRequest(requestUrl, postBody, params, attemptCallback);
      } else {
        service.getRequest(requestUrl, params, attemptCallback);
      }
    }
  }

  /**
   * 是否为 401 未授权。
   */
  private static boolean isUnauthorized(int code) {
    return code == 401;
  }

  // ------------------------------------------------------------------ plan

  /**
   * 端点失败：IP 计入熔断器；失败的是当前缓存端点时累计次数，达到 2 次清除缓存。
   */
  private void onEndpointFailed(HostEndpoint endpoint) {
    if (endpoint.getType() == HostEndpoint.EndpointType.IP) {
      CircuitBreaker.recordFailure(endpoint.getValue());
    }

    // The consecutive count applies only to the cached endpoint, e.g. two failures in a row clear
    // the cache, and a success in between resets it.
    EndpointCache cached = EndpointCache.load();
    if (cached == null) {
      return;
    }
    if (!cached.toEndpoint().matches(endpoint)) {
      return;
    }
    int count = HostFailureCounter.recordFailure(endpoint);
    if (count >= 2) {
      LogUtils.i(TAG, "[host failover] cached endpoint failed " + count
              + " times, clear cache: " + endpoint);
      EndpointCache.clear();
    } else {
      LogUtils.d(TAG, "[host failover] cached endpoint failed " + count + "/2, tolerate for now: "
              + endpoint);
    }
  }

  /**
   * 构造端点计划。
   * <ol>
   *   <li>缓存未过期时缓存端点优先；缓存已过期或不存在时主域名优先，过期缓存作为续期兜底</li>
   *   <li>主域名，以及与之不同的身份域名</li>
   *   <li>配置中的备用域名</li>
   *   <li>配置中未被 {@link CircuitBreaker} 熔断的 IP</li>
   * </ol>
   * 后端降级时不加入备用域名和 IP。
   */
  private List<HostEndpoint> buildPlan(String mainHost, String identityHost) {
    long now = System.currentTimeMillis();
    List<HostEndpoint> plan = new ArrayList<>();

    EndpointCache cached = EndpointCache.load();
    HostConfig config = HostConfigManager.getInstance().getConfig();

    if (cached != null && !cached.isExpired(now)) {
      plan.add(cached.toEndpoint());
    } else if (cached != null) {
      // With an expired cache, main host goes first and the renewal fallback second; the PRIMARY
      // added below is then a no-op.
      plan.add(HostEndpoint.of(HostEndpoint.EndpointType.PRIMARY, mainHost));
      // 缓存已过期：加入续期兜底端点
      addIfAbsent(plan, cached.toRenewalFallbackEndpoint());
    } else {
      plan.add(HostEndpoint.of(HostEndpoint.EndpointType.PRIMARY, mainHost));
    }

    // 主域名
    addIfAbsent(plan, HostEndpoint.of(HostEndpoint.EndpointType.PRIMARY, mainHost));
    // 身份域名与主域名不同时也加入
    if (!mainHost.equalsIgnoreCase(identityHost)) {
      addIfAbsent(plan, HostEndpoint.of(HostEndpoint.EndpointType.PRIMARY, identityHost));
    }

    // 后端降级时跳过备用域名和 IP
    if (BackendHealth.isDegraded()) {
      LogUtils.w(TAG, "[host failover] backend degraded, skip backup/ip fan-out this round");
      return plan;
    }
    for (String backupHost : config.getBackupHost()) {
      addIfAbsent(plan, HostEndpoint.of(HostEndpoint.EndpointType.BACKUP, backupHost));
    }
    // 跳过已熔断的 IP
    for (String ip : config.getIpList()) {
      // isBlacklisted also drops expired blacklist entries as a side effect.
      if (!CircuitBreaker.isBlacklisted(ip)) {
        addIfAbsent(plan, HostEndpoint.of(HostEndpoint.EndpointType.IP, ip));
      }
    }
    return plan;
  }

  /**
   * Add an endpoint if it isn't already in the plan (matched by type + value). Avoids
   * trying the same target twice when overlap happens — e.g. a stale cache pointing at
   * {@code mainHost} would otherwise duplicate the {@code PRIMARY(mainHost)} slot in the
   * fixed skeleton.
   */
  private static void addIfAbsent(List<HostEndpoint> plan, HostEndpoint candidate) {
    for (HostEndpoint existing : plan) {
      if (existing.matches(candidate)) {
        return;
      }
    }
    plan.add(candidate);
  }

  // ---------------------------------------------------------------- cache

  /**
   * 端点成功：
   * <ul>
   *   <li>IP 端点清除熔断记录，并重置失败计数</li>
   *   <li>按 {@link HostEndpoint.RenewPolicy} 写入端点缓存</li>
   * </ul>
   */
  private void onEndpointSucceeded(HostEndpoint endpoint) {
    long now = System.currentTimeMillis();
    if (endpoint.getType() == HostEndpoint.EndpointType.IP) {
      CircuitBreaker.clear(endpoint.getValue());
    }
    // Reset on any success, so a cached endpoint's streak also ends when another endpoint
    // succeeds.
    HostFailureCounter.reset();

    switch (endpoint.getRenewPolicy()) {
      case KEEP_EXPIRY: {
        EndpointCache cached = EndpointCache.load();
        // If the cache was cleared meanwhile, this falls back to a full expiry from config.
        long expireTime = cached != null
            ? cached.getExpireTime()
            : now + HostConfigManager.getInstance().getConfig().getExpireMillis();
        EndpointCache.save(endpoint, expireTime, now);
        LogUtils.d(TAG, "[host failover] cache hit succeeded, keep expiry: " + endpoint);
        break;
      }
      case HOUR_RENEW: {
        EndpointCache.save(endpoint, EndpointCache.renewalExpireMillis(now), now);
        LogUtils.i(TAG, "[host failover] renewed cache for 1h: " + endpoint);
        break;
      }
      case FULL_RENEW:
      default: {
        long expireTime = now + HostConfigManager.getInstance().getConfig().getExpireMillis();
        EndpointCache.save(endpoint, expireTime, now);
        LogUtils.i(TAG, "[host failover] fresh cache written: " + endpoint);
        break;
      }
    }
  }

  /**
   * 提取 url 中 "://" 之后到第一个 "/" 之前的 host 部分。
   */
  private static String extractHost(String url) {
    if (TextUtils.isEmpty(url) || !url.contains("://")) {
      return null;
    }
    int schemeIdx = url.indexOf("://");
    // A url starting with "://" has no scheme and yields null.
    if (schemeIdx <= 0) {
      return null;
    }
    String rest = url.substring(schemeIdx + 3);
    if (TextUtils.isEmpty(rest)) {
      return null;
    }
    // The host keeps any port, and with no "/" anything after the host, such as a query, stays
    // part of it.
    int slash = rest.contains("/") ? rest.indexOf("/") : rest.length();

    return rest.substring(0, slash);
  }
}
