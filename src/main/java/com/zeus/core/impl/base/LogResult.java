/*
 * Outcome tag for SDK log records: unknown, success or error.
 */
package com.zeus.core.impl.base;

public enum LogResult {
    UNKNOWN, OK, ERROR
}
