/*
 * Sends the SDK's GET and POST requests through HostFailover, using the INetRequestService found
 * by init, and loads images through the same service. A request fails fast with code -4 when there
 * is no network. Otherwise its header map is filled with two agent strings and, depending on the
 * URL, the saved token, and its callback is wrapped in a RetryCallback. On a 401 that wrapper
 * refreshes the session once and replays the same request with the new token. init must run first,
 * because the agent string and the network check read the appContext it stores.
 */
package com.zeus.core.impl.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.zeus.core.impl.config.AgreementUrlProvider;
import com.zeus.core.impl.service.ServiceRegistry;
import com.zeus.core.impl.report.ErrorLogger;
import com.zeus.core.impl.endpoint.HostConfigManager;
import com.zeus.core.impl.endpoint.HostFailover;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.IService;
import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.base.net.INetRequestService;
import com.zeus.core.impl.base.net.LoadImageListener;
import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.core.impl.base.net.RequestMethod;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.utils.AppUtils;
import com.zeus.core.impl.utils.NetworkUtils;
import com.zeus.core.impl.utils.UUIDUtils;
import com.zeus.log.api.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP 请求入口
 */
public abstract class HttpRequester {

    private static final String TAG = "HttpRequester";

    /**
     * Set by init. netService stays null unless the registry returns an INetRequestService, and
     * loadImage then fails with -1.
     */
    private static Context appContext;
    private static INetRequestService netService;
    /**
     * Agent strings built lazily by attachHeaders on the first request and then cached. Until that
     * happens, buildHeaders puts null values for them.
     */
    private static String selfAgent;
    private static String customUa;

    public static String toFullUrl(String path) {
        if (!TextUtils.isEmpty(path) && !path.startsWith("http")) {
            String host = AgreementUrlProvider.getApiHost();
            String base = TextUtils.isEmpty(host) ? "api.service.example" : host;
            path = "https://" + base + path;
        }
        return path;
    }

    private static String resolveConfigUrl(String key) {
        // A key with no configured path resolves to an empty string, not to a bare host.
        String path = AgreementUrlProvider.getUrlPath(key);
        if (!TextUtils.isEmpty(path)) {
            return toFullUrl(path);
        }
        return "";
    }

