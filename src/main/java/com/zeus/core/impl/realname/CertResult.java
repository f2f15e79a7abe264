/*
 * Immutable outcome of a certification step: a success flag plus an optional value, built only
 * through the two factories; a failure always carries a null value.
 */
package com.zeus.core.impl.realname;

final class CertResult {

    private final boolean successful;

    private final Object value;

    private CertResult(boolean successful, Object value) {
        this.successful = successful;
        this.value = value;
    }

    static CertResult failure() {
        return new CertResult(false, null);
    }

    Object getValue() {
        return this.value;
    }

    boolean isSuccess() {
        return this.successful;
    }

    static CertResult success(Object value) {
        return new CertResult(true, value);
    }
}
