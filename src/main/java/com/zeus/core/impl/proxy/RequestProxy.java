/*
 * Sends plain GET requests through the net service registered as net_request_service, and resolves
 * endpoint keys to URLs through AgreementUrlProvider.
 */
package com.zeus.core.impl.proxy;

import android.net.Uri;

import com.zeus.core.impl.base.IService;
import com.zeus.core.impl.base.net.INetRequestService;
import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.core.impl.config.AgreementUrlProvider;
import com.zeus.core.impl.service.ServiceRegistry;

import java.util.Map;

/**
 * Plain requests of the SDK's components (switch config, A/B group) through the registered net
 * service, without the account headers and host failover of HttpRequester.
 */
public final class RequestProxy {

    private RequestProxy() {
    }

    /**
     * The absolute URL of an endpoint key, or "" when the key has none.
     */
    public static String getUrlByKey(String key) {
        return AgreementUrlProvider.getUrlPath(key);
    }

    /**
     * GET with params appended to the url as a URL-encoded query; the body goes to the callback
     * as it came. Fails with -1 when no net service is registered.
     */
    public static void sendGetRequest2(String url, Map<String, String> params, RequestCallback callback) {
        IService service = ServiceRegistry.getInstance().getService("net_request_service");
        // The instanceof check also fails for a null service, so a missing service and a service
        // of the wrong type both fail with -1.
        if (!(service instanceof INetRequestService)) {
            if (callback != null) {
                callback.onFailed(-1, "not found net service");
            }
            return;
        }
        // Uri.Builder encodes keys and values and keeps any query already in the url. For example,
        // url a?x=1 with y set to "b c" gives a?x=1&y=b%20c; params follow the map's iteration
        // order.
        if (params != null && !params.isEmpty()) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            url = builder.build().toString();
        }
        ((INetRequestService) service).getRequest(url, null, callback);
    }
}
