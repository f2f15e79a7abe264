/*
 * Holds the current host config: init seeds it from the encrypted cache or the bundled asset, and
 * refresh later replaces it with the remote copy on HostExecutor. refreshOnStartup skips work once
 * a refresh has succeeded in the current UTC day, and recordFailoverExhaustion starts an emergency
 * refresh, at most once per day, when failover plans run out three times within a minute. refresh
 * ignores older versions and saves the accepted config for the next init. init sets
 * refreshTimeoutMillis, which stays zero until then; HttpURLConnection treats a zero timeout as no
 * timeout.
 */
package com.zeus.core.impl.endpoint;

import android.content.Context;
import android.text.TextUtils;

import com.zeus.core.impl.config.AgreementUrlProvider;
import com.zeus.core.impl.base.net.HostConfig;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.crypto.Signer;
import com.zeus.core.impl.utils.FileUtils;
import com.zeus.core.impl.utils.ParamsUtils;
import com.zeus.log.api.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

/**
 * 域名配置管理器
 *
 * 初始化时优先读取本地缓存，其次读取内置配置；
 * 远程刷新每天最多执行一次。
 */
public final class HostConfigManager {
  private static final String tag = "HostConfigManager";
  /**
   * Written by refresh on an executor thread and read by getConfig on caller threads, hence
   * volatile; it stays null when init finds neither cache nor bundle.
   */
  private volatile HostConfig config;
  private int refreshTimeoutMillis;
  /**
   * Wall-clock times of recent exhausted plans, guarded by lock.
   */
  private static final Deque recentExhaustions = new ArrayDeque();
  private static final Object lock = new Object();

  /**
   * 远程更新域名配置
   */
  private void refresh(int connectTimeoutMillis) {
    try {
      LogUtils.d(tag, "[host config] refresh start");
      // A null or empty body returns before markRefreshedToday, so the next refreshOnStartup in
      // the same day tries again.
      String result = fetchRemoteConfig(connectTimeoutMillis);
      if (TextUtils.isEmpty(result)) {
        return;
      }
      HostConfig parsed = HostConfig.fromJSON(decodeConfig(result));
      if (parsed == null) {
        LogUtils.w(tag, "[host config] parse failed");
        return;
      }
      LogUtils.d(tag, "[host config] refresh success: " + parsed);
      // The day is marked before the version check, so a fetched config that is older than the
      // local one still counts as today's refresh.
      markRefreshedToday();

      // 远程 main_host 与身份域名不一致时只告警，不拦截
      String currentHost = getIdentityHost();
      String remoteMainHost = parsed.getMainHost();
      if (!TextUtils.isEmpty(remoteMainHost)
              && !TextUtils.isEmpty(currentHost)
              && !currentHost.equalsIgnoreCase(remoteMainHost)) {
        LogUtils.w(tag, "[host config] remote main_host(" + remoteMainHost
                + ") != identity host(" + currentHost
                + "), config may be uploaded to the wrong place");
      }
      // 防回退：远程版本号小于本地版本号时忽略
      HostConfig current = config;
      // Only a strictly lower version is rejected; an equal version replaces the current config
      // and is saved again.
      if (current != null && parsed.getVersion() < current.getVersion()) {
        LogUtils.w(tag, "[host config] remote version(" + parsed.getVersion() + ")"
                + " < local version(" + current.getVersion() + "), ignore");
        return;
      }
      config = parsed;
      // Persisted so the next init starts from this config rather than the bundled one.
      ZeusCache.getInstance().saveObjectEncryption("core_host_config_cache", parsed);
      LogUtils.d(tag, "[host config] updated, version=" + parsed.getVersion());
    } catch (Exception ex) {
      LogUtils.w(tag, "[host config] refresh failed: " + ex.getMessage());
    }
  }

  /**
   * The holder class is initialized on the first getInstance call, and JVM class initialization
   * makes that creation happen once.
   */
  private abstract static class HostConfigHolder {

