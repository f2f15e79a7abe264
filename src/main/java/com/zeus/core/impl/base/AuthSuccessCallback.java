/*
 * Single-method hook that a service implements to run code after authentication.
 */
package com.zeus.core.impl.base;

/**
 * Implemented by services that act once the user is authenticated.
 */
public interface AuthSuccessCallback {

    void onAuthSuccess();
}
