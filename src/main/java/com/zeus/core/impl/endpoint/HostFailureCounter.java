package com.zeus.core.impl.endpoint;

/**
 * Failure-count tracker used for the cached endpoint in {@link HostFailover}.
 * <br><br>
 * Counts consecutive failures of the same endpoint; the count restarts when a
 * different endpoint fails.
 */
abstract class HostFailureCounter {

  private static final Object lock = new Object();
  private static String lastKey;
  private static int count;

  /**
   * Record one failed request attempt against {@code endpoint}.
   *
   * @param endpoint endpoint that failed in the current attempt
   * @return cumulative failures for that endpoint across the current failure streak
   */
  static int recordFailure(HostEndpoint endpoint) {
    synchronized (lock) {
      String key = endpointKey(endpoint);
      // A failure on a different endpoint starts a new streak at 1, e.g. failures on A, A, B
      // return 1, 2, 1.
      if (!key.equals(lastKey)) {
        lastKey = key;
        count = 0;
      }
      count++;

      return count;
    }
  }

  /**
   * Reset the tracker after any request succeeds.
   */
  static void reset() {
    synchronized (lock) {
      lastKey = null;
      count = 0;
    }
  }

  private static String endpointKey(HostEndpoint endpoint) {

    // Type is part of the key, so the same value as PRIMARY and as BACKUP counts separately.
    return endpoint.getType().name() + ":" + endpoint.getValue();
  }
}
