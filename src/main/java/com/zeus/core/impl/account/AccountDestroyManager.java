/*
 * Holds a login continuation until the server's deletion status for the logged-in app key and user
 * is known, and opens the deletion window when that status is pending or destroyed. checkAndRun
 * stores the action in currentUser and pendingAction. It then runs the action at once, when a
 * recent clear result is reused or no check is needed, or sends a silent status request whose
 * callbacks post back to mainHandler and reach handleSilentResponse. A clear reply runs the
 * action, a deletion reply opens the window and leaves the action to dismissDialog, and failures
 * retry up to three startup attempts before the login is completed without the check.
 * requestSequence and checkGeneration are bumped so that late replies, timeouts and retry tasks of
 * an older request drop themselves. periodicCheck keeps re-polling pending accounts with a backoff
 * of roughly one to five minutes.
 */
package com.zeus.core.impl.account;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.impl.auth.AuthResult;
import com.zeus.core.impl.auth.DestroyInfo;
import com.zeus.core.impl.auth.DestroyStatus;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.event.EventTracker;
import com.zeus.core.impl.feature.FeatureSwitch;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.login2.LoginManager;
import com.zeus.core.impl.storage.ZeusStorageManager;
import com.zeus.core.impl.utils.ResourceStringUtils;
import com.zeus.core.impl.utils.ToastUtils;
import com.zeus.log.api.LogUtils;

/**
 * 作用 : 账号注销入口拦截管理
 */
public abstract class AccountDestroyManager {
    static final String TAG = "AccountDestroyManager";

    /**
     * The single deletion window tracked across calls; it is cleared whenever it is dismissed or
     * found inactive, so a new one can be built for the current activity.
     */
    private static AccountDestroyDialog destroyDialog;

    /**
     * Account whose continuation sits in pendingAction; comparisons use object identity, so
     * another AuthResult object for the same user does not match.
     */
    static AuthResult currentUser;
    /**
     * True while one silent status or session refresh request is in flight; it blocks a second
     * request from starting, and with requestSequence it lets only the matching callback or
     * timeout act.
     */
    static boolean silentRequestPending;
    /**
     * Incremented for each new request and whenever a request is abandoned, so a callback or timer
     * carrying an older number is ignored.
     */
    static int requestSequence;
    /**
     * Login continuation waiting for the status check; every path sets it to null before running
     * it, so each held action runs no more than once.
     */
    static Runnable pendingAction;
    /**
     * Set by checkAndRun with force=true; it makes shouldCheck true for the held user and marks a
     * clear result as reusable by the next non-forced check.
     */
    private static boolean forceCheck;
    /**
     * Identity and time of the last request, used by isRecentlyChecked to throttle checks and by
     * recordResult to ignore results for another account.
     */
    private static AuthResult lastUser;
    private static String lastAppKey;
    private static long lastUserId;
    private static long lastCheckTime;
    /**
     * Failure count capped at 3 that feeds nextRetryDelay, and the elapsed-realtime moment before
     * which isRecentlyChecked reports the user as recently checked.
     */
    private static int retryCount;
    private static long nextRetryTime;
    /**
     * Silent requests counted for the held action since the last checkAndRun; reaching three
     * exhausts the startup retries.
     */
    private static int startupAttempts;
    /**
     * Bumped when the held action is replaced or dropped, so a startup retry task built earlier
     * sees a different value and does nothing.
     */
    static int checkGeneration;
    /**
     * Elapsed-realtime time of the queued startup retry; a future value means one is already
     * queued, and 0 means none.
     */
    static long nextStartupCheckTime;
    /**
     * Set once a 72002 reply has started a session refresh, so a repeated rejection in the same
     * check is only logged; a non-refresh request clears it.
     */
    private static boolean credentialRejected;
    /**
     * Handle of the queued startup retry, kept so checkAndRun and StartupRefreshResultTask can
     * cancel it.
     */
    static Runnable startupCheckTask;
    /**
     * Snapshot of a clear result from a forced check, consumed by tryReuseRecent within 30
     * seconds.
     */
    private static AuthResult recentUser;
    private static String recentAppKey;
    private static long recentUserId;
    private static long recentVersion;
    private static long recentReuseTime;
    /**
     * checkAndRun, checkOnForeground, openDestroyWindow and every request callback and timer post
     * onto this main-thread handler.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Re-polls an account whose deletion is pending while it stays logged in; the finally block
     * reposts it even when a round throws, so one failure does not end the loop.
     */
    private static final Runnable periodicCheck = new Runnable() {
        @Override
        public void run() {
            try {
                AuthResult user = AuthManager.getCurrentAccount();
                if (FeatureSwitch.isEnabled() && AuthManager.isAuthorized() && user != null) {
                    DestroyInfo destroyStatus = user.getDestroyStatus();
                    // The account's own status decides when present, and only a PENDING one for
                    // the current app key and user counts; without one, the cached flag written
                    // when the server confirmed a deletion state decides.
                    boolean pending = destroyStatus != null
                            ? AccountDestroyManager.isDestroying(user) && destroyStatus.getStatus() == DestroyStatus.PENDING
                            : ZeusCache.getInstance().getBoolean(AccountDestroyManager.pendingCacheKey(
                            LoginManager.getLoginAppKey(), AuthManager.getUserId()));
                    // A poll waits at least 15 seconds after the last request and never runs
                    // before the failure backoff ends.
                    if (pending && !AccountDestroyManager.isRecentlyChecked(user, true)) {
                        // A visible window refreshes itself instead of a second silent request
                        // being sent.
                        if (destroyDialog != null && destroyDialog.isShowing()) {
                            destroyDialog.refreshStatusIfIdle();
                        } else {
                            startSilentCheck();
                        }
                    }
                }
            } catch (RuntimeException e) {
                LogUtils.e(TAG, "[AccountDestroy periodic check failed] " + Log.getStackTraceString(e));
            } finally {
                mainHandler.postDelayed(this, nextRetryDelay());
            }
        }
    };

