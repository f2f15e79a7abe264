/*
 * Content kinds for the sensitive-word check; nicknames are the only one.
 */
package com.zeus.core.api.base;

/**
 * Kind of user text sent to the sensitive-word check.
 */
public enum ContentType {
    NICKNAME
}
