/*
 * Static entry points for account actions: login, guest login, account binding, account switching
 * and logout. Each action first checks the state held by AuthManager or the channel's UserManager.
 * It then either answers at once or delegates, and it forwards every outcome to the caller's
 * listener, which may be null. When an account is already authorized, login and guest login build
 * a UserInfo from AuthManager's stored values and report success without a new request. Capability
 * checks combine the channel's support for user auth and for named methods with configuration
 * flags from ParamsUtils. The only state kept here is the customLogin flag, which the app sets and
 * reads back unchanged.
 */
package com.zeus.core.impl.login;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.account.AccountSwitch;
import com.zeus.core.impl.auth.AuthResult;
import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.login2.LoginStorage;
import com.zeus.core.impl.user.UserManager;
import com.zeus.core.impl.utils.ParamsUtils;
import com.zeus.log.api.LogUtils;
import com.zeus.user.api.OnLoginListener;
import com.zeus.user.api.OnLogoutListener;
import com.zeus.user.api.entity.UserInfo;
import com.zeus.user.impl.ifc.OnChannelLogoutListener;

public abstract class LoginHelper {

    private static final String TAG = "LoginHelper";

    /**
     * False until setCustomLogin is called; it is a plain static field shared by all callers, with
     * no synchronization.
     */
    private static boolean customLogin;

    public static boolean isCustomLogin() {
        LogUtils.d(TAG, "[isCustomLogin] " + customLogin);
        return customLogin;
    }

