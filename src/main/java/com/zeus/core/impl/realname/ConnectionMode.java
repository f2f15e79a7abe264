/*
 * Public enum with exactly two connection modes, ONLINE and OFFLINE.
 */
package com.zeus.core.impl.realname;

public enum ConnectionMode {
    ONLINE,
    OFFLINE
}
