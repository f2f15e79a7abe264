/*
 * Callback for requests issued through INetRequestService.getRequest and postRequest.
 */
package com.zeus.core.impl.base.net;

/**
 * Raw HTTP result: the reply body on success, the HTTP status (or a negative transport code) on
 * failure. May be called on any thread.
 */
public interface RequestCallback {

    void onSuccess(String data);

    void onFailed(int code, String msg);
}
