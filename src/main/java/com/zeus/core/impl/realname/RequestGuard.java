package com.zeus.core.impl.realname;

/**
 * Holds one pending requestId:sessionId key. Each key's result is consumed at most once.
 */
final class RequestGuard {
    private String key;
    private boolean replaced;
    private boolean used;

    synchronized void setPending(String requestId, long sessionId) {
        if (requestId == null || requestId.isEmpty() || sessionId <= 0L) return;
        String nextKey = requestId + ':' + sessionId;
        if (!nextKey.equals(key)) {
            replaced = key != null;
            key = nextKey;
            used = false;
        }
    }

    synchronized void markUsed(String requestId, long sessionId) {
        if ((requestId + ':' + sessionId).equals(key)) used = true;
    }

    /**
     * A failure is consumed only when this key replaced an earlier one.
     */
    synchronized boolean tryConsume(String requestId, long sessionId, boolean success) {
        if (!(requestId + ':' + sessionId).equals(key) || used) return false;
        if (!replaced && !success) return false;
        used = true;
        return true;
    }
}
