/*
 * Contract of the pluggable HTTP service: GET, POST with a string body, and image loading. Each
 * reports its result asynchronously, and headers are passed as a name-to-value map.
 */
package com.zeus.core.impl.base.net;

import com.zeus.core.impl.base.IService;

import java.util.Map;

/**
 * The HTTP engine, registered under "net_request_service". Only HTTP 200 is a success; a failure
 * carries the HTTP status code, or a negative code for transport errors.
 */
public interface INetRequestService extends IService {

    void getRequest(String url, Map<String, Object> headers, RequestCallback callback);

    void postRequest(String url, String body, Map<String, Object> headers, RequestCallback callback);

    void loadImage(String url, LoadImageListener listener);
}