    static final HostConfigManager instance = new HostConfigManager();
  }

  // 延迟初始化单例
  public static HostConfigManager getInstance() {
    return HostConfigHolder.instance;
  }

  private static boolean isRefreshedToday() {
    // Compared with >=, so a stored day later than today, as after the clock moves backwards, also
    // counts as already refreshed.
    return ZeusCache.getInstance().getLong("core_host_config_last_refresh_day") >= currentDay();
  }

  private static HostConfig loadCachedConfig() {
    try {
      return ZeusCache.getInstance().getObjectEncryption(
          "core_host_config_cache", HostConfig.class);
    } catch (Exception ex) {
      return null;
    }
  }

  private static void markRefreshedToday() {
    ZeusCache.getInstance().saveLong("core_host_config_last_refresh_day", currentDay());
  }

  private void triggerEmergencyRefresh() {
    long day = currentDay();
    // Uses its own key, separate from the startup-refresh day.
    if (ZeusCache.getInstance().getLong("core_host_config_last_emergency_refresh_day") >= day) {
      LogUtils.d(tag, "[host config] emergency refresh already triggered today, skip");
      return;
    }

    // Marked before submission, so a task rejected by a saturated executor still uses up the day's
    // emergency refresh.
    ZeusCache.getInstance().saveLong("core_host_config_last_emergency_refresh_day", day);
    LogUtils.w(
            tag, "[host config] 3+ failover exhaustions within " + 60 * 1000L + "ms, trigger emergency refresh");

    try {
      HostExecutor.getInstance().execute(
              new Runnable() {
                @Override
                public void run() {
                  // Emergency refreshes always use a 10 s timeout, whatever init chose.
                  HostConfigManager.this.refresh(10 * 1000);
                }
              });
    } catch (RejectedExecutionException ex) {
      LogUtils.w(tag, "[host config] executor saturated on emergency refresh");
    }
  }

  private HostConfigManager() {
  }

  public void init(Context context) {
    HostConfig cached = loadCachedConfig();
    // The cache also decides the refresh timeout set at the end of init.
    boolean fromCache = cached != null;

    if (fromCache) {
      config = cached;
      LogUtils.d(
          tag,
          "[host config] init from local cache, version="
              + cached.getVersion()
              + ",backupHost="
              + cached.getBackupHost()
              + ",ipList="
              + cached.getIpList());
    } else {
      HostConfig bundled = loadBundledConfig(context);
      if (bundled != null) {
        config = bundled;
        LogUtils.d(
            tag,
            "[host config] no cache, init from bundled fallback, version="
                + bundled.getVersion()
                + ",backupHost="
                + bundled.getBackupHost()
                + ",ipList="
                + bundled.getIpList());
      } else {
        // config stays null here; getConfig then hands out an empty HostConfig.
        LogUtils.w(tag, "[host config] no cache and no bundled fallback, only PRIMARY is available until next refresh");
      }
    }

    // 有缓存时刷新超时 10s，否则 5s
    refreshTimeoutMillis = fromCache ? 10 * 1000 : 5 * 1000;
    LogUtils.d(tag, "[host config] init end: " + config);
  }

  private static long currentDay() {
    // UTC day number: milliseconds since the epoch divided by 86,400,000, so 172,800,000 ms gives
    // day 2; days roll over at UTC midnight, not local midnight.
    return System.currentTimeMillis() / 86400000L;
  }

