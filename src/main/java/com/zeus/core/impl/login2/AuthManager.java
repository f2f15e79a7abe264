/*
 * Runs the SDK's account login and keeps the signed-in account in static fields that every method
 * shares. startAuth checks network, privacy consent and guest support, then either refreshes a
 * stored token or hands off to authenticate, which picks guest login, channel SDK login, account
 * switch or the phone login page. Most successful paths end in applyAccount, which stores the
 * account and, once AccountDestroyManager's check has run, calls onLoginComplete to notify
 * services and answer the pending Callback. loginInProgress and loginCallback allow one running
 * login at a time: startAuth sets them, and applyAccount, failLogin or the cancel paths clear
 * them. Async callbacks capture the account, token, version or sequence they started with and drop
 * their result under the shared lock when those have changed. A saved guest phone-binding state is
 * recovered before a new login starts.
 */
package com.zeus.core.impl.login2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zeus.analytics.impl.ifc.entity.LoginEvent;
import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.impl.ActivityLifecycleManager;
import com.zeus.core.impl.ZeusEventManager;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.account.AccountDestroyManager;
import com.zeus.core.impl.auth.AccountType;
import com.zeus.core.impl.auth.AuthResult;
import com.zeus.core.impl.auth.AuthTokenInfo;
import com.zeus.core.impl.auth.DestroyInfo;
import com.zeus.core.impl.auth.DestroyStatus;
import com.zeus.core.impl.base.activity.ZeusPhoneLoginActivity;
import com.zeus.core.impl.base.lifecycle.ActivityLifecycleAdapter;
import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.certification.CertificationWindow;
import com.zeus.core.impl.cleanup.CacheCleaner;
import com.zeus.core.impl.config.ConfigManager;
import com.zeus.core.impl.event.EventTracker;
import com.zeus.core.impl.extra.ExtraInfoManager;
import com.zeus.core.impl.gamesession.GameSessionNotifier;
import com.zeus.core.impl.login.LoginHelper;
import com.zeus.core.impl.logs.LogBuffer;
import com.zeus.core.impl.net.ServerApi;
import com.zeus.core.impl.order.OrderService;
import com.zeus.core.impl.permission.PermissionHelper;
import com.zeus.core.impl.phonechange.AccountBindDialog;
import com.zeus.core.impl.phonechange.GuestPhoneBindingRecovery;
import com.zeus.core.impl.phonechange.OperationResult;
import com.zeus.core.impl.phonechange.PhoneChangeFlow;
import com.zeus.core.impl.policy.PolicyWindow;
import com.zeus.core.impl.portrait.UserPortraitManager;
import com.zeus.core.impl.privacy.PrivacyPolicyManager;
import com.zeus.core.impl.realname.RealNameManager;
import com.zeus.core.impl.report.ReportManager;
import com.zeus.core.impl.resource.ResourceLoader;
import com.zeus.core.impl.service.ServiceRegistry;
import com.zeus.core.impl.session.SessionTracker;
import com.zeus.core.impl.crypto.Signer;
import com.zeus.core.impl.storage.ZeusStorageManager;
import com.zeus.core.impl.tracking.RealNameTracker;
import com.zeus.core.impl.user.UserManager;
import com.zeus.core.impl.utils.AppUtils;
import com.zeus.core.impl.utils.Base64Utils;
import com.zeus.core.impl.utils.NetworkUtils;
import com.zeus.core.impl.utils.ResourceStringUtils;
import com.zeus.core.impl.utils.ToastUtils;
import com.zeus.log.api.LogUtils;
import com.zeus.realname.api.OnRealNameCertificationListener;
import com.zeus.user.api.OnLogoutListener;
import com.zeus.user.api.entity.UserInfo;
import com.zeus.user.impl.ifc.OnChannelLoginListener;
import com.zeus.user.impl.ifc.entity.ChannelUserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 授权管理类
 */
public abstract class AuthManager {

    private static final String TAG = "AuthManager";

    /**
     * True while an account counts as signed in; most writes hold the lock, reads in isAuthorized
     * do not, and almost every staleness check below tests it.
     */
    private static boolean authorized;
    /**
     * guestAuth flag of the latest startAuth call; a failed startup refresh reuses it when it
     * falls back to authenticate.
     */
    private static boolean guestRequested;
    /**
     * Set when the phone login page must be used; authenticate, recoverGuestBinding and
     * verifyLogin write it, startPhoneLoginActivity requires it for an expected account, and it is
     * passed to AccountBindDialog.
     */
    private static boolean phoneLoginRequired;
    /**
     * Bind and switch flags from the latest startAuth call; a cancelled or failed bind or switch
     * answers the caller with 303 or 304 without dropping the signed-in account.
     */
    private static boolean bindRequested;
    private static boolean switchRequested;
    /**
     * Incremented by each refreshSession call; a refresh response applies only while its captured
     * number is still the newest one.
     */
    private static long loginSequence;
    /**
     * True when the account came from a third-party or phone login (isThirdAuth); it decides
     * whether a refreshed account is saved to the third-party slot or the default slot.
     */
    private static boolean dependableUserId;
    /**
     * Set by startPhoneLogin and cleared when the dialog ends; it blocks a second phone login
     * activity and, with loginInProgress, triggers the reopen in the resume listener.
     */
    private static boolean phoneLoginShowing;
    /**
     * Guards against overlapping logins; startAuth and loginWithChannelInfo return early while it
     * is set.
     */
    private static boolean loginInProgress;
    /**
     * Foreground state from the activity lifecycle listener, read after the resume delay.
     */
    private static boolean appForeground;
    private static String token;

    /**
     * The single caller waiting for the running login; each answering path calls it once and then
     * sets it to null.
     */
    private static Callback loginCallback;

    /**
     * Compared by reference (==) throughout, so replacing this object marks every in-flight
     * callback holding the old one as stale.
     */
    private static AuthResult currentAccount;
    /**
     * App user id from the account's extend info; falls back to accountId when extend info is
     * missing.
     */
    private static long userId;
    private static String userName;
    /**
     * Account id taken from AuthResult.getUserId, 0 when that is null.
     */
    private static long accountId;
    private static String channelUserId = "";
    private static String headImageUrl = "";
    /**
     * Channel user id from the last successful channel SDK login, returned by getChannelUserId
     * only under the platform and game condition there.
     */
    private static String fallbackChannelUserId = "";
    /**
     * Shared monitor for the login state; the anonymous callbacks reach the same object through
     * getLock.
     */
    private static final Object lock = new Object();

    public static boolean isAuthorized() {
        LogUtils.d(TAG, "[isAuth] " + authorized);
        return authorized;
    }

    public static boolean isDependableUserId() {
        LogUtils.d(TAG, "[isDependableUserId] " + dependableUserId);
        return dependableUserId;
    }


    /**
     * 游客登录
     */
    public static void guestLogin() {
        // A saved guest phone binding is handled first; when recoverGuestBinding takes over
        // (returns true), no guest login is started.
        if (recoverGuestBinding(currentAccount)) {
            return;
        }
        // The previous account and its token are captured so confirmLogin can drop a result that
        // arrives after another login has replaced the account.
        final AuthResult previousAccount = currentAccount;
        final String previousAccountToken = previousAccount == null ? null
                : previousAccount.getToken();
        LogUtils.d(TAG, "[开始游客登录...] ");
        LoginEvent event = new LoginEvent();
        event.setUserId("");
        event.setEvent("auto_login");
        EventTracker.getInstance().trackLoginEvent(event);
        // Set here too because guestLogin is also reached outside startAuth, for example from the
        // phone dialog or the offline failure fallback.
        loginInProgress = true;
        LoginManager.loginGuest(ZeusSDK.getInstance().getContext(),
                new LoginResultCallback<AuthResult>() {
                    @Override
                    public void onLoginResult(AuthResult result, String extra) {
                        LogUtils.w(TAG, extra + "");
                        confirmLogin(result, AccountType.AUTO,
                                previousAccount, previousAccountToken);
                    }

                    @Override
                    public void onSuccess(AuthResult authResult) {
                        LogUtils.d(TAG, "[游客登录成功] " + authResult.toJson());
                        LoginEvent event = new LoginEvent();
                        event.setUserId(String.valueOf(authResult.getUserId()));
                        event.setEvent("auto_login_success");
                        EventTracker.getInstance().trackLoginEvent(event);
                        // isThirdAuth is false, so the account goes to the default login slot and
                        // any stored third-party result is cleared.
                        completeLogin(authResult, false);
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        String content = "" + code + "，PlatMsg=" + msg + "]";
                        LogUtils.e(TAG, content);
                        LoginEvent event = new LoginEvent();
                        event.setUserId("");
                        event.setEvent("auto_login_failed");
                        event.setDetail(content);
                        EventTracker.getInstance().trackLoginEvent(event);
                        LogBuffer.append(content);
                        // Clears authorized and loginInProgress and answers the waiting caller
                        // with 201, keeping the original code and message in the text.
                        notifyLoginFailed(code, msg);
                    }
                });
    }

