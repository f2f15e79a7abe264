/*
 * Categories of SDK log records; only the pay platform category exists.
 */
package com.zeus.core.impl.base;

public enum LogType {
    PAY_PLAT
}
