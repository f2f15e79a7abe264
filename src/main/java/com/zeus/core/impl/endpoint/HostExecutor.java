/*
 * Lazily created singleton pool shared by HostFailover's direct IP requests and
 * HostConfigManager's refreshes. execute hands tasks straight to the ThreadPoolExecutor, which
 * throws RejectedExecutionException when it is full, and each caller catches that.
 */
package com.zeus.core.impl.endpoint;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared executor for host failover and host config refresh.
 * <br><br>
 * Fixed 4 daemon threads with a bounded queue of 64 tasks.
 */
final class HostExecutor {

  private final ThreadPoolExecutor executor;

  private HostExecutor() {
    // Core and max are both 4, so no extra threads are created beyond the core; with 4 busy and 64
    // queued, the 69th pending task is rejected by the default abort policy.
    executor = new ThreadPoolExecutor(
            4,
            4,
            60L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue(64),
            new NamedThreadFactory());
    // Idle threads exit after 60 s, so the pool can shrink to zero threads and restart them on
    // demand.
    executor.allowCoreThreadTimeOut(true);
  }

  static HostExecutor getInstance() {
    return ExecutorHolder.instance;
  }

  void execute(Runnable command) {
    executor.execute(command);
  }

  private abstract static class ExecutorHolder {

    static final HostExecutor instance = new HostExecutor();
  }

  private static final class NamedThreadFactory implements ThreadFactory {

    private final AtomicInteger threadCounter = new AtomicInteger(0);

    @Override
    public Thread newThread(Runnable runnable) {
      Thread thread = new Thread(
              runnable, "zeus-host-failover-" + threadCounter.incrementAndGet());
      // Daemon threads do not keep the JVM alive while waiting on network calls.
      thread.setDaemon(true);
      return thread;
    }
  }
}