    /**
     * Reads the cached agent fields directly and never builds them. The token here comes from the
     * SDK's context rather than appContext.
     */
    public static Map buildHeaders() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("Self-Agent", selfAgent);
        map.put("Custom-UA", customUa);
        map.put("token", AuthManager.getSavedToken(ZeusSDK.getInstance().getContext()));
        return map;
    }

    /**
     * params is used as the header map. attachHeaders adds entries to it in place, so a map passed
     * in by the caller is modified.
     */
    public static void getWithParams(String url, Map params, RequestCallback requestCallback) {
        doGet(url, params, requestCallback);
    }

    public static void init(Context context) {
        // Keeps the application context, so the static field does not hold on to an activity.
        appContext = context.getApplicationContext();
        IService service = ServiceRegistry.getInstance().getService("net_request_service");
        LogUtils.d(TAG, "[http init] " + service);
        if (service instanceof INetRequestService) {
            netService = (INetRequestService) service;
        }
        HostConfigManager.getInstance().init(appContext);
    }

    public static void postWithParams(String url, String body, Map params, RequestCallback requestCallback) {
        doPost(url, body, params, requestCallback);
    }

    private static String stripQuery(String url) {
        // Applied to every URL that is logged or reported. Only login-checksum and refresh-token
        // URLs are cut at the first '?', e.g. ".../refresh?refreshToken=abc" becomes
        // ".../refresh". All other URLs are returned whole.
        if (!TextUtils.isEmpty(url)
                && (url.contains("/login?checksum=") || url.contains("/refresh?refreshToken="))) {
            int idx = url.indexOf('?');
            if (idx >= 0) {
                return url.substring(0, idx);
            }
        }
        return url;
    }

    /**
     * 根据配置键解析完整 URL
     */
    public static String resolveUrl(String key) {
        // An empty or null key yields an empty string without asking the provider.
        if (!TextUtils.isEmpty(key)) {
            return resolveConfigUrl(key);
        }
        return "";
    }

    private static String buildSelfAgent() {
        // Builds slash-separated fields: the platform name with the OS release appended directly,
        // an SDK tag, the manufacturer and the model.
        StringBuilder builder = new StringBuilder();
        builder.append("Android");
        builder.append(Build.VERSION.RELEASE);
        builder.append("/AresSDK");
        builder.append("/");
        builder.append(Build.MANUFACTURER);
        builder.append("/");
        builder.append(Build.MODEL);
        LogUtils.d(TAG, "[Self-Agent] " + builder.toString());
        return builder.toString();
    }

    private static String buildCustomUa() {
        // Builds slash-separated fields in a fixed order. It reads appContext, so init must have
        // run. The SDK version has every "v" removed, e.g. "v3.1.0" becomes "3.1.0".
        StringBuilder builder = new StringBuilder();
        builder.append("AresSDK");
        builder.append("/");
        builder.append(AgreementUrlProvider.getAppId());
        builder.append("/");
        builder.append(appContext.getPackageName());
        builder.append("/");
        builder.append(UUIDUtils.getUUID(appContext));
        builder.append("/");
        builder.append(ZeusSDK.getInstance().getSdkVersionName().replace("v", ""));
        builder.append("/");
        builder.append(AgreementUrlProvider.getUaTag());
        builder.append("/");
        builder.append(ZeusSDK.getInstance().getChannelId());
        builder.append("/");
        builder.append(AppUtils.handleVersionName(AppUtils.getAppVersionName(appContext)));
        builder.append("/");
        builder.append(AgreementUrlProvider.getUaSuffix());
        LogUtils.d(TAG, "[Custom-UA] " + builder.toString());
        return builder.toString();
    }

    public static void get(String url, RequestCallback requestCallback) {
        getWithParams(url, null, requestCallback);
    }

    public static void post(String url, String body, RequestCallback requestCallback) {
        postWithParams(url, body, null, requestCallback);
    }

    private static void doGet(String url, Map params, RequestCallback requestCallback) {
        // The check comes before any header work. On failure the callback is called synchronously
        // on the caller's thread with -4, and nothing is sent.
        if (!NetworkUtils.isNetworkConnected(appContext)) {
            LogUtils.e(TAG, "[send request error] url=" + stripQuery(url) + ",msg=network is not connect");
            if (requestCallback != null) {
                requestCallback.onFailed(-4, "[request failed] network is not connect.");
            }
            return;
        }
        // The same map goes to the request and to RetryCallback, so a token refreshed after a 401
        // is written into what the replay sends. A GET passes a null body.
        Map headers = attachHeaders(url, params);
        HostFailover.getInstance().request(netService, RequestMethod.GET, url, null, headers,
                new RetryCallback(RequestMethod.GET, url, headers, requestCallback));
    }

    private static void doPost(String url, String body, Map params, RequestCallback requestCallback) {
        // Same fast failure as doGet.
        if (!NetworkUtils.isNetworkConnected(appContext)) {
            LogUtils.e(TAG, "[send request error] url=" + stripQuery(url) + ",msg=network is not connect");
            if (requestCallback != null) {
                requestCallback.onFailed(-4, "[request failed] network is not connect.");
            }
            return;
        }
        Map headers = attachHeaders(url, params);
        HostFailover.getInstance().request(netService, RequestMethod.POST, url, body, headers,
                new RetryCallback(RequestMethod.POST, url, body, headers, requestCallback));
    }

    private static Map attachHeaders(String url, Map params) {
        // A null map is replaced by a new one, so the result is never null.
        if (params == null) {
            params = new HashMap();
        }
        // An empty value is rebuilt as well, not only a null one.
        if (TextUtils.isEmpty(selfAgent)) {
            selfAgent = buildSelfAgent();
        }
        if (TextUtils.isEmpty(customUa)) {
            customUa = buildCustomUa();
        }
        params.put("Self-Agent", selfAgent);
        params.put("Custom-UA", customUa);
        // Token rules: a login URL gets no token, and a phone-change or account-destroy URL keeps
        // a token the caller already put in the map. Every other non-null URL has any token
        // overwritten with the saved one. For example, a destroy call carrying token "A" keeps "A"
        // even when the saved token is "B", and without a token it gets "B".
        boolean isLogin = url != null && url.contains("/yunsdk/client/user/login");
        boolean isPhone = url != null && isTokenPinnedUrl(url) && params.containsKey("token");
        if (url != null && !isLogin && !isPhone) {
            params.put("token", AuthManager.getSavedToken(appContext));
        }
        return params;
    }

    /**
     * Phone-change and account-destroy requests, whose caller may pin the token of the account
     * they were begun for.
     */
    private static boolean isTokenPinnedUrl(String url) {
        return url.contains("/phone/change/") || url.contains("/account/destroy/");
    }

    public static void loadImage(String url, final Callback callback) {
        // The service check and the call both run through runOnMainThread, and each result is
        // dispatched through it again before reaching the callback.
        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                if (netService != null) {
                    netService.loadImage(url, new LoadImageListener() {
                        public void onFailed(int code, String err) {
                            ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                                public void run() {
                                    if (callback != null) {
                                        callback.onFailed(code, err);
                                    }
                                }
                            });
                        }

                        public void onSuccess(final Bitmap bitmap) {
                            ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                                public void run() {
                                    if (callback != null) {
                                        callback.onSuccess(bitmap);
                                    }
                                }
                            });
                        }
                    });
                    return;
                }
                if (callback != null) {
                    callback.onFailed(-1, "not found net service");
                }
                LogUtils.e(TAG, "[send request error] not found net service!");
            }
        });
    }

    /**
     * Wraps the caller's callback and keeps what is needed to replay the request. retried allows
     * one replay at most, because the replay reuses this same instance as its callback.
     */
    private static class RetryCallback implements RequestCallback {
        private RequestCallback callback;
        private RequestMethod method;
        private String body;
        private String url;
        private Map params;
        private boolean retried;

        @Override
        public void onFailed(final int code, final String msg) {
            // Every failure is reported, including a 401 that is then retried. stripQuery keeps
            // checksum and refresh-token query values out of the report.
            ErrorLogger.report("code=[" + code + "],msg=[" + msg + "],url=[" + stripQuery(url) + "]");
            // Refresh and replay happen only for a first 401 on a non-empty URL with a service and
            // a header map. A second 401 from the replay has retried set and goes straight to the
            // caller.
            if (code == 401 && !TextUtils.isEmpty(url) && netService != null && params != null && !retried) {
                // A 401 from the refresh call itself is passed on without refreshing, so a failing
                // refresh does not trigger another refresh.
                if (!url.contains("/refresh?refreshToken=")) {
                    AuthManager.refreshSession(new RequestCallback() {
                        @Override
                        public void onSuccess(String token) {
                            // These are checked again once the refresh succeeds. retried is set
                            // before the replay, so a failure of the replay is not retried.
                            if (!TextUtils.isEmpty(url) && netService != null && params != null) {
                                retried = true;
                                // Overwrites the stale token in the shared header map, but for a
                                // phone-change or account-destroy request, whose token its caller pinned.
                                if (!isTokenPinnedUrl(url)) {
                                    params.put("token", token);
                                }
                                HostFailover.getInstance().request(netService, method, url, body, params, RetryCallback.this);
                            } else if (callback != null) {
                                callback.onFailed(code, msg);
                            }
                        }

                        @Override
                        public void onFailed(int refreshCode, String refreshMsg) {
                            // the original request's error is reported, not the refresh error
                            if (callback != null) {
                                callback.onFailed(code, msg);
                            }
                        }
                    });
                    return;
                }
                // With no caller callback, the failure ends here after being reported.
                if (callback != null) {
                    callback.onFailed(code, msg);
                    return;
                }
            } else if (callback != null) {
                callback.onFailed(code, msg);
                return;
            }
        }

        @Override
        public void onSuccess(String response) {
            if (callback != null) {
                // A response, including one from a replay, is passed through unchanged.
                callback.onSuccess(response);
            }
        }

        /**
         * GET form, which sets no body.
         */
        public RetryCallback(RequestMethod method, String url, Map params, RequestCallback requestCallback) {
            this(method, url, null, params, requestCallback);
        }

        public RetryCallback(RequestMethod method, String url, String body, Map params, RequestCallback requestCallback) {
            this.method = method;
            this.url = url;
            this.body = body;
            this.params = params;
            this.callback = requestCallback;
        }
    }
}
