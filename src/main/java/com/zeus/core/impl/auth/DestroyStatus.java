/*
 * Deletion states that DestroyInfo stores by name.
 */
package com.zeus.core.impl.auth;

/**
 * 注销状态
 */
public enum DestroyStatus {
    NORMAL,
    PENDING,
    REVOKED,
    DESTROYED;

    /**
     * Matches names exactly and case-sensitively; an unknown or null name returns null instead of
     * throwing as valueOf would.
     */
    public static DestroyStatus fromName(String name) {
        DestroyStatus[] values = values();
        for (DestroyStatus value : values) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return null;
    }
}
