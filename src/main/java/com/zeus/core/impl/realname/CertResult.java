package com.zeus.core.impl.realname;

/**
 * Outcome of a certification call. Failure always carries null, while success may carry any value.
 */
final class CertResult {

    private final boolean successful;

    private final Object value;

    private CertResult(boolean z, Object obj) {
        this.successful = z;
        this.value = obj;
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

    static CertResult success(Object obj) {
        return new CertResult(true, obj);
    }
}
