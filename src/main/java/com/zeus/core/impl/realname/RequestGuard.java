/*
 * Tracks which appKey:userId request is current and whether its result was taken; setPending
 * switches keys, while markUsed and tryConsume close the current one.
 */
package com.zeus.core.impl.realname;

/**
 * Holds one pending appKey:userId key. Each key's result is consumed at most once.
 */
final class RequestGuard {
    private String key;
    private boolean replaced;
    private boolean used;

    synchronized void setPending(String appKey, long userId) {
        if (appKey == null || appKey.isEmpty() || userId <= 0L) return;
        String nextKey = appKey + ':' + userId;
        if (!nextKey.equals(key)) {
            // Once any key has been replaced, failed results also become consumable for later
            // keys.
            replaced = key != null;
            key = nextKey;
            used = false;
        }
    }

    synchronized void markUsed(String appKey, long userId) {
        if ((appKey + ':' + userId).equals(key)) used = true;
    }

    synchronized boolean tryConsume(String appKey, long userId, boolean success) {
        if (!(appKey + ':' + userId).equals(key) || used) return false;
        if (!replaced && !success) return false;
        used = true;
        return true;
    }
}