    private static void startSilentCheck() {
        requestSilentStatus(false);
    }

    /**
     * A storage failure reads as disabled, though shouldCheck can still demand a check because of
     * an account status or a cached flag.
     */
    public static boolean isEnabled() {
        try {
            return ZeusStorageManager.getInstance().getBoolean("account_destroy_enabled");
        } catch (Exception e) {
            LogUtils.e(TAG, "[AccountDestroy configuration unavailable] " + Log.getStackTraceString(e));
            return false;
        }
    }

    public static void checkOnForeground() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AuthResult user = AuthManager.getCurrentAccount();
                    // A window that is no longer active is discarded first, so the branches below
                    // open a fresh one instead of refreshing a dead one.
                    if (destroyDialog != null && !destroyDialog.isActive()) {
                        destroyDialog.dismiss();
                        destroyDialog = null;
                    }
                    if (AuthManager.isAuthorized() && user != null && shouldCheck(user)) {
                        if (destroyDialog != null && destroyDialog.isShowing()) {
                            destroyDialog.refreshStatus();
                        } else if (isDestroying(user)) {
                            showDestroyWindow(true);
                        } else if (currentUser != user || pendingAction == null) {
                            boolean pending = hasPendingState(user);
                            if (!isRecentlyChecked(user, pending)) {
                                startSilentCheck();
                            } else {
                                LogUtils.d(TAG, "[AccountDestroy foreground check skipped within interval] userId="
                                        + AuthManager.getUserId());
                            }
                        } else {
                            // An action is waiting for this account, so a request is tried now;
                            // requestSilentStatus still applies the startup retry timing and the
                            // attempt limit.
                            startSilentCheck();
                        }
                    }
                } catch (RuntimeException e) {
                    LogUtils.e(TAG, "[AccountDestroy foreground check failed] " + Log.getStackTraceString(e));
                }
            }
        });
    }

    /**
     * Opens the window on request without status focus; if opening throws, the user gets a failure
     * toast.
     */
    public static void openDestroyWindow() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    showDestroyWindow(false);
                } catch (RuntimeException e) {
                    LogUtils.e(TAG, "[AccountDestroy open failed] " + Log.getStackTraceString(e));
                    ToastUtils.showToast(ResourceStringUtils.get("zeus_destroy_open_failed"));
                }
            }
        });
    }

    /**
     * Worked values: retryCount 0 gives 60000 ms, 1 gives 120000 and 2 gives 240000, while 3 would
     * give 480000 but is capped at 300000; a random 0 to 10000 ms is then added.
     */
    private static long nextRetryDelay() {
        long backoff = Math.min(60000L * (1L << Math.min(retryCount, 3)), 300000L);
        return backoff + (long) (Math.random() * 10000);
    }


    /**
     * Plans the next automatic attempt for the held action after a failure or timeout. It does
     * nothing while a request is in flight, the account has changed, a deletion status is known or
     * the window is showing.
     */
    static void scheduleStartupRetry() {
        final AuthResult user = currentUser;
        if (user == null || user != AuthManager.getCurrentAccount() || pendingAction == null
                || silentRequestPending || isDestroying(user)
                || destroyDialog != null && destroyDialog.isShowing()) {
            return;
        }
        // After three counted attempts the held action is dropped without running, the generation
        // is bumped so any queued retry becomes void, and AuthManager finishes the login instead.
        if (startupAttempts >= 3) {
            pendingAction = null;
            ++checkGeneration;
            nextStartupCheckTime = 0L;
            LogUtils.w(TAG, "[AccountDestroy startup checks exhausted] userId=" + AuthManager.getUserId());
            AuthManager.completeLoginSilently(user);
            return;
        }
        // A retry is already queued for a later time, so no second one is added.
        if (nextStartupCheckTime > SystemClock.elapsedRealtime()) {
            return;
        }
        // Captured so the task can tell whether checkAndRun or an exhaustion replaced this check
        // before it fires.
        final int generation = checkGeneration;
        // startupAttempts is raised per request, so the waits are 5-7s after the first attempt
        // and 15-17s after the second. A third failure reaches the exhaustion branch.
        long delay = startupAttempts <= 1 ? 5000L : 15000L;
        delay += (long) (Math.random() * 2000);
        nextStartupCheckTime = SystemClock.elapsedRealtime() + delay;
        startupCheckTask = new Runnable() {
            @Override
            public void run() {
                // Acts only if the same check is still current; otherwise the task is stale and
                // does nothing.
                if (generation == checkGeneration && user == AuthManager.getCurrentAccount()
                        && currentUser == user && pendingAction != null) {
                    // The slot is cleared first, because requestSilentStatus returns early while
                    // nextStartupCheckTime lies in the future.
                    nextStartupCheckTime = 0L;
                    if (FeatureSwitch.isEnabled()) {
                        startSilentCheck();
                    }
                }
            }
        };
        mainHandler.postDelayed(startupCheckTask, delay);
    }

    /**
     * Lets a non-forced check reuse a clear result from a forced check of the same account. The
     * candidate is taken and cleared first, so it serves at most once. Reuse needs the same user
     * id, app user id, app key and version, an age of at most 30 seconds, and an account with no
     * status object or pending flag. On a match it records a successful check and returns true, so
     * the caller runs the action without a request.
     */
    private static boolean tryReuseRecent(final AuthResult user) {
        AuthResult candidate = recentUser;
        recentUser = null;
        if (candidate != null && user != null
                && candidate.getUserId() != null && user.getUserId() != null
                && user.getDestroyStatus() == null
                && user.getVersion() == recentVersion
                && SystemClock.elapsedRealtime() - recentReuseTime <= 30000L
                && TextUtils.equals(recentAppKey, LoginManager.getLoginAppKey())
                && candidate.getUserId().equals(user.getUserId())
                && user.getExtendInfo() != null && user.getExtendInfo().getAppUserId() != null
                && recentUserId == user.getExtendInfo().getAppUserId()
                && !hasPendingState(user)) {
            rememberUser(user);
            recordResult(user, true);
            LogUtils.d(TAG, "[AccountDestroy recent channel status reused] userId=" + recentUserId);
            return true;
        }
        return false;
    }

    /**
     * Only a PENDING or DESTROYED status that names the app key and user id now logged in counts;
     * a status left from another identity, or a null user, gives false.
     */
    static boolean isDestroying(AuthResult user) {
        DestroyInfo status = user == null ? null : user.getDestroyStatus();
        return status != null
                && (status.getStatus() == DestroyStatus.PENDING
                || status.getStatus() == DestroyStatus.DESTROYED)
                && TextUtils.equals(LoginManager.getLoginAppKey(), status.getAppKey())
                && String.valueOf(AuthManager.getUserId()).equals(status.getUserId());
    }

    /**
     * Any status object counts as pending, even a NORMAL one. Otherwise the cached flag for the
     * app key and app user id decides, falling back to the user id. A cache failure returns true,
     * so callers take the 15-second interval and tryReuseRecent refuses reuse instead of skipping
     * the check.
     */
    public static boolean hasPendingState(AuthResult user) {
        if (user == null || user.getUserId() == null) {
            return false;
        }
        if (user.getDestroyStatus() != null) {
            return true;
        }
        long userId = user.getExtendInfo() == null || user.getExtendInfo().getAppUserId() == null
                ? user.getUserId() : user.getExtendInfo().getAppUserId();
        try {
            return ZeusCache.getInstance().getBoolean(pendingCacheKey(LoginManager.getLoginAppKey(), userId));
        } catch (Exception e) {
            LogUtils.e(TAG, "[AccountDestroy pending cache unavailable] " + Log.getStackTraceString(e));
            return true;
        }
    }

    /**
     * Tracks the deletion-success event once per app key, user id and request id, only for the
     * current authorized account whose matching status is DESTROYED. The reported flag is saved
     * only after track returns, so a throwing tracker leaves it unset and a later call tries
     * again.
     */
    static void reportSuccess(AuthResult user) {
        try {
            if (user == null || user != AuthManager.getCurrentAccount() || !AuthManager.isAuthorized()) {
                return;
            }
            DestroyInfo status = user.getDestroyStatus();
            if (status == null || status.getStatus() != DestroyStatus.DESTROYED
                    || !TextUtils.equals(status.getAppKey(), LoginManager.getLoginAppKey())
                    || !String.valueOf(AuthManager.getUserId()).equals(status.getUserId())
                    || TextUtils.isEmpty(status.getRequestId())) {
                return;
            }
            // Example: app key a, user 42 and request r1 give
            // account_destroy_success_reported:a:42:r1.
            String reportedKey = "account_destroy_success_reported:" + status.getAppKey()
                    + ":" + status.getUserId() + ":" + status.getRequestId();
            ZeusCache cache = ZeusCache.getInstance();
            if (cache.getBoolean(reportedKey)) {
                return;
            }
            JSONObject params = status.toJson();
            params.put("reportedAt", System.currentTimeMillis());
            params.put("channelId", LoginManager.getLoginChannel());
            EventTracker.getInstance().track("account_destroy_success",
                    status.getRequestId(), "account_destroy", params.toJSONString());
            cache.saveBoolean(reportedKey, true);
            LogUtils.d(TAG, "[AccountDestroy success event] " + params);
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "[AccountDestroy success event failed] " + Log.getStackTraceString(e));
        }
    }

    /**
     * A check is needed if configuration enables it, the account carries a status, this is the
     * forced check of the held action, or the logged-in user's cached pending flag is set.
     * checkAndRun sets forceCheck before calling this, so force=true never takes the run-at-once
     * path.
     */
    private static boolean shouldCheck(AuthResult user) {
        return isEnabled() || user.getDestroyStatus() != null
                || forceCheck && currentUser == user && pendingAction != null
                || ZeusCache.getInstance().getBoolean(pendingCacheKey(
                LoginManager.getLoginAppKey(), AuthManager.getUserId()));
    }

    /**
     * A change of account object, app key or user id first resets the failure backoff, so one
     * account's failures do not delay another account's check.
     */
    static void rememberUser(AuthResult user) {
        if (lastUser != user || !TextUtils.equals(lastAppKey, LoginManager.getLoginAppKey())
                || lastUserId != AuthManager.getUserId()) {
            retryCount = 0;
            nextRetryTime = 0L;
        }
        lastUser = user;
        lastAppKey = LoginManager.getLoginAppKey();
        lastUserId = AuthManager.getUserId();
        lastCheckTime = SystemClock.elapsedRealtime();
    }

    /**
     * Sends one silent status request. refreshPending is true only for the retry after a session
     * refresh: that call counts no startup attempt and keeps credentialRejected set, so a second
     * 72002 reply is not refreshed again.
     */
    private static void requestSilentStatus(boolean refreshPending) {
        try {
            final AuthResult user = AuthManager.getCurrentAccount();
            if (AuthManager.isAuthorized() && user != null && shouldCheck(user) && !silentRequestPending) {
                // A status already known locally opens the window instead of asking the server.
                if (isDestroying(user)) {
                    showDestroyWindow(true);
                    return;
                }
                if (!refreshPending) {
                    // For the held action, a retry queued for the future takes precedence over
                    // this call; once three attempts are used, scheduleStartupRetry takes over and
                    // drops the action.
                    if (currentUser == user && pendingAction != null) {
                        if (nextStartupCheckTime > SystemClock.elapsedRealtime()) {
                            return;
                        }
                        if (startupAttempts >= 3) {
                            scheduleStartupRetry();
                            return;
                        }
                        startupAttempts++;
                    }
                    credentialRejected = false;
                }
                // Snapshot of identity and credentials at send time; handleSilentResponse drops
                // the reply if any of them changed while it was in flight.
                final String appKey = LoginManager.getLoginAppKey();
                final long userId = AuthManager.getUserId();
                final String token = user.getToken();
                final long version = user.getVersion();
                final int sequence = ++requestSequence;
                silentRequestPending = true;
                rememberUser(user);
                // Timeout after 8 seconds: if the reply has not arrived, the request counts as
                // failed, and bumping requestSequence makes a late reply be ignored.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (silentRequestPending && sequence == requestSequence) {
                            silentRequestPending = false;
                            requestSequence++;
                            LogUtils.w(TAG, "[AccountDestroy silent status timeout] userId=" + userId);
                            recordResult(user, false);
                            scheduleStartupRetry();
                        }
                    }
                }, 8000L);
                AccountDestroyStatus.requestStatus(appKey, userId, null, token,
                        new SilentStatusCallback(sequence, user, appKey, userId, token, version));
            }
        } catch (RuntimeException e) {
            // Clearing the flag and voiding the sequence keeps a failure while sending from
            // blocking later checks.
            silentRequestPending = false;
            requestSequence++;
            LogUtils.e(TAG, "[AccountDestroy silent check failed] " + Log.getStackTraceString(e));
            scheduleStartupRetry();
        }
    }


    /**
     * Opens or refreshes the deletion window. It first cancels any silent request by clearing the
     * flag and bumping the sequence, so that request's reply cannot act afterwards. Nothing is
     * shown without a live activity and a logged-in account.
     */
    private static void showDestroyWindow(boolean focusStatus) {
        silentRequestPending = false;
        requestSequence++;
        Activity activity = ZeusPlatform.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }
        if (AuthManager.getCurrentAccount() == null) {
            return;
        }
        // A showing, active window on the same activity is kept and refreshed only when status
        // focus is asked for; a window on another activity, or one no longer active, is replaced.
        if (destroyDialog != null && destroyDialog.isShowing()) {
            if (destroyDialog.getHostActivity() == activity && destroyDialog.isActive()) {
                if (focusStatus) {
                    destroyDialog.refreshStatus();
                }
                return;
            }
            destroyDialog.dismiss();
        }
        destroyDialog = new AccountDestroyDialog(activity, focusStatus);
        destroyDialog.show();
    }


    /**
     * Changes the backoff only for the current account that made the last request. Example: from
     * retryCount 0 a failure sets it to 1 and nextRetryTime to now plus 120 to 130 seconds; a
     * success clears both.
     */
    static void recordResult(AuthResult user, boolean success) {
        if (user != AuthManager.getCurrentAccount() || user != lastUser) {
            return;
        }
        if (success) {
            retryCount = 0;
            nextRetryTime = 0L;
        } else {
            retryCount = Math.min(retryCount + 1, 3);
            nextRetryTime = SystemClock.elapsedRealtime() + nextRetryDelay();
        }
    }

    /**
     * True during the failure backoff, or when the last request for the same account object, app
     * key and user id was under 15 seconds ago (pending) or under five minutes ago (otherwise).
     * Example: 200 seconds after the last request, a non-pending check is skipped and a pending
     * one is not.
     */
    static boolean isRecentlyChecked(AuthResult user, boolean pending) {
        if (lastUser != user || !TextUtils.equals(lastAppKey, LoginManager.getLoginAppKey())
                || lastUserId != AuthManager.getUserId()) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        return now < nextRetryTime || now - lastCheckTime < (pending ? 15000L : 300000L);
    }


    /**
     * Handles a silent status reply on the main thread; a cancelled or stale reply returns before
     * the backoff is touched. Later, the finally block records success for a NORMAL or REVOKED
     * status or for a deletion status the account accepted, and a failure for every other outcome.
     */
    static void handleSilentResponse(int sequence, AuthResult user, String appKey, long userId,
                                     String token, long version, String result) {
        if (!silentRequestPending || sequence != requestSequence) {
            return;
        }
        silentRequestPending = false;
        boolean success = false;
        try {
            // The reply describes an older state if the feature was switched off or the account,
            // user, app key, token or version changed since sending, so it is discarded.
            if (!FeatureSwitch.isEnabled() || !AuthManager.isAuthorized()
                    || user != AuthManager.getCurrentAccount()
                    || userId != AuthManager.getUserId()
                    || !TextUtils.equals(appKey, LoginManager.getLoginAppKey())
                    || !TextUtils.equals(token, user.getToken())
                    || version != user.getVersion()) {
                LogUtils.d(TAG, "[AccountDestroy old periodic response ignored] userId=" + userId);
                return;
            }
            // 对话框展示中时，不处理可能过期的 silent 状态响应。
            if (destroyDialog != null && destroyDialog.isShowing()) {
                LogUtils.d(TAG, "[AccountDestroy old periodic response ignored] userId=" + userId);
                return;
            }
            LogUtils.d(TAG, "[AccountDestroy silent status response] userId=" + userId
                    + ",response=" + result);
            // An empty body falls through to finally and counts as a failure.
            if (TextUtils.isEmpty(result)) {
                return;
            }
            JSONObject object = JSON.parseObject(result);
            // 72002: 凭证被拒绝，先刷新会话再重试一次
            if (object != null && object.getIntValue("code") == 72002
                    && currentUser == user && pendingAction != null) {
                // The refresh marks a request in flight, so the scheduleStartupRetry call in
                // finally does nothing until that refresh settles.
                if (!credentialRejected) {
                    requestStartupRefresh(user, appKey, userId, token);
                } else {
                    LogUtils.w(TAG, "[AccountDestroy repeated credential rejection] userId=" + userId);
                }
                return;
            }
            // A missing code, or any code other than 1, is a rejected reply.
            if (object == null || object.getInteger("code") == null
                    || object.getIntValue("code") != 1) {
                LogUtils.w(TAG, "[AccountDestroy silent status rejected] userId=" + userId);
                return;
            }
            JSONObject data = object.getJSONObject("data");
            // appKey and userId inside data are optional, but when present they must match the
            // request.
            if (data == null || !TextUtils.isEmpty(data.getString("appKey"))
                    && !appKey.equals(data.getString("appKey"))
                    || !TextUtils.isEmpty(data.getString("userId"))
                    && !String.valueOf(userId).equals(data.getString("userId"))) {
                LogUtils.w(TAG, "[AccountDestroy silent status invalid] userId=" + userId);
                return;
            }
            DestroyStatus status = DestroyStatus.fromName(data.getString("destroyStatus"));
            if (status == DestroyStatus.PENDING || status == DestroyStatus.DESTROYED) {
                DestroyInfo destroyInfo = DestroyInfo.fromJson(data);
                // A deletion state is applied only with a full record: matching app key and user
                // id, a request id, a positive server time, and for PENDING a positive expiry.
                if (!appKey.equals(destroyInfo.getAppKey())
                        || !String.valueOf(userId).equals(destroyInfo.getUserId())
                        || TextUtils.isEmpty(destroyInfo.getRequestId())
                        || destroyInfo.getServerTime() <= 0L
                        || status == DestroyStatus.PENDING
                        && (destroyInfo.getExpiresAt() == null || destroyInfo.getExpiresAt() <= 0L)) {
                    LogUtils.w(TAG, "[AccountDestroy silent restriction incomplete] userId=" + userId);
                    return;
                }
                // If the account refuses the update, nothing is shown and the reply counts as a
                // failure.
                if (!AuthManager.updateAccountStatus(user, version, destroyInfo)) {
                    return;
                }
                success = true;
                try {
                    // The cached flag lets later checks and periodicCheck treat the account as
                    // pending without a status object; a cache failure is only logged, because the
                    // status is already stored on the account.
                    ZeusCache.getInstance().saveBoolean(pendingCacheKey(appKey, userId), true);
                } catch (RuntimeException e) {
                    LogUtils.e(TAG, "[AccountDestroy confirmed status cache failed] userId="
                            + userId + ",error=" + Log.getStackTraceString(e));
                }
                // The held action stays in pendingAction while the window is up, and dismissDialog
                // runs it.
                showDestroyWindow(true);
                return;
            }
            if (status == DestroyStatus.NORMAL || status == DestroyStatus.REVOKED) {
                success = true;
                // A clear status changes state only if something was pending or an action waits;
                // the cached flags, including the :request entry, are removed only after the
                // account accepts the cleared status.
                if (hasPendingState(user) || currentUser == user && pendingAction != null) {
                    if (AuthManager.updateAccountStatus(user, version, null)) {
                        ZeusCache.getInstance().delete(pendingCacheKey(appKey, userId));
                        ZeusCache.getInstance().delete(pendingCacheKey(appKey, userId) + ":request");
                        if (currentUser == user && pendingAction != null) {
                            // After a forced check, the clear result is kept for tryReuseRecent.
                            if (forceCheck) {
                                recentUser = user;
                                recentAppKey = appKey;
                                recentUserId = userId;
                                recentVersion = user.getVersion();
                                recentReuseTime = SystemClock.elapsedRealtime();
                            }
                            // The field is cleared before the run, so the action is not run a
                            // second time even if it throws.
                            Runnable action = pendingAction;
                            pendingAction = null;
                            action.run();
                        }
                    }
                }
                return;
            }
            // A status name that maps to no known state is logged; it and any other state fall
            // through as a failure.
            if (status == null) {
                LogUtils.w(TAG, "[AccountDestroy silent status unknown] userId=" + userId);
            }
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "[AccountDestroy silent response failed] " + Log.getStackTraceString(e));
        } finally {
            recordResult(user, success);
            if (user == currentUser) {
                scheduleStartupRetry();
            }
        }
    }


    /**
     * Refreshes the session after a 72002 reply, reusing the in-flight flag under a new sequence.
     * The 8-second timer calls handleStartupRefresh with the same sequence; whichever of timer or
     * callback arrives first consumes it, and the other is ignored.
     */
    private static void requestStartupRefresh(final AuthResult user, final String appKey,
                                              final long userId, final String token) {
        credentialRejected = true;
        final int sequence = ++requestSequence;
        // The version and refresh token at send time let StartupRefreshResultTask confirm the
        // account is unchanged before treating a failure as an expired login.
        final long version = user.getVersion();
        final String refreshToken = user.getRefreshToken();
        silentRequestPending = true;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleStartupRefresh(sequence, user, appKey, userId, token);
            }
        }, 8000L);
        AuthManager.refreshSession(new StartupRefreshCallback(sequence, user, appKey, userId,
                token, refreshToken, version));
    }

    /**
     * Example: app key a and user 42 give account_destroy_pending:a:42; the same key with :request
     * appended is also removed when the status clears.
     */
    static String pendingCacheKey(String appKey, long userId) {
        return "account_destroy_pending:" + appKey + ":" + userId;
    }

    /**
     * Non-forced variant: it may reuse a recent forced result, and it runs the action at once when
     * no check is needed.
     */
    public static void runAfterCheck(AuthResult user, Runnable action) {
        checkAndRun(user, action, false);
    }

    /**
     * Holds action until the deletion status of user is known. The action runs at once, after a
     * clear reply or when the window is dismissed; it is dropped in favour of AuthManager's own
     * login handling when startup retries run out or the login proves expired.
     */
    public static void checkAndRun(final AuthResult user, final Runnable action, final boolean force) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A call for an account that is no longer current is ignored.
                    if (user != AuthManager.getCurrentAccount()) {
                        return;
                    }
                    // Reuse is checked before the state below is reset; a forced call discards any
                    // stored result, so it cannot be reused later either.
                    boolean canReuse = !force && tryReuseRecent(user);
                    if (force) {
                        recentUser = null;
                    }
                    currentUser = user;
                    pendingAction = action;
                    forceCheck = force;
                    // A new check voids older retry tasks, the attempt count, any queued retry and
                    // any in-flight request, so only responses to this check count.
                    checkGeneration++;
                    startupAttempts = 0;
                    nextStartupCheckTime = 0L;
                    if (startupCheckTask != null) {
                        mainHandler.removeCallbacks(startupCheckTask);
                        startupCheckTask = null;
                    }
                    silentRequestPending = false;
                    requestSequence++;
                    // The reference is dropped before dismiss, so an exception in dismiss still
                    // leaves no stale window behind.
                    if (destroyDialog != null && !destroyDialog.isActive()) {
                        AccountDestroyDialog staleDialog = destroyDialog;
                        destroyDialog = null;
                        try {
                            staleDialog.dismiss();
                        } catch (RuntimeException e) {
                            LogUtils.e(TAG, "[AccountDestroy stale login window release failed] "
                                    + Log.getStackTraceString(e));
                        }
                    }
                    // Removing before posting keeps a single periodic loop, restarted with the
                    // current backoff delay.
                    mainHandler.removeCallbacks(periodicCheck);
                    mainHandler.postDelayed(periodicCheck, nextRetryDelay());
                    if (canReuse || !shouldCheck(user)) {
                        pendingAction = null;
                        action.run();
                        return;
                    }
                    startSilentCheck();
                } catch (RuntimeException e) {
                    LogUtils.e(TAG, "[AccountDestroy login check failed] " + Log.getStackTraceString(e));
                }
            }
        });
    }

    /**
     * Called for the window being closed. A different or replaced window, or a changed account, is
     * ignored; otherwise closing releases the held action for this account.
     */
    static void dismissDialog(AccountDestroyDialog dialog, AuthResult user) {
        if (destroyDialog != dialog || user != AuthManager.getCurrentAccount()) {
            return;
        }
        dialog.dismiss();
        destroyDialog = null;
        if (currentUser == user && pendingAction != null) {
            Runnable action = pendingAction;
            pendingAction = null;
            action.run();
        }
    }

    /**
     * Releases a window whose host activity is going away, without running the held action.
     */
    public static void onActivityDestroyed(Activity activity) {
        if (destroyDialog != null && destroyDialog.getHostActivity() == activity) {
            AccountDestroyDialog staleDialog = destroyDialog;
            destroyDialog = null;
            try {
                staleDialog.dismiss();
            } catch (RuntimeException e) {
                LogUtils.e(TAG, "[AccountDestroy destroyed activity window release failed] "
                        + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Finishes a session refresh from its callback or its 8-second timer, whichever consumes the
     * sequence first. A changed token means the refresh worked, so the status is asked again as
     * the post-refresh retry; an unchanged token leaves the next try to scheduleStartupRetry in
     * finally.
     */
    static void handleStartupRefresh(int sequence, AuthResult user, String appKey,
                                     long userId, String token) {
        if (!silentRequestPending || sequence != requestSequence) {
            return;
        }
        silentRequestPending = false;
        try {
            // Nothing is done if the account or app key changed, the feature is off or the window
            // is already showing.
            if (AuthManager.isAuthorized()
                    && user == AuthManager.getCurrentAccount() && userId == AuthManager.getUserId()
                    && TextUtils.equals(appKey, LoginManager.getLoginAppKey())
                    && FeatureSwitch.isEnabled()
                    && (destroyDialog == null || !destroyDialog.isShowing())) {
                if (isDestroying(user)) {
                    showDestroyWindow(true);
                } else if (!TextUtils.equals(token, user.getToken())) {
                    requestSilentStatus(true);
                } else {
                    LogUtils.w(TAG, "[AccountDestroy startup refresh awaiting retry] userId=" + userId);
                }
            }
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "[AccountDestroy startup refresh failed] " + Log.getStackTraceString(e));
        } finally {
            if (user == currentUser) {
                scheduleStartupRetry();
            }
        }
    }
}
