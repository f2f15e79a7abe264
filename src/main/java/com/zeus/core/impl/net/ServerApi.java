/*
 * Sends the SDK's requests to its backend server and turns each reply into exactly one onSuccess
 * or onFailed call on the caller's listener. Each public method resolves an endpoint from a string
 * key through HttpRequester, builds query parameters or a JSON body, sends the request, and parses
 * the reply. Replies come in two formats: one has an integer code (1 means success), msg and data;
 * the other has a boolean success, message and data. Login and refresh replies are first checked
 * for a destroyStatus object, which sends them down a separate path. Account-destroy and
 * phone-change requests all have one shape: a small payload encrypted by Signer into a checksum
 * query parameter, plus a token header. No state is kept between calls beyond the SDK, config and
 * auth singletons that each method reads.
 */
package com.zeus.core.impl.net;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zeus.core.api.base.ContentType;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.auth.AuthResult;
import com.zeus.core.impl.auth.AuthTokenInfo;
import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.base.net.CheckOrderCallback;
import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.core.impl.config.AgreementUrlProvider;
import com.zeus.core.impl.crypto.Signer;
import com.zeus.core.impl.debug.DebugMode;
import com.zeus.core.impl.faq.QuestionCategory;
import com.zeus.core.impl.faq.QuestionItem;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.login2.LoginResultCallback;
import com.zeus.core.impl.security.SignVerifier;
import com.zeus.core.impl.utils.AppUtils;
import com.zeus.core.impl.utils.Base64Utils;
import com.zeus.core.impl.utils.DateUtils;
import com.zeus.core.impl.utils.DeviceUtils;
import com.zeus.core.impl.utils.NetworkUtils;
import com.zeus.ads.api.utils.NumberUtils;
import com.zeus.core.impl.utils.ResourceStringUtils;
import com.zeus.log.api.LogUtils;
import com.zeus.pay.impl.ifc.entity.CheckOrderResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Declared abstract and holding only static members, so every call goes through the class name;
 * LOG_TAG labels every log line written here, which is how the output of all these endpoints can
 * be filtered together.
 */
public abstract class ServerApi {
    private static final String LOG_TAG = "ServerApi";

