/*
 * Per-IP circuit breaker: recordFailure keeps each IP's failure timestamps over one minute and
 * blacklists the IP for five minutes on the third, isBlacklisted expires entries lazily when
 * queried, and clear drops both records after a success. All three methods share one lock over the
 * two maps, and timing uses the monotonic elapsedRealtime clock.
 */
package com.zeus.core.impl.endpoint;

import android.os.SystemClock;

import com.zeus.log.api.LogUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * 熔断器：IP 在 1 分钟内失败 3 次后被拉黑 5 分钟，到期后自动恢复。
 */
abstract class CircuitBreaker {

  private static final String TAG = "CircuitBreaker";
  /**
   * IP to a Deque of Long failure timestamps.
   */
  private static final Map failures = new HashMap();
  /**
   * IP to the elapsedRealtime deadline at which its blacklist ends.
   */
  private static final Map blacklistedUntil = new HashMap();
  private static final Object lock = new Object();


  /**
   * 检查 IP 当前是否被熔断；拉黑已到期时移除记录并返回 false。
   */
  static boolean isBlacklisted(String ip) {
    long now = SystemClock.elapsedRealtime();
    synchronized (lock) {
      Long until = (Long) blacklistedUntil.get(ip);
      if (until == null) {
        return false;
      }
      // Expiry is only noticed here, with no background sweep, so an expired entry stays in both
      // maps until this check or clear runs.
      if (now >= until) {
        blacklistedUntil.remove(ip);
        failures.remove(ip);
        LogUtils.d(TAG, "[circuit breaker] ip=" + ip + " blacklist expired, eligible again");
        return false;
      }
      return true;
    }
  }

  /**
   * 记录一次 IP 请求失败。
   * <p>1 分钟内失败 3 次则拉黑 5 分钟</p>
   */
  static void recordFailure(String ip) {
    if (ip == null) {
      return;
    }
    long now = SystemClock.elapsedRealtime();
    synchronized (lock) {
      Deque deque = (Deque) failures.get(ip);
      if (deque == null) {
        deque = new ArrayDeque();
        failures.put(ip, deque);
      }
      deque.addLast(now);
      // Keeps only failures from the last 60 s; failures at 0 s, 20 s and 70 s leave two entries
      // at 70 s, so the IP is not yet blacklisted.
      while (!deque.isEmpty() && now - (Long) deque.peekFirst() > 60 * 1000L) {
        deque.removeFirst();
      }
      // After blacklisting, the emptied deque means three fresh failures are needed to blacklist
      // the IP again once the five minutes end.
      if (deque.size() >= 3) {
        blacklistedUntil.put(ip, now + 5 * 60 * 1000L);
        LogUtils.w(TAG, "[circuit breaker] ip=" + ip
            + " failed 3+ times within " + 60 * 1000L + "ms, blacklisted for "
            + 5 * 60 * 1000L + "ms");
        // 清空计数窗口，下一轮重新计数
        deque.clear();
      }
    }
  }

  /**
   * IP 请求成功后清除其失败记录和熔断状态。
   */
  static void clear(String ip) {
    synchronized (lock) {
      failures.remove(ip);
      blacklistedUntil.remove(ip);
    }
  }
}
