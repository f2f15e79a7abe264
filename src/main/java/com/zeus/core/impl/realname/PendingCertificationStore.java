/*
 * Keeps real-name certification requests in a key-value storage, one JSON record per key under a
 * prefixed storage key. Each record holds at most one "pending" entry plus entries named "user:"
 * followed by a user id. createPending writes the pending entry, bindUserId moves it to the user's
 * entry, saveProfile attaches a verified profile by request id, and getPending, getUserRecord and
 * removePending read or delete entries. Each instance stamps its pending entries with a random
 * session token and keeps two in-memory maps keyed by request id, so entries written by another
 * instance are ignored or dropped. All non-private operations are synchronized on the instance.
 */
package com.zeus.core.impl.realname;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

final class PendingCertificationStore {
    private final RealNameStore.Storage storage;
    /**
     * Generated once per instance; a pending entry counts as current only when its "session" field
     * equals this value.
     */
    private final String sessionToken = UUID.randomUUID().toString();
    /**
     * Request id to the key its pending entry was created under. createPending fills it only after
     * a successful save, and saveProfile or removePending clears it; it decides which requests may
     * receive a profile.
     */
    private final Map pendingKeyByRequest = new HashMap();
    /**
     * Request id to the first user id bound to it, so a bindUserId retried after a failed save
     * keeps that first user.
     */
    private final Map userIdByRequest = new HashMap();

    PendingCertificationStore(RealNameStore.Storage storage) {
        this.storage = storage;
    }

    private String pendingKey(String key) {
        return "real_name_pending:" + key;
    }

    /**
     * Returns null only for a null or blank key; a key with nothing stored yields an empty record
     * that callers treat as fresh. Malformed stored JSON throws, and each caller turns that into a
     * failure.
     */
    private JSONObject loadRecord(String key) {
        if (!isValidKey(key)) return null;
        String payload = storage.get(pendingKey(key));
        return payload != null && !payload.isEmpty() ? JSON.parseObject(payload) : new JSONObject();
    }

    private boolean isValidKey(String key) {
        return key != null && !key.trim().isEmpty();
    }

    /**
     * Success with null means there is no pending entry, or one stamped by another session;
     * failure means an invalid key or a read error.
     */
    synchronized CertResult getPending(String key) {
        try {
            JSONObject record = loadRecord(key);
            if (record == null) return CertResult.failure();
            JSONObject pending = record.getJSONObject("pending");
            return CertResult.success(pending != null
                    && sessionToken.equals(pending.getString("session"))
                    ? new CertificationRecord(pending) : null);
        } catch (RuntimeException e) {
            return CertResult.failure();
        }
    }

    /**
     * Reads the value back after writing and reports true only when storage returns exactly the
     * payload written.
     */
    private boolean saveRecord(String key, JSONObject record) {
        String payload = record.toJSONString();
        storage.put(pendingKey(key), payload);
        return payload.equals(storage.get(pendingKey(key)));
    }