    /**
     * Fetches the cash-out history for the current app key and channel with a GET. A reply with
     * code 1 and a non-empty data string passes data on unparsed. Code 1 with empty data gives -2.
     * Any other code is forwarded with the server's own code and msg. A null reply or a parse
     * exception gives -3. A missing URL gives -1 and no request is sent.
     */
    public static void queryCashOutHistory(final RequestCallback listener) {
        String url = HttpRequester.resolveUrl("zeus_cash_out_history");

        if (!TextUtils.isEmpty(url)) {
            try {
                // Both values are URL-encoded as UTF-8, a charset every Java runtime must support,
                // so the catch below is not reached in practice; if it were, the request would go
                // out without the query string that the try was building.
                url = url + "?" + "appKey" + "=" + URLEncoder.encode(ZeusSDK.getInstance().getAppKey(), "UTF-8") + "&" + "channel" + "=" + URLEncoder.encode(ZeusSDK.getInstance().getChannelName(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Transport failures reported by HttpRequester reach this callback's onFailed and are
            // forwarded unchanged, so the listener can receive HttpRequester's own codes as well
            // as the ones chosen in onSuccess.
            HttpRequester.get(url, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.d(LOG_TAG, "[query cash out history response] " + response);

                    // Reply handling: parse the body with fastjson, read code and msg, then look
                    // at data only when code is 1; the fallbacks differ from method to method, so
                    // check each method's codes before treating them as shared.
                    try {
                        if (response != null) {
                            JSONObject jsonObject = JSON.parseObject(response);
                            int code = jsonObject.getIntValue("code");
                            String message = jsonObject.getString("msg");

                            if (code == 1) {
                                String data = jsonObject.getString("data");

                                if (!TextUtils.isEmpty(data)) {
                                    if (listener != null) {
                                        listener.onSuccess(data);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailed(-2, "data is null");
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(code, message);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed(-3, "response is null.");
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while reading the reply lands here and becomes -3 with the
                        // exception's message, including a body that is not JSON or a missing key
                        // that makes getIntValue fail.
                        LogUtils.e(LOG_TAG, "JSONException", e);

                        if (listener != null) {
                            listener.onFailed(-3, e.getMessage());
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailed(-1, "url is null.");
            }
        }
    }

    /**
     * Submits the SMS code for a pending account deletion. fastjson serialises the payload
     * (appKey, userId, requestId, code), Signer.encrypt encrypts it, and the result is sent
     * URL-encoded as the checksum query parameter of a POST with no body, with
     * destroyPhoneVerifyToken in the token header. The listener goes straight to
     * HttpRequester.postWithParams, so no reply parsing happens here. A missing URL or any
     * exception while building the request reports -1 with a localised message from
     * ResourceStringUtils.
     */
    public static void verifyAccountDestroySms(String appKey, long accountId, String requestId, String code, String destroyPhoneVerifyToken, RequestCallback listener) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("appKey", appKey);
            // userId is boxed into a Long so the payload holds a JSON number rather than a string;
            // every destroy request uses the same key and type, so an accountId of 123 is
            // serialised as "userId":123.
            payload.put("userId", Long.valueOf(accountId));
            payload.put("requestId", requestId);
            payload.put("code", code);
            String url = HttpRequester.resolveUrl("account_destroy_verify_sms");
            if (TextUtils.isEmpty(url)) {
                if (listener != null) {
                    listener.onFailed(-1, ResourceStringUtils.get("zeus_destroy_service_unavailable"));
                }
                return;
            }

            // Encryption runs only after the URL check has passed; an exception from
            // Signer.encrypt or from the UTF-8 encoding of the checksum is caught below and
            // reported with the network-failure message, not the service-unavailable one.
            String checksum = Signer.encrypt(payload.toJSONString());
            HashMap<String, String> headers = new HashMap<>();
            headers.put("token", destroyPhoneVerifyToken);
            HttpRequester.postWithParams(url + "?checksum=" + URLEncoder.encode(checksum, "UTF-8"), null, headers, listener);
        } catch (Exception e) {
            LogUtils.e(LOG_TAG, "[AccountDestroy verifySms request failed] error=" + Log.getStackTraceString(e));
            if (listener != null) {
                listener.onFailed(-1, ResourceStringUtils.get("zeus_destroy_network_failed"));
            }
        }
    }

    /**
     * Redeems a code and, on success, gives the listener the product value from the signed reply
     * data. With no network it fails at once with -4, before any URL is resolved. A successful
     * reply must carry data, timestamp and sign. data is parsed into a map, the reply's timestamp
     * is added to it, and the map's sign content is checked against sign using the configured sign
     * key. Only after the signature passes does a posted task compare the timestamp with the
     * current time. Every rejection reports 1102; transport failures pass their own code through.
     */
    public static void useCdKey(final String redeemCode, final String encryptedUserId, final RequestCallback listener) {
        if (!NetworkUtils.isNetworkAvailable(ZeusSDK.getInstance().getContext())) {
            LogUtils.e(LOG_TAG, "[use cd key failed] network unavailable");

            if (listener != null) {
                listener.onFailed(-4, "[use cd key failed] network unavailable");
            }
            return;
        }

        // A null or empty encrypted user id is sent as an empty extra value, so the query never
        // carries the literal text null for it.
        String encryptUid = encryptedUserId;
        if (TextUtils.isEmpty(encryptedUserId)) {
            encryptUid = "";
        }
        String requestUrl = HttpRequester.resolveUrl("use_redeem_code2");

        if (!TextUtils.isEmpty(requestUrl)) {
            // Only the redeem code is URL-encoded, and the one-argument URLEncoder.encode uses the
            // platform's default charset; extra and appKey are appended as they are.
            requestUrl = requestUrl + "?" + "code" + "=" + URLEncoder.encode(redeemCode) + "&" + "extra" + "=" + encryptUid;
            requestUrl = requestUrl + "&" + "appKey" + "=" + ZeusSDK.getInstance().getAppKey();
            HttpRequester.get(requestUrl, new RequestCallback() {
                @Override
                public void onSuccess(String body) {
                    if (body != null) {
                        try {
                            JSONObject jsonObj = JSON.parseObject(body);
                            LogUtils.i(LOG_TAG, "[use cd key result] " + jsonObj.toJSONString());
                            int code = jsonObj.getIntValue("code");
                            String msg = jsonObj.getString("msg");

                            String data = jsonObj.getString("data");

                            final String timestamp = jsonObj.getString("timestamp");

                            String sign = jsonObj.getString("sign");

                            if (code == 1) {
                                if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(timestamp)
                                        && !TextUtils.isEmpty(sign)) {
                                    // data must decode to a JSON object with at least one entry;
                                    // an empty object leaves params empty and falls through to the
                                    // parameter-parse message, and data that is not an object
                                    // throws into the catch.
                                    final HashMap<String, String> params = JSON.parseObject(data, HashMap.class);

                                    if (params != null && !params.isEmpty()) {
                                        // The top-level timestamp is written into the map before
                                        // the sign content is built, so the signature covers the
                                        // data fields plus the reply's timestamp; a timestamp key
                                        // already inside data is overwritten by the outer value.
                                        params.put("timestamp", timestamp);

                                        boolean status = SignVerifier.verify(SignVerifier.buildSignContent(params), sign, AgreementUrlProvider.getSignKey());

                                        if (status) {
                                            // The time check and the listener call run in a task
                                            // handed to ZeusSDK.post, not in the HTTP callback;
                                            // the return that follows stops the shared failure
                                            // call at the end of the try from also firing.
                                            ZeusSDK.getInstance().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    long timestampLong = NumberUtils.parseLong(timestamp);
                                                    long currentTimeStamp = DateUtils.getCurrentTimeMillis();

                                                    // The allowed skew is 1000 * 60 * 10 = 600,000 ms
                                                    // either way from the local clock. Example: a server
                                                    // timestamp of 1,000,000 against a local time of
                                                    // 1,500,000 differs by 500,000 and passes; a local
                                                    // time of 1,700,000 differs by 700,000 and fails
                                                    // with 1102 and the formatted local time.
                                                    if (Math.abs(currentTimeStamp - timestampLong) <= 1000 * 60 * 10) {
                                                        if (listener != null) {
                                                            // The success result is the map's product entry as
                                                            // it came from the verified data; it is null when
                                                            // the signed data had no product key, yet it still
                                                            // counts as success.
                                                            listener.onSuccess((String) params.get("product"));
                                                        }
                                                    } else {
                                                        if (listener != null) {
                                                            listener.onFailed(1102, "验证失败:" + DateUtils.getDateStringOfYearMonthDayHourMinuteMillis(currentTimeStamp));
                                                        }
                                                    }
                                                }
                                            });
                                            return;
                                        } else {
                                            // msg is replaced only when the signature or the map
                                            // check fails; when code is not 1, or data, timestamp
                                            // or sign is empty, the server's own msg reaches the
                                            // shared failure call below unchanged.
                                            msg = "验签失败";
                                        }
                                    } else {
                                        msg = "参数解析错误";
                                    }
                                }
                            }
                            // Single exit for every rejected reply (a code other than 1, a missing
                            // field, an empty map or a failed signature), all reported as 1102
                            // with whichever msg was left above.
                            if (listener != null) {
                                listener.onFailed(1102, msg);
                            }

                        } catch (Exception e) {
                            LogUtils.e(LOG_TAG, "[use cd key exception]" + e.getMessage());

                            if (listener != null) {
                                listener.onFailed(1102, "[use cd key exception]" + e.getMessage());
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailed(1102, "response is null.");
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        } else if (listener != null) {
            listener.onFailed(-1, "url is null.");
        }
    }

    /**
     * Fetches city-code data, but only when ZeusSDK reports isYunbu and AgreementUrlProvider is
     * not in restricted mode; otherwise it fails with -1 and a fixed message. Unlike most methods
     * here, a parse error, a code other than 1 and empty data all end in the same -1 with an empty
     * message. The catch is empty and control falls through to one failure call.
     */
    public static void loadCityCode(final RequestCallback listener) {
        if (ZeusSDK.getInstance().isYunbu() && !AgreementUrlProvider.isRestrictedMode()) {
            String url = HttpRequester.resolveUrl("zeus_get_city_code");
            if (!TextUtils.isEmpty(url)) {
                HttpRequester.get(url, new RequestCallback() {
                    public void onSuccess(String response) {
                        LogUtils.d(LOG_TAG, "[get city code response] " + response);
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject jsonObj = JSON.parseObject(response);
                                if (jsonObj.getIntValue("code") == 1) {
                                    String data = jsonObj.getString("data");
                                    // The early return needs a listener as well as data; with no
                                    // listener, control falls through to the failure call, whose
                                    // own null check then skips it, so nothing is reported either
                                    // way.
                                    if (!TextUtils.isEmpty(data) && listener != null) {
                                        listener.onSuccess(data);
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        if (listener != null) {
                            listener.onFailed(-1, "");
                        }
                    }

                    public void onFailed(int code, String message) {
                        LogUtils.e(LOG_TAG, "[get city code failed] code=" + code + ",msg=" + message);
                        if (listener != null) {
                            listener.onFailed(code, message);
                        }
                    }
                });
            } else if (listener != null) {
                listener.onFailed(-1, "url is null.");
            }
        } else if (listener != null) {
            listener.onFailed(-1, "不支持");
        }
    }

    /**
     * Fetches the game message for the app key and channel, only in isYunbu builds; other builds
     * fail at once with -1 and a fixed message, before any URL is resolved.
     */
    public static void loadGameMessage(final RequestCallback listener) {
        if (!ZeusSDK.getInstance().isYunbu()) {
            if (listener != null) {
                listener.onFailed(-1, "不支持");
            }
            return;
        }
        String url = HttpRequester.resolveUrl("zeus_load_game_message");

        if (!TextUtils.isEmpty(url)) {
            try {
                url = url + "?" + "appKey" + "=" + URLEncoder.encode(ZeusSDK.getInstance().getAppKey(), "UTF-8") + "&" + "channel" + "=" + URLEncoder.encode(ZeusSDK.getInstance().getChannelName(), "UTF-8");
                // DebugMode.isTestMode is read when the URL is built, so the test=true parameter
                // follows the mode at call time, not at SDK start.
                if (DebugMode.isTestMode()) {
                    url += "&" + "test" + "=" + "true";
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            HttpRequester.get(url, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.d(LOG_TAG, "[load game message response] " + response);

                    try {
                        if (response != null) {
                            JSONObject jsonObject = JSON.parseObject(response);
                            int code = jsonObject.getIntValue("code");
                            String message = jsonObject.getString("msg");

                            if (code == 1) {
                                String data = jsonObject.getString("data");

                                // A data string of ten characters or fewer counts as no data. A
                                // reply whose data is [] (2 characters) or {} gets -2 with "data
                                // is null", while an 11-character string such as {"a":"bcd"} is
                                // passed on unparsed.
                                if (!TextUtils.isEmpty(data) && data.length() > 10) {
                                    if (listener != null) {
                                        listener.onSuccess(data);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailed(-2, "data is null");
                                    }
                                }
                            } else {
                                // A code other than 1 becomes -2 with the server's msg here,
                                // whereas queryCashOutHistory forwards the server's own code.
                                if (listener != null) {
                                    listener.onFailed(-2, message);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed(-3, "response is null.");
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, "JSONException", e);

                        if (listener != null) {
                            listener.onFailed(-3, e.getMessage());
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailed(-1, "url is null.");
            }
        }
    }

    /**
     * Fetches product-id info for the given sdkName, with the same isYunbu and restricted-mode
     * gate as loadCityCode. Success needs code 1 and non-empty data. A null reply gives -2 here,
     * while a parse exception gives -3, the reverse of some neighbouring methods.
     */
    public static void loadProductIdInfo(String sdkName, final RequestCallback listener) {
        if (ZeusSDK.getInstance().isYunbu() && !AgreementUrlProvider.isRestrictedMode()) {
            String url = HttpRequester.resolveUrl("zeus_load_product_id_info");

            if (!TextUtils.isEmpty(url)) {
                try {
                    url = url + "?" + "appKey" + "=" + URLEncoder.encode(ZeusSDK.getInstance().getAppKey(), "UTF-8") + "&" + "sdkName" + "=" + URLEncoder.encode(sdkName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                HttpRequester.get(url, new RequestCallback() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.d(LOG_TAG, "[load product id info response] " + response);

                        try {
                            if (response != null) {
                                JSONObject jsonObject = JSON.parseObject(response);
                                int code = jsonObject.getIntValue("code");
                                String message = jsonObject.getString("msg");

                                if (code == 1) {
                                    String data = jsonObject.getString("data");

                                    if (!TextUtils.isEmpty(data)) {
                                        if (listener != null) {
                                            listener.onSuccess(data);
                                        }
                                    } else {
                                        if (listener != null) {
                                            listener.onFailed(-2, "data is null");
                                        }
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailed(-2, message);
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, "response is null.");
                                }
                            }
                        } catch (Exception e) {
                            LogUtils.e(LOG_TAG, "JSONException", e);

                            if (listener != null) {
                                listener.onFailed(-3, e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        if (listener != null) {
                            listener.onFailed(code, message);
                        }
                    }
                });
            } else {
                if (listener != null) {
                    listener.onFailed(-1, "url is null.");
                }
            }
        } else if (listener != null) {
            listener.onFailed(-1, "不支持");
        }
    }

    /**
     * Posts the caller's JSON to the test-device endpoint, gated on isYunbu and no restricted
     * mode. An empty requestJson is refused together with a missing URL, and both are reported as
     * "url is null".
     */
    public static void loadTestDeviceInfo(String requestJson, final RequestCallback listener) {
        if (ZeusSDK.getInstance().isYunbu() && !AgreementUrlProvider.isRestrictedMode()) {
            String url = HttpRequester.resolveUrl("zeus_load_test_device_info");

            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(requestJson)) {
                HttpRequester.post(url, requestJson, new RequestCallback() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.d(LOG_TAG, "[load test device info response] " + response);

                        try {
                            if (response != null) {
                                JSONObject jsonObject = JSON.parseObject(response);
                                int code = jsonObject.getIntValue("code");
                                String message = jsonObject.getString("msg");

                                String data = jsonObject.getString("data");

                                // Only the code is checked, so on code 1 data is forwarded even
                                // when it is null or empty; callers must handle an empty success
                                // themselves.
                                if (code == 1) {
                                    if (listener != null) {
                                        listener.onSuccess(data);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailed(-2, message);
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, "response is null.");
                                }
                            }
                        } catch (Exception e) {
                            LogUtils.e(LOG_TAG, "JSONException", e);

                            if (listener != null) {
                                listener.onFailed(-3, e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        if (listener != null) {
                            listener.onFailed(code, message);
                        }
                    }
                });
            } else {
                if (listener != null) {
                    listener.onFailed(-1, "url is null.");
                }
            }
        } else if (listener != null) {
            listener.onFailed(-1, "不支持");
        }
    }

    /**
     * Opens a phone change with a payload that holds only the appKey, authorised by
     * phoneAuthToken; building, encrypting and sending are shared with every other phone-change
     * step in sendPhoneChangeRequest.
     */
    public static void beginPhoneChange(String appKey, final String phoneAuthToken, final RequestCallback listener) {
        JSONObject payload = new JSONObject();
        payload.put("appKey", appKey);
        sendPhoneChangeRequest("phone_change_begin", payload, phoneAuthToken, listener);
    }

    /**
     * Posts a ready-made registration JSON. On code 1 the reply's data string, possibly null, goes
     * to a Callback. Any other code becomes -2 with msg, a parse exception becomes -1 "data
     * error.", and a missing URL or empty body becomes -5 without a request. The
     * security-question, security-answer, age, password-reset and account-login methods follow
     * this same shape with their own endpoint keys.
     */
    public static void registerAccount(String requestJson, final Callback listener) {
        String url = HttpRequester.resolveUrl("zeus_account_register");

        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(requestJson)) {
            HttpRequester.post(url, requestJson, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.d(LOG_TAG, "[account register response] " + response);

                    try {
                        if (response != null) {
                            JSONObject jsonObject = JSON.parseObject(response);
                            int code = jsonObject.getIntValue("code");
                            String message = jsonObject.getString("msg");

                            String data = jsonObject.getString("data");

                            if (code == 1) {
                                if (listener != null) {
                                    listener.onSuccess(data);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, message);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed(-2, "response is null.");
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, "JSONException", e);

                        if (listener != null) {
                            listener.onFailed(-1, "data error.");
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailed(-5, "account register failed,url or body is null");
            }
        }
    }

    /**
     * Queries the state of a phone change with the same appKey-only payload and token as
     * beginPhoneChange; the two calls differ only in the endpoint key handed to
     * sendPhoneChangeRequest.
     */
    public static void changePhoneStatus(String appKey, final String phoneAuthToken, final RequestCallback listener) {
        JSONObject payload = new JSONObject();
        payload.put("appKey", appKey);
        sendPhoneChangeRequest("phone_change_status", payload, phoneAuthToken, listener);
    }

    /**
     * Same request and reply handling as registerAccount, against the security-questions key; the
     * questions arrive as the unparsed data string, which the Callback must decode itself.
     */
    public static void queryAccountSecurityQuestions(String requestJson, final Callback listener) {
        String url = HttpRequester.resolveUrl("zeus_account_security_questions");

        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(requestJson)) {
            HttpRequester.post(url, requestJson, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.d(LOG_TAG, "[query account security questions response] " + response);

                    try {
                        if (response != null) {
                            JSONObject jsonObject = JSON.parseObject(response);
                            int code = jsonObject.getIntValue("code");
                            String message = jsonObject.getString("msg");

                            String data = jsonObject.getString("data");

                            if (code == 1) {
                                if (listener != null) {
                                    listener.onSuccess(data);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, message);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed(-2, "response is null.");
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, "JSONException", e);

                        if (listener != null) {
                            listener.onFailed(-1, "data error.");
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailed(-5, "query account security questions failed,url or body is null");
            }
        }
    }

    /**
     * Same shape as registerAccount for submitting security answers; the outcome of the check
     * reaches the listener as the raw data string on code 1, and any other code is flattened to
     * -2.
     */
    public static void verifySecurityAnswers(String requestJson, final Callback listener) {
        String url = HttpRequester.resolveUrl("zeus_account_security_verify");

        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(requestJson)) {
            HttpRequester.post(url, requestJson, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.d(LOG_TAG, "[verify security answers response] " + response);

                    try {
                        if (response != null) {
                            JSONObject jsonObject = JSON.parseObject(response);
                            int code = jsonObject.getIntValue("code");
                            String message = jsonObject.getString("msg");

                            String data = jsonObject.getString("data");

                            if (code == 1) {
                                if (listener != null) {
                                    listener.onSuccess(data);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, message);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed(-2, "response is null.");
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, "JSONException", e);

                        if (listener != null) {
                            listener.onFailed(-1, "data error.");
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailed(-5, "verify security answers failed,url or body is null");
            }
        }
    }

    /**
     * Reports the user's age with the registerAccount shape: the caller builds the whole JSON
     * body, and only a non-empty URL and body are checked before posting.
     */
    public static void reportAge(String requestJson, final Callback listener) {
        String url = HttpRequester.resolveUrl("zeus_account_report_age");

        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(requestJson)) {
            HttpRequester.post(url, requestJson, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.d(LOG_TAG, "[report age response] " + response);

                    try {
                        if (response != null) {
                            JSONObject jsonObject = JSON.parseObject(response);
                            int code = jsonObject.getIntValue("code");
                            String message = jsonObject.getString("msg");

                            String data = jsonObject.getString("data");

                            if (code == 1) {
                                if (listener != null) {
                                    listener.onSuccess(data);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, message);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed(-2, "response is null.");
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, "JSONException", e);

                        if (listener != null) {
                            listener.onFailed(-1, "data error.");
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailed(-5, "report age failed,url or body is null");
            }
        }
    }

    /**
     * Resets a password with the registerAccount shape; the reply's data, possibly null, is
     * forwarded on code 1, and the server's code is replaced by -2 on any refusal.
     */
    public static void resetPassword(String requestJson, final Callback listener) {
        String url = HttpRequester.resolveUrl("zeus_account_reset_pwd");

        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(requestJson)) {
            HttpRequester.post(url, requestJson, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.d(LOG_TAG, "[reset password response] " + response);

                    try {
                        if (response != null) {
                            JSONObject jsonObject = JSON.parseObject(response);
                            int code = jsonObject.getIntValue("code");
                            String message = jsonObject.getString("msg");

                            String data = jsonObject.getString("data");

                            if (code == 1) {
                                if (listener != null) {
                                    listener.onSuccess(data);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, message);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed(-2, "response is null.");
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, "JSONException", e);

                        if (listener != null) {
                            listener.onFailed(-1, "data error.");
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailed(-5, "reset password failed,url or body is null");
            }
        }
    }

    /**
     * Queries the status of an account-deletion request using destroyGuardToken. An empty
     * requestId is stored as null, and fastjson leaves null values out when serialising by
     * default. The encrypted payload then holds only appKey and userId, for example
     * {"appKey":"k","userId":5}.
     */
    public static void queryDestroyStatus(String appKey, long accountId, String requestId, String destroyGuardToken, RequestCallback listener) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("appKey", appKey);
            payload.put("userId", Long.valueOf(accountId));
            payload.put("requestId", TextUtils.isEmpty(requestId) ? null : requestId);
            String url = HttpRequester.resolveUrl("account_destroy_status");
            if (TextUtils.isEmpty(url)) {
                if (listener != null) {
                    listener.onFailed(-1, ResourceStringUtils.get("zeus_destroy_service_unavailable"));
                }
                return;
            }

            String checksum = Signer.encrypt(payload.toJSONString());
            HashMap<String, String> headers = new HashMap<>();
            headers.put("token", destroyGuardToken);
            HttpRequester.postWithParams(url + "?checksum=" + URLEncoder.encode(checksum, "UTF-8"), null, headers, listener);
        } catch (Exception e) {
            LogUtils.e(LOG_TAG, "[AccountDestroy status request failed] error=" + Log.getStackTraceString(e));
            if (listener != null) {
                listener.onFailed(-1, ResourceStringUtils.get("zeus_destroy_network_failed"));
            }
        }
    }

    /**
     * Opens an account deletion with a payload of only appKey and userId, authorised by the
     * ordinary loginToken rather than a deletion-specific token; as with the other destroy calls,
     * the raw listener receives whatever HttpRequester delivers.
     */
    public static void beginAccountDestroy(String appKey, long accountId, String loginToken, RequestCallback listener) {
        try {
            JSONObject sourcePayload = new JSONObject();
            sourcePayload.put("appKey", appKey);
            sourcePayload.put("userId", Long.valueOf(accountId));

            String url = HttpRequester.resolveUrl("account_destroy_begin");

            if (TextUtils.isEmpty(url)) {
                if (listener != null) {
                    listener.onFailed(-1, ResourceStringUtils.get("zeus_destroy_service_unavailable"));
                }
                return;
            }

            String checksum = Signer.encrypt(sourcePayload.toJSONString());
            HashMap<String, String> headers = new HashMap<>();
            headers.put("token", loginToken);
            HttpRequester.postWithParams(url + "?checksum=" + URLEncoder.encode(checksum, "UTF-8"), null, headers, listener);
        } catch (Exception e) {
            LogUtils.e(LOG_TAG, "[AccountDestroy begin request failed] error=" + Log.getStackTraceString(e));
            if (listener != null) {
                listener.onFailed(-1, ResourceStringUtils.get("zeus_destroy_network_failed"));
            }
        }
    }

    /**
     * Requests an SMS for a phone-change step; purpose is sent as given.
     */
    public static void sendPhoneChangeSms(String appKey, String requestId, String purpose, String phone, final String phoneAuthToken, RequestCallback listener) {
        JSONObject payload = new JSONObject();
        payload.put("appKey", appKey);
        payload.put("requestId", requestId);
        payload.put("purpose", purpose);
        // The phone number is added only when purpose is exactly new; for any other purpose,
        // including null, the phone argument is ignored and no phone key is sent.
        if ("new".equals(purpose)) {
            payload.put("phone", phone);
        }
        sendPhoneChangeRequest("phone_change_send_sms", payload, phoneAuthToken, listener);
    }

    /**
     * Submits an SMS code for a phone-change step, with the same purpose rule as
     * sendPhoneChangeSms: phone is included only for purpose new, and the code is always added
     * last.
     */
    public static void verifyPhoneChangeSms(String appKey, String requestId, String purpose, String phone, String code, final String phoneAuthToken, RequestCallback listener) {
        JSONObject payload = new JSONObject();
        payload.put("appKey", appKey);
        payload.put("requestId", requestId);
        payload.put("purpose", purpose);
        if ("new".equals(purpose)) {
            payload.put("phone", phone);
        }
        payload.put("code", code);
        sendPhoneChangeRequest("phone_change_verify_sms", payload, phoneAuthToken, listener);
    }

    /**
     * Sends the ID number for the real-name step of a phone change, alongside appKey and
     * requestId, authorised by the same phoneAuthToken as the earlier phone-change steps.
     */
    public static void verifyPhoneChangeRealName(String appKey, String requestId, String idNum, final String phoneAuthToken, RequestCallback listener) {
        JSONObject payload = new JSONObject();
        payload.put("appKey", appKey);
        payload.put("requestId", requestId);
        payload.put("idNum", idNum);
        sendPhoneChangeRequest("phone_change_verify_real_name", payload, phoneAuthToken, listener);
    }

    /**
     * Real-name verification without an account: accountId is passed as null so submitRealName
     * leaves userId out, and certifying false selects the verification endpoint, which also
     * requires a non-empty requestId.
     */
    public static void verifyRealName(String appKey, String requestId, String name, String idNum, RequestCallback listener) {
        submitRealName(appKey, null, requestId, name, idNum, false, listener);
    }

    /**
     * Fetches the FAQ and turns it into QuestionCategory objects for a Callback, only in isYunbu
     * builds; other builds get -1 at once. data must be a non-empty JSON array; a missing or empty
     * array gives -2 "data is null".
     */
    public static void loadCommonQuestions(final Callback listener) {
        if (ZeusSDK.getInstance().isYunbu()) {
            String url = HttpRequester.resolveUrl("zeus_load_common_question");

            if (!TextUtils.isEmpty(url)) {
                try {
                    url = url + "?" + "appKey" + "=" + URLEncoder.encode(ZeusSDK.getInstance().getAppKey(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                HttpRequester.get(url, new RequestCallback() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.d(LOG_TAG, "[load common question response] " + response);

                        try {
                            if (response != null) {
                                JSONObject jsonObject = JSON.parseObject(response);
                                int code = jsonObject.getIntValue("code");
                                String message = jsonObject.getString("msg");

                                if (code == 1) {
                                    JSONArray dataJsonArray = jsonObject.getJSONArray("data");

                                    // getJSONArray throws when data is present but is not an
                                    // array, which the catch below reports as -3 with the
                                    // exception message.
                                    if (dataJsonArray != null && dataJsonArray.size() > 0) {
                                        List<QuestionCategory> categories = new ArrayList<>();

                                        // Categories missing an id, a name or any question entries
                                        // are dropped, and within a kept category, items missing
                                        // question or answer text are dropped. Example: a category
                                        // with two entries, one lacking an answer, becomes a
                                        // category with one QuestionItem. A category whose entries
                                        // are all blank is still kept with an empty list, because
                                        // the size of the raw array was checked, not the filtered
                                        // result.
                                        for (int i = 0; i < dataJsonArray.size(); i++) {
                                            JSONObject categoryObj = dataJsonArray.getJSONObject(i);
                                            String categoryId = categoryObj.getString("categoryId");
                                            String categoryName = categoryObj.getString("categoryName");
                                            JSONArray questionsArray = categoryObj.getJSONArray("questions");

                                            if (!TextUtils.isEmpty(categoryId) && !TextUtils.isEmpty(categoryName) &&
                                                    questionsArray != null && questionsArray.size() > 0) {
                                                QuestionCategory category = new QuestionCategory();
                                                category.categoryId = categoryId;
                                                category.categoryName = categoryName;
                                                category.questions = new ArrayList<>();

                                                for (int j = 0; j < questionsArray.size(); j++) {
                                                    JSONObject questionObj = questionsArray.getJSONObject(j);
                                                    String question = questionObj.getString("question");
                                                    String answer = questionObj.getString("answer");

                                                    if (!TextUtils.isEmpty(question) && !TextUtils.isEmpty(answer)) {
                                                        QuestionItem item = new QuestionItem();
                                                        item.question = question;
                                                        item.answer = answer;
                                                        category.questions.add(item);
                                                    }
                                                }

                                                categories.add(category);
                                            }

                                        }

                                        // onSuccess receives the filtered list, which is empty,
                                        // not null, when every category was dropped.
                                        if (listener != null) {
                                            listener.onSuccess(categories);
                                        }
                                    } else {
                                        if (listener != null) {
                                            listener.onFailed(-2, "data is null");
                                        }
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailed(-2, message);
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, "response is null.");
                                }
                            }
                        } catch (Exception e) {
                            LogUtils.e(LOG_TAG, "JSONException", e);

                            if (listener != null) {
                                listener.onFailed(-3, e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        if (listener != null) {
                            listener.onFailed(code, message);
                        }
                    }
                });
            } else {
                if (listener != null) {
                    listener.onFailed(-1, "url is null.");
                }
            }
        } else {
            if (listener != null) {
                listener.onFailed(-1, "不支持");
            }
        }
    }

    /**
     * Asks the server to send a phone verification code. The caller supplies the prepared
     * checksum, which is URL-encoded into the query of a POST with no body. The reply uses the
     * boolean success format, and success reports an empty string. A false or missing success
     * gives 205 with the server's message; a parse exception gives 202.
     */
    public static void getPhoneCode(final String checksum, final Callback listener) {
        String url = HttpRequester.resolveUrl("phone_get_code");

        if (!TextUtils.isEmpty(url)) {
            HttpRequester.post(url + "?" + "checksum" + "=" + URLEncoder.encode(checksum), null, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.d(LOG_TAG, "[get phone code response] " + response);

                    if (response != null) {
                        try {
                            JSONObject jsonObject = JSON.parseObject(response);
                            Boolean success = jsonObject.getBoolean("success");

                            if (success != null && success) {
                                if (listener != null) {
                                    listener.onSuccess("");
                                }
                            } else {
                                String message = jsonObject.getString("message");

                                LogUtils.e(LOG_TAG, "[get phone code failed] " + message);

                                if (listener != null) {
                                    listener.onFailed(205, message);
                                }
                            }
                        } catch (Exception e) {
                            if (listener != null) {
                                listener.onFailed(202, e.getMessage());
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailed(205, "response is null.");
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        }
    }

    /**
     * Phone-number login with a caller-prepared checksum. On success an AuthResult built from data
     * goes to the listener. On failure the code is 205, or 71901 when data.action is
     * confirmCreateNew.
     */
    public static void phoneLogin(final String checksum, final Callback listener) {
        String url = HttpRequester.resolveUrl("phone_login");

        if (!TextUtils.isEmpty(url)) {
            HttpRequester.post(url + "?" + "checksum" + "=" + URLEncoder.encode(checksum), null, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    // the body carries login tokens, so only its size is logged
                    LogUtils.d(LOG_TAG, "[phone login response] length=" + (response == null ? 0 : response.length()));

                    if (response != null) {
                        try {
                            JSONObject jsonObject = JSON.parseObject(response);
                            // A true result means handleDestroyStatus has already reported to the
                            // listener, so the success and failure handling below is skipped for
                            // that reply.
                            if (!handleDestroyStatus(jsonObject, listener)) {
                                Boolean success = jsonObject.getBoolean("success");

                                if (success != null && success) {
                                    JSONObject dataObject = jsonObject.getJSONObject("data");
                                    AuthResult authResult = AuthResult.fromJson(dataObject);

                                    if (listener != null) {
                                        listener.onSuccess(authResult);
                                    }
                                } else {
                                    String message = jsonObject.getString("message");

                                    LogUtils.e(LOG_TAG, "[phone login failed] " + message);

                                    if (listener != null) {
                                        // Example:
                                        // {"success":false,"message":"m","data":{"action":"confirmCreateNew"}}
                                        // reports 71901 with m; the same reply without data, or
                                        // with any other action, reports 205.
                                        int code = 205;
                                        JSONObject dataObject = jsonObject.getJSONObject("data");
                                        if (dataObject != null && "confirmCreateNew".equals(dataObject.getString("action"))) {
                                            code = 71901;
                                        }
                                        listener.onFailed(code, message);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            if (listener != null) {
                                listener.onFailed(202, e.getMessage());
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailed(205, "response is null.");
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        }
    }

    /**
     * Account login with a caller-prepared checksum. When AgreementUrlProvider gives douyin as the
     * login channel, user_login_v2 and doLoginV2 are used, reading the code-based reply. Every
     * other channel, including a null one, uses user_login and doLogin with the boolean-success
     * reply. Both paths check for destroyStatus first.
     */
    public static void login(String checksum, final Callback listener) {
        String url = HttpRequester.resolveUrl("user_login");

        if ("douyin".equals(AgreementUrlProvider.getLoginChannel())) {
            String urlV2 = HttpRequester.resolveUrl("user_login_v2");

            if (!TextUtils.isEmpty(urlV2)) {
                // The checksum is appended only when the URL resolved, and the one-argument
                // URLEncoder.encode uses the platform's default charset.
                urlV2 += "?" + "checksum" + "=" + URLEncoder.encode(checksum);
            }

            doLoginV2(urlV2, listener);
        } else {
            if (!TextUtils.isEmpty(url)) {
                url += "?" + "checksum" + "=" + URLEncoder.encode(checksum);
            }

            doLogin(url, listener);
        }
    }

    /**
     * Checks a login reply for data.destroyStatus and, when it is present, takes over reporting. A
     * LoginResultCallback gets onLoginResult with an AuthResult and the reply's message; any other
     * Callback gets onFailed 72007. It returns true whenever destroyStatus exists, telling the
     * caller to stop. False means the response was null, or had no data or no destroyStatus, and
     * normal handling should go on.
     */
    private static boolean handleDestroyStatus(JSONObject response, Callback listener) {
        // Each lookup is guarded against null, so a missing response, a reply without data, or
        // data without destroyStatus returns false instead of throwing.
        JSONObject data = response == null ? null : response.getJSONObject("data");
        JSONObject destroyStatus = data == null ? null : data.getJSONObject("destroyStatus");
        if (destroyStatus == null) {
            return false;
        }

        // The AuthResult is built from the whole data object, the same object a normal successful
        // login would use, so destroyStatus and the login fields arrive together.
        AuthResult authResult = AuthResult.fromJson(data);
        // The message is read from message when that key exists and from msg otherwise, covering
        // both reply formats; with neither key it is null.
        String message = response.getString(response.containsKey("message") ? "message" : "msg");
        try {
            if (listener instanceof LoginResultCallback) {
                ((LoginResultCallback) listener).onLoginResult(authResult, message);
            } else if (listener != null) {
                listener.onFailed(72007, message);
            }
        } catch (RuntimeException e) {
            // A RuntimeException from the listener's own onLoginResult is caught here, so a
            // LoginResultCallback that throws also receives onFailed 72007 with a localised
            // message, and true is still returned to the caller.
            LogUtils.e(LOG_TAG, "[AccountDestroy refusal handling failed] " + android.util.Log.getStackTraceString(e));
            if (listener != null) {
                listener.onFailed(72007,
                        ResourceStringUtils.get("zeus_destroy_status_unsupported"));
            }
        }
        return true;
    }

    /**
     * Requests the deletion-confirmation SMS for requestId, authorised by destroyGuardToken, the
     * same token queryDestroyStatus takes; building the request and reporting failures follow
     * verifyAccountDestroySms.
     */
    public static void sendDestroySms(String appKey, long accountId, String requestId, String destroyGuardToken, RequestCallback listener) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("appKey", appKey);
            payload.put("userId", Long.valueOf(accountId));
            payload.put("requestId", requestId);
            String url = HttpRequester.resolveUrl("account_destroy_send_sms");
            if (TextUtils.isEmpty(url)) {
                if (listener != null) {
                    listener.onFailed(-1, ResourceStringUtils.get("zeus_destroy_service_unavailable"));
                }
                return;
            }

            String checksum = Signer.encrypt(payload.toJSONString());
            HashMap<String, String> headers = new HashMap<>();
            headers.put("token", destroyGuardToken);
            HttpRequester.postWithParams(url + "?checksum=" + URLEncoder.encode(checksum, "UTF-8"), null, headers, listener);
        } catch (Exception e) {
            LogUtils.e(LOG_TAG, "[AccountDestroy sendSms request failed] error=" + Log.getStackTraceString(e));
            if (listener != null) {
                listener.onFailed(-1, ResourceStringUtils.get("zeus_destroy_network_failed"));
            }
        }
    }

    /**
     * Looks up one cash-out order by cpBizNo, sent with appKey and channel, all UTF-8 encoded.
     * Reply handling matches queryCashOutHistory, except that a code other than 1 becomes -2 with
     * msg.
     */
    public static void queryCashOutOrder(String cpBizNo, final RequestCallback listener) {
        String url = HttpRequester.resolveUrl("zeus_cash_out_order_query");

        if (!TextUtils.isEmpty(url)) {
            try {
                url = url + "?" + "appKey" + "=" + URLEncoder.encode(ZeusSDK.getInstance().getAppKey(), "UTF-8") + "&" + "channel" + "=" + URLEncoder.encode(ZeusSDK.getInstance().getChannelName(), "UTF-8") + "&" + "cpBizNo" + "=" + URLEncoder.encode(cpBizNo, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            HttpRequester.get(url, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.d(LOG_TAG, "[query cash out order response] " + response);

                    try {
                        if (response != null) {
                            JSONObject jsonObject = JSON.parseObject(response);
                            int code = jsonObject.getIntValue("code");
                            String message = jsonObject.getString("msg");

                            if (code == 1) {
                                String data = jsonObject.getString("data");

                                if (!TextUtils.isEmpty(data)) {
                                    if (listener != null) {
                                        listener.onSuccess(data);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailed(-2, "data is null");
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, message);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed(-3, "response is null.");
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, "JSONException", e);

                        if (listener != null) {
                            listener.onFailed(-3, e.getMessage());
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailed(-1, "url is null.");
            }
        }
    }

    /**
     * Reads the real-name profile status for appKey and accountId; reply handling is the usual
     * code-1-with-non-empty-data check, with -3 for a null reply or a parse error.
     */
    public static void queryRealNameStatus(String appKey, long accountId, RequestCallback listener) {
        String url = HttpRequester.resolveUrl("zeus_real_name_profile_status");
        if (TextUtils.isEmpty(url)) {
            // When the config has no URL for the key, a fixed path is expanded through
            // HttpRequester.toFullUrl, so -1 is reported only when that result is also empty.
            url = HttpRequester.toFullUrl("/api/client/v1/direct/realname/profile/status");
        }
        if (!TextUtils.isEmpty(url)) {
            try {
                url = url + "?appKey=" + URLEncoder.encode(appKey, "UTF-8") + "&userId=" + accountId;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            HttpRequester.get(url, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.d(LOG_TAG, "[real name certification result query response] " + response);

                    try {
                        if (response != null) {
                            JSONObject jsonObject = JSON.parseObject(response);
                            int code = jsonObject.getIntValue("code");
                            String message = jsonObject.getString("msg");

                            if (code == 1) {
                                String data = jsonObject.getString("data");

                                if (!TextUtils.isEmpty(data)) {
                                    if (listener != null) {
                                        listener.onSuccess(data);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailed(-2, "data is null");
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, message);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed(-3, "response is null.");
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, "JSONException", e);

                        if (listener != null) {
                            listener.onFailed(-3, e.getMessage());
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailed(-1, "url is null.");
            }
        }
    }

    /**
     * Fetches a user portrait, gated on isYunbu and no restricted mode. On success true with a
     * data object, the JSONObject itself is passed, not a string. Success false gives -2 with a
     * fixed message; missing data or a null reply gives -3.
     */
    public static void loadUserPortrait(final Callback listener) {
        if (ZeusSDK.getInstance().isYunbu() && !AgreementUrlProvider.isRestrictedMode()) {
            String url = HttpRequester.resolveUrl("load_user_portrait");

            if (!TextUtils.isEmpty(url)) {
                HttpRequester.get(url, new RequestCallback() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.d(LOG_TAG, "[load user portrait result] " + response);

                        try {
                            if (response != null) {
                                JSONObject jsonObject = JSON.parseObject(response);
                                Boolean success = jsonObject.getBoolean("success");

                                if (success != null && success) {
                                    JSONObject dataJsonObject = jsonObject.getJSONObject("data");

                                    if (dataJsonObject != null) {
                                        if (listener != null) {
                                            listener.onSuccess(dataJsonObject);
                                        }
                                    } else {
                                        if (listener != null) {
                                            listener.onFailed(-3, "data is null.");
                                        }
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailed(-2, "request failed.");
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-3, "response is null.");
                                }
                            }
                        } catch (Exception e) {
                            LogUtils.e(LOG_TAG, "JSONException", e);

                            if (listener != null) {
                                listener.onFailed(-3, e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        if (listener != null) {
                            listener.onFailed(code, message);
                        }
                    }
                });
            }
        } else {
            if (listener != null) {
                listener.onFailed(-1, "不支持");
            }
        }
    }

    /**
     * Downloads agreement HTML on the calling thread and returns it, or null on any problem. Only
     * https URLs are accepted; a null or malformed URL throws inside the try and also yields null.
     * Android refuses network calls on the main thread, so a call from there also ends in the
     * catch with null; callers therefore need a background thread.
     */
    public static String fetchAgreement(String agreementUrl) {
        try {
            URL url = new URL(agreementUrl);
            if (!"https".equalsIgnoreCase(url.getProtocol())) {
                LogUtils.w(LOG_TAG, "[AccountDestroy agreement rejected] HTTPS required");
                return null;
            }
            return fetchAgreementContent(url);
        } catch (Exception e) {
            LogUtils.e(LOG_TAG, "[AccountDestroy agreement failed] " + android.util.Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Does the fetch under fixed limits: redirects are not followed, connect and read each time
     * out after 8000 ms, only status 200 with a text/html content type is read, and the body may
     * not exceed 2 MiB. The connection is disconnected in the finally block on every exit, whether
     * content, null or an exception comes out.
     */
    private static String fetchAgreementContent(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // With automatic redirects off, a 301 or 302 reply comes back as its own status and
            // fails the HTTP_OK check below instead of being followed to its target.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            // getResponseCode performs the connect and sends the request; an IOException or
            // timeout here goes up to fetchAgreement's catch and becomes null.
            int statusCode = connection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                LogUtils.w(LOG_TAG, "[AccountDestroy agreement HTTP failed] status=" + statusCode);
                return null;
            }

            String contentType = connection.getContentType();
            // The header is lowercased with Locale.US so the comparison does not depend on the
            // device locale: text/html; charset=UTF-8 and TEXT/HTML both pass, while
            // application/json or a missing header is rejected.
            if (contentType == null || !contentType.toLowerCase(Locale.US).startsWith("text/html")) {
                LogUtils.w(LOG_TAG, "[AccountDestroy agreement content type rejected] " + contentType);
                return null;
            }

            // Both streams are closed by try-with-resources on every exit, including the early
            // return for an oversized body, before the outer finally disconnects.
            try (InputStream inputStream = connection.getInputStream();
                 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    // The size check runs before each write, so the buffer never holds more than 2
                    // * 1024 * 1024 = 2,097,152 bytes. Example: with 2,095,000 bytes held, a full
                    // 4096-byte read would make 2,099,096, so null is returned without writing it.
                    if (outputStream.size() + length > 2 * 1024 * 1024) {
                        LogUtils.w(LOG_TAG, "[AccountDestroy agreement response too large]");
                        return null;
                    }
                    outputStream.write(buffer, 0, length);
                }
                // The bytes are decoded as UTF-8 whatever charset the Content-Type declares. A
                // body that is empty or only whitespace after trimming counts as missing, but a
                // non-blank body is returned untrimmed.
                String result = outputStream.toString("UTF-8");
                return result.trim().isEmpty() ? null : result;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Fetches the init-delay config for the app key and channel, gated on isYunbu and no
     * restricted mode.
     */
    public static void loadInitDelayConfig(final RequestCallback listener) {
        if (ZeusSDK.getInstance().isYunbu() && !AgreementUrlProvider.isRestrictedMode()) {
            String url = HttpRequester.resolveUrl("zeus_load_init_delay_config");

            if (!TextUtils.isEmpty(url)) {
                try {
                    url = url + "?" + "appKey" + "=" + URLEncoder.encode(ZeusSDK.getInstance().getAppKey(), "UTF-8") + "&" + "channel" + "=" + URLEncoder.encode(ZeusSDK.getInstance().getChannelName(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                HttpRequester.get(url, new RequestCallback() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.d(LOG_TAG, "[load init delay config response] " + response);

                        try {
                            if (response != null) {
                                JSONObject jsonObject = JSON.parseObject(response);
                                int code = jsonObject.getIntValue("code");
                                String message = jsonObject.getString("msg");
                                String data = jsonObject.getString("data");

                                // Code 1 with empty data joins the non-1 case, so the listener
                                // gets -2 with whatever msg the reply carried.
                                if (code == 1 && !TextUtils.isEmpty(data)) {
                                    if (listener != null) {
                                        listener.onSuccess(data);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailed(-2, message);
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, "response is null.");
                                }
                            }
                        } catch (Exception e) {
                            LogUtils.e(LOG_TAG, "JSONException", e);

                            if (listener != null) {
                                listener.onFailed(-3, e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        if (listener != null) {
                            listener.onFailed(code, message);
                        }
                    }
                });
            } else {
                if (listener != null) {
                    listener.onFailed(-1, "url is null.");
                }
            }
        } else {
            if (listener != null) {
                listener.onFailed(-1, "不支持");
            }
        }
    }

    /**
     * Same shape as registerAccount against the account-login key; data is passed on as a string,
     * so unlike login and phoneLogin no AuthResult is built and no destroyStatus check is made.
     */
    public static void accountLogin(String requestJson, final Callback listener) {
        String url = HttpRequester.resolveUrl("zeus_account_login");

        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(requestJson)) {
            HttpRequester.post(url, requestJson, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.d(LOG_TAG, "[account login response] " + response);

                    try {
                        if (response != null) {
                            JSONObject jsonObject = JSON.parseObject(response);
                            int code = jsonObject.getIntValue("code");
                            String message = jsonObject.getString("msg");

                            String data = jsonObject.getString("data");

                            if (code == 1) {
                                if (listener != null) {
                                    listener.onSuccess(data);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, message);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed(-2, "response is null.");
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, "JSONException", e);

                        if (listener != null) {
                            listener.onFailed(-1, "data error.");
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailed(-5, "account login failed,url or body is null");
            }
        }
    }

    /**
     * Asks the server whether an order was paid and turns the signed reply into a
     * CheckOrderResult. The endpoint is check_pay_result_mjb when AgreementUrlProvider has a
     * non-empty Mjb config, otherwise check_pay_result2. orderId and appKey are appended without
     * encoding; productId is appended only when non-empty.
     */
    public static void queryOrderResult(String orderId, String productId, final CheckOrderCallback listener) {
        String url = HttpRequester.resolveUrl(!TextUtils.isEmpty(AgreementUrlProvider.getMjbConfig()) ? "check_pay_result_mjb" : "check_pay_result2");

        if (!TextUtils.isEmpty(url)) {
            url = url + "?" + "orderId" + "=" + orderId + "&" + "appKey" + "=" + ZeusSDK.getInstance().getAppKey();

            if (!TextUtils.isEmpty(productId)) {
                url += "&" + "productId" + "=" + productId;
            }

            HttpRequester.get(url, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        LogUtils.d(LOG_TAG, "[queryOrderResult response] " + response);

                        if (response != null) {
                            JSONObject jsonObject = JSON.parseObject(response);
                            int code = jsonObject.getIntValue("code");
                            String message = jsonObject.getString("msg");

                            JSONObject data = jsonObject.getJSONObject("data");

                            if (code == 1 && data != null) {
                                // orderId and productId here are new locals read from data that
                                // hide the method parameters, so the result always carries the
                                // server's values, not the ones the caller asked about.
                                String orderId = data.getString("orderId");
                                final String orderTime = data.getString("orderTime");
                                final String payAmount = data.getString("payAmount");
                                final String productId = data.getString("productId");
                                final String timestamp = data.getString("timestamp");
                                final String sign = data.getString("sign");

                                // productId is not among the required fields; a null productId is
                                // still put in the signed map, and whether it then takes part in
                                // the sign content depends on SignVerifier.buildSignContent.
                                if (!TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(orderTime) && !TextUtils.isEmpty(payAmount)
                                        && !TextUtils.isEmpty(timestamp) && !TextUtils.isEmpty(sign)) {
                                    final HashMap<String, String> params = new HashMap<>();
                                    params.put("orderId", orderId);
                                    params.put("orderTime", orderTime);
                                    params.put("payAmount", payAmount);
                                    params.put("productId", productId);
                                    params.put("timestamp", timestamp);

                                    // The signature covers orderId, orderTime, payAmount,
                                    // productId and timestamp as the strings received; sign itself
                                    // is left out of the map being checked.
                                    boolean status = SignVerifier.verify(SignVerifier.buildSignContent(params), sign, AgreementUrlProvider.getSignKey());

                                    if (status) {
                                        ZeusSDK.getInstance().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                long timestampLong = NumberUtils.parseLong(timestamp);
                                                long currentTimeStamp = DateUtils.getCurrentTimeMillis();

                                                // The allowed skew here is 1000 * 60 * 2 = 120,000
                                                // ms. Example: a server timestamp of 5,000,000
                                                // passes against local times from 4,880,000 to
                                                // 5,120,000 and fails at 5,130,000 with 12005.
                                                if (Math.abs(currentTimeStamp - timestampLong) <= 1000 * 60 * 2) {
                                                    CheckOrderResult checkOrderInfo = new CheckOrderResult();
                                                    checkOrderInfo.setOrderId(orderId);
                                                    checkOrderInfo.setOrderTime(NumberUtils.parseLong(orderTime));
                                                    checkOrderInfo.setPayAmount(NumberUtils.parseInt(payAmount));
                                                    checkOrderInfo.setProductId(productId);
                                                    checkOrderInfo.setTimestamp(timestampLong);
                                                    checkOrderInfo.setSign(sign);

                                                    if (listener != null) {
                                                        listener.onSuccess(checkOrderInfo);
                                                    }
                                                } else {
                                                    if (listener != null) {
                                                        // data is the JSONObject from the reply, so its JSON
                                                        // text is joined into the failure message for both
                                                        // the timestamp and the signature rejections.
                                                        listener.onFailed(12005, "timestamp verify failed:" + data);
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        if (listener != null) {
                                            listener.onFailed(12005, "data sign verify failed:" + data);
                                        }
                                    }
                                } else {
                                    // When a required field is empty, strict order checking
                                    // reports 12005. With strict checking off, a CheckOrderResult
                                    // is built from whatever fields are present and reported as
                                    // success without any signature or timestamp check, and
                                    // NumberUtils converts the numeric strings.
                                    if (AgreementUrlProvider.isStrictOrderCheck()) {
                                        if (listener != null) {
                                            listener.onFailed(12005, "data prams error:" + data);
                                        }
                                    } else {
                                        CheckOrderResult checkOrderInfo = new CheckOrderResult();
                                        checkOrderInfo.setOrderId(orderId);
                                        checkOrderInfo.setOrderTime(NumberUtils.parseLong(orderTime));
                                        checkOrderInfo.setPayAmount(NumberUtils.parseInt(payAmount));
                                        checkOrderInfo.setProductId(productId);
                                        checkOrderInfo.setTimestamp(NumberUtils.parseLong(timestamp));
                                        checkOrderInfo.setSign(sign);

                                        if (listener != null) {
                                            listener.onSuccess(checkOrderInfo);
                                        }
                                    }
                                }
                            } else {
                                // A code other than 1, or a missing data object, gives -2 with
                                // code, msg and data all put into the message text.
                                if (listener != null) {
                                    listener.onFailed(-2, "code:" + code + ",msg=" + message + ",data:" + data);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed(-3, "response is null.");
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, "JSONException", e);

                        if (listener != null) {
                            listener.onFailed(-3, "data error.");
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        } else if (listener != null) {
            listener.onFailed(-1, "url is null.");
        }
    }

    /**
     * Fetches official-pay order info for the logged-in user; it needs isYunbu, otherwise -1 with
     * a fixed message.
     */
    public static void loadOfficialPayOrderInfo(final RequestCallback listener) {
        if (!ZeusSDK.getInstance().isYunbu()) {
            if (listener != null) {
                listener.onFailed(-1, "不支持");
            }
            return;
        }

        // A user id of 0 or below counts as not logged in and stops before any URL is resolved;
        // appKey, channel and userId then go into the query unencoded, with userId read again from
        // ZeusSDK.
        long userId = ZeusSDK.getInstance().getAppUserId();

        if (userId <= 0) {
            if (listener != null) {
                listener.onFailed(-1, "未登录");
            }
            return;
        }

        String tempUrl = HttpRequester.resolveUrl("zeus_load_officialpay_order_info");

        if (!TextUtils.isEmpty(tempUrl)) {
            tempUrl = tempUrl + "?" + "appKey" + "=" + ZeusSDK.getInstance().getAppKey() + "&" + "channel" + "=" + ZeusSDK.getInstance().getChannelName() + "&" + "userId" + "=" + ZeusSDK.getInstance().getAppUserId();

            HttpRequester.get(tempUrl, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.d(LOG_TAG, "[load official pay order info response] " + response);

                    try {
                        if (response != null) {
                            JSONObject jsonObject = JSON.parseObject(response);
                            int code = jsonObject.getIntValue("code");
                            String message = jsonObject.getString("msg");
                            String data = jsonObject.getString("data");

                            if (code == 1) {
                                if (listener != null) {
                                    listener.onSuccess(data);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, message);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed(-2, "response is null.");
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, "JSONException", e);

                        if (listener != null) {
                            listener.onFailed(-3, e.getMessage());
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailed(-1, "url is null.");
            }
        }
    }

    /**
     * Fetches the custom-event config keyed by appKey alone, gated on isYunbu and no restricted
     * mode; code 1 with empty data is reported like a rejection, as -2 with msg.
     */
    public static void loadCustomEventConfig(final RequestCallback listener) {
        if (ZeusSDK.getInstance().isYunbu() && !AgreementUrlProvider.isRestrictedMode()) {
            String url = HttpRequester.resolveUrl("zeus_load_custom_event_config");

            if (!TextUtils.isEmpty(url)) {
                try {
                    url = url + "?" + "appKey" + "=" + URLEncoder.encode(ZeusSDK.getInstance().getAppKey(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                HttpRequester.get(url, new RequestCallback() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.d(LOG_TAG, "[load custom event config response] " + response);

                        try {
                            if (response != null) {
                                JSONObject jsonObject = JSON.parseObject(response);
                                int code = jsonObject.getIntValue("code");
                                String message = jsonObject.getString("msg");

                                String data = jsonObject.getString("data");

                                if (code == 1 && !TextUtils.isEmpty(data)) {
                                    if (listener != null) {
                                        listener.onSuccess(data);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailed(-2, message);
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, "response is null.");
                                }
                            }
                        } catch (Exception e) {
                            LogUtils.e(LOG_TAG, "JSONException", e);

                            if (listener != null) {
                                listener.onFailed(-3, e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        if (listener != null) {
                            listener.onFailed(code, message);
                        }
                    }
                });
            } else {
                if (listener != null) {
                    listener.onFailed(-1, "url is null.");
                }
            }
        } else {
            if (listener != null) {
                listener.onFailed(-1, "不支持");
            }
        }
    }

    /**
     * Posts a feedback question, only in isYunbu builds; other builds get -1 before any URL is
     * resolved.
     */
    public static void submitQuestion(String requestJson, final RequestCallback listener) {
        if (!ZeusSDK.getInstance().isYunbu()) {
            if (listener != null) {
                listener.onFailed(-1, "不支持");
            }
            return;
        }

        String url = HttpRequester.resolveUrl("zeus_submit_question");

        if (!TextUtils.isEmpty(url)) {
            // Only the URL is checked, so requestJson is handed to HttpRequester.post even when it
            // is empty or null; on code 1 data is forwarded as received.
            HttpRequester.post(url, requestJson, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.d(LOG_TAG, "[load submit question response] " + response);

                    try {
                        if (response != null) {
                            JSONObject jsonObject = JSON.parseObject(response);
                            int code = jsonObject.getIntValue("code");
                            String message = jsonObject.getString("msg");
                            String data = jsonObject.getString("data");

                            if (code == 1) {
                                if (listener != null) {
                                    listener.onSuccess(data);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, message);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed(-2, "response is null.");
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, "JSONException", e);

                        if (listener != null) {
                            listener.onFailed(-3, e.getMessage());
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailed(-1, "url is null.");
            }
        }
    }

    /**
     * Posts a cash-out request; both the URL and a non-empty body are required, otherwise -1. On
     * code 1 data is forwarded even when empty, since no data check is made.
     */
    public static void cashOut(String requestJson, final RequestCallback listener) {
        String url = HttpRequester.resolveUrl("zeus_cash_out");

        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(requestJson)) {
            HttpRequester.post(url, requestJson, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.d(LOG_TAG, "[cash out response] " + response);

                    try {
                        if (response != null) {
                            JSONObject jsonObject = JSON.parseObject(response);
                            int code = jsonObject.getIntValue("code");
                            String message = jsonObject.getString("msg");

                            if (code == 1) {
                                String data = jsonObject.getString("data");

                                if (listener != null) {
                                    listener.onSuccess(data);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, message);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed(-3, "response is null.");
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, "JSONException", e);

                        if (listener != null) {
                            listener.onFailed(-3, e.getMessage());
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailed(-1, "url is null or req params is null.");
            }
        }
    }

    /**
     * Asks whether this install has an update, only in isYunbu builds. Code 1 needs non-empty
     * data; a missing data string and a non-1 code both give -2.
     */
    public static void checkVersionUpdate(final RequestCallback listener) {
        if (!ZeusSDK.getInstance().isYunbu()) {
            if (listener != null) {
                listener.onFailed(-1, "不支持");
            }
            return;
        }

        String url = HttpRequester.resolveUrl("zeus_check_version_update2");

        if (!TextUtils.isEmpty(url)) {
            try {
                // The install is identified by appKey, channel, package name, the app signature
                // from AppUtils.getSign and the numeric version code, which is appended without
                // encoding.
                url = url + "?" + "appKey" + "=" + URLEncoder.encode(ZeusSDK.getInstance().getAppKey(), "UTF-8") + "&" + "channel" + "=" + URLEncoder.encode(ZeusSDK.getInstance().getChannelName(), "UTF-8") + "&" + "pkgName" + "=" + URLEncoder.encode(ZeusSDK.getInstance().getContext().getPackageName(), "UTF-8") + "&" + "sign" + "=" + URLEncoder.encode(AppUtils.getSign(ZeusSDK.getInstance().getContext()), "UTF-8") + "&" + "versionCode" + "=" + ZeusSDK.getInstance().getAppVersionCode();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            HttpRequester.get(url, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.d(LOG_TAG, "[check version update response] " + response);

                    try {
                        if (response != null) {
                            JSONObject jsonObject = JSON.parseObject(response);
                            int code = jsonObject.getIntValue("code");
                            String message = jsonObject.getString("msg");

                            if (code == 1) {
                                String data = jsonObject.getString("data");

                                if (!TextUtils.isEmpty(data)) {
                                    if (listener != null) {
                                        listener.onSuccess(data);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailed(-2, "data is null");
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, message);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed(-3, "response is null.");
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, "JSONException", e);

                        if (listener != null) {
                            listener.onFailed(-3, e.getMessage());
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailed(-1, "url is null.");
            }
        }
    }

    /**
     * Confirms a gift bag identified by magicNum, which is UTF-8 encoded into the query; the reply
     * uses the boolean success format.
     */
    public static void confirmGiftBag(String magicNum, final RequestCallback listener) {
        String url = HttpRequester.resolveUrl("gift_bag_confirm");

        if (!TextUtils.isEmpty(url)) {
            try {
                url = url + "?" + "magicNum" + "=" + URLEncoder.encode(magicNum, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            HttpRequester.get(url, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        if (response != null) {
                            JSONObject jsonObject = JSON.parseObject(response);
                            Boolean success = jsonObject.getBoolean("success");
                            String message = jsonObject.getString("message");

                            // On success the listener receives the server's message text, not a
                            // data field; a false or missing success gives -2 with that same
                            // message.
                            if (success != null && success) {
                                if (listener != null) {
                                    listener.onSuccess(message);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, message);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed(-2, "response is null.");
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, "JSONException", e);

                        if (listener != null) {
                            listener.onFailed(-1, "data error.");
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailed(-5, "gift bag confirm failed,url is null");
            }
        }
    }

    /**
     * Lists gift bags for an account, role and realm, all UTF-8 encoded next to appKey. Success
     * true with non-empty data forwards data; success true without data gives -2.
     */
    public static void loadGiftBagList(String accountId, String roleId, String realmId, RequestCallback listener) {
        String url = HttpRequester.resolveUrl("load_gift_bag_list");

        if (!TextUtils.isEmpty(url)) {
            try {
                url = url + "?" + "appKey" + "=" + URLEncoder.encode(ZeusSDK.getInstance().getAppKey(), "UTF-8") + "&" + "accountId" + "=" + URLEncoder.encode(accountId, "UTF-8") + "&" + "roleId" + "=" + URLEncoder.encode(roleId, "UTF-8") + "&" + "realmId" + "=" + URLEncoder.encode(realmId, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            HttpRequester.get(url, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        if (response != null) {
                            JSONObject jsonObject = JSON.parseObject(response);
                            Boolean success = jsonObject.getBoolean("success");
                            String message = jsonObject.getString("message");

                            if (success != null && success) {
                                String data = jsonObject.getString("data");

                                if (!TextUtils.isEmpty(data)) {
                                    if (listener != null) {
                                        listener.onSuccess(data);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailed(-2, "data is null.");
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, message);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed(-2, "response is null.");
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, "JSONException", e);

                        if (listener != null) {
                            listener.onFailed(-1, "data error.");
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailed(-5, "request gift bag list failed,url is null");
            }
        }
    }

    /**
     * Fetches publisher-specific extra parameters unless restricted mode is on; unlike most
     * fetches here, it does not check isYunbu.
     */
    public static void loadPublisherExtraParams(final RequestCallback listener) {
        if (!AgreementUrlProvider.isRestrictedMode()) {
            String url = HttpRequester.resolveUrl("zeus_load_publisher_extra_params");

            if (!TextUtils.isEmpty(url)) {
                try {
                    // The publisher sent is the privacy-policy publisher when ZeusSDK has a
                    // non-empty one, otherwise the game publisher; for example, an empty
                    // privacy-policy publisher and game publisher P send publisher=P.
                    url = url + "?" + "appKey" + "=" + URLEncoder.encode(ZeusSDK.getInstance().getAppKey(), "UTF-8") + "&" + "channel" + "=" + URLEncoder.encode(ZeusSDK.getInstance().getChannelName(), "UTF-8") + "&" + "publisher" + "=" + URLEncoder.encode(TextUtils.isEmpty(ZeusSDK.getInstance().getPrivacyPolicyPublisher()) ? ZeusSDK.getInstance().getGamePublisher() : ZeusSDK.getInstance().getPrivacyPolicyPublisher(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                HttpRequester.get(url, new RequestCallback() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.d(LOG_TAG, "[load publisher extra params response] " + response);

                        try {
                            if (response != null) {
                                JSONObject jsonObject = JSON.parseObject(response);
                                int code = jsonObject.getIntValue("code");
                                String message = jsonObject.getString("msg");
                                if (code == 1) {
                                    String data = jsonObject.getString("data");

                                    if (!TextUtils.isEmpty(data)) {
                                        if (listener != null) {
                                            listener.onSuccess(data);
                                        }
                                    } else {
                                        if (listener != null) {
                                            listener.onFailed(-2, "data is null");
                                        }
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailed(-2, message);
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, "response is null.");
                                }
                            }
                        } catch (Exception e) {
                            LogUtils.e(LOG_TAG, "JSONException", e);

                            if (listener != null) {
                                listener.onFailed(-3, e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        if (listener != null) {
                            listener.onFailed(code, message);
                        }
                    }
                });
            } else {
                if (listener != null) {
                    listener.onFailed(-1, "url is null.");
                }
            }
        }
    }

    /**
     * Refreshes tokens with startup fixed to true; refreshUserWithStartup decides the endpoint,
     * and the flag only reaches the server for phone users.
     */
    public static void refreshUser(String refreshToken, final boolean phoneUser, final Callback listener) {
        refreshUserWithStartup(refreshToken, phoneUser, true, listener);
    }

    /**
     * Reports a real-name certification event. si and di must be non-empty. The body is built with
     * org.json and posted as text. On code 1 the listener gets an empty string, never the reply's
     * data.
     */
    public static void reportRealNameCertification(String appKey, String si, int bt, int ct, String di, String pi, final RequestCallback listener) {
        String url = HttpRequester.resolveUrl("zeus_real_name_certification_report");

        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(si) && !TextUtils.isEmpty(di)) {
            try {
                // Every hyphen is removed from si and di before sending; a di of ab-12-cd is sent
                // as ab12cd.
                si = si.replace("-", "");
                di = di.replace("-", "");

                org.json.JSONObject reqParam = new org.json.JSONObject();

                reqParam.put("appKey", appKey);
                reqParam.put("si", si);
                reqParam.put("bt", bt);
                // ot is the current time in whole seconds: 1,700,000,000,123 ms becomes
                // 1,700,000,000 after integer division by 1000.
                reqParam.put("ot", System.currentTimeMillis() / 1000L);
                reqParam.put("ct", ct);
                reqParam.put("di", di);
                // A null or empty pi is sent as an empty string, so the pi key is always present
                // in the body.
                reqParam.put("pi", TextUtils.isEmpty(pi) ? "" : pi);

                HttpRequester.post(url, reqParam.toString(), new RequestCallback() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.d(LOG_TAG, "[real name certification report response] " + response);

                        try {
                            if (response != null) {
                                JSONObject jsonObject = JSON.parseObject(response);
                                int code = jsonObject.getIntValue("code");
                                String message = jsonObject.getString("msg");

                                if (code == 1) {
                                    if (listener != null) {
                                        listener.onSuccess("");
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailed(-2, message);
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-3, "response is null.");
                                }
                            }
                        } catch (Exception e) {
                            LogUtils.e(LOG_TAG, "JSONException", e);

                            if (listener != null) {
                                listener.onFailed(-3, e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        if (listener != null) {
                            listener.onFailed(code, message);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (listener != null) {
                listener.onFailed(-1, "url is null or params error.");
            }
        }
    }

    /**
     * Changes the password with a caller-prepared checksum. The reply uses the boolean success
     * format: data is forwarded on success, a refusal gives 205 with the server's message, and a
     * parse exception gives 202.
     */
    public static void updatePassword(final String checksum, final Callback listener) {
        String url = HttpRequester.resolveUrl("update_pwd");

        if (!TextUtils.isEmpty(url)) {
            HttpRequester.post(url + "?" + "checksum" + "=" + URLEncoder.encode(checksum), null, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.d(LOG_TAG, "[update pwd response] " + response);

                    if (response != null) {
                        try {
                            JSONObject jsonObject = JSON.parseObject(response);
                            Boolean success = jsonObject.getBoolean("success");

                            if (success != null && success) {
                                String data = jsonObject.getString("data");

                                if (listener != null) {
                                    listener.onSuccess(data);
                                }
                            } else {
                                String message = jsonObject.getString("message");

                                LogUtils.e(LOG_TAG, "[update pwd failed] " + message);

                                if (listener != null) {
                                    listener.onFailed(205, message);
                                }
                            }
                        } catch (Exception e) {
                            if (listener != null) {
                                listener.onFailed(202, e.getMessage());
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailed(205, "response is null.");
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        }
    }

    /**
     * Final phone-change step, sending appKey and requestId. It is authorised by phoneChangeToken,
     * a different token from the phoneAuthToken taken by the earlier phone-change calls.
     */
    public static void commitPhoneChange(String appKey, String requestId, final String phoneChangeToken, final RequestCallback listener) {
        JSONObject payload = new JSONObject();
        payload.put("appKey", appKey);
        payload.put("requestId", requestId);
        sendPhoneChangeRequest("phone_change_commit", payload, phoneChangeToken, listener);
    }

    /**
     * Commits the deletion for requestId, authorised by destroyPhoneVerifyToken, the token
     * verifyAccountDestroySms also takes; the payload is the same three keys that sendDestroySms
     * sends.
     */
    public static void commitAccountDestroy(String appKey, long accountId, String requestId, String destroyPhoneVerifyToken, RequestCallback listener) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("appKey", appKey);
            payload.put("userId", Long.valueOf(accountId));
            payload.put("requestId", requestId);
            String url = HttpRequester.resolveUrl("account_destroy_commit");
            if (TextUtils.isEmpty(url)) {
                if (listener != null) {
                    listener.onFailed(-1, ResourceStringUtils.get("zeus_destroy_service_unavailable"));
                }
                return;
            }

            String checksum = Signer.encrypt(payload.toJSONString());
            HashMap<String, String> headers = new HashMap<>();
            headers.put("token", destroyPhoneVerifyToken);
            HttpRequester.postWithParams(url + "?checksum=" + URLEncoder.encode(checksum, "UTF-8"), null, headers, listener);
        } catch (Exception e) {
            LogUtils.e(LOG_TAG, "[AccountDestroy commit request failed] error=" + Log.getStackTraceString(e));
            if (listener != null) {
                listener.onFailed(-1, ResourceStringUtils.get("zeus_destroy_network_failed"));
            }
        }
    }

    /**
     * Withdraws a pending deletion for requestId, authorised by the ordinary loginToken as in
     * beginAccountDestroy; building the request and reporting failures match the other destroy
     * calls.
     */
    public static void revokeAccountDestroy(String appKey, long accountId, String requestId, String loginToken, RequestCallback listener) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("appKey", appKey);
            payload.put("userId", Long.valueOf(accountId));
            payload.put("requestId", requestId);
            String url = HttpRequester.resolveUrl("account_destroy_revoke");
            if (TextUtils.isEmpty(url)) {
                if (listener != null) {
                    listener.onFailed(-1, ResourceStringUtils.get("zeus_destroy_service_unavailable"));
                }
                return;
            }

            String checksum = Signer.encrypt(payload.toJSONString());
            HashMap<String, String> headers = new HashMap<>();
            headers.put("token", loginToken);
            HttpRequester.postWithParams(url + "?checksum=" + URLEncoder.encode(checksum, "UTF-8"), null, headers, listener);
        } catch (Exception e) {
            LogUtils.e(LOG_TAG, "[AccountDestroy revoke request failed] error=" + Log.getStackTraceString(e));
            if (listener != null) {
                listener.onFailed(-1, ResourceStringUtils.get("zeus_destroy_network_failed"));
            }
        }
    }

    /**
     * Real-name submission for a known account. accountId is boxed so submitRealName includes
     * userId. certifying selects the migration endpoint, where requestId is optional, or the
     * verification endpoint, where it is required.
     */
    public static void submitRealNameInfo(String appKey, long accountId, String requestId, String name, String idCardId, boolean certifying, RequestCallback listener) {
        submitRealName(appKey, Long.valueOf(accountId), requestId, name, idCardId, certifying, listener);
    }

    /**
     * Posts init-delay measurements, gated on isYunbu and no restricted mode; an empty body is
     * reported as "url is null", the same as a missing URL.
     */
    public static void uploadInitDelayInfo(String requestJson, final RequestCallback listener) {
        if (ZeusSDK.getInstance().isYunbu() && !AgreementUrlProvider.isRestrictedMode()) {
            String url = HttpRequester.resolveUrl("zeus_upload_init_delay_info");

            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(requestJson)) {
                HttpRequester.post(url, requestJson, new RequestCallback() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.d(LOG_TAG, "[upload init delay info response] " + response);

                        try {
                            if (response != null) {
                                JSONObject jsonObject = JSON.parseObject(response);
                                int code = jsonObject.getIntValue("code");
                                String message = jsonObject.getString("msg");
                                String data = jsonObject.getString("data");

                                if (code == 1) {
                                    if (listener != null) {
                                        listener.onSuccess(data);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailed(-2, message);
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, "response is null.");
                                }
                            }
                        } catch (Exception e) {
                            LogUtils.e(LOG_TAG, "JSONException", e);

                            if (listener != null) {
                                listener.onFailed(-3, e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        if (listener != null) {
                            listener.onFailed(code, message);
                        }
                    }
                });
            } else {
                if (listener != null) {
                    listener.onFailed(-1, "url is null.");
                }
            }
        } else {
            if (listener != null) {
                listener.onFailed(-1, "不支持");
            }
        }
    }

    /**
     * Picks a refresh endpoint and appends the refresh token. For example, phoneUser true with
     * startup false produces ...?refreshToken=T&startup=false even when the channel is douyin.
     */
    public static void refreshUserWithStartup(String refreshToken, final boolean phoneUser, final boolean startup, final Callback listener) {
        String url = HttpRequester.resolveUrl("user_refresh");
        String channel = AgreementUrlProvider.getLoginChannel();

        // phoneUser is checked before the channel, so phone users always use phone_user_refresh
        // and the douyin branch applies only to non-phone users.
        if (phoneUser) {
            url = HttpRequester.resolveUrl("phone_user_refresh");
        } else if ("douyin".equals(channel)) {
            String urlV2 = HttpRequester.resolveUrl("user_refresh_v2");

            if (!TextUtils.isEmpty(urlV2)) {
                urlV2 += "?" + "refreshToken" + "=" + URLEncoder.encode(refreshToken);

                doUserRefreshV2(urlV2, listener);
            }
            // This return runs whether or not urlV2 resolved, so a douyin refresh for a non-phone
            // user never falls back to user_refresh.
            return;
        }

        if (!TextUtils.isEmpty(url)) {
            url += "?" + "refreshToken" + "=" + URLEncoder.encode(refreshToken);

            if (phoneUser) {
                // startup is sent only on the phone endpoint, as the literal true or false
                // produced by string concatenation.
                url += "&" + "startup" + "=" + startup;
            }

            doUserRefresh(url, listener);
        }
    }

    /**
     * Looks up an alpha user by phone number, appended to the query without encoding. Code 1 with
     * non-empty data forwards data; anything else gives 205 with msg, and a parse exception 202.
     */
    public static void getAlphaUser(String phone, final RequestCallback listener) {
        String url = HttpRequester.resolveUrl("user_get_alpha_user");

        if (!TextUtils.isEmpty(url)) {
            url += "?" + "phoneNumber" + "=" + phone;
            HttpRequester.get(url, new RequestCallback() {
                @Override
                public void onSuccess(String body) {
                    LogUtils.d(LOG_TAG, "[getAlphaUser response] " + body);

                    if (body != null) {
                        try {
                            JSONObject jsonObj = JSON.parseObject(body);
                            int code = jsonObj.getIntValue("code");
                            String msg = jsonObj.getString("msg");

                            String data = jsonObj.getString("data");

                            if (code == 1 && !TextUtils.isEmpty(data)) {
                                if (listener != null) {
                                    listener.onSuccess(data);
                                }
                            } else {
                                LogUtils.e(LOG_TAG, "[user refresh failed] " + msg);

                                if (listener != null) {
                                    listener.onFailed(205, msg);
                                }
                            }
                        } catch (Exception e) {
                            if (listener != null) {
                                listener.onFailed(202, e.getMessage());
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailed(205, "response is null.");
                        }
                    }
                }

                @Override
                public void onFailed(int code, String msg) {
                    if (listener != null) {
                        listener.onFailed(code, msg);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailed(-1, "url is null.");
            }
        }
    }

    /**
     * Creates a payment order on the server. Code 1 forwards data. A code other than 1 or a parse
     * exception gives -3, and a null reply gives -2. requestJson is not checked for emptiness
     * before posting.
     */
    public static void orderToServer(String requestJson, final RequestCallback listener) {
        String url = HttpRequester.resolveUrl("payment_order2");

        if (!TextUtils.isEmpty(url)) {
            HttpRequester.post(url, requestJson, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.d(LOG_TAG, "[order to server response] " + response);

                    if (response != null) {
                        try {
                            JSONObject jsonObject = JSON.parseObject(response);
                            int code = jsonObject.getIntValue("code");
                            String message = jsonObject.getString("msg");

                            String data = jsonObject.getString("data");

                            if (code == 1) {
                                if (listener != null) {
                                    listener.onSuccess(data);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-3, message);
                                }
                            }
                        } catch (Exception e) {
                            if (listener != null) {
                                listener.onFailed(-3, e.getMessage());
                            }
                            LogUtils.e(LOG_TAG, "JSONException", e);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailed(-2, "response is null.");
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailed(-1, "url is null.");
            }
        }
    }

    /**
     * Reports a completed official-pay order, only in isYunbu builds; it requires a URL and a
     * non-empty body, and forwards data on code 1.
     */
    public static void reportOfficialPayOrder(String requestJson, final RequestCallback listener) {
        if (!ZeusSDK.getInstance().isYunbu()) {
            if (listener != null) {
                listener.onFailed(-1, "不支持");
            }
            return;
        }

        String url = HttpRequester.resolveUrl("zeus_officialpay_order_report_success");

        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(requestJson)) {
            HttpRequester.post(url, requestJson, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.d(LOG_TAG, "[official pay report order response] " + response);

                    try {
                        if (response != null) {
                            JSONObject jsonObject = JSON.parseObject(response);
                            int code = jsonObject.getIntValue("code");
                            String message = jsonObject.getString("msg");
                            String data = jsonObject.getString("data");

                            if (code == 1) {
                                if (listener != null) {
                                    listener.onSuccess(data);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, message);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed(-2, "response is null.");
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, "JSONException", e);

                        if (listener != null) {
                            listener.onFailed(-3, e.getMessage());
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailed(-1, "url is null.");
            }
        }
    }

    /**
     * Uploads order info; both URL and body are required, otherwise -1.
     */
    public static void uploadPayOrderInfo(String requestJson, final RequestCallback listener) {
        String url = HttpRequester.resolveUrl("upload_pay_order_info");

        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(requestJson)) {
            HttpRequester.post(url, requestJson, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.d(LOG_TAG, "[upload pay order info result] " + response);

                    try {
                        if (response != null) {
                            JSONObject jsonObject = JSON.parseObject(response);
                            int code = jsonObject.getIntValue("code");

                            if (code == 1) {
                                if (listener != null) {
                                    // On code 1 the whole raw reply text is forwarded, not its
                                    // data field; any other code becomes -2 with a fixed message,
                                    // and the server's msg is not read.
                                    listener.onSuccess(response);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-2, "request failed.");
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed(-3, "response is null.");
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, "JSONException", e);

                        if (listener != null) {
                            listener.onFailed(-3, e.getMessage());
                        }
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    if (listener != null) {
                        listener.onFailed(code, message);
                    }
                }
            });
        } else if (listener != null) {
            listener.onFailed(-1, "url is null or req params is null.");
        }
    }

    /**
     * Sends the prepared login URL as a POST with no body and reads the boolean success reply. A
     * destroyStatus in data goes to handleDestroyStatus first. Success builds an AuthResult from
     * data; failure gives 205 with message, a parse exception 202, and a null body 205.
     */
    private static void doLogin(String url, final Callback listener) {
        HttpRequester.post(url, null, new RequestCallback() {
            @Override
            public void onSuccess(String response) {
                // the body carries login tokens, so only its size is logged
                LogUtils.d(LOG_TAG, "[login response] length=" + (response == null ? 0 : response.length()));

                if (response != null) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(response);
                        // When handleDestroyStatus returns true the listener has already been
                        // told, and none of the success handling below runs for that reply.
                        if (!handleDestroyStatus(jsonObject, listener)) {
                        Boolean success = jsonObject.getBoolean("success");

                        if (success != null && success) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            AuthResult authResult = AuthResult.fromJson(dataObject);

                            if (listener != null) {
                                listener.onSuccess(authResult);
                            }
                        } else {
                            String message = jsonObject.getString("message");

                            LogUtils.e(LOG_TAG, "[login failed] " + message);

                            if (listener != null) {
                                listener.onFailed(205, message);
                            }
                        }
                        }
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.onFailed(202, e.getMessage());
                        }
                    }

                } else {
                    if (listener != null) {
                        listener.onFailed(205, "response is null.");
                    }
                }
            }

            @Override
            public void onFailed(int code, String message) {
                if (listener != null) {
                    listener.onFailed(code, message);
                }
            }
        });
    }

    /**
     * Counterpart of doLogin for the code-based reply used by the v2 endpoint; the same
     * destroyStatus check, 205 and 202 outcomes apply.
     */
    private static void doLoginV2(String url, final Callback listener) {
        HttpRequester.post(url, null, new RequestCallback() {
            @Override
            public void onSuccess(String response) {
                // the body carries login tokens, so only its size is logged
                LogUtils.d(LOG_TAG, "[login response] length=" + (response == null ? 0 : response.length()));

                if (response != null) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(response);
                        if (!handleDestroyStatus(jsonObject, listener)) {
                        int code = jsonObject.getIntValue("code");
                        String message = jsonObject.getString("msg");
                        String data = jsonObject.getString("data");

                        // Success needs code 1 and a non-empty data string; data is then read
                        // again as a JSON object for AuthResult.fromJson.
                        if (code == 1 && !TextUtils.isEmpty(data)) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            AuthResult authResult = AuthResult.fromJson(dataObject);

                            if (listener != null) {
                                listener.onSuccess(authResult);
                            }
                        } else {
                            LogUtils.e(LOG_TAG, "[login failed] " + message);

                            if (listener != null) {
                                listener.onFailed(205, message);
                            }
                        }
                        }
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.onFailed(202, e.getMessage());
                        }
                    }

                } else {
                    if (listener != null) {
                        listener.onFailed(205, "response is null.");
                    }
                }
            }

            @Override
            public void onFailed(int code, String message) {
                if (listener != null) {
                    listener.onFailed(code, message);
                }
            }
        });
    }

    /**
     * Handles a refresh reply in the boolean success format, running handleDestroyStatusRefresh
     * before anything else.
     */
    private static void doUserRefresh(String url, final Callback listener) {
        HttpRequester.post(url, null, new RequestCallback() {
            @Override
            public void onSuccess(String response) {
                // the body carries refreshed tokens, so only its size is logged
                LogUtils.d(LOG_TAG, "[user refresh response] length=" + (response == null ? 0 : response.length()));

                if (response != null) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(response);
                        if (!handleDestroyStatusRefresh(jsonObject, listener)) {
                        Boolean success = jsonObject.getBoolean("success");

                        if (success != null && success) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            AuthTokenInfo authTokenInfo = AuthTokenInfo.fromJson(dataObject);

                            // A null result from AuthTokenInfo.fromJson is reported as 205 "data
                            // info error" rather than passed on, so onSuccess never receives null
                            // here.
                            if (authTokenInfo != null) {
                                if (listener != null) {
                                    listener.onSuccess(authTokenInfo);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(205, "data info error");
                                }
                            }
                        } else {
                            String message = jsonObject.getString("message");

                            LogUtils.e(LOG_TAG, "[user refresh failed] " + message);

                            if (listener != null) {
                                listener.onFailed(205, message);
                            }
                        }
                        }
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.onFailed(202, e.getMessage());
                        }
                    }

                } else {
                    if (listener != null) {
                        listener.onFailed(205, "response is null.");
                    }
                }
            }

            @Override
            public void onFailed(int code, String message) {
                if (listener != null) {
                    listener.onFailed(code, message);
                }
            }
        });
    }

    /**
     * Code-based counterpart of doUserRefresh, used for the douyin channel: code 1 and non-empty
     * data are required before AuthTokenInfo is built, with the same 205 and 202 outcomes.
     */
    private static void doUserRefreshV2(String url, final Callback listener) {
        HttpRequester.post(url, null, new RequestCallback() {
            @Override
            public void onSuccess(String response) {
                // the body carries refreshed tokens, so only its size is logged
                LogUtils.d(LOG_TAG, "[user refresh response] length=" + (response == null ? 0 : response.length()));

                if (response != null) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(response);
                        if (!handleDestroyStatusRefresh(jsonObject, listener)) {
                        int code = jsonObject.getIntValue("code");
                        String message = jsonObject.getString("msg");
                        String data = jsonObject.getString("data");

                        if (code == 1 && !TextUtils.isEmpty(data)) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            AuthTokenInfo authTokenInfo = AuthTokenInfo.fromJson(dataObject);

                            if (authTokenInfo != null) {
                                if (listener != null) {
                                    listener.onSuccess(authTokenInfo);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(205, "data info error");
                                }
                            }
                        } else {
                            LogUtils.e(LOG_TAG, "[user refresh failed] " + message);

                            if (listener != null) {
                                listener.onFailed(205, message);
                            }
                        }
                        }
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.onFailed(202, e.getMessage());
                        }
                    }

                } else {
                    if (listener != null) {
                        listener.onFailed(205, "response is null.");
                    }
                }
            }

            @Override
            public void onFailed(int code, String message) {
                if (listener != null) {
                    listener.onFailed(code, message);
                }
            }
        });
    }

    /**
     * Same gate as handleDestroyStatus, for refresh replies, with the same true/false contract and
     * 72007 failures; a listener that throws from onLoginResult also receives onFailed.
     */
    private static boolean handleDestroyStatusRefresh(JSONObject response, Callback listener) {
        JSONObject data = response == null ? null : response.getJSONObject("data");
        JSONObject destroyStatus = data == null ? null : data.getJSONObject("destroyStatus");
        if (destroyStatus == null) {
            return false;
        }

        // The difference from the login version: data becomes an AuthTokenInfo, not an AuthResult,
        // before it is passed to onLoginResult.
        AuthTokenInfo authTokenInfo = AuthTokenInfo.fromJson(data);
        String message = response.getString(response.containsKey("message") ? "message" : "msg");
        try {
            if (listener instanceof LoginResultCallback) {
                ((LoginResultCallback) listener).onLoginResult(authTokenInfo, message);
            } else if (listener != null) {
                listener.onFailed(72007, message);
            }
        } catch (RuntimeException e) {
            LogUtils.e(LOG_TAG, "[AccountDestroy refusal handling failed] " + android.util.Log.getStackTraceString(e));
            if (listener != null) {
                listener.onFailed(72007,
                        ResourceStringUtils.get("zeus_destroy_status_unsupported"));
            }
        }
        return true;
    }

    /**
     * Shared real-name submission. certifying selects the migrate or verify endpoint key, falling
     * back to a fixed path through toFullUrl when the key resolves to nothing.
     */
    private static void submitRealName(String appKey, Long accountId, String requestId, String name, String idCardId, boolean certifying, RequestCallback listener) {
        String url = HttpRequester.resolveUrl(certifying ? "zeus_real_name_profile_migrate" : "zeus_real_name_profile_verify");
        if (TextUtils.isEmpty(url)) {
            url = HttpRequester.toFullUrl("/api/client/v1/direct/realname/profile/".concat(certifying ? "migration" : "verification"));
        }

        // URL, name and idCardId are always required; requestId is required only when not
        // certifying. Any of them missing gives -1 without a request.
        if (!TextUtils.isEmpty(url) && (certifying || !TextUtils.isEmpty(requestId)) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(idCardId)) {
            try {
                org.json.JSONObject reqParam = new org.json.JSONObject();

                reqParam.put("publisher", ZeusSDK.getInstance().getGamePublisher());
                reqParam.put("appKey", appKey);
                reqParam.put("channel", ZeusSDK.getInstance().getChannelName());
                // userId appears only for a non-null accountId, so verifyRealName requests carry
                // no userId key at all.
                if (accountId != null) {
                    reqParam.put("userId", accountId.longValue());
                }
                reqParam.put("deviceId", DeviceUtils.getDeviceId(ZeusSDK.getInstance().getContext()));
                reqParam.put("ai", requestId);
                reqParam.put("name", name);
                reqParam.put("idNum", idCardId);

                // The whole payload, including the name and ID number, goes through Signer.encrypt
                // and travels only as the URL-encoded realInfo query parameter of a POST with no
                // body; requestId is sent under the key ai.
                String realInfo = Signer.encrypt(reqParam.toString());

                HttpRequester.post(url + "?" + "realInfo" + "=" + URLEncoder.encode(realInfo, "UTF-8"), null, new RequestCallback() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.d(LOG_TAG, "[real name certification response] " + response);

                        try {
                            if (response != null) {
                                JSONObject jsonObject = JSON.parseObject(response);
                                int code = jsonObject.getIntValue("code");
                                String message = jsonObject.getString("msg");

                                if (code == 1) {
                                    String data = jsonObject.getString("data");

                                    if (!TextUtils.isEmpty(data)) {
                                        if (listener != null) {
                                            listener.onSuccess(data);
                                        }
                                    } else {
                                        if (listener != null) {
                                            listener.onFailed(-2, "data is null");
                                        }
                                    }
                                } else {
                                    // A code other than 1 keeps the server's own code here, unlike
                                    // most methods, so the listener sees the server's number
                                    // rather than -2.
                                    if (listener != null) {
                                        listener.onFailed(code, message);
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-3, "response is null.");
                                }
                            }
                        } catch (Exception e) {
                            LogUtils.e(LOG_TAG, "JSONException", e);

                            if (listener != null) {
                                listener.onFailed(-3, e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        if (listener != null) {
                            listener.onFailed(code, message);
                        }
                    }
                });
            } catch (Exception e) {
                // Exceptions from building the org.json payload, from encrypting or from URL
                // encoding are reported as -3 with the exception's message, and no request is
                // sent.
                if (listener != null) {
                    listener.onFailed(-3, e.getMessage());
                }
            }
        } else {
            if (listener != null) {
                listener.onFailed(-1, "url is null or params error.");
            }
        }
    }

    /**
     * Checks user text for sensitive words. It requires a URL, non-empty info and a non-null type;
     * otherwise it fails with -1. The account id is read from AuthManager when the body is built.
     */
    public static void checkSensitiveWords(final String info, final ContentType type, final RequestCallback listener) {

        String url = HttpRequester.resolveUrl("zeus_sensitive_words_check");

        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(info) && type != null) {
            try {
                org.json.JSONObject reqParam = new org.json.JSONObject();

                reqParam.put("appKey", ZeusSDK.getInstance().getAppKey());
                reqParam.put("channel", ZeusSDK.getInstance().getChannelName());
                reqParam.put("userId", AuthManager.getAccountId());
                // The text is sent as Base64 of its UTF-8 bytes; UTF-8 always exists on Java, so
                // failures from building the body come from elsewhere and are reported as -3.
                reqParam.put("content", Base64Utils.encode(info.getBytes("UTF-8")));
                reqParam.put("bizType", type);

                HttpRequester.post(url, reqParam.toString(), new RequestCallback() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.d(LOG_TAG, "[sensitive words check response] " + response);

                        try {
                            if (response != null) {
                                JSONObject jsonObject = JSON.parseObject(response);
                                int code = jsonObject.getIntValue("code");
                                String message = jsonObject.getString("msg");

                                if (code == 1) {
                                    if (listener != null) {
                                        // On code 1 the listener receives the original info
                                        // argument back, not anything from the reply, which lets
                                        // the caller go on with the text that passed.
                                        listener.onSuccess(info);
                                    }
                                } else if (code == 36001) {
                                    // Code 36001 and every other code except 1 both report -2 with
                                    // the server's msg, so the listener cannot tell them apart by
                                    // code.
                                    if (listener != null) {
                                        listener.onFailed(-2, message);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailed(-2, message);
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(-1, "response is null.");
                                }
                            }
                        } catch (Exception e) {
                            LogUtils.e(LOG_TAG, "JSONException", e);

                            if (listener != null) {
                                listener.onFailed(-3, "json parse exception");
                            }
                        }
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        if (listener != null) {
                            listener.onFailed(code, message);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onFailed(-3, e.getMessage());
                }
            }
        } else {
            if (listener != null) {
                listener.onFailed(-1, "url is null or params error.");
            }
        }
    }

    /**
     * Common sender for every phone-change step. It resolves endpointKey, encrypts the caller's
     * payload into the checksum query parameter, and posts with no body and authToken in the token
     * header. The listener goes straight to postWithParams, so parsing the reply is the caller's
     * job. A missing URL or any setup exception reports -1 with a localised phone-change message.
     */
    private static void sendPhoneChangeRequest(String endpointKey, JSONObject payload, String authToken, RequestCallback listener) {
        try {
            String url = HttpRequester.resolveUrl(endpointKey);
            if (TextUtils.isEmpty(url)) {
                if (listener != null) {
                    listener.onFailed(-1, ResourceStringUtils.get("zeus_phone_change_service_unavailable"));
                }
                return;
            }

            // fastjson serialises the payload and leaves out null values by default, so a null
            // requestId or phone sends no key at all rather than a JSON null.
            String checksum = Signer.encrypt(payload.toJSONString());
            HashMap<String, String> headers = new HashMap<>();
            headers.put("token", authToken);
            HttpRequester.postWithParams(url + "?checksum=" + URLEncoder.encode(checksum, "UTF-8"), null, headers, listener);
        } catch (Exception e) {
            // The log line names the endpoint key and the stack trace but not the payload, which
            // can hold phone numbers, codes and ID numbers.
            LogUtils.e(LOG_TAG, "[PhoneChange request setup failed] urlKey=" + endpointKey
                    + ",error=" + android.util.Log.getStackTraceString(e));
            if (listener != null) {
                listener.onFailed(-1, ResourceStringUtils.get("zeus_phone_change_request_failed"));
            }
        }
    }
}