    /**
     * 渠道账号登录
     */
    private static void channelLogin() {
        LogUtils.d(TAG, "[开始渠道账号登录...] ");
        LoginEvent event = new LoginEvent();
        event.setUserId("");
        event.setEvent("channel_login");
        EventTracker.getInstance().trackLoginEvent(event);
        // The channel SDK's result either becomes a platform account through thirdPartyLogin or
        // falls through to the failure handling below.
        UserManager.getInstance().login(new OnChannelLoginListener() {
            @Override
            public void onLoginFailed(int code, String msg) {
                String content = "" + code + "，PlatMsg=" + msg + "]";
                LogUtils.d(TAG, content);
                LoginEvent event = new LoginEvent();
                event.setUserId("");
                event.setEvent("login_channel_failed");
                event.setDetail(content);
                EventTracker.getInstance().trackLoginEvent(event);
                // When an account is already signed in and this was a bind or switch request, that
                // account stays active; only the caller is told (304 for switch, otherwise 303)
                // and loginInProgress is cleared.
                if (isAuthorized() && (bindRequested || switchRequested)) {
                    ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loginCallback != null) {
                                loginCallback.onFailed(
                                        switchRequested ? 304 : 303,
                                        switchRequested ? "" : "");
                                loginCallback = null;
                            }
                        }
                    });
                    loginInProgress = false;
                } else {
                    // For code 301 the stored third-party account is refreshed with the stored
                    // refresh token (isThirdAuth true, autoAuth false) when both exist; otherwise
                    // this is treated as an ordinary failure.
                    if (code == 301) {
                        Context context = ZeusSDK.getInstance().getContext();
                        AuthResult oldAccount =
                                LoginStorage.loadThirdLoginResult(context);
                        String refreshToken = LoginStorage.getRefreshToken(context);
                        if (oldAccount != null
                                && !TextUtils.isEmpty(refreshToken)) {
                            refreshToken(refreshToken, oldAccount, true, false);
                        } else {
                            handleLoginFailure(code, msg, content);
                        }
                    } else {
                        handleLoginFailure(code, msg, content);
                    }
                }
            }

            @Override
            public void onLoginSuccess(ChannelUserInfo channelUserInfo) {
                LogUtils.d(TAG, "[渠道账号登录成功] " + channelUserInfo);
                LoginEvent event = new LoginEvent();
                event.setUserId(channelUserInfo.getChannelUserId());
                event.setEvent("login_channel_success");
                event.setDetail(channelUserInfo.toString());
                EventTracker.getInstance().trackLoginEvent(event);
                // The channel user id is stored before the platform exchange so getChannelUserId
                // can return it even if the exchange fails.
                setFallbackChannelUserId(channelUserInfo.getChannelUserId());
                thirdPartyLogin(channelUserInfo);
            }
        });
    }

    /**
     * Starts the offline default login only when no one is signed in, the privacy policy is agreed
     * and this is the app's main process.
     */
    public static void tryDefaultAuth() {
        if (!isAuthorized() && PrivacyPolicyManager.isPolicyAgreed()
                && AppUtils.isMainProcess(ZeusSDK.getInstance().getContext())) {
            defaultAuth();
        }
    }

    /**
     * Marks a cached third-party account as signed in right away, then lets AccountDestroyManager
     * decide whether channel login continues; returns false without changing state when the cache
     * lacks a user id, has a missing or non-positive app user id, or has neither access nor
     * refresh token.
     */
    private static boolean restoreCachedAccount() {
        final AuthResult cachedChannelAccount =
                LoginStorage.loadThirdLoginResult(ZeusSDK.getInstance().getContext());
        if (cachedChannelAccount == null || cachedChannelAccount.getUserId() == null
                || cachedChannelAccount.getExtendInfo() == null
                || cachedChannelAccount.getExtendInfo().getAppUserId() == null
                || cachedChannelAccount.getExtendInfo().getAppUserId() <= 0
                || (TextUtils.isEmpty(cachedChannelAccount.getToken())
                && TextUtils.isEmpty(cachedChannelAccount.getRefreshToken()))) {
            return false;
        }
        final boolean previousAuthorized;
        synchronized (lock) {
            // The earlier authorized value is kept so the continuation can undo the optimistic
            // authorized = true before channel login starts.
            previousAuthorized = authorized;
            currentAccount = cachedChannelAccount;
            authorized = true;
            dependableUserId = true;
            token = cachedChannelAccount.getToken();
            accountId = cachedChannelAccount.getUserId();
            userId = cachedChannelAccount.getExtendInfo().getAppUserId();
        }
        LogUtils.d(TAG, "[AccountDestroy checking cached channel account] userId="
                + userId);
        // The continuation runs channelLogin only if this cached account is still current and a
        // login is still running; otherwise a later login has taken over and the continuation does
        // nothing.
        AccountDestroyManager.checkAndRun(cachedChannelAccount, new Runnable() {
            @Override
            public void run() {
                synchronized (getLock()) {
                    if (cachedChannelAccount != currentAccount || !loginInProgress) {
                        LogUtils.d(TAG, "[AccountDestroy old channel login continuation ignored]");
                        return;
                    }
                    authorized = previousAuthorized;
                }
                channelLogin();
            }
        }, true);
        return true;
    }

    /**
     * 默认登录（离线游戏）
     */
    public static void defaultAuth() {
        // Only offline games log in by default; with custom login enabled, a stored current login
        // result is also required.
        if (ZeusSDK.getInstance().isOfflineGame()
                && (!LoginHelper.isCustomLogin()
                || LoginStorage.loadCurrentLoginResult(ZeusSDK.getInstance().getContext()) != null)) {
            LogUtils.d(TAG, "[defaultAuth] ");
            if (!isAuthorized()) {
                // A null callback means no caller waits for this login; the result still reaches
                // services through onLoginComplete.
                login(null);
            }
        }
    }

    /**
     * Lazily fills userId: with extend info it takes the app user id (0 when null), without it the
     * account id; for example extend info with app user id 42 caches 42, while a null app user id
     * leaves 0 and the lookup repeats on every call.
     */
    public static long getUserId() {
        if (userId <= 0) {
            if (currentAccount != null && currentAccount.getExtendInfo() != null) {
                userId = currentAccount.getExtendInfo().getAppUserId() == null ? 0 :
                        currentAccount.getExtendInfo().getAppUserId();
            } else {
                userId = getAccountId();
            }
        }
        return userId;
    }

    public static String getUserName() {
        // Only an empty name is recomputed, preferring the nickname and otherwise the plain name.
        if (TextUtils.isEmpty(userName)) {
            if (currentAccount != null) {
                if (!TextUtils.isEmpty(currentAccount.getNickName())) {
                    userName = currentAccount.getNickName();
                } else {
                    userName = currentAccount.getName();
                }
            }
        }
        return userName;
    }

    public static void registerLifecycleListener() {
        // On resume, after 500 ms on the main thread, the phone login page is reopened when a
        // login is running, phoneLoginShowing is still set, the game activity is in front and the
        // app is still foreground; a pause within those 500 ms clears appForeground and prevents
        // the reopen.
        ActivityLifecycleManager.getInstance().addActivityLifecycleListener(new ActivityLifecycleAdapter() {
            @Override
            public void onResume() {
                appForeground = true;
                ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loginInProgress && phoneLoginShowing
                                && AppUtils.isGameActivity() && appForeground) {
                            // Cleared first because startPhoneLoginActivity only opens the page
                            // while phoneLoginShowing is false.
                            phoneLoginShowing = false;
                            retryLoginPage();
                        }
                    }
                }, 500L);
            }

            @Override
            public void onPause() {
                appForeground = false;
            }
        });
    }

    public static long getAccountId() {
        // Same lazy fill as getUserId: a non-positive cached id is replaced from currentAccount,
        // with 0 when its user id is null.
        if (accountId <= 0) {
            if (currentAccount != null) {
                accountId = currentAccount.getUserId() == null ? 0 : currentAccount.getUserId();
            }
        }
        return accountId;
    }

    public static AuthResult getCurrentAccount() {
        return currentAccount;
    }

    /**
     * Returns the monitor guarding the static login state; the anonymous callbacks in this class
     * synchronize on it.
     */
    static Object getLock() {
        return lock;
    }

    /**
     * Accepts only the current, authorized account whose destroy status is DESTROYED; the account
     * is saved first and the data clear is requested only after the save succeeds, and a
     * RuntimeException or a failed save returns false.
     */
    public static boolean requestDestroyedDataClear(AuthResult account) {
        synchronized (lock) {
            if (authorized && account != null && currentAccount == account
                    && account.getDestroyStatus() != null
                    && DestroyStatus.DESTROYED.equals(
                            account.getDestroyStatus().getStatus())) {
                try {
                    if (LoginStorage.saveLoginResult(ZeusSDK.getInstance().getContext(), account)) {
                        return AppUtils.requestDestroyedAppDataClear(
                                ZeusSDK.getInstance().getContext());
                    }
                    LogUtils.w(TAG, "[AccountDestroy cleanup status not persisted]");
                } catch (RuntimeException exception) {
                    LogUtils.e(TAG, "[AccountDestroy system cleanup request failed] "
                            + Log.getStackTraceString(exception));
                }
            } else {
                LogUtils.d(TAG, "[AccountDestroy stale system cleanup ignored]");
            }
            return false;
        }
    }

    /**
     * Uses the refreshed guest if given, otherwise the stored current login; returns false when
     * nothing is saved or the saved binding finishes (that guest then becomes currentAccount), and
     * true when recovery took over the flow or failed.
     */
    private static boolean recoverGuestBinding(AuthResult refreshedGuest) {
        Context context = ZeusSDK.getInstance().getContext();
        AuthResult storedGuest = refreshedGuest == null
                ? LoginStorage.loadCurrentLoginResult(context) : refreshedGuest;
        GuestPhoneBindingRecovery.BindingState recovery =
                GuestPhoneBindingRecovery.loadSavedState(context, storedGuest);
        if (recovery == null) {
            return false;
        }
        synchronized (lock) {
            if (GuestPhoneBindingRecovery.finishSavedBinding(
                    context, recovery, storedGuest)) {
                currentAccount = storedGuest;
                return false;
            }
        }
        // An invalid saved state cannot be resumed, so the login fails with 201 and the caller
        // must not continue with a normal login.
        if (!recovery.isValid()) {
            notifyLoginFailed(201,
                    ResourceStringUtils.get("zeus_phone_bind_guest_recovery_failed"));
            return true;
        }
        synchronized (lock) {
            // A phone login page already on screen owns the flow, so nothing is reset.
            if (phoneLoginShowing) {
                return true;
            }
            // The original guest is restored as an unauthorized account that is mid-login and must
            // bind a phone; these exact flag values let startPhoneLoginActivity accept it as the
            // expected account.
            currentAccount = recovery.original;
            accountId = currentAccount.getUserId();
            userId = recovery.userId;
            token = recovery.original.getToken();
            dependableUserId = false;
            authorized = false;
            loginInProgress = true;
            bindRequested = true;
            switchRequested = false;
            phoneLoginRequired = true;
        }
        LogUtils.i(TAG, "[Guest binding recovery required] appKey=" + recovery.appKey + ",userId="
                + recovery.userId);
        // Passing the account makes the page open only while that guest is still current and still
        // waiting.
        startPhoneLoginActivity(recovery.original);
        return true;
    }

    public static void authAsGuest(Callback callback) {
        startAuth(true, false, false, callback);
    }

    /**
     * 登录
     *
     * @param callback 登录回调
     */
    public static void login(Callback callback) {
        startAuth(false, false, false, callback);
    }

    /**
     * 登录完成
     */
    private static void onLoginComplete(final AuthResult account) {
        // The destroy check may finish after another login replaced this account; only the current
        // account is reported.
        if (account != currentAccount) {
            return;
        }
        RealNameManager.invalidateSession();
        RealNameManager.resumePendingClaim();
        notifyAuthSuccess();
        // UserInfo is filled from the static fields now, so the caller receives the values
        // applyAccount set, even though the callback runs later on the main thread.
        final UserInfo userInfo = new UserInfo();
        userInfo.setUserId(String.valueOf(userId));
        userInfo.setUserName(userName);
        userInfo.setToken(token);
        userInfo.setDependableUserId(dependableUserId);
        userInfo.setChannelUserId(getChannelUserId());
        userInfo.setHeadImageUrl(headImageUrl);
        // Runs on the main thread; the callback is answered once, then cleared, before the game
        // session is notified.
        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (loginCallback != null) {
                    loginCallback.onSuccess(userInfo);
                    loginCallback = null;
                }
                GameSessionNotifier.onLogin(ZeusPlatform.getInstance().getActivity());
            }
        });

        LoginEvent event = new LoginEvent();
        event.setUserId(String.valueOf(accountId));
        event.setEvent("login_success");
        try {
            // The account JSON is UTF-8 encoded, Base64 encoded and passed to Signer.encrypt; if
            // any step throws, the event is still sent without detail.
            event.setDetail(Signer.encrypt(Base64Utils.encode(account.toJson().getBytes("UTF-8"))));
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        EventTracker.getInstance().trackLoginEvent(event);

        CacheCleaner.onLoginSuccess();
        final String phoneNumber = account.getPhone();
        // Only phone numbers starting with "100" trigger the server query; a reply with state 0
        // and skipPay 1 stores core_test_mode = true in ZeusCache, and any other reply or a parse
        // error changes nothing.
        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.startsWith("100")) {
            ServerApi.getAlphaUser(phoneNumber, new RequestCallback() {
                @Override
                public void onSuccess(String result) {
                    LogUtils.d(TAG, "[内测账号查询成功] " + result);
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.has("state") && object.getInt("state") == 0) {
                            if (object.has("skipPay") && object.getInt("skipPay") == 1) {
                                ZeusCache.getInstance().saveBoolean(
                                        "core_test_mode", true);
                            }
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }

                @Override
                public void onFailed(int code, String msg) {
                    LogUtils.w(TAG, "" + code + ",msg=" + msg);
                }
            });
        }
    }

    /**
     * Tells each dependent service that authorization succeeded, posts event 2, then handles
     * permissions and real-name certification.
     */
    private static void notifyAuthSuccess() {
        ServiceRegistry.getInstance().onAuthSuccess();
        SessionTracker.onAuthSuccess();
        UserPortraitManager.loadUserPortrait();
        OrderService.getInstance().onAuthSuccess();
        ConfigManager.onAuthSuccess();
        EventTracker.getInstance().onAuthSuccess();
        ExtraInfoManager.onAuthSuccess();
        ReportManager.onAuthSuccess();
        ResourceLoader.onAuthSuccess();

        ZeusEventManager.getInstance().onEvent(2, "auth success");

        // These three removePermission calls happen before requestPermission is called below.
        ZeusSDK.getInstance().removePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ZeusSDK.getInstance().removePermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        ZeusSDK.getInstance().removePermission(Manifest.permission.READ_PHONE_STATE);
        ZeusSDK.getInstance().requestPermission(ZeusPlatform.getInstance().getActivity(),
                new PermissionHelper.GrantListener() {
            @Override
            public void onComplete() {
                // isAdult is true only when the key exists and its stored value is false; a
                // missing key gives false.
                boolean isAdult = ZeusStorageManager.getInstance().
                        containsKey("real_name_certification_switch") ? !ZeusStorageManager.getInstance().
                        getBoolean("real_name_certification_switch") : false;
                // && binds before ||, so this reads (isAdult && isYunbu) || adult flag; for
                // example isAdult true, isYunbu false and adult flag false takes the certification
                // branch.
                if (isAdult && ZeusSDK.getInstance().isYunbu() || RealNameManager.getAdultFlag()) {
                    if (UserManager.getInstance().isSupportMethod("selfRealNameCertification")) {
                        RealNameManager.queryCertification(null);
                    }
                    CertificationWindow.show(ZeusPlatform.getInstance().getActivity());
                    PolicyWindow.show(ZeusPlatform.getInstance().getActivity());
                } else {
                    // In this branch the certification and policy windows appear only after the
                    // listener reports, with success and failure handled alike.
                    UserManager.getInstance().startRealNameCertification(new OnRealNameCertificationListener() {
                        @Override
                        public void onCertificationFailed(int code) {
                            CertificationWindow.show(ZeusPlatform.getInstance().getActivity());
                            PolicyWindow.show(ZeusPlatform.getInstance().getActivity());
                        }

                        @Override
                        public void onCertificationSuccess(int code) {
                            CertificationWindow.show(ZeusPlatform.getInstance().getActivity());
                            PolicyWindow.show(ZeusPlatform.getInstance().getActivity());
                        }
                    }, true);
                }
            }
        });
    }

    /**
     * Opens the phone login page with no expected account, so there are no staleness checks and
     * start errors are not caught.
     */
    private static void retryLoginPage() {
        startPhoneLoginActivity(null);
    }

    /**
     * With an expected account the page opens only while that account is current, unauthorized,
     * mid-login, required to use phone login and without destroy status; a failed start or missing
     * context then fails the login for that account, while without one a missing context is
     * ignored.
     */
    private static void startPhoneLoginActivity(final AuthResult expectedAccount) {
        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (expectedAccount != null) {
                    if (currentAccount != expectedAccount || authorized
                            || !loginInProgress || !phoneLoginRequired
                            || expectedAccount.getDestroyStatus() != null) {
                        LogUtils.d(TAG, "[AccountDestroy stale phone login ignored]");
                        return;
                    }
                }
                Context context = ZeusSDK.getInstance().getContext();
                // The phoneLoginShowing check keeps a second page from stacking on one already
                // open.
                if (context != null && !phoneLoginShowing) {
                    Intent intent = new Intent();
                    intent.setClass(context, ZeusPhoneLoginActivity.class);
                    // Starting an activity from a non-Activity context requires
                    // FLAG_ACTIVITY_NEW_TASK on Android.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (expectedAccount != null) {
                        try {
                            context.startActivity(intent);
                        } catch (RuntimeException exception) {
                            LogUtils.e(TAG, "[AccountDestroy phone login unavailable] "
                                    + Log.getStackTraceString(exception));
                            failLogin(201,
                                    "暂时无法打开登录页面，请重试登录", expectedAccount);
                        }
                    } else {
                        context.startActivity(intent);
                    }
                } else if (context == null && expectedAccount != null) {
                    LogUtils.w(TAG, "[AccountDestroy phone login context unavailable]");
                    failLogin(201,
                            "暂时无法打开登录页面，请重试登录", expectedAccount);
                }
            }
        });
    }

    private static void setFallbackChannelUserId(String userId) {
        fallbackChannelUserId = userId;
    }

    private static void setToken(String token) {
        AuthManager.token = token;
    }

    /**
     * 绑定手机账号
     */
    public static void bindAccount(Callback callback) {
        startAuth(false, true, false, callback);
    }

    /**
     * Chooses the login method; a switch skips guest recovery, and for other requests a pending
     * guest binding takes precedence.
     */
    private static void authenticate(final boolean guestAuth, final boolean autoAuth,
                                     final boolean switchAccount, final boolean phoneLogin) {
        if (switchAccount || !recoverGuestBinding(currentAccount)) {
            phoneLoginRequired = phoneLogin;
            LogUtils.d(TAG, "");
            // && binds before ||: this branch runs when neither bind nor phone login is requested,
            // or when neither phone nor WeChat login is available; for example bind requested with
            // phone login available evaluates false || false and opens the phone page.
            if (!bindRequested && !phoneLogin
                    || !(LoginHelper.isPhoneLogin()
                    || LoginHelper.isWeChatLoginAvailable())) {
                // Without user-auth support, or when a guest is requested, guest login is used;
                // otherwise an auto-auth build shows the phone page, a switch goes to the channel
                // switch, and other requests try the cached channel account before a fresh channel
                // login.
                if (!UserManager.getInstance().isUserAuthSupported()
                        || guestAuth) {
                    guestLogin();
                } else {
                    if (autoAuth) {
                        retryLoginPage();
                    } else if (switchAccount) {
                        beginAccountSwitch();
                    } else if (!restoreCachedAccount()) {
                        channelLogin();
                    }
                }
            } else {
                retryLoginPage();
            }
        }
    }

    /**
     * 更换当前账号绑定的手机号
     */
    public static OperationResult changePhone(AuthResult account,
                                              com.alibaba.fastjson.JSONObject data) {
        synchronized (lock) {
            if (authorized && currentAccount == account) {
                OperationResult result = PhoneChangeFlow.persistResult(account, data);
                if (!result.isSuccess()) {
                    return result;
                }
                AuthResult changedAccount = (AuthResult) result.getValue();
                currentAccount = changedAccount;
                token = changedAccount.getToken();
                userName = !TextUtils.isEmpty(changedAccount.getNickName())
                        ? changedAccount.getNickName() : changedAccount.getName();
                return result;
            }
            return OperationResult.failureMessage(
                    ResourceStringUtils.get("zeus_phone_change_return_original_account"));
        }
    }

    /**
     * A failed switch answers the caller with 304 and the failure text and clears loginInProgress;
     * the previous account stays signed in.
     */
    private static void beginAccountSwitch() {
        LogUtils.d(TAG, "[开始切换账号...] ");
        UserManager.getInstance().switchAccount(new OnChannelLoginListener() {
            @Override
            public void onLoginFailed(int code, String msg) {
                String content = "" + code + "，PlatMsg=" + msg + "]";
                LogUtils.d(TAG, content);
                ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loginCallback != null) {
                            loginCallback.onFailed(304,
                                    content);
                            loginCallback = null;
                        }
                    }
                });
                loginInProgress = false;
            }

            @Override
            public void onLoginSuccess(ChannelUserInfo channelUserInfo) {
                LogUtils.d(TAG, "[账号切换成功] " + channelUserInfo);
                thirdPartyLogin(channelUserInfo);
            }
        });
    }

    /**
     * Refreshes a stored account during startup; the current account, destroy status and version
     * captured here, plus the unchanged refresh token, must still match in each callback or the
     * response is dropped.
     */
    private static void refreshToken(String refreshToken,
                                     final AuthResult prevAccount,
                                     final boolean isThirdAuth,
                                     final boolean autoAuth) {
        LogUtils.d(TAG, "");
        LoginEvent event = new LoginEvent();
        event.setUserId("");
        event.setEvent("refresh_token");
        EventTracker.getInstance().trackLoginEvent(event);
        final AuthResult current;
        final DestroyInfo captured;
        final long startupVersion;
        synchronized (lock) {
            current = currentAccount;
            captured = prevAccount.getDestroyStatus();
            startupVersion = prevAccount.getVersion();
        }
        // Phone login is judged by the stored auth type, which decides the refresh request and
        // whether a 205 toast may be shown.
        final boolean isPhoneLogin = AccountType.PHONE.equals(LoginStorage.getAuthType(ZeusSDK.getInstance().getContext()));
        ServerApi.refreshUser(refreshToken, isPhoneLogin, new LoginResultCallback<AuthTokenInfo>() {
            @Override
            public void onLoginResult(AuthTokenInfo result, String extra) {
                synchronized (getLock()) {
                    if (currentAccount != current
                            || !refreshToken.equals(prevAccount.getRefreshToken())
                            || prevAccount.getDestroyStatus() != captured
                            || prevAccount.getVersion() != startupVersion) {
                        LogUtils.d(TAG, "[AccountDestroy stale startup refresh "
                                + "ignored]");
                        return;
                    }
                    // For a result with an extra message, only non-empty tokens replace the old
                    // ones, while the destroy status is always taken from the result.
                    if (!TextUtils.isEmpty(result.getAccessToken())) {
                        prevAccount.setToken(result.getAccessToken());
                    }
                    if (!TextUtils.isEmpty(result.getRefreshToken())) {
                        prevAccount.setRefreshToken(result.getRefreshToken());
                    }
                    prevAccount.setDestroyStatus(result.getDestroyStatus());
                    LogUtils.w(TAG, "" + extra);
                    // Called while holding the lock; Java monitors are reentrant, so
                    // applyAccount's own synchronized block does not deadlock.
                    applyAccount(prevAccount, isThirdAuth, false);
                }
            }

            @Override
            public void onSuccess(AuthTokenInfo result) {
                synchronized (getLock()) {
                    if (currentAccount != current
                            || !refreshToken.equals(prevAccount.getRefreshToken())
                            || prevAccount.getDestroyStatus() != captured
                            || prevAccount.getVersion() != startupVersion) {
                        LogUtils.d(TAG, "[AccountDestroy stale startup success ignored]");
                        return;
                    }
                    prevAccount.setRefreshToken(result.getRefreshToken());
                    prevAccount.setToken(result.getAccessToken());
                    prevAccount.setDestroyStatus(result.getDestroyStatus());
                    LogUtils.d(TAG, "" + prevAccount.toJson());
                    LoginEvent event = new LoginEvent();
                    event.setUserId(String.valueOf(prevAccount.getUserId()));
                    event.setEvent("refresh_token_success");
                    EventTracker.getInstance().trackLoginEvent(event);
                    completeLogin(prevAccount, isThirdAuth);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                synchronized (getLock()) {
                    if (currentAccount != current
                            || !refreshToken.equals(prevAccount.getRefreshToken())
                            || prevAccount.getDestroyStatus() != captured
                            || prevAccount.getVersion() != startupVersion) {
                        LogUtils.d(TAG, "[AccountDestroy stale startup failure ignored]");
                        return;
                    }
                }
                LogUtils.w(TAG, "" + code + ",msg=" + msg);
                LoginEvent event = new LoginEvent();
                event.setUserId("");
                event.setEvent("refresh_token_failed");
                EventTracker.getInstance().trackLoginEvent(event);
                if (isPhoneLogin) {
                    showTokenErrorToast(refreshToken, code, msg);
                }
                // Code 72007 goes to the destroy check instead of a new login; any other failure
                // reruns authenticate with the latest request flags and the phone login flag.
                if (code == 72007) {
                    AccountDestroyManager.checkOnForeground();
                } else {
                    authenticate(guestRequested, autoAuth, switchRequested,
                            isPhoneLogin);
                }
            }
        });
    }

    /**
     * Clearing authorization also invalidates the real-name session.
     */
    public static void setAuthorized(boolean authorized) {
        LogUtils.d(TAG, "[setAuth] " + authorized);
        synchronized (lock) {
            AuthManager.authorized = authorized;
        }
        if (!authorized) {
            RealNameManager.invalidateSession();
        }
    }

    /**
     * Refreshes the signed-in account's tokens for a caller; it fails with -1 when there is no
     * stored refresh token, no authorization or no current account.
     */
    public static void refreshSession(final RequestCallback callback) {
        final Context context = ZeusSDK.getInstance().getContext();
        final AuthResult current;
        final long sequence;
        final long expectedVersion;
        synchronized (lock) {
            current = currentAccount;
            // Each call takes a new sequence number, so a slower, older refresh response cannot
            // overwrite a newer one.
            sequence = ++loginSequence;
            expectedVersion = current == null ? 0 : current.getVersion();
        }
        final String refreshToken = LoginStorage.getRefreshToken(context);
        final boolean isPhoneLogin = AccountType.PHONE.equals(
                LoginStorage.getAuthType(context));
        if (TextUtils.isEmpty(refreshToken)
                || !isAuthorized() || currentAccount == null) {
            if (callback != null) {
                callback.onFailed(-1, "is not login");
            }
            return;
        }
        LogUtils.d(TAG, "");
        LoginEvent event = new LoginEvent();
        event.setUserId("");
        event.setEvent("refresh_token");
        EventTracker.getInstance().trackLoginEvent(event);
        ServerApi.refreshUserWithStartup(refreshToken, isPhoneLogin, false,
                new LoginResultCallback<AuthTokenInfo>() {
                    @Override
                    public void onLoginResult(AuthTokenInfo result,
                                              String extra) {
                        synchronized (getLock()) {
                            // Applies the response only if this is still the newest refresh for
                            // the same authorized account, refresh token and version.
                            if (sequence != loginSequence || !authorized
                                    || currentAccount != current
                                    || currentAccount == null
                                    || !refreshToken.equals(
                                    currentAccount.getRefreshToken())
                                    || currentAccount.getVersion() != expectedVersion) {
                                LogUtils.d(TAG,
                                        "[AccountDestroy stale refresh refusal ignored]");
                                return;
                            }
                            if (!TextUtils.isEmpty(result.getAccessToken())) {
                                currentAccount.setToken(result.getAccessToken());
                            }
                            if (!TextUtils.isEmpty(result.getRefreshToken())) {
                                currentAccount.setRefreshToken(
                                        result.getRefreshToken());
                            }
                            currentAccount.setDestroyStatus(
                                    result.getDestroyStatus());
                            setToken(currentAccount.getToken());
                            // The refreshed account goes back to the slot it came from, picked by
                            // dependableUserId.
                            if (dependableUserId) {
                                LoginStorage.saveThirdLogin(context,
                                        currentAccount);
                            } else {
                                LoginStorage.saveDefaultLogin(context,
                                        currentAccount);
                            }
                        }
                        LogUtils.w(TAG, "" + extra);
                        // After a response with an extra message is applied, the destroy check
                        // runs and the caller always gets 72007 with the extra text.
                        AccountDestroyManager.checkOnForeground();
                        if (callback != null) {
                            callback.onFailed(72007, extra);
                        }
                    }

                    @Override
                    public void onSuccess(AuthTokenInfo result) {
                        String token;
                        synchronized (getLock()) {
                            // A stale success changes nothing; the caller still gets whatever
                            // token is current at that moment.
                            if (sequence != loginSequence
                                    || !authorized
                                    || currentAccount == null
                                    || currentAccount != current
                                    || !refreshToken.equals(
                                    currentAccount.getRefreshToken())
                                    || currentAccount.getVersion() != expectedVersion) {
                                LogUtils.d(TAG, "[PhoneChange stale refresh ignored] currentUserId="
                                        + (currentAccount == null ? null
                                                : currentAccount.getUserId()));
                            } else {
                                currentAccount.setRefreshToken(
                                        result.getRefreshToken());
                                currentAccount.setToken(
                                        result.getAccessToken());
                                currentAccount.setDestroyStatus(
                                        result.getDestroyStatus());
                                LogUtils.d(TAG, "" + currentAccount.toJson());

                                LoginEvent event = new LoginEvent();
                                event.setUserId(String.valueOf(currentAccount.getUserId()));
                                event.setEvent("refresh_token_success");
                                EventTracker.getInstance().trackLoginEvent(event);

                                setToken(currentAccount.getToken());
                                if (dependableUserId) {
                                    LoginStorage.saveThirdLogin(context, currentAccount);
                                    LoginStorage.clearDefaultLogin(context);
                                } else {
                                    LoginStorage.saveDefaultLogin(context, currentAccount);
                                    LoginStorage.clearThirdLoginResult(context);
                                }
                            }
                            token = AuthManager.token;
                        }
                        // The caller gets a token when the account has changed or has no destroy
                        // status; a current account with a destroy status gets 201 after the
                        // destroy check is triggered.
                        if (currentAccount != current
                                || currentAccount.getDestroyStatus() == null) {
                            if (callback != null) {
                                callback.onSuccess(token);
                            }
                        } else {
                            AccountDestroyManager.checkOnForeground();
                            if (callback != null) {
                                callback.onFailed(201, "");
                            }
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        LogUtils.w(TAG, "" + code + ",msg=" + msg);
                        LoginEvent event = new LoginEvent();
                        event.setUserId("");
                        event.setEvent("refresh_token_failed");
                        EventTracker.getInstance().trackLoginEvent(event);
                        synchronized (getLock()) {
                            // The 205 toast is limited to the newest refresh of an unchanged phone
                            // account, while the caller is always told of the failure; a null
                            // message is passed on as an empty string.
                            if (sequence == loginSequence && isPhoneLogin
                                    && authorized
                                    && currentAccount == current
                                    && currentAccount != null
                                    && refreshToken.equals(
                                    currentAccount.getRefreshToken())
                                    && currentAccount.getVersion() == expectedVersion) {
                                showTokenErrorToast(refreshToken, code, msg);
                            }
                        }
                        if (callback != null) {
                            callback.onFailed(code,
                                    TextUtils.isEmpty(msg) ? "" : msg);
                        }
                    }
                });
    }

    /**
     * 游客绑定手机号后完成登录，失败时保留恢复信息
     */
    public static boolean completeGuestBinding(GuestPhoneBindingRecovery.BindingState recovery,
                                               AuthResult expectedAccount,
                                               String expectedToken,
                                               String expectedRefreshToken,
                                               long expectedVersion,
                                               AuthResult boundAccount,
                                               Runnable completion) {
        // Binding completes only if the expected guest is still current with the same token,
        // refresh token and version, and GuestPhoneBindingRecovery.completeBinding succeeds.
        synchronized (lock) {
            if (currentAccount == expectedAccount && expectedAccount != null
                    && TextUtils.equals(expectedToken, expectedAccount.getToken())
                    && TextUtils.equals(expectedRefreshToken, expectedAccount.getRefreshToken())
                    && expectedVersion == expectedAccount.getVersion()) {
                Context context = ZeusSDK.getInstance().getContext();
                if (!GuestPhoneBindingRecovery.completeBinding(context, recovery, boundAccount)) {
                    return false;
                }
                try {
                    // The completion runs under the lock; finishSavedBinding is called only if the
                    // completion made boundAccount current, yet true is returned either way.
                    completion.run();
                    if (currentAccount == boundAccount) {
                        GuestPhoneBindingRecovery.finishSavedBinding(context, recovery, boundAccount);
                    }
                    return true;
                } catch (RuntimeException exception) {
                    // The log call has its own catch so a logging error cannot turn the false
                    // result into an exception.
                    try {
                        LogUtils.e(TAG,
                                "[Guest binding login completion failed; recovery retained] "
                                        + exception.getClass().getSimpleName());
                    } catch (RuntimeException ignored) {
                    }
                    return false;
                }
            }
            return false;
        }
    }

    public static boolean updateAccountStatus(
            AuthResult account, long version, DestroyInfo status) {
        // A status update is accepted only for the signed-in current account whose version still
        // matches.
        synchronized (lock) {
            if (!authorized || account == null || currentAccount != account
                    || account.getVersion() != version) {
                LogUtils.d(TAG, "[AccountDestroy stale status update ignored]");
                return false;
            }
            account.setDestroyStatus(status);
            return true;
        }
    }

    /**
     * 切换账号
     */
    public static void switchAccount(Callback callback) {
        startAuth(false, false, true, callback);
    }

    private static void showTokenErrorToast(final String refreshToken, final int code, final String msg) {
        // Only code 205 with a non-empty message is considered; on the main thread the toast
        // appears only while the stored refresh token is still the one that failed.
        if (code == 205 && !TextUtils.isEmpty(msg)) {
            try {
                ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (TextUtils.equals(refreshToken, LoginStorage.
                                    getRefreshToken(ZeusSDK.getInstance().getContext()))) {
                                LogUtils.w(TAG, "" + code + ",msg=" + msg);
                                // The listed token messages are replaced by the first literal,
                                // others are shown as sent; a 205 with the binding-changed message
                                // passes isTokenExpiredError but is not in this list, so it is
                                // shown verbatim.
                                ToastUtils.showToast(isTokenExpiredError(code, msg)
                                        && ("Error Token".equals(msg)
                                        || "Token Expired".equals(msg)
                                        || "".equals(msg)
                                        || "Token已失效, 请重新登录".equals(msg))
                                        ? "" : msg);
                            } else {
                                LogUtils.d(TAG, "");
                            }
                        } catch (RuntimeException e) {
                            LogUtils.e(TAG, "" + Log.getStackTraceString(e));
                        }
                    }
                });
            } catch (RuntimeException e) {
                LogUtils.e(TAG, "" + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * 登录
     *
     * @param guestAuth     登录游客账号
     * @param bindAccount   绑定账号
     * @param switchAccount 切换账号
     * @param callback      登录回调
     */
    public static void startAuth(boolean guestAuth, boolean bindAccount, boolean switchAccount,
                                 Callback callback) {
        LogUtils.d(TAG, "[auth] " + "guestAuth=" + guestAuth + ",bindAccount=" +
                bindAccount + ",switchAccount=" + switchAccount);
        // Request flags are recorded before the early exits, so they describe the latest request
        // even when that request fails at once.
        guestRequested = guestAuth;
        bindRequested = bindAccount;
        switchRequested = switchAccount;
        phoneLoginRequired = false;
        Context context = ZeusSDK.getInstance().getContext();

        // The network, privacy and guest-support checks fail with -4, -6 or -2 without touching
        // loginInProgress or the stored callback.
        if (!NetworkUtils.isNetworkAvailable(context) || !NetworkUtils.isNetworkConnected(context)) {
            String content = "";
            LogBuffer.append(content);
            if (callback != null) {
                callback.onFailed(-4,
                        content);
            }
            return;
        }
        if (!PrivacyPolicyManager.isPolicyAgreed()) {
            String content = "";
            LogBuffer.append(content);
            if (callback != null) {
                callback.onFailed(-6,
                        content);
            }
            return;
        }
        if (guestAuth && !LoginHelper.isGuestLoginSupported()) {
            if (callback != null) {
                callback.onFailed(-2, "不支持游客登录");
            }
            return;
        }
        // A null callback leaves any earlier caller in place, so that caller still gets the
        // running login's result.
        if (callback != null) {
            // The running login answers its newest caller; the caller it replaces is answered now.
            if (loginInProgress && loginCallback != null && loginCallback != callback) {
                loginCallback.onFailed(201, "登录请求已被新的登录请求取代");
            }
            loginCallback = callback;
        }

        // While a login runs, the new caller (now stored) waits for the running login's result.
        if (loginInProgress) {
            return;
        }

        loginInProgress = true;
        LoginEvent event = new LoginEvent();
        event.setUserId("");
        event.setEvent("login");
        EventTracker.getInstance().trackLoginEvent(event);

        AuthResult oldAccount;
        final boolean isThirdAuth;
        final boolean autoAuth;
        // autoAuth means user auth is supported and phone or WeChat login is available;
        // authenticate then goes to the phone page.
        if (UserManager.getInstance().isUserAuthSupported()
                && (LoginHelper.isPhoneLogin() || LoginHelper.isWeChatLoginAvailable())) {
            autoAuth = true;
        } else {
            autoAuth = false;
        }
        // 优先使用第三方登录的账号信息
        oldAccount = LoginStorage.loadThirdLoginResult(context);
        if (oldAccount == null) {
            oldAccount = LoginStorage.loadDefaultLoginResult(context);
            isThirdAuth = false;
        } else {
            isThirdAuth = true;
        }
        final String refreshToken = LoginStorage.getRefreshToken(context);
        // A switch ignores any saved guest binding; other requests may be taken over by the
        // recovery.
        if (!switchAccount && recoverGuestBinding(oldAccount)) {
            return;
        }
        // With pending destroy state, the stored account is treated as signed in right away and is
        // refreshed only after AccountDestroyManager's check.
        if (AccountDestroyManager.hasPendingState(oldAccount)) {
            synchronized (lock) {
                currentAccount = oldAccount;
                authorized = true;
                dependableUserId = isThirdAuth;
                token = oldAccount.getToken();
                accountId = oldAccount.getUserId();
                // Without an app user id, userId falls back to the account id.
                userId = oldAccount.getExtendInfo() == null
                        || oldAccount.getExtendInfo().getAppUserId() == null
                        ? accountId : oldAccount.getExtendInfo().getAppUserId();
            }
            final AuthResult target = oldAccount;
            AccountDestroyManager.runAfterCheck(oldAccount, new Runnable() {
                @Override
                public void run() {
                    refreshToken(refreshToken, target, isThirdAuth, autoAuth);
                }
            });
            return;
        }
        // && binds before ||: a fresh login happens when nothing is stored, there is no refresh
        // token, a bind targets a non-third-party account, or it is a switch; otherwise only an
        // unsupported refresh for a non-guest, non-auto request on a channel other than "chaos"
        // forces it, and everything else refreshes the token.
        if (oldAccount == null
                || TextUtils.isEmpty(refreshToken)
                || bindAccount && !isThirdAuth
                || switchAccount
                || UserManager.getInstance().isUserAuthSupported()
                && !guestAuth && !autoAuth
                && !"chaos".equals(OrderService.getInstance().getChannelName())
                && !UserManager.getInstance().isRefreshTokenSupported()) {
            authenticate(guestAuth, autoAuth, switchAccount, false);
        } else {
            refreshToken(refreshToken, oldAccount, isThirdAuth, autoAuth);
        }
    }

    /**
     * Offline games with auto auth that are not yet signed in fall back to guest login instead of
     * reporting the failure.
     */
    private static void handleLoginFailure(int code, String msg, String content) {
        if (ZeusSDK.getInstance().isOfflineGame()
                && ZeusSDK.getInstance().isSupportAutoAuth()
                && !isAuthorized()) {
            guestLogin();
        } else {
            LogBuffer.append(content);
            notifyLoginFailed(code, msg);
        }
    }

    /**
     * Exchanges channel SDK credentials for a platform account; the previous account and token are
     * captured so a late result cannot override a newer login.
     */
    private static void thirdPartyLogin(final ChannelUserInfo channelUserInfo) {
        final AuthResult previousAccount = currentAccount;
        final String previousAccountToken = previousAccount == null ? null
                : previousAccount.getToken();
        LogUtils.d(TAG, "[开始第三方账号登录认证...] ");
        LoginEvent event = new LoginEvent();
        event.setUserId(channelUserInfo.getChannelUserId());
        event.setEvent("third_login");
        EventTracker.getInstance().trackLoginEvent(event);
        LoginManager.loginThird(ZeusSDK.getInstance().getContext(),
                channelUserInfo.getChannelUserId(),
                channelUserInfo.getChannelUserName(),
                channelUserInfo.getChannelExtraInfo(),
                new LoginResultCallback<AuthResult>() {
                    @Override
                    public void onLoginResult(AuthResult result, String extra) {
                        LogUtils.w(TAG, "" + extra);
                        confirmLogin(result, AccountType.THIRD,
                                previousAccount, previousAccountToken);
                    }

                    @Override
                    public void onSuccess(AuthResult authResult) {
                        LogUtils.d(TAG, "[第三方账号登录认证成功] " + authResult.toJson());

                        LoginEvent event = new LoginEvent();
                        event.setUserId(channelUserInfo.getChannelUserId());
                        event.setEvent("third_login_success");
                        EventTracker.getInstance().trackLoginEvent(event);

                        // isThirdAuth is true, so the account is stored in the third-party slot
                        // and the default slot is cleared.
                        completeLogin(authResult, true);
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        String content = "" + code + "，PlatMsg=" + msg + "]";
                        LogUtils.e(TAG, content);

                        LoginEvent event = new LoginEvent();
                        event.setUserId(channelUserInfo.getChannelUserId());
                        event.setEvent("third_login_failed");
                        event.setDetail(content);
                        EventTracker.getInstance().trackLoginEvent(event);
                        // For the "taptap" channel, or the other channel name compared here, a 205
                        // logs the channel out and starts channel login again instead of failing.
                        if (("".equals(channelUserInfo.getChannelName()) || "taptap".equals(channelUserInfo.getChannelName()))
                                && code == 205) {
                            LoginHelper.logout(new OnLogoutListener() {
                                @Override
                                public void onLogout() {
                                    channelLogin();
                                }
                            });
                        } else {
                            LogBuffer.append(content);
                            notifyLoginFailed(code, msg);
                        }
                    }
                });
    }

    public static void completeLogin(AuthResult authResult, boolean isThirdAuth) {
        applyAccount(authResult, isThirdAuth, false);
    }

    /**
     * Does not apply the account: verifyLogin with updated false shows a toast and fails the login
     * with -4, but only if the account is current and has no destroy status.
     */
    public static void completeLoginSilently(AuthResult authResult) {
        verifyLogin(authResult, false);
    }

    public static boolean isTokenExpiredError(int code, String msg) {
        // True only for code 205 with one of the five listed messages.
        return code == 205 && ("Error Token".equals(msg)
                || "Token Expired".equals(msg)
                || "".equals(msg)
                || "Token已失效, 请重新登录".equals(msg)
                || "账号绑定已变更，请使用新手机号重新登录".equals(msg));
    }

    private static void notifyLoginFailed(int code, String msg) {
        failLogin(code, msg, null);
    }

    /**
     * With an expected account, the failure applies only while that account is current and has no
     * destroy status; without one it always clears authorized and loginInProgress.
     */
    private static void failLogin(int code, String msg, AuthResult expectedAccount) {
        synchronized (lock) {
            if (expectedAccount != null && (currentAccount != expectedAccount
                    || expectedAccount.getDestroyStatus() != null)) {
                return;
            }
            authorized = false;
            loginInProgress = false;
        }
        if (expectedAccount == null) {
            RealNameTracker.onLoginFailed();
        }
        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // An account-specific failure reaches the caller only if no new login has started
                // since; the caller always gets 201, for example code -4 with message X becomes
                // "code=-4,msg=X".
                if (expectedAccount == null || currentAccount == expectedAccount
                        && !authorized && !loginInProgress) {
                    if (expectedAccount != null) {
                        // The field is cleared before the callback runs, so a callback that starts
                        // a new login keeps its own stored callback.
                        Callback callback = loginCallback;
                        loginCallback = null;
                        if (callback != null) {
                            callback.onFailed(201,
                                    "code=" + code + ",msg=" + msg);
                        }
                    } else if (loginCallback != null) {
                        loginCallback.onFailed(201,
                                "code=" + code + ",msg=" + msg);
                        loginCallback = null;
                    }
                }
            }
        });

        // The event detail is {"code":..,"msg":..}; if building it throws, the event is sent with
        // null detail.
        String withData = null;
        try {
            JSONObject object = new JSONObject();
            object.put("code", code);
            object.put("msg", msg);
            withData = object.toString();
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        LoginEvent event = new LoginEvent();
        event.setUserId("");
        event.setEvent("login_failed");
        event.setDetail(withData);
        EventTracker.getInstance().trackLoginEvent(event);
    }

    /**
     * Returns false without changing anything when currentAccount or its token differs from what
     * was captured when the login began; otherwise saves the auth type and applies the account,
     * treating every type except AUTO as third-party.
     */
    private static boolean confirmLogin(final AuthResult result,
                                        final AccountType type,
                                        final AuthResult expectedAccount,
                                        final String expectedToken) {
        synchronized (lock) {
            if (currentAccount != expectedAccount
                    || expectedAccount != null
                    && !TextUtils.equals(expectedToken,
                    expectedAccount.getToken())) {
                LogUtils.d(TAG, "[AccountDestroy stale login refusal ignored]");
                return false;
            }
            LoginStorage.saveAuthType(ZeusSDK.getInstance().getContext(), type);
            applyAccount(result, type != AccountType.AUTO, false);
            return true;
        }
    }

    /**
     * Makes authResult the signed-in account under the lock; when startDueToPrivateDataClearFlag
     * is set and there is no destroy status, PhoneChangeFlow.reauthenticate runs first.
     */
    private static void applyAccount(final AuthResult authResult,
                                     boolean isThirdAuth, boolean startDueToPrivateDataClearFlag) {
        LogUtils.d(TAG, (authResult.getDestroyStatus() == null ? "" : "") + authResult.toJson()
                + ", isThirdAuth: " + isThirdAuth);
        Context context = ZeusSDK.getInstance().getContext();
        synchronized (lock) {
            if (startDueToPrivateDataClearFlag && authResult.getDestroyStatus() == null) {
                PhoneChangeFlow.reauthenticate(authResult);
            }

            authorized = true;
            loginInProgress = false;
            currentAccount = authResult;
            dependableUserId = isThirdAuth;
            token = authResult.getToken();
            accountId = authResult.getUserId() != null ? authResult.getUserId() : 0;
            // Without extend info, userId falls back to the account id and channel id and avatar
            // are cleared, so no values from the previous account remain.
            if (authResult.getExtendInfo() != null) {
                userId = authResult.getExtendInfo().getAppUserId() == null ? 0
                        : authResult.getExtendInfo().getAppUserId();
                channelUserId = authResult.getExtendInfo().getSdkUserId() == null ? ""
                        : authResult.getExtendInfo().getSdkUserId();
                headImageUrl = authResult.getExtendInfo().getHeadImgUrl() == null ? ""
                        : authResult.getExtendInfo().getHeadImgUrl();
            } else {
                userId = accountId;
                channelUserId = "";
                headImageUrl = "";
            }

            if (!TextUtils.isEmpty(authResult.getNickName())) {
                userName = authResult.getNickName();
            } else {
                userName = authResult.getName();
            }
            // Saving one slot and clearing the other leaves only one stored login, and startAuth
            // reads the third-party slot first.
            if (isThirdAuth) {
                LoginStorage.saveThirdLogin(context, authResult);
                LoginStorage.clearDefaultLogin(context);
            } else {
                LoginStorage.saveDefaultLogin(context, authResult);
                LoginStorage.clearThirdLoginResult(context);
            }
        }
        // Completion waits for the destroy check; onLoginComplete drops the result if another
        // account became current in the meantime.
        AccountDestroyManager.runAfterCheck(authResult, new Runnable() {
            @Override
            public void run() {
                onLoginComplete(authResult);
            }
        });
    }

    /**
     * Handles a failed account-status check for the current account without destroy status:
     * updated selects 205 with an empty message, otherwise -4 with a retry message.
     */
    public static void verifyLogin(AuthResult candidate, boolean updated) {
        synchronized (lock) {
            if (candidate == null || candidate != currentAccount
                    || candidate.getDestroyStatus() != null) {
                return;
            }
        }
        final int errorCode = updated ? 205 : -4;
        final String errorMsg = updated
                ? ""
                : "暂时无法确认账号状态，请重试登录";
        LogUtils.w(TAG, "[AccountDestroy login check failed] userId=" + getUserId());
        ToastUtils.showToast(errorMsg);
        // An updated phone account is signed out into a waiting phone-login state and shown the
        // login page; all other cases fail the login for this candidate.
        if (updated && LoginHelper.isPhoneLogin()
                && AccountType.PHONE.equals(LoginStorage.getAuthType(
                ZeusSDK.getInstance().getContext()))) {
            synchronized (lock) {
                // The state is checked again because the toast and log above ran outside the lock.
                if (candidate != currentAccount || !authorized
                        || candidate.getDestroyStatus() != null) {
                    return;
                }
                authorized = false;
                loginInProgress = true;
                phoneLoginRequired = true;
                bindRequested = false;
                switchRequested = false;
            }
            LogUtils.w(TAG, "[AccountDestroy opening phone login] userId=" + getUserId());
            startPhoneLoginActivity(candidate);
        } else {
            failLogin(errorCode, errorMsg, candidate);
        }
    }

    /**
     * Marks the phone page as showing and picks the user id to bind: for a bind, the stored user
     * id when the stored auth type is not PHONE, replaced by a valid saved guest binding's id;
     * otherwise 0.
     */
    public static void startPhoneLogin(Activity hostActivity) {
        phoneLoginShowing = true;
        long userId = 0;
        if (bindRequested
                && !AccountType.PHONE.equals(LoginStorage.getAuthType(
                ZeusSDK.getInstance().getContext()))) {
            userId = LoginStorage.getUserId();
        }
        if (bindRequested) {
            GuestPhoneBindingRecovery.BindingState recovery =
                    GuestPhoneBindingRecovery.loadSavedState(
                            hostActivity, currentAccount);
            if (recovery != null && recovery.isValid()) {
                userId = recovery.userId;
            }
        }
        showPhoneLogin(hostActivity, userId);
    }

    /**
     * Shows the phone/bind dialog; the account and token captured here let confirmLogin drop a
     * result that arrives after another login.
     */
    private static void showPhoneLogin(final Activity hostActivity, long boundUserId) {
        final AuthResult previousAccount = currentAccount;
        final String previousAccountToken = previousAccount == null ? null
                : previousAccount.getToken();
        LogUtils.d(TAG, "[开始手机号码登录...] ");
        EventTracker.getInstance().trackEvent("phone_login_show");
        new AccountBindDialog(hostActivity, boundUserId,
                bindRequested, switchRequested,
                phoneLoginRequired, false)
                .setListener(new AccountBindDialog.BindListener() {
                    @Override
                    public void onLoginSuccess(AuthResult result, String extra) {
                        // A stale result leaves the dialog and host activity open.
                        if (!confirmLogin(result, AccountType.PHONE,
                                previousAccount, previousAccountToken)) {
                            return;
                        }
                        phoneLoginShowing = false;
                        if (null != hostActivity) {
                            hostActivity.finish();
                        }
                        LogUtils.w(TAG, "" + extra);
                    }

                    @Override
                    public void onClose() {
                        phoneLoginShowing = false;
                        if (null != hostActivity) {
                            hostActivity.finish();
                        }
                        LogUtils.w(TAG, "[phone login cancel] ");
                        EventTracker.getInstance().trackEvent("phone_login_cancel");

                        // Only bind and switch cancellations answer the caller (304 or 303) and
                        // clear loginInProgress; a cancelled plain login keeps loginInProgress
                        // set.
                        if (bindRequested || switchRequested) {
                            ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (loginCallback != null) {
                                        loginCallback.onFailed(
                                                switchRequested ? 304 : 303,
                                                switchRequested ? "" : "手机号码绑定取消");
                                        loginCallback = null;
                                    }
                                }
                            });
                            loginInProgress = false;
                        }
                    }

                    @Override
                    public void onLoginSuccess(AuthResult authResult) {
                        phoneLoginShowing = false;
                        if (null != hostActivity) {
                            hostActivity.finish();
                        }
                        LoginStorage.saveAuthType(
                                ZeusSDK.getInstance().getContext(), AccountType.PHONE);
                        EventTracker.getInstance().trackEvent("phone_login_success");
                        // Stored as a third-party login with the reauthentication flag, so
                        // PhoneChangeFlow.reauthenticate runs when the account has no destroy
                        // status.
                        applyAccount(authResult, true, true);
                    }

                    @Override
                    public void onWeChatLogin(ChannelUserInfo channelUserInfo) {
                        phoneLoginShowing = false;
                        if (null != hostActivity) {
                            hostActivity.finish();
                        }
                        thirdPartyLogin(channelUserInfo);
                    }

                    @Override
                    public void onGuestLogin() {
                        phoneLoginShowing = false;
                        if (null != hostActivity) {
                            hostActivity.finish();
                        }
                        guestLogin();
                    }
                }).show();
    }

    /**
     * Starts a third-party login from given channel info and skips startAuth's network and privacy
     * checks; it is ignored while a login runs or when the info is null.
     */
    public static void loginWithChannelInfo(final ChannelUserInfo channelUserInfo, Callback callback) {
        if (loginInProgress
                || channelUserInfo == null) {
            return;
        }
        loginInProgress = true;
        if (null != callback) {
            loginCallback = callback;
        }
        thirdPartyLogin(channelUserInfo);
    }

    public static String getSavedToken(Context context) {
        // Falls back to LoginManager's cached token when no token is held in memory.
        return !TextUtils.isEmpty(token) ? token : LoginManager.getCachedToken(context);
    }

    public static String getChannelUserId() {
        // The fallback channel id wins only when it is non-empty and getPayPlatform() and
        // getGameName() both equal the literals compared here.
        if (!TextUtils.isEmpty(fallbackChannelUserId) && "".equals(ZeusSDK.getInstance().getPayPlatform()) && "".equals(ZeusSDK.getInstance().getGameName())) {
            return fallbackChannelUserId;
        }
        // Otherwise an empty cached id is filled lazily from the current account's extend info.
        if (TextUtils.isEmpty(channelUserId)) {
            if (currentAccount != null && currentAccount.getExtendInfo() != null) {
                channelUserId = currentAccount.getExtendInfo().getSdkUserId() != null ?
                        currentAccount.getExtendInfo().getSdkUserId() : "";
            }
        }
        return channelUserId;
    }

    public static String getHeadImageUrl() {
        // Lazily fills an empty avatar URL from the current account's extend info, using the empty
        // literal when it is null.
        if (TextUtils.isEmpty(headImageUrl)) {
            if (currentAccount != null && currentAccount.getExtendInfo() != null) {
                headImageUrl = currentAccount.getExtendInfo().getHeadImgUrl() != null ?
                        currentAccount.getExtendInfo().getHeadImgUrl() : "";
            }
        }
        return headImageUrl;
    }

}
