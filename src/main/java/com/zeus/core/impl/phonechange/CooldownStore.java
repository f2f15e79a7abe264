/*
 * Keeps a per-key cooldown expiry, in epoch milliseconds, in a string key-value store. It refuses
 * to start a new cooldown while one is still running. Both methods are synchronized on the
 * instance, so a start cannot interleave with another start or read through the same object. Every
 * outcome is returned as an OperationResult rather than thrown.
 */
package com.zeus.core.impl.phonechange;

final class CooldownStore {
    private final PhoneChangeStore.KeyValueStore store;

    CooldownStore(PhoneChangeStore.KeyValueStore store) {
        this.store = store;
    }

    synchronized OperationResult readCooldown(String key) {
        try {
            String value = store.get(key);
            // A missing or empty value reads as 0, meaning no cooldown. A non-numeric value makes
            // parseLong throw, and that is reported as a read failure.
            return OperationResult.success(value == null || value.isEmpty() ? 0L : Long.parseLong(value));
        } catch (RuntimeException e) {
            return OperationResult.failureKeyWithError("zeus_phone_change_cooldown_read_failed", e);
        }
    }

    synchronized OperationResult startCooldown(String key, long now) {
        OperationResult readResult = readCooldown(key);
        if (!readResult.isSuccess()) {
            return readResult;
        }
        long current = ((Long) readResult.getValue()).longValue();
        // Example: a stored expiry of now + 30000 gives 30 remaining seconds, so the start is
        // refused.
        if (ChangeValidator.remainingSeconds(current, now) > 0) {
            return OperationResult.failureKey("zeus_phone_change_cooldown_required");
        }
        // Each cooldown lasts 60 seconds from the supplied time.
        long expiresAt = now + 60_000L;
        try {
            store.put(key, String.valueOf(expiresAt));
            // put returns nothing, so the value is read back to confirm the write. A failed read
            // or a different number is reported as an incomplete save.
            OperationResult confirmResult = readCooldown(key);
            if (!confirmResult.isSuccess()
                    || ((Long) confirmResult.getValue()).longValue() != expiresAt) {
                return OperationResult.failureKey("zeus_phone_change_cooldown_save_incomplete");
            }
            return OperationResult.success(Long.valueOf(expiresAt));
        } catch (RuntimeException e) {
            return OperationResult.failureKeyWithError("zeus_phone_change_cooldown_save_failed", e);
        }
    }
}