    /**
     * 登录
     */
    public static void login(final Activity activity, final OnLoginListener loginListener) {
        LogUtils.d(TAG, "[call login] " + loginListener);
        AuthResult authResult = AuthManager.getCurrentAccount();
        // Both conditions are needed: an authorized flag with no current account still goes
        // through a fresh AuthManager.login.
        if (AuthManager.isAuthorized() && authResult != null) {// 已登录
            // Builds the success result from AuthManager's cached values; String.valueOf turns a
            // numeric id such as 12345 into "12345", and the token is read from saved storage
            // using the SDK context.
            UserInfo userInfo = new UserInfo();
            userInfo.setUserId(String.valueOf(AuthManager.getUserId()));
            userInfo.setUserName(AuthManager.getUserName());
            userInfo.setToken(AuthManager.getSavedToken(ZeusSDK.getInstance().getContext()));
            userInfo.setDependableUserId(AuthManager.isDependableUserId());
            userInfo.setChannelUserId(AuthManager.getChannelUserId());
            userInfo.setHeadImageUrl(AuthManager.getHeadImageUrl());
            LogUtils.d(TAG, "[return login success] " + userInfo);
            if (loginListener != null) {
                loginListener.onLoginSuccess(userInfo);
            }
            return;
        }

        // The result arrives later through the callback, and each branch checks the listener for
        // null.
        AuthManager.login(new Callback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                LogUtils.d(TAG, "[return login success] " + userInfo);
                if (loginListener != null) {
                    loginListener.onLoginSuccess(userInfo);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                LogUtils.e(TAG, "[return login failed] code=" + code + ",msg=" + msg);
                if (loginListener != null) {
                    loginListener.onLoginFailed(code, msg);
                }
            }
        });
    }

    /**
     * 判断手机登录功能是否打开
     */
    public static boolean isPhoneLoginEnabled() {
        // True only while account login is available and the "is_phone_login" flag is set; an
        // account with a dependable user id gets false whatever the flag says.
        return isAccountLoginAvailable() && isPhoneLogin();
    }

    /**
     * 判断渠道是否支持自定义登录
     */
    public static boolean isCustomLoginSupported() {
        // Requires the channel to support user auth and also to list "customLogin" as a supported
        // method.
        boolean isSupportCustomLogin =
                UserManager.getInstance().isUserAuthSupported()
                        && UserManager.getInstance().isSupportMethod("customLogin");
        LogUtils.d(TAG, "[isSupportCustomLogin] " + isSupportCustomLogin);
        return isSupportCustomLogin;
    }

    /**
     * 判断渠道是否支持游客登录
     */
    public static boolean isGuestLoginSupported() {
        // A channel without user auth counts as supporting guest login; otherwise it must list
        // "guestLogin".
        return !UserManager.getInstance().isUserAuthSupported()
                || UserManager.getInstance().isSupportMethod("guestLogin");
    }

    /**
     * 判断手机登录功能是否打开
     */
    public static boolean isPhoneLogin() {
        return ParamsUtils.getBoolean("is_phone_login");
    }

    /**
     * 判断渠道是否支持切换账号
     */
    public static boolean isSwitchAccountSupported() {
        return UserManager.getInstance().isUserAuthSupported()
                && UserManager.getInstance().isSupportMethod("switchAccount");
    }

    /**
     * 判断微信登录功能是否打开
     */
    public static boolean isWeChatLoginAvailable() {
        // Available when the WX_APP_ID parameter is non-empty; both null and "" give false.
        return !TextUtils.isEmpty(ParamsUtils.getString("WX_APP_ID"));
    }

    /**
     * App是否设置自定义登录
     */
    public static void setCustomLogin(boolean customLogin) {
        LogUtils.d(TAG, "[setIsCustomLogin] " + customLogin);
        LoginHelper.customLogin = customLogin;
    }

    /**
     * 切换账号
     */
    public static void switchAccount(final Activity activity, final OnLoginListener loginListener) {
        LogUtils.d(TAG, "[call switchAccount] " + loginListener);
        // Both failure cases report code 304; only the message tells them apart.
        if (isSwitchAccountSupported()) {
            if (AuthManager.isAuthorized()) {
                // The outcome of the switch is reported to loginListener by AccountSwitch, not
                // here.
                AccountSwitch.showAccountSwitch(activity, false, loginListener);
            } else {
                LogUtils.e(TAG, "[return switchAccount failed] 账号未登录");
                if (loginListener != null) {
                    loginListener.onLoginFailed(304, "账号未登录");
                }
            }
        } else {
            LogUtils.e(TAG, "[return switchAccount failed] 不支持切换账号");
            if (loginListener != null) {
                loginListener.onLoginFailed(304, "不支持切换账号");
            }
        }
    }

    /**
     * 游客授权
     */
    public static void guestLogin(
            final Activity activity,
            final OnLoginListener loginListener) {
        LogUtils.d(TAG, "[call guest login] " + loginListener);
        AuthResult authResult = AuthManager.getCurrentAccount();
        // Same short-circuit as login: an authorized session with a current account is returned as
        // is.
        if (AuthManager.isAuthorized() && authResult != null) {// 已登录
            UserInfo userInfo = new UserInfo();
            userInfo.setUserId(String.valueOf(AuthManager.getUserId()));
            userInfo.setUserName(AuthManager.getUserName());
            userInfo.setToken(AuthManager.getSavedToken(ZeusSDK.getInstance().getContext()));
            userInfo.setDependableUserId(AuthManager.isDependableUserId());
            userInfo.setChannelUserId(AuthManager.getChannelUserId());
            userInfo.setHeadImageUrl(AuthManager.getHeadImageUrl());
            LogUtils.d(TAG, "[return guest login success] " + userInfo);
            if (loginListener != null) {
                loginListener.onLoginSuccess(userInfo);
            }
            return;
        }
        AuthManager.authAsGuest(new Callback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo data) {
                LogUtils.d(TAG, "[return guest login success] " + data);
                if (loginListener != null) {
                    loginListener.onLoginSuccess(data);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                LogUtils.e(TAG, "[return guest login failed] code=" + code + ",msg=" + msg);
                if (loginListener != null) {
                    loginListener.onLoginFailed(code, msg);
                }
            }
        });
    }

    /**
     * 绑定帐号
     */
    public static void bindAccount(final Activity activity, final OnLoginListener loginListener) {
        LogUtils.d(TAG, "[call bindAccount] " + loginListener);
        AuthResult authResult = AuthManager.getCurrentAccount();
        // Counts as already bound only when the user id is dependable; an authorized guest falls
        // through to AuthManager.bindAccount.
        if (AuthManager.isAuthorized() && authResult != null && AuthManager.isDependableUserId()) {// 已绑定
            UserInfo userInfo = new UserInfo();
            userInfo.setUserId(String.valueOf(AuthManager.getUserId()));
            userInfo.setUserName(AuthManager.getUserName());
            userInfo.setToken(AuthManager.getSavedToken(ZeusSDK.getInstance().getContext()));
            userInfo.setDependableUserId(AuthManager.isDependableUserId());
            userInfo.setChannelUserId(AuthManager.getChannelUserId());
            userInfo.setHeadImageUrl(AuthManager.getHeadImageUrl());
            LogUtils.d(TAG, "[return bindAccount success] " + userInfo);
            if (loginListener != null) {
                loginListener.onLoginSuccess(userInfo);
            }
            return;
        }
        AuthManager.bindAccount(new Callback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                LogUtils.d(TAG, "[return bindAccount success] " + userInfo);
                if (loginListener != null) {
                    loginListener.onLoginSuccess(userInfo);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                LogUtils.e(TAG, "[return bindAccount failed] code=" + code + ",msg=" + msg);
                if (loginListener != null) {
                    // The failure code is always replaced by 303, with the original code and
                    // message folded into the text; for example, code 500 with "x" becomes 303
                    // with "code=500 ,msg=x".
                    loginListener.onLoginFailed(303, "code=" + code + " ,msg=" + msg);
                }
            }
        });
    }

    /**
     * 判断账号登录功能是否打开
     */
    public static boolean isAccountLoginAvailable() {
        // True when the channel supports user auth and either no one is authorized or the current
        // account exists without a dependable user id; an authorized bound account gives false.
        return UserManager.getInstance().isUserAuthSupported()
                && (!AuthManager.isAuthorized()
                || (AuthManager.getCurrentAccount() != null && !AuthManager.isDependableUserId()));
    }

    /**
     * 登出
     */
    public static void logout(final OnLogoutListener logoutListener) {
        // Local auth state is cleared first, so the SDK is logged out even if the channel logout
        // later fails.
        AuthManager.setAuthorized(false);

        //清除默认登录方式
        Context context = ZeusSDK.getInstance().getContext();
        // Removes the stored default login method and the third-party login result, so the next
        // login does not reuse them.
        LoginStorage.clearDefaultLogin(context);
        LoginStorage.clearThirdLoginResult(context);

        if (UserManager.getInstance().isSupportMethod("logout")) {
            // Both success and failure call onLogout, so the caller always receives exactly one
            // logout notice.
            UserManager.getInstance().logout(new OnChannelLogoutListener() {
                @Override
                public void onLogoutSuccess() {
                    if (logoutListener != null) {
                        logoutListener.onLogout();
                    }
                }

                @Override
                public void onLogoutFailed(int code, String msg) {
                    if (logoutListener != null) {
                        logoutListener.onLogout();
                    }
                }
            });
        } else if (logoutListener != null) {
            logoutListener.onLogout();
        }
    }


}
