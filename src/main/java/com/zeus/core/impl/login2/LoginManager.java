/*
 * Authenticates the device with the login server, either as a guest or through a third-party
 * identity, and keeps the resulting token. loginGuest and loginThird each check network
 * availability, connectivity and the configured app key. They then build or reload a LoginRequest
 * and hand it to requestLogin, which stamps signature, app key, channel and platform, encodes the
 * JSON and calls ServerApi.login. On success the token goes into the static cachedToken, and the
 * token, refresh token, auth type and request are written through LoginStorage. Every failure
 * before the server call is reported through the callback with a numeric code, and nothing is
 * sent.
 */
package com.zeus.core.impl.login2;

import android.content.Context;
import android.text.TextUtils;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.auth.AccountType;
import com.zeus.core.impl.auth.AuthResult;
import com.zeus.core.impl.auth.LoginRequest;
import com.zeus.core.impl.auth.ThirdPartyInfo;
import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.config.AgreementUrlProvider;
import com.zeus.core.impl.net.ServerApi;
import com.zeus.core.impl.crypto.Signer;
import com.zeus.core.impl.utils.AppUtils;
import com.zeus.core.impl.utils.NetworkUtils;
import com.zeus.core.impl.utils.UUIDUtils;
import com.zeus.log.api.LogUtils;

public abstract class LoginManager {

    private static final String TAG = "LoginManager";
    /**
     * In-memory copy of the last login token, set on each successful login even to null or empty,
     * while LoginStorage.saveToken keeps the previous stored value in that case.
     */
    private static String cachedToken;

    public static String getCachedToken(Context context) {
        // Reloads whenever the cache is null or empty; LoginStorage.getToken returns "" when
        // nothing is stored, so every call re-reads preferences until a non-empty token is cached.
        if (TextUtils.isEmpty(cachedToken)) {
            cachedToken = LoginStorage.getToken(context);
        }
        return cachedToken;
    }

    public static int getLoginChannel() {
        // The override channel applies only when overriding is enabled and the override app key is
        // non-empty, the same test getLoginAppKey uses, so key and channel switch together.
        int channel = AgreementUrlProvider.getChannelId();
        String customKey = AgreementUrlProvider.getOverrideAppKey();
        return AgreementUrlProvider.isOverrideEnabled() && customKey != null && !customKey.isEmpty()
                ? AgreementUrlProvider.getOverrideChannelId() : channel;
    }

    static String setCachedToken(String token) {
        cachedToken = token;
        return token;
    }

    /**
     * 游客登录服务器认证
     */
    public static void loginGuest(Context context, Callback callback) {
        // Checks stop at the first failure: no network and no connection both report -4, a missing
        // app key reports 204. The key checked here is AgreementUrlProvider.getAppKey(), while the
        // key sent is chosen later by getLoginAppKey.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            LogUtils.e(TAG, "[游客登录服务器认证失败] 网络不可用");
            if (callback != null) {
                callback.onFailed(-4, "[游客登录服务器认证失败] 网络不可用");
            }
            return;
        }

        if (!NetworkUtils.isNetworkConnected(context)) {
            LogUtils.e(TAG, "[游客登录服务器认证失败] 网络未连接");
            if (callback != null) {
                callback.onFailed(-4, "[游客登录服务器认证失败] 网络未连接");
            }
            return;
        }

        if (TextUtils.isEmpty(AgreementUrlProvider.getAppKey())) {
            LogUtils.e(TAG, "[游客登录服务器认证失败] app key is null");
            if (callback != null) {
                callback.onFailed(204,
                        "[游客登录服务器认证失败] app key is null");
            }
            return;
        }

        // A guest request saved by an earlier successful login is resent, so the same device id
        // goes back to the server; only when none is stored or it fails to parse is a fresh AUTO
        // request built.
        LoginRequest request = LoginStorage.loadDefaultLoginData(context);
        if (request == null) {
            request = createGuestRequest(context);
        }