    synchronized boolean bindUserId(String key, long userId) {
        try {
            JSONObject record = loadRecord(key);
            // A non-positive user id is rejected; with no pending entry there is nothing to bind,
            // so the call reports success.
            if (record == null || userId <= 0L) return false;
            JSONObject pending = record.getJSONObject("pending");
            if (pending == null) return true;
            // A pending entry from another session is discarded rather than bound.
            if (!sessionToken.equals(pending.getString("session"))) {
                record.remove("pending");
                return saveRecord(key, record);
            }
            String requestId = pending.getString("requestId");
            Long boundUser = (Long) userIdByRequest.get(requestId);
            if (boundUser == null) {
                boundUser = userId;
                userIdByRequest.put(requestId, boundUser);
            }
            // The entry is copied under "user:<id>" and the pending slot is removed; for example,
            // user 42 gets the entry at "user:42".
            pending.put("userId", boundUser);
            record.put("user:" + boundUser, pending);
            record.remove("pending");
            return saveRecord(key, record);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Replaces any existing pending entry for the key; userId starts at 0 until bindUserId sets
     * it.
     */
    synchronized CertResult createPending(String key, String name, String idCard) {
        try {
            JSONObject record = loadRecord(key);
            if (record == null) return CertResult.failure();
            JSONObject pending = new JSONObject();
            pending.put("requestId", UUID.randomUUID().toString());
            pending.put("name", name);
            pending.put("idNum", idCard);
            pending.put("userId", 0L);
            pending.put("session", sessionToken);
            record.put("pending", pending);
            if (!saveRecord(key, record)) return CertResult.failure();
            // Registered only after the save succeeded, so a failed write leaves no request that
            // saveProfile would accept.
            pendingKeyByRequest.put(pending.getString("requestId"), key);
            return CertResult.success(new CertificationRecord(pending));
        } catch (RuntimeException e) {
            return CertResult.failure();
        }
    }

    synchronized CertResult getUserRecord(String key, long userId) {
        try {
            JSONObject record = loadRecord(key);
            if (record == null || userId <= 0L) return CertResult.failure();
            JSONObject value = record.getJSONObject("user:" + userId);
            // A user entry without a profile is reported as absent unless this instance created
            // its request under the same key; an entry with a profile is returned as stored.
            if (value != null && value.getString("profile") == null
                    && !key.equals(pendingKeyByRequest.get(value.getString("requestId")))) {
                return CertResult.success(null);
            }
            return CertResult.success(value != null ? new CertificationRecord(value) : null);
        } catch (RuntimeException e) {
            return CertResult.failure();
        }
    }

    synchronized CertResult saveProfile(String key, String requestId, String profile) {
        if (!isValidKey(key)) return CertResult.failure();
        // Requests not created by this instance for this key get success with null and leave the
        // map untouched, since the finally block is not reached yet.
        if (!key.equals(pendingKeyByRequest.get(requestId))) return CertResult.success(null);
        try {
            VerificationResult result = VerificationResult.parse(profile);
            // The profile must parse as a verified result; an unverified or malformed one fails.
            if (result == null || !result.verified) return CertResult.failure();
            JSONObject record = loadRecord(key);
            if (record == null) return CertResult.failure();
            // Scans every entry, pending or per-user, for the request id, so the profile can land
            // before or after bindUserId.
            Iterator keys = record.keySet().iterator();
            while (keys.hasNext()) {
                JSONObject entry = record.getJSONObject((String) keys.next());
                if (entry != null && requestId.equals(entry.getString("requestId"))) {
                    entry.put("profile", profile);
                    return saveRecord(key, record) ? CertResult.success(new CertificationRecord(entry)) : CertResult.failure();
                }
            }
            return CertResult.success(null);
        } catch (RuntimeException e) {
            return CertResult.failure();
        } finally {
            // Runs for every outcome past the gate, so each request id can receive a profile at
            // most once, even after a failure.
            pendingKeyByRequest.remove(requestId);
        }
    }

    synchronized boolean removePending(String pendingKey, String requestId) {
        if (!isValidKey(pendingKey) || requestId == null) return false;
        try {
            JSONObject record = loadRecord(pendingKey);
            if (record == null) return false;
            String key = null;
            Iterator keys = record.keySet().iterator();
            while (keys.hasNext()) {
                String candidate = (String) keys.next();
                JSONObject pending = record.getJSONObject(candidate);
                if (pending != null && requestId.equals(pending.getString("requestId"))) {
                    key = candidate;
                    break;
                }
            }
            // No entry with this request id counts as already removed.
            if (key == null) return true;
            record.remove(key);
            // The bound user for the request is forgotten only once the removal is stored.
            if (saveRecord(pendingKey, record)) userIdByRequest.remove(requestId);
            else return false;
            return true;
        } catch (RuntimeException e) {
            return false;
        } finally {
            // Clears the request mapping only when it belongs to this key, leaving a mapping
            // registered under another key intact.
            if (pendingKey.equals(pendingKeyByRequest.get(requestId))) pendingKeyByRequest.remove(requestId);
        }
    }

    /**
     * Immutable snapshot of one stored entry; a missing userId reads as 0 and a missing profile as
     * null.
     */
    static final class CertificationRecord {
        final String requestId;
        final String name;
        final String idNum;
        final String profile;
        final long userId;

        CertificationRecord(JSONObject value) {
            requestId = value.getString("requestId");
            name = value.getString("name");
            idNum = value.getString("idNum");
            profile = value.getString("profile");
            userId = value.getLongValue("userId");
        }
    }
}
