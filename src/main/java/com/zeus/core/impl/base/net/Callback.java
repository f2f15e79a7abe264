/*
 * Success carries the typed data; failure carries an integer code and a message.
 */
package com.zeus.core.impl.base.net;

/**
 * Result of an asynchronous SDK call.
 */
public interface Callback<T> {

    void onSuccess(T data);

    void onFailed(int code, String msg);
}
