/*
 * Keeps one pending phone-change record per app key as JSON in a key-value store, guarded by two
 * in-memory maps. The window-token map records which token currently owns the window for a key.
 * The PendingState map pins the stored payload that a verification started from. Methods that take
 * a token reject any token other than the latest one from openWindow, while a null token skips
 * that check. Writes are confirmed by reading back, and errors from the store or listeners go to
 * the exception listener instead of escaping.
 */
package com.zeus.core.impl.phonechange;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

final class PhoneChangeStore {

    /**
     * Called after every persist attempt with the state and whether the read-back matched,
     * including failed saves.
     */
    interface ChangeListener {
        void onPendingChanged(String appKey, JSONObject state, boolean saved);
    }

    /**
     * put and remove report nothing, so callers read the key again to confirm the change.
     */
    interface KeyValueStore {
        String get(String key);

        void put(String key, String value);

        void remove(String key);
    }

    /**
     * Ownership compares the exact instance, so a second token for the same key never passes for
     * the first.
     */
    static final class WindowToken {
        private final String key;

        private WindowToken(String key) {
            this.key = key;
        }
    }

    /**
     * payload is the raw stored string when the change started, or null if nothing was stored.
     * saveVerified compares it against the store to detect other writes.
     */
    static final class PendingState {
        private final String key;
        private final String payload;

        private PendingState(String key, String payload) {
            this.key = key;
            this.payload = payload;
        }
    }

    private final KeyValueStore store;
    private final CallbackGuard.ExceptionListener exceptionListener;
    private final ChangeListener changeListener;
    /**
     * App key to the single PendingState allowed to save. A newer start replaces the older one and
     * makes it stale.
     */
    private final Map pendingStates = new HashMap();
    /**
     * App key to its latest window token. Opening a window again replaces the previous token.
     */
    private final Map windowTokens = new HashMap();

    PhoneChangeStore(
            KeyValueStore store,
            CallbackGuard.ExceptionListener exceptionListener,
            ChangeListener changeListener) {
        this.store = store;
        this.exceptionListener = exceptionListener;
        this.changeListener = changeListener;
    }

    /**
     * Discards any stored pending change first, but keeps one whose commit was already sent; if it
     * cannot be removed, no window is opened. The new token replaces any earlier one for the key.
     */
    synchronized OperationResult openWindow(String appKey) {
        OperationResult pending = readPending(appKey);
        // A failed read counts as not sent, so a discard is still attempted.
        boolean commitSent = pending.isSuccess() && pending.getValue() != null
                && ((JSONObject) pending.getValue()).getBooleanValue("commitSent");
        if (!commitSent && !discardPending(appKey)) {
            return OperationResult.failureKey("zeus_phone_change_cancel_later");
        }
        pendingStates.remove(appKey);
        WindowToken token = new WindowToken(appKey);
        windowTokens.put(appKey, token);
        return OperationResult.success(token);
    }

    synchronized boolean isWindowOwner(String appKey, WindowToken token) {
        return token != null && token.key.equals(appKey) && windowTokens.get(appKey) == token;
    }

    /**
     * Success with a null value means no record. A non-empty payload that parses to null is
     * reported as unavailable, and one that makes the parser throw is reported as a read failure.
     */
    synchronized OperationResult readPending(String appKey) {
        try {
            String payload = store.get(appKey);
            JSONObject pending = parseJsonOrNull(payload);
            if (!isBlank(payload) && pending == null) {
                return OperationResult.failureKey("zeus_phone_change_pending_unavailable");
            }
            return OperationResult.success(pending);
        } catch (RuntimeException e) {
            return OperationResult.failureKeyWithError("zeus_phone_change_pending_read_failed", e);
        }
    }

    private static JSONObject parseJsonOrNull(String payload) {
        if (isBlank(payload)) {
            return null;
        }
        return JSON.parseObject(payload);
    }

    /**
     * A non-null token must own the window, while a null token skips the check but drops any open
     * window for the key. The method refuses while a commit is already marked sent. The new
     * snapshot replaces any earlier one, which can then no longer save.
     */
    synchronized OperationResult startChange(String appKey, WindowToken token) {
        if (token != null && !isWindowOwner(appKey, token)) {
            return OperationResult.failureKey("zeus_phone_change_new_window_required");
        }
        try {
            String payload = store.get(appKey);
            JSONObject pending = parseJsonOrNull(payload);
            if (!isBlank(payload) && pending == null) {
                return OperationResult.failureKey("zeus_phone_change_pending_unavailable");
            }
            if (pending != null && pending.getBooleanValue("commitSent")) {
                return OperationResult.failureKey("zeus_phone_change_commit_pending");
            }
            if (token == null) {
                windowTokens.remove(appKey);
            }
            PendingState state = new PendingState(appKey, payload);
            pendingStates.put(appKey, state);
            return OperationResult.success(state);
        } catch (RuntimeException e) {
            return OperationResult.failureKeyWithError("zeus_phone_change_pending_read_failed", e);
        }
    }

    synchronized OperationResult resumeChange(String appKey, WindowToken token) {
        if (token != null && !isWindowOwner(appKey, token)) {
            return OperationResult.failureKey("zeus_phone_change_new_window_required");
        }
        return readPending(appKey);
    }

