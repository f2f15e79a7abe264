/*
 * Tracks recent server-error timestamps in a sliding 30-second window and, once ten accumulate,
 * sets a deadline on the monotonic clock that isDegraded compares against. HostFailover calls
 * recordServerError when an IP endpoint answers 5xx, and reads isDegraded while building a plan.
 */
package com.zeus.core.impl.endpoint;

import android.os.SystemClock;

import com.zeus.log.api.LogUtils;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 后端健康状态：IP 端点在短时间内多次返回 5xx 时进入降级状态，
 * 降级期间构造 plan 时跳过备用域名和 IP。
 */
abstract class BackendHealth {

  private static final String TAG = "BackendHealth";

  // 窗口内 5xx 次数阈值、窗口长度与降级时长
  private static final int MAX_FAILURE_COUNT = 10;
  private static final long BREAK_WINDOW_MS = 30 * 1000L;
  private static final long COOLDOWN_MS = 30 * 1000L;

  /**
   * Boxed Long timestamps, oldest first; only touched under lock because failures can be recorded
   * from several threads.
   */
  private static final Deque recentFailures = new ArrayDeque();
  private static final Object lock = new Object();

  // 降级截止时间（SystemClock.elapsedRealtime() 毫秒）
  private static volatile long degradedUntil;
  /**
   * 是否处于降级期；降级期间 HostFailover 不尝试备用域名和 IP。
   */
  static boolean isDegraded() {
    return SystemClock.elapsedRealtime() < degradedUntil;
  }

  /**
   * 记录一次 5xx 失败。
   * <p>30 秒内达到 10 次时进入 30 秒降级</p>
   */
  static void recordServerError() {
    long now = SystemClock.elapsedRealtime();
    synchronized (lock) {
      recentFailures.addLast(now);
      // Drops entries more than 30 s old: with now=31000 an entry at 1000 (age 30000) stays, while
      // one at 999 is removed.
      while (!recentFailures.isEmpty() && now - (Long) recentFailures.peekFirst() > BREAK_WINDOW_MS) {
        recentFailures.removeFirst();
      }
      // The deque is not cleared here, so every further failure while ten or more remain in the
      // window pushes degradedUntil forward again.
      if (recentFailures.size() >= MAX_FAILURE_COUNT) {
        degradedUntil = now + COOLDOWN_MS;
        LogUtils.w(TAG, "[backend health] " + MAX_FAILURE_COUNT + "+ authenticated 5xx within "
            + BREAK_WINDOW_MS + "ms, backend looks degraded, degrade mode for " + COOLDOWN_MS + "ms");
      }
    }
  }
}
