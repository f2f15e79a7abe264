/*
 * Wraps the phone-number account calls: requesting an SMS code, logging in by phone with either an
 * SMS code or a password, and setting a password. Each is a static method that validates its input
 * locally before touching the network. Early failures reach the caller's Callback with code 201 on
 * the calling thread. Otherwise each method builds the request, passes it through Signer.encrypt
 * to ServerApi, and re-posts the server's answer onto the main thread through
 * ZeusSDK.runOnMainThread. The callback may be null throughout; it is checked before every use.
 */
package com.zeus.core.impl.phonechange;

import android.content.Context;
import android.text.TextUtils;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.auth.AuthResult;
import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.crypto.PasswordCipher;
import com.zeus.core.impl.crypto.Signer;
import com.zeus.core.impl.event.EventTracker;
import com.zeus.core.impl.login2.LoginManager;
import com.zeus.core.impl.login2.LoginResultCallback;
import com.zeus.core.impl.net.ServerApi;
import com.zeus.core.impl.utils.NetworkUtils;
import com.zeus.core.impl.utils.ToastUtils;
import com.zeus.core.impl.utils.UUIDUtils;
import com.zeus.log.api.LogUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PhoneAccountApi {

    private static final String TAG = "PhoneAccountApi";

    /**
     * 获取验证码
     */
    public static void sendSmsCode(String phone, final Callback callback) {
        // Checks run in order (empty phone, then format, then network), and the first failure
        // returns, so the callback hears about only one problem.
        if (TextUtils.isEmpty(phone)) {
            if (callback != null) {
                callback.onFailed(201, "请填写手机号码");
            }
            return;
        }
        // 校验手机格式
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher matcher = pattern.matcher(phone);
        // The phone must be exactly 11 characters, all ASCII digits: "13800138000" passes, while
        // "1380013800" (10 digits) and "+8613800138000" (plus sign) both fail.
        if (!matcher.matches() || phone.length() != 11) {
            if (callback != null) {
                callback.onFailed(201, "手机号码不正确");
            }
            return;
        }
        Context context = ZeusSDK.getInstance().getContext();
        if (NetworkUtils.isNetworkAvailable(context)) {
            LogUtils.d(TAG, "[start get sms verify code] " + phone);
            EventTracker.getInstance().trackEvent("phone_login_get_code_request");
            // Only the Signer.encrypt output of the phone is handed to ServerApi, not the raw
            // number; the tracking events pair this request with a success or a failure event.
            ServerApi.getPhoneCode(Signer.encrypt(phone), new Callback<String>() {
                @Override
                public void onSuccess(final String result) {
                    LogUtils.d(TAG, "[get sms verify code success] " + result);
                    EventTracker.getInstance().trackEvent("phone_login_get_code_success");
                    // The thread of the server callback is not relied on; the toast and the
                    // caller's callback are posted to the main thread so callers can update UI
                    // directly.
                    ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast("验证码已发送");
                            if (callback != null) {
                                callback.onSuccess(result);
                            }
                        }
                    });
                }

                @Override
                public void onFailed(final int code, final String msg) {
                    LogUtils.e(TAG, "[get sms verify code failed] code=" + code + ",msg=" + msg);
                    EventTracker.getInstance().trackEvent("phone_login_get_code_failed");
                    ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast("获取验证码失败");
                            if (callback != null) {
                                // The server's error code is replaced by 201 and only its message
                                // is passed on, whereas loginByPhone and updatePassword forward
                                // the server code unchanged.
                                callback.onFailed(201, msg);
                            }
                        }
                    });
                }
            });
        } else {
            // When offline, the toast and the callback run synchronously on the calling thread
            // rather than being posted to the main thread.
            ToastUtils.showToast("网络异常，请检查网络连接");
            if (callback != null) {
                callback.onFailed(201, "网络异常，请检查网络连接");
            }
        }
    }

    /**
     * 手机号登录
     */
    public static void loginByPhone(String phone, String smsCode, long userId, boolean isPwdLogin, String pwd, final Callback callback) {
        // Delegates with confirmCreateNew set to false; the next overload then also sets
        // confirmBindGuest to false.
        loginByPhone(phone, smsCode, userId, isPwdLogin, pwd, false, callback);
    }

    /**
     * 手机号登录
     */
    public static void loginByPhone(String phone, String smsCode, long userId, boolean isPwdLogin, String pwd, boolean confirmCreateNew, final Callback callback) {
        // Delegates with confirmBindGuest set to false.
        loginByPhone(phone, smsCode, userId, isPwdLogin, pwd, confirmCreateNew, false, callback);
    }

    /**
     * In password mode smsCode, userId and both confirm flags are ignored; in SMS mode pwd is
     * ignored.
     */
    public static void loginByPhone(final String phone, String smsCode, long userId, boolean isPwdLogin, String pwd, boolean confirmCreateNew, boolean confirmBindGuest, final Callback callback) {
        if (TextUtils.isEmpty(phone)) {
            if (callback != null) {
                callback.onFailed(201, "请填写手机号码");
            }
            return;
        }
        // Credential checks come before the phone format check, so a malformed phone combined with
        // an empty SMS code reports the missing code first.
        if (isPwdLogin) {
            // 密码登录，校验密码格式
            if (TextUtils.isEmpty(pwd)) {
                if (callback != null) {
                    callback.onFailed(201, "请填写密码");
                }
                return;
            } else if (!isPasswordValid(pwd)) {
                if (callback != null) {
                    callback.onFailed(201, "密码格式错误，要求密码长度8~16位，必须包含数字、字母和符号");
                }
                return;
            }
        } else {
            // 验证码登录，校验验证码格式
            if (TextUtils.isEmpty(smsCode)) {
                if (callback != null) {
                    callback.onFailed(201, "请填写短信验证码");
                }
                return;
            }
        }
        // 校验手机号码格式
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher matcher = pattern.matcher(phone);
        // Same 11-ASCII-digit rule as sendSmsCode.
        if (!matcher.matches() || phone.length() != 11) {
            if (callback != null) {
                callback.onFailed(201, "手机号码不正确");
            }
            return;
        }
        Context context = ZeusSDK.getInstance().getContext();
        if (NetworkUtils.isNetworkAvailable(context)) {
            // 登录参数
            try {
                // "thirdId" carries the raw phone number, while the password goes through
                // PasswordCipher.encode before being added.
                JSONObject param = new JSONObject();
                // 应用Key
                param.put("appKey", LoginManager.getLoginAppKey());
                // 设备ID
                param.put("deviceId", UUIDUtils.getUUID(context));
                // 第三方ID
                param.put("thirdId", phone);
                if (isPwdLogin) {
                    // 密码
                    param.put("password", PasswordCipher.encode(pwd));
                    param.put("type", "PHONE_PWD");
                } else {
                    JSONObject extension = new JSONObject();
                    // 短信验证码
                    extension.put("captcha", smsCode);
                    extension.put("userId", userId);
                    // 确认创建新号
                    extension.put("confirmCreateNew", confirmCreateNew);
                    // 确认绑定游客账号
                    if (confirmBindGuest) extension.put("confirmBindGuest", true);
                    param.put("extension", extension);
                    param.put("type", "SMS");
                }
                // 日志中不输出密码
                JSONObject logParam = new JSONObject(param.toString());
                logParam.remove("password");
                LogUtils.d(TAG, "[phone login] " + logParam);
                // The encrypted string is built from the full param, including the encoded
                // password, and is the only value passed to ServerApi.phoneLogin.
                final String checksum = Signer.encrypt(param.toString());
                LogUtils.d(TAG, "[checksum] " + checksum);
                EventTracker.getInstance().trackEvent("phone_login_request");
                ServerApi.phoneLogin(checksum, new LoginResultCallback<AuthResult>() {
                    @Override
                    public void onLoginResult(final AuthResult result, final String msg) {
                        // The phone number is stamped onto the result before it is handed on, as
                        // in onSuccess.
                        result.setPhone(phone);
                        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only callers that themselves implement LoginResultCallback
                                // receive this result with its message; any other Callback sees it
                                // as a failure with code 72007 and the server's message.
                                if (callback instanceof LoginResultCallback) {
                                    ((LoginResultCallback) callback).onLoginResult(result, msg);
                                } else {
                                    if (callback != null) {
                                        callback.onFailed(72007, msg);
                                    }
                                }

                            }
                        });
                    }

                    @Override
                    public void onSuccess(final AuthResult result) {
                        result.setPhone(phone);
                        LogUtils.d(TAG, "[phone login success] " + result);
                        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onSuccess(result);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(final int code, final String msg) {
                        LogUtils.e(TAG, "[phone login failed] code=" + code + ",msg=" + msg);
                        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    // Unlike sendSmsCode, the server's own error code is forwarded
                                    // as is.
                                    callback.onFailed(code, msg);
                                }
                            }
                        });
                    }
                });
            } catch (JSONException e) {
                // A JSONException while building the request is reported synchronously as code 201
                // with the exception message.
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailed(201, e.getMessage());
                }
            }
        } else {
            ToastUtils.showToast("网络异常，请检查网络连接");
            if (callback != null) {
                callback.onFailed(201, "网络异常，请检查网络连接");
            }
        }
    }

    /**
     * 校验密码格式
     */
    public static boolean isPasswordValid(String pwd) {
        // Null or empty input is rejected before the regex runs.
        if (TextUtils.isEmpty(pwd)) {
            return false;
        }
        // The three lookaheads require at least one ASCII letter, one digit and one symbol from
        // the listed set. The character class then allows only those characters, 8 to 16 in total.
        // For example, "abc12345!" (9 chars) passes, "abcdefgh1" fails for lack of a symbol,
        // "ab1!" is too short, and any space fails.
        Pattern pattern = Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d)(?=.*[\\^`!@#\\$%&*\\(\\)_\\-+=\\{\\}\\[\\];':\",./\\\\<>?~|])[A-Za-z0-9\\^`!@#\\$%&*\\(\\)_\\-+=\\{\\}\\[\\];':\",./\\\\<>?~|]{8,16}$");
        Matcher matcher = pattern.matcher(pwd);
        return matcher.matches();
    }

    /**
     * 设置密码
     */
    public static void updatePassword(String phone, String smsCode, String pwd, final Callback callback) {
        // Phone, SMS code and password must all be present, checked in that order. The password
        // rules come next, then the phone format, then the network.
        if (TextUtils.isEmpty(phone)) {
            if (callback != null) {
                callback.onFailed(201, "请填写手机号码");
            }
            return;
        }
        if (TextUtils.isEmpty(smsCode)) {
            if (callback != null) {
                callback.onFailed(201, "请填写短信验证码");
            }
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            if (callback != null) {
                callback.onFailed(201, "请填写密码");
            }
            return;
        } else if (!isPasswordValid(pwd)) {
            if (callback != null) {
                callback.onFailed(201, "密码格式错误，要求密码长度8~16位，必须包含数字、字母和符号");
            }
            return;
        }
        // 校验手机格式
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher matcher = pattern.matcher(phone);
        if (!matcher.matches() || phone.length() != 11) {
            if (callback != null) {
                callback.onFailed(201, "手机号码不正确");
            }
            return;
        }
        Context context = ZeusSDK.getInstance().getContext();
        if (NetworkUtils.isNetworkAvailable(context)) {
            // 修改密码参数
            try {
                // Unlike SMS login, no "type" is sent, and the extension holds only the captcha.
                JSONObject param = new JSONObject();
                // 应用Key
                param.put("appKey", LoginManager.getLoginAppKey());
                // 设备ID
                param.put("deviceId", UUIDUtils.getUUID(context));
                JSONObject extension = new JSONObject();
                // 短信验证码
                extension.put("captcha", smsCode);
                param.put("extension", extension);
                // 第三方ID
                param.put("thirdId", phone);
                // 密码
                param.put("password", PasswordCipher.encode(pwd));
                // 日志中不输出密码
                JSONObject logParam = new JSONObject(param.toString());
                // Same log copy as in loginByPhone, so the signed request still carries the
                // encoded password.
                logParam.remove("password");
                LogUtils.d(TAG, "[update pwd] " + logParam);
                final String checksum = Signer.encrypt(param.toString());
                LogUtils.d(TAG, "[checksum] " + checksum);
                ServerApi.updatePassword(checksum, new Callback<String>() {
                    @Override
                    public void onSuccess(final String result) {
                        LogUtils.d(TAG, "[update pwd success] " + result);
                        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    // The server's result string is passed through unchanged on
                                    // the main thread.
                                    callback.onSuccess(result);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(final int code, final String msg) {
                        LogUtils.e(TAG, "[update pwd failed] code=" + code + ",msg=" + msg);
                        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onFailed(code, msg);
                                }
                            }
                        });
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailed(201, e.getMessage());
                }
            }
        } else {
            // Offline failures are reported synchronously on the calling thread.
            ToastUtils.showToast("网络异常，请检查网络连接");
            if (callback != null) {
                callback.onFailed(201, "网络异常，请检查网络连接");
            }
        }
    }

}
