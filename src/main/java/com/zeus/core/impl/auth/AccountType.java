/*
 * Maps the account kinds to the integer codes used in the server's account records. Each constant
 * keeps its code in value, and fromValue looks a code up.
 */
package com.zeus.core.impl.auth;

/**
 * Kind of the SDK account: guest (AUTO), channel account (THIRD) or phone account (PHONE).
 * Stored and sent by its name; the server's account records give it as an integer (see value).
 */
public enum AccountType {
    AUTO(1),
    THIRD(2),
    PHONE(3);

    private final int value;

    AccountType(int value) {
        this.value = value;
    }

    /**
     * The constant of the server's integer type, null for a missing or unknown one.
     */
    public static AccountType fromValue(Integer value) {
        if (value != null) {
            for (AccountType type : values()) {
                // Compares against each constant's code: a server value of 2 returns THIRD, while
                // 4 matches none and the method returns null.
                if (type.value == value) {
                    return type;
                }
            }
        }
        return null;
    }
}