  private String fetchRemoteConfig(int timeout) throws IOException {
    HttpURLConnection connection = null;
    InputStream is = null;
    try {
      // The API base URL setting, when given, serves the document under zeus_host_config_refresh.
      URL url = new URL(TextUtils.isEmpty(ParamsUtils.getString("api_base_url"))
          ? "https://config-bucket.example/publishers/docs/host_config"
          : AgreementUrlProvider.getUrlPath("zeus_host_config_refresh"));
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
      connection.setRequestMethod("GET");
      int code = connection.getResponseCode();
      // Any status other than 200, including other 2xx codes, is treated as no config.
      if (code != HttpURLConnection.HTTP_OK) {
        LogUtils.w(tag, "[host config] fetch failed, code=" + code);
        return null;
      }
      is = connection.getInputStream();
      return readStream(is);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception ignore) {
        }
      }
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private static HostConfig loadBundledConfig(Context context) {
    try {
      // The bundled asset goes through the same decodeConfig and fromJSON path as remote content.
      String json = FileUtils.parseAssetsFile(context, "zeus_host_config");
      if (TextUtils.isEmpty(json)) {
        return null;
      }
      return HostConfig.fromJSON(decodeConfig(json));
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * 获取当前域名配置，尚未加载时返回空配置
   */
  public HostConfig getConfig() {
    HostConfig current = config;
    // Callers never get null; before any config loads they get a fresh empty HostConfig.
    return current != null ? current : new HostConfig();
  }

  /**
   * 身份域名
   */
  public String getIdentityHost() {
    return AgreementUrlProvider.getIdentityHost();
  }

  /**
   * 记录一次全部端点失败
   * <p>
   * 1 分钟内达到 3 次时触发紧急刷新（每天最多一次）
   * </p>
   */
  public void recordFailoverExhaustion() {
    // Wall-clock time here, unlike the elapsedRealtime used by BackendHealth and CircuitBreaker.
    long now = System.currentTimeMillis();
    boolean shouldRefresh;
    synchronized (lock) {
      recentExhaustions.addLast(now);
      // Keeps only exhaustions from the last 60 s, so three within one minute trip the check
      // below.
      while (!recentExhaustions.isEmpty() && now - (Long) recentExhaustions.peekFirst() > 60 * 1000L) {
        recentExhaustions.removeFirst();
      }
      // Clearing means three new exhaustions are needed before the next trigger;
      // triggerEmergencyRefresh runs after the lock is released, so cache access and task
      // submission happen outside it.
      shouldRefresh = recentExhaustions.size() >= 3;
      if (shouldRefresh) {
        recentExhaustions.clear();
      }
    }
    if (shouldRefresh) {
      triggerEmergencyRefresh();
    }
  }

  /**
   * 启动时刷新配置，当天已刷新过则跳过
   */
  public void refreshOnStartup() {
    // Only the day stamp is checked; refresh writes it after a successful parse, so failed
    // attempts do not block a retry.
    if (isRefreshedToday()) {
      LogUtils.d(tag, "[host config] already refreshed today, skip startup refresh");
      return;
    }
    try {
      HostExecutor.getInstance().execute(new Runnable() {
        @Override
        public void run() {
          HostConfigManager.this.refresh(refreshTimeoutMillis);
        }
      });
    } catch (RejectedExecutionException ex) {
      // A rejected task is only logged, and no retry is scheduled here.
      LogUtils.w(tag, "[host config] executor saturated on first refresh, schedule next cycle directly");
    }
  }

  /**
   * 读取流为去除首尾空白的 UTF-8 字符串
   */
  private static String readStream(InputStream inputStream) throws IOException {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    while (true) {
      int read = inputStream.read(buffer);
      if (read == -1) {
        break;
      }
      outputStream.write(buffer, 0, read);
    }
    // The whole body is buffered in memory, then decoded as UTF-8 and trimmed.
    return new String(outputStream.toByteArray(), StandardCharsets.UTF_8).trim();
  }

  /**
   * 解码配置内容
   */
  private static String decodeConfig(String content) {
    // Trimmed and lower-cased with Locale.ROOT, so Signer.decode gets the same input whatever the
    // casing of the body or asset, with no locale-specific case mapping.
    return Signer.decode(content.trim().toLowerCase(Locale.ROOT));
  }
}
