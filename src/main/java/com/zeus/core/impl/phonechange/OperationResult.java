/*
 * Immutable outcome of a phone-change operation, built only through the static factories. A
 * success carries an untyped value that callers cast. A failure carries either a literal message
 * or a resource key, optionally with the RuntimeException behind it.
 */
package com.zeus.core.impl.phonechange;

import com.zeus.core.impl.utils.ResourceStringUtils;

public final class OperationResult {
    private final boolean success;
    private final Object value;
    private final String message;
    /**
     * When set, this takes precedence over message in getMessage.
     */
    private final String messageKey;
    private final RuntimeException error;

    /**
     * Leaves messageKey null, so results built this way return their literal message.
     */
    private OperationResult(boolean success, Object value, String message, RuntimeException error) {
        this(success, value, message, error, null);
    }

    private OperationResult(boolean success, Object value, String message,
                            RuntimeException error, String messageKey) {
        this.success = success;
        this.value = value;
        this.message = message;
        this.error = error;
        this.messageKey = messageKey;
    }

    public static OperationResult success(Object value) {
        return new OperationResult(true, value, null, null);
    }

    public static OperationResult failureMessage(String message) {
        return new OperationResult(false, null, message, null);
    }

    public static OperationResult failureKey(String messageKey) {
        return failureKeyWithError(messageKey, null);
    }

    public static OperationResult failureKeyWithError(String messageKey, RuntimeException error) {
        return new OperationResult(false, null, null, error, messageKey);
    }

    public static OperationResult failureWithError(String message, RuntimeException error) {
        return new OperationResult(false, null, message, error);
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getValue() {
        return value;
    }

    public String getMessage() {
        // Keys are resolved through ResourceStringUtils each time this is called, not at
        // construction. A success has neither field set, so it returns null.
        return messageKey == null ? message : ResourceStringUtils.get(messageKey);
    }

    public RuntimeException getError() {
        return error;
    }
}