        requestLogin(context, request, callback);
    }

    public static String getLoginAppKey() {
        // An enabled override with a null or empty key still yields the SDK's own app key.
        String appKey = ZeusSDK.getInstance().getAppKey();
        String customKey = AgreementUrlProvider.getOverrideAppKey();
        return AgreementUrlProvider.isOverrideEnabled() && customKey != null && !customKey.isEmpty()
                ? customKey : appKey;
    }

    private static LoginRequest createGuestRequest(Context context) {
        LoginRequest request = new LoginRequest(AccountType.AUTO);
        request.setDeviceId(UUIDUtils.getUUID(context));
        request.setUserName("");
        return request;
    }

    /**
     * 第三方登录服务器认证
     */
    public static void loginThird(Context context, String thirdUserId, String thirdUserName,
                                  String extension, Callback callback) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            LogUtils.e(TAG, "[第三方登录服务器认证失败] 网络不可用");
            if (callback != null) {
                callback.onFailed(-4, "[第三方登录服务器认证失败] 网络不可用");
            }
            return;
        }

        if (!NetworkUtils.isNetworkConnected(context)) {
            LogUtils.e(TAG, "[第三方登录服务器认证失败] 网络未连接");
            if (callback != null) {
                callback.onFailed(-4, "[第三方登录服务器认证失败] 网络未连接");
            }
            return;
        }

        if (TextUtils.isEmpty(AgreementUrlProvider.getAppKey())) {
            LogUtils.e(TAG, "[第三方登录服务器认证失败] app key is null");
            if (callback != null) {
                callback.onFailed(204,
                        "[第三方登录服务器认证失败] app key is null");
            }
            return;
        }

        // Either identifier is enough: an empty id with a non-empty extension passes, and only
        // both empty fails with 202.
        if (TextUtils.isEmpty(thirdUserId) && TextUtils.isEmpty(extension)) {
            LogUtils.e(TAG, "[第三方登录服务器认证失败] 第三方用户ID和extension不能同时为空");
            if (callback != null) {
                callback.onFailed(202,
                        "[第三方登录服务器认证失败] 第三方用户ID和extension不能同时为空");
            }
            return;
        }

        ThirdPartyInfo info = new ThirdPartyInfo(thirdUserId, thirdUserName);
        LoginRequest request = createThirdRequest(context, info, extension);
        if (request == null) {
            LogUtils.e(TAG, "[第三方登录服务器认证失败] 第三方用户信息为空");
            if (callback != null) {
                callback.onFailed(202,
                        "[第三方登录服务器认证失败] 第三方用户信息为空");
            }
            return;
        }

        requestLogin(context, request, callback);
    }

    private static LoginRequest createThirdRequest(Context context, ThirdPartyInfo info, String extension) {
        if (info == null || (TextUtils.isEmpty(info.getThirdId()) && TextUtils.isEmpty(extension))) {
            return null;
        }

        LoginRequest request = new LoginRequest(AccountType.THIRD);
        request.setDeviceId(UUIDUtils.getUUID(context));
        request.setUserName("");
        request.setThirdInfo(info);
        request.setExtension(extension);
        return request;
    }

    private static void requestLogin(final Context context, final LoginRequest request, final Callback callback) {
        // Configuration-dependent fields are set right before sending, so a request reloaded from
        // storage goes out with the present app key, channel and signature.
        LogUtils.d(TAG, "[登录类型] " + request.getType());
        request.setAppSign(AppUtils.getSign(context));
        String appKey = getLoginAppKey();
        int channelId = getLoginChannel();
        request.setAppKey(appKey);
        request.setChannelId(channelId);

        String thirdPlat = AgreementUrlProvider.getPlatform();
        // Only the exact value "huaweihms" is rewritten, to "huawei"; any other value, including
        // null, passes through unchanged.
        request.setThirdPlat("huaweihms".equals(thirdPlat) ? "huawei" : thirdPlat);

        String loginJson = request.toJson();
        // A request that serializes to null or empty fails with 201 before any network call.
        if (TextUtils.isEmpty(loginJson)) {
            if (callback != null) {
                callback.onFailed(201,
                        "登录请求信息为空");
            }
            return;
        }

        LogUtils.d(TAG, "[login] " + loginJson);
        // The request JSON reaches ServerApi.login as this checksum, which the server decodes.
        String checksum = Signer.encrypt(loginJson);
        LogUtils.d(TAG, "[checksum] " + checksum);

        // The account and its token are captured before the asynchronous call so handleResult can
        // tell whether either changed while the request was in flight.
        AuthResult currentAccount = AuthManager.getCurrentAccount();
        final String tokenSnapshot = currentAccount == null ? null : currentAccount.getToken();

        ServerApi.login(checksum, new LoginResultCallback() {
            @Override
            public void onLoginResult(Object data, String json) {
                handleResult((AuthResult) data, json);
            }

            @Override
            public void onSuccess(Object data) {
                onSuccess((AuthResult) data);
            }

            // Ignores a refusal that arrives after the current account changed during the request
            public void handleResult(AuthResult result, String json) {
                // The account is compared by reference and the token by text: a snapshot of
                // account A with token "t1" passes only if A is still current and still holds
                // "t1", and a null snapshot passes only if there is still no account. A caller
                // that is not a LoginResultCallback gets onFailed 72007 with the server json; a
                // stale result reaches no callback.
                if (currentAccount == AuthManager.getCurrentAccount()
                        && (currentAccount == null
                            || TextUtils.equals(tokenSnapshot, currentAccount.getToken()))) {
                    if (callback instanceof LoginResultCallback) {
                        ((LoginResultCallback) callback).onLoginResult(result, json);
                        return;
                    }
                    if (callback != null) {
                        callback.onFailed(72007, json);
                    }
                } else {
                    LogUtils.d(TAG, "[AccountDestroy stale login refusal ignored]");
                }
            }

            // Failures are forwarded unchanged, with no staleness check.
            @Override
            public void onFailed(int code, String message) {
                if (callback != null) {
                    callback.onFailed(code, message);
                }
            }

            public void onSuccess(AuthResult result) {
                // The token is cached before being persisted, so getCachedToken returns it at
                // once; the auth type is written through the SDK's context, the other values
                // through the caller's.
                LoginManager.setCachedToken(result.getToken());
                LoginStorage.saveToken(context, result.getToken());
                LoginStorage.saveRefreshToken(context, result.getRefreshToken());
                LoginStorage.saveAuthType(ZeusSDK.getInstance().getContext(), request.getType());

                // Only AUTO requests go under the default key that loginGuest reloads; every other
                // type goes to the third-party key.
                if (request.getType() == AccountType.AUTO) {
                    LoginStorage.saveDefaultLoginData(context, request);
                } else {
                    LoginStorage.saveThirdLoginData(context, request);
                }

                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }
}