    /**
     * Only the latest snapshot may save, and only if the stored payload is unchanged and the new
     * state has a requestId. The finally block releases the snapshot in every case, so each
     * PendingState gets one save attempt. Example: the store was empty at start and another writer
     * stored a record since, so current is non-null and this returns false.
     */
    synchronized boolean saveVerified(PendingState expected, JSONObject state) {
        if (expected == null || pendingStates.get(expected.key) != expected) {
            return false;
        }
        try {
            String current = store.get(expected.key);
            boolean unchanged = expected.payload == null ? current == null : expected.payload.equals(current);
            if (!unchanged || state == null || isBlank(state.getString("requestId"))) {
                return false;
            }
            return persist(expected.key, state);
        } catch (RuntimeException e) {
            reportError(e);
            return false;
        } finally {
            pendingStates.remove(expected.key);
        }
    }

    /**
     * Removes the snapshot only while it is still current, so releasing a stale one leaves a newer
     * one in place.
     */
    synchronized void releasePending(PendingState expected) {
        if (expected != null && pendingStates.get(expected.key) == expected) {
            pendingStates.remove(expected.key);
        }
    }

    /**
     * Read failures are passed to the exception listener and count as not current. A blank
     * requestId never matches.
     */
    synchronized boolean isRequestCurrent(String appKey, String requestId) {
        OperationResult pending = readPending(appKey);
        if (!pending.isSuccess()) {
            reportError(pending.getError());
            return false;
        }
        JSONObject state = (JSONObject) pending.getValue();
        return !isBlank(requestId) && state != null
                && requestId.equals(state.getString("requestId"));
    }

    /**
     * Requires a stored record with a requestId and marks it commitSent. After that, openWindow
     * and cancel keep the record and startChange refuses. Dropping the snapshot first stops any
     * verification still in flight from saving over it.
     */
    synchronized OperationResult commitChange(String appKey) {
        OperationResult pending = readPending(appKey);
        if (!pending.isSuccess()) {
            return pending;
        }
        try {
            JSONObject state = (JSONObject) pending.getValue();
            if (state == null || isBlank(state.getString("requestId"))) {
                return OperationResult.failureKey("zeus_phone_change_verify_again");
            }
            pendingStates.remove(appKey);
            state.put("commitSent", Boolean.TRUE);
            if (!persist(appKey, state)) {
                return OperationResult.failureKey("zeus_phone_change_pending_save_failed");
            }
            return OperationResult.success(state);
        } catch (RuntimeException e) {
            return OperationResult.failureKeyWithError("zeus_phone_change_pending_save_failed", e);
        }
    }

    synchronized OperationResult commitWindow(String appKey, WindowToken token) {
        if (token != null && !isWindowOwner(appKey, token)) {
            return OperationResult.failureKey("zeus_phone_change_new_window_required");
        }
        return commitChange(appKey);
    }

    /**
     * A null or stale token gets success(FALSE) with nothing changed. Otherwise the token and
     * snapshot are dropped before cancelling, so the window closes even if the cancel fails.
     */
    synchronized OperationResult cancelWindow(WindowToken token) {
        if (token == null || !isWindowOwner(token.key, token)) {
            return OperationResult.success(Boolean.FALSE);
        }
        windowTokens.remove(token.key);
        pendingStates.remove(token.key);
        return cancelPendingChange(token.key);
    }

    private OperationResult cancelPendingChange(String appKey) {
        OperationResult pending = readPending(appKey);
        if (!pending.isSuccess()) {
            // Rewraps the failure with its already-resolved message text and keeps the original
            // exception.
            return OperationResult.failureWithError(pending.getMessage(), pending.getError());
        }
        if (pending.getValue() != null
                && ((JSONObject) pending.getValue()).getBooleanValue("commitSent")) {
            // FALSE means the commit was already sent, so the record is kept.
            return OperationResult.success(Boolean.FALSE);
        }
        if (!discardPending(appKey)) {
            return OperationResult.failureKey("zeus_phone_change_cancel_retry");
        }
        // TRUE also covers the case where no record existed, because discarding an absent key
        // succeeds.
        return OperationResult.success(Boolean.TRUE);
    }

    synchronized boolean finishChange(String appKey, String requestId) {
        // Removes the record only while requestId still matches it, so finishing an older request
        // leaves a newer record untouched.
        return isRequestCurrent(appKey, requestId) && discardPending(appKey);
    }

    synchronized boolean discardPending(String appKey) {
        pendingStates.remove(appKey);
        try {
            store.remove(appKey);
            // Success is judged by reading back. It is true whenever nothing remains, including
            // when nothing was stored.
            return isBlank(store.get(appKey));
        } catch (RuntimeException e) {
            reportError(e);
            return false;
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * The saved flag comes from the read-back. An exception from store.put propagates to the
     * caller, while a listener exception is only reported.
     */
    private boolean persist(String appKey, JSONObject state) {
        String payload = state.toJSONString();
        store.put(appKey, payload);
        boolean saved = payload.equals(store.get(appKey));
        try {
            if (changeListener != null) {
                changeListener.onPendingChanged(appKey, state, saved);
            }
        } catch (RuntimeException e) {
            reportError(e);
        }
        return saved;
    }

    /**
     * Errors thrown by the exception listener itself are swallowed, so reporting never throws.
     */
    private void reportError(RuntimeException error) {
        try {
            if (exceptionListener != null) {
                exceptionListener.handle(error);
            }
        } catch (RuntimeException ignored) {
        }
    }

}
