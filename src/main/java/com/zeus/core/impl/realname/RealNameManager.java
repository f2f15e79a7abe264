/*
 * Coordinates real-name certification for the SDK. Data lives in ZeusCache through two stores: a
 * plain per-account RealNameStore and an encrypted PendingCertificationStore for checks made
 * before login. The class queries the server for an account's status, submits name and ID card,
 * opens the dialog activity and polls for a reward. Most asynchronous paths keep the static
 * sessionId or an AccountSession snapshot and drop their result once invalidateSession bumps the
 * counter or the login changes. Logged-in status queries for one account share a waiter list in
 * queryWaiters and complete through finishQuery. Listeners waiting on the dialog sit in
 * pendingListeners until notifyPendingListeners releases them.
 */
package com.zeus.core.impl.realname;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.zeus.core.impl.ActivityLifecycleManager;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.activity.ZeusDialogActivity;
import com.zeus.core.impl.base.lifecycle.ActivityLifecycleAdapter;
import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.event.EventTracker;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.login2.LoginManager;
import com.zeus.core.impl.net.ServerApi;
import com.zeus.core.impl.user.UserManager;
import com.zeus.core.impl.utils.AppUtils;
import com.zeus.core.impl.utils.DeviceUtils;
import com.zeus.core.impl.utils.ResourceStringUtils;
import com.zeus.log.api.LogUtils;
import com.zeus.realname.api.OnRealNameCertificationListener;
import com.zeus.realname.api.OnRealNameCertificationRewardListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 实名认证管理类
 *
 */
public abstract class RealNameManager {

    static final String TAG = "RealNameManager";

    /**
     * Listeners waiting for the dialog result. The same listener is not added twice, and the list
     * is emptied on each dialog result and on invalidateSession.
     */
    private static final List<OnRealNameCertificationListener> pendingListeners = new ArrayList<>(1);
    /**
     * Running status queries, keyed by AccountSession.getKey(). A key being present means a
     * request is in flight, so later callers for the same account only add themselves to its list.
     */
    private static final Map<String, List<OnRealNameCertificationListener>> queryWaiters = new HashMap<>();
    private static boolean customRealName;

    /**
     * Generation counter bumped by invalidateSession. A snapshot taken before a bump marks results
     * from the old login as stale. It is volatile so reads see the latest bump.
     */
    static volatile long sessionId;

    // 默认成年状态
    private static boolean adultFlag = false;
    /**
     * The open dialog and its end listener. They are kept so invalidateSession can dismiss the
     * window and still tell the listener after a user switch.
     */
    private static RealNameDialog pendingWindow;
    private static CertificationEndListener pendingCallback;
    /**
     * Whether the last successful report was ONLINE. reportRealNameStatus uses it to skip a
     * repeated ONLINE report and an OFFLINE report with no ONLINE before it.
     */
    private static boolean reportedOnline = false;
    /**
     * True while the dialog is up. It blocks a second launch in requestCertification, and if it is
     * still set on resume the dialog is launched again.
     */
    private static boolean dialogShowing;
    /**
     * A single reward listener. The polling task drops it after calling it once.
     */
    private static OnRealNameCertificationRewardListener rewardListener;
    /**
     * Polling timer and task for the reward. startRewardPolling replaces both, and
     * stopRewardPolling nulls both.
     */
    private static Timer timer;
    private static TimerTask timerTask;
    /**
     * Written by lifecycle callbacks and read on the reward timer thread, hence volatile.
     */
    private static volatile boolean foreground;

    /**
     * Adapter over the plain ZeusCache string calls that backs legacyStore.
     */
    private static final RealNameStore.Storage legacyAccessor = new RealNameStore.Storage() {
        @Override
        public String get(String key) {
            return ZeusCache.getInstance().getString(key);
        }

        @Override
        public void remove(String key) {
            ZeusCache.getInstance().delete(key);
        }

        @Override
        public void put(String key, String value) {
            ZeusCache.getInstance().saveString(key, value);
        }
    };

    static final RealNameStore legacyStore = new RealNameStore(legacyAccessor);
    /**
     * Decides whether the "already verified" toast may be shown for an account. It is steered by
     * setPending in resumePendingClaim, markUsed after a fresh verification, and tryConsume in
     * finishQuery.
     */
    private static final RequestGuard noticeGuard = new RequestGuard();

    /**
     * Store for certifications started before login, backed by the encryption variants of the same
     * three ZeusCache calls.
     */
    static final PendingCertificationStore encryptedStore =
            new PendingCertificationStore(new RealNameStore.Storage() {
                @Override
                public String get(String key) {
                    return ZeusCache.getInstance().getStringEncryption(key);
                }

                @Override
                public void remove(String key) {
                    ZeusCache.getInstance().deleteEncryption(key);
                }

                @Override
                public void put(String key, String value) {
                    ZeusCache.getInstance().saveStringEncryption(key, value);
                }
            });

    public static boolean getAdultFlag() {
        return adultFlag;
    }

    public static boolean isCustomRealName() {
        LogUtils.d(TAG, "[isCustomRealName]" + customRealName);
        return customRealName;
    }

    /**
     * Certified when any source agrees: a verified current profile, the boolean flag under the
     * account-scoped key, or the legacy per-app certified state. Because && binds tighter than ||,
     * the profile null check and the verified field form one term.
     */
    public static boolean isRealNameCertified() {
        VerificationResult profile = getCurrentProfile();
        return profile != null && profile.verified
                || ZeusCache.getInstance().getBoolean(
                encryptedKey("core_real_name_certification")) || isLegacyVerified();
    }

    /**
     * For a logged-in account, attaches a pending pre-login record to the user id. noticeGuard is
     * armed first so a later status query may show the toast. If a record exists after binding, a
     * status query with no listener runs so handlePendingResult can bind or consume it. Every
     * failure only logs and leaves the login as it is.
     */
    public static void resumePendingClaim() {
        AccountSession session = new AccountSession();
        // Nothing to claim when logged out, when the session is stale, or when the user id is not
        // positive.
        if (!session.isCurrent() || session.userId <= 0) return;
        noticeGuard.setPending(session.appKey, session.userId);
        try {
            if (!encryptedStore.bindUserId(session.appKey, session.userId)) {
                LogUtils.w(TAG,
                        "[real name pending claim failed; login unchanged] account=" + session.getKey());
                return;
            }
            CertResult recordResult =
                    encryptedStore.getUserRecord(session.appKey, session.userId);
            if (!recordResult.isSuccess()) {
                LogUtils.w(TAG,
                        "[real name pending read failed; login unchanged] account=" + session.getKey());
                return;
            }
            PendingCertificationStore.CertificationRecord record =
                    (PendingCertificationStore.CertificationRecord) recordResult.getValue();
            // A null record means nothing was pending for this user, so no query is started.
            if (record != null) {
                LogUtils.d(TAG, "[real name pending claimed] account=" + session.getKey()
                        + ",requestId=" + record.requestId
                        + ",verificationReady=" + (record.profile != null));
                queryCertification(null);
            }
        } catch (RuntimeException exception) {
            LogUtils.e(TAG,
                    "[real name pending claim failed; login unchanged] account=" + session.getKey(),
                    exception);
        }
    }

    /**
     * Told once when the dialog finishes, whether it was verified, cancelled, or dropped for a
     * stale session.
     */
    public interface CertificationEndListener {
        /**
         * 实名认证窗口关闭
         */
        void onCertificationEnd();
    }

    /**
     * Snapshot of app key, user id and session id, taken when the object is built. An async result
     * can later ask isCurrent whether the same account is still logged in. fromCache and
     * newlyVerified are set along the query path and decide the toast in finishQuery.
     */
    static final class AccountSession {
        final String appKey = LoginManager.getLoginAppKey();
        final long userId = AuthManager.getUserId();
        final long sessionId = RealNameManager.sessionId;
        boolean newlyVerified;
        boolean fromCache;

        private AccountSession() {
        }

        /**
         * All four conditions must hold: same generation, logged in, same user id and same login
         * app key.
         */
        boolean isCurrent() {
            return this.sessionId == RealNameManager.sessionId
                    && AuthManager.isAuthorized()
                    && this.userId == AuthManager.getUserId()
                    && TextUtils.equals(this.appKey, LoginManager.getLoginAppKey());
        }

        /**
         * Key for queryWaiters and for logs. For example, app key "k", user 42 and session 3 give
         * "k:42:3", so a new session never joins an old session's query.
         */
        String getKey() {
            return appKey + ":" + userId + ":" + sessionId;
        }
    }

    /**
     * Starts a new generation, so every snapshot taken before this call is stale. Dialog state is
     * cleared under the class lock. The old window is dismissed and its end listener told later
     * through runOnMainThread, and a dismissal error is only logged so the listener still runs.
     * queryWaiters is left as is; finishQuery removes stale entries when their responses arrive.
     */
    public static synchronized void invalidateSession() {
        sessionId++;
        pendingListeners.clear();
        RealNameDialog staleWindow = pendingWindow;
        CertificationEndListener staleCallback = pendingCallback;
        pendingWindow = null;
        pendingCallback = null;
        reportedOnline = false;
        dialogShowing = false;
        ZeusSDK.getInstance().runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (staleWindow != null) {
                            try {
                                staleWindow.dismiss();
                            } catch (RuntimeException exception) {
                                LogUtils.e(TAG, "[real name stale window release failed]",
                                        exception);
                            }
                        }
                        invokeEndListener(staleCallback);
                    }
                });
    }

    /**
     * 是否支持实名功能
     */
    private static boolean isSelfRealNameEnabled() {
        // When this is false, encryptedKey returns the bare key. A logged-in user then has no
        // current profile, and the legacy certified check returns false.
        return UserManager.getInstance().isSupportMethod("selfRealNameCertification");
    }

    /**
     * 认证失败埋点
     */
    public static void reportCertificationFailed() {
        EventTracker.getInstance().trackEvent("real_name_certification_failed");
    }

    /**
     * 认证成功埋点
     */
    public static void reportCertificationSuccess() {
        EventTracker.getInstance().trackEvent("real_name_certification_success");
    }

    /**
     * 实名认证窗口展示埋点
     */
    public static void reportCertificationShow() {
        EventTracker.getInstance().trackEvent("real_name_certification_show");
    }

    /**
     * Stopping first guarantees a single timer. Afterwards both fields are null, so a fresh Timer
     * and task are always created. Start and stop hold the class lock, since the timer thread
     * stops polling too.
     */
    private static synchronized void startRewardPolling() {
        stopRewardPolling();
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread, first at 0 ms and then every 2000 ms. The reward
                    // counts as claimed if either the account-scoped flag is set or the legacy
                    // value is "true".
                    boolean reward = ZeusCache.getInstance().getBoolean(encryptedKey("real_name_certification_reward"));
                    if (!reward) {
                        reward = "true".equals(
                                readLegacyValue("real_name_certification_reward"));
                    }
                    // Fires only while the app is in the foreground, the reward is unclaimed, the
                    // feature is supported and the account is certified. The listener is called
                    // through runOnMainThread and then dropped. Polling stops, and the claimed
                    // flag is saved so a later registration will not poll again.
                    if (foreground && !reward && UserManager.getInstance().isRealNameCertificationSupported()
                            && isRealNameCertified() && rewardListener != null) {
                        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                rewardListener.OnRealNameCertificationReward();
                                rewardListener = null;
                            }
                        });
                        stopRewardPolling();
                        ZeusCache.getInstance().saveBoolean(encryptedKey("real_name_certification_reward"), true);
                    }
                }
            };
        }
        timer.schedule(timerTask, 0, 2000);
    }

    /**
     * Cancels and nulls both timer and task. It is harmless when nothing runs, and the timer
     * thread may call it from inside its own task.
     */
    private static synchronized void stopRewardPolling() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * 点击取消实名认证
     */
    public static void reportCertificationCancel() {
        EventTracker.getInstance().trackEvent("real_name_certification_cancel");
    }

    /**
     * Picks the profile for the current login state. When logged out, it uses the encrypted
     * pending record for the login app key, parsed and with its age recalculated for today, or
     * null if the read fails or no record exists. When logged in, it reads the plain store's
     * profile for app key and user, but only with the feature switch on. A runtime error gives
     * null and leaves the caches untouched.
     */
    private static VerificationResult getCurrentProfile() {
        try {
            if (!AuthManager.isAuthorized()) {
                CertResult result =
                        encryptedStore.getPending(LoginManager.getLoginAppKey());
                PendingCertificationStore.CertificationRecord record =
                        (PendingCertificationStore.CertificationRecord) result.getValue();
                VerificationResult pendingProfile =
                        result.isSuccess() && record != null
                                ? VerificationResult.parse(record.profile) : null;
                return pendingProfile == null ? null
                        : pendingProfile.withAgeOn(VerificationResult.todayString());
            }
            return isSelfRealNameEnabled()
                    ? legacyStore.loadProfile(LoginManager.getLoginAppKey(), AuthManager.getUserId())
                    : null;
        } catch (RuntimeException exception) {
            LogUtils.e(TAG, "[real name current profile unavailable; cache retained]", exception);
            return null;
        }
    }

    public static long getSessionId() {
        return sessionId;
    }

    /**
     * The account-scoped birthday wins. The legacy value is read only when that one is empty.
     */
    public static String getBirthday() {
        String birthday = ZeusCache.getInstance().getString(
                encryptedKey("real_name_certification_birthday"));
        if (TextUtils.isEmpty(birthday)) {
            birthday = readLegacyValue("real_name_certification_birthday");
        }
        return birthday;
    }

    /**
     * Null unless the feature is on and a user is logged in. A current profile supplies its masked
     * name. Otherwise the cached name keeps its first code point plus "*", so "Alice" becomes
     * "A*". offsetByCodePoints keeps a surrogate pair whole.
     */
    public static String getDisplayName() {
        String name = null;
        if (isSelfRealNameEnabled() && AuthManager.isAuthorized()) {
            VerificationResult profile = getCurrentProfile();
            if (profile != null) {
                return profile.maskedName;
            }
            name = ZeusCache.getInstance().getString(
                    encryptedKey("real_name_certification_name"));
            if (TextUtils.isEmpty(name)) {
                name = null;
            } else {
                int rawIndex = name.offsetByCodePoints(0, 1);
                name = name.substring(0, rawIndex) + "*";
            }
        }
        return name;
    }

    /**
     * The account-scoped ID card is used only if IdCardParser accepts it. Otherwise the legacy
     * value is returned as read.
     */
    public static String getIdCard() {
        String idCard = ZeusCache.getInstance().getString(
                encryptedKey("real_name_certification_id_card"));
        if (!IdCardParser.isValid(idCard)) {
            idCard = readLegacyValue("real_name_certification_id_card");
        }
        return idCard;
    }

    /**
     * The profile's masked ID comes first. Otherwise an ID of at least 15 characters keeps its
     * first 3 and last 4 characters around eleven asterisks, so an 18-character ID starting "ABC"
     * and ending "WXYZ" becomes "ABC***********WXYZ". A shorter or missing ID gives null.
     */
    public static String getMaskedIdCard() {
        VerificationResult profile = getCurrentProfile();
        if (profile != null) {
            return profile.maskedIdNum;
        }
        String idCard = getIdCard();
        if (idCard != null && idCard.length() >= 15) {
            String subString = idCard.substring(idCard.length() - 4);
            return idCard.substring(0, 3) + "***********" + subString;
        }
        return null;
    }

    /**
     * The profile's masked name comes first. Otherwise getName is cut to its first code point plus
     * "*", and an empty name gives null.
     */
    public static String getMaskedName() {
        VerificationResult profile = getCurrentProfile();
        if (profile != null) {
            return profile.maskedName;
        }
        String name = getName();
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        int rawIndex = name.offsetByCodePoints(0, 1);
        return name.substring(0, rawIndex) + "*";
    }

    /**
     * The account-scoped name wins, and the legacy name fills in when it is empty.
     */
    public static String getName() {
        String name = ZeusCache.getInstance().getString(
                encryptedKey("real_name_certification_name"));
        if (TextUtils.isEmpty(name)) {
            name = readLegacyValue("real_name_certification_name");
        }
        return name;
    }

    /**
     * Resolves age in this order: the current profile, then the account-scoped cached value. Only
     * when that value is missing and the legacy state is certified does it use the legacy age, or
     * failing that an age parsed from the legacy ID card. A missing or non-numeric value gives 0.
     */
    public static int getAge() {
        VerificationResult profile = getCurrentProfile();
        if (profile != null) {
            return profile.age;
        }
        String ageStr = ZeusCache.getInstance().getString(
                encryptedKey("core_player_age"));
        if (ageStr == null && isLegacyVerified()) {
            ageStr = readLegacyValue("core_player_age");
            if (ageStr == null) {
                String idCard = readLegacyValue("real_name_certification_id_card");
                if (!TextUtils.isEmpty(idCard))
                    return IdCardParser.parseAge(idCard);
            }
        }
        if (ageStr == null) return 0;
        try {
            return Integer.parseInt(ageStr);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Follows the same order as getAge, without the ID-card step. A missing or non-numeric value
     * gives 0.
     */
    public static int getGender() {
        VerificationResult profile = getCurrentProfile();
        if (profile != null) {
            return profile.gender;
        }
        String genderStr = ZeusCache.getInstance().getString(
                encryptedKey("core_player_gender"));
        if (genderStr == null && isLegacyVerified()) {
            genderStr = readLegacyValue("core_player_gender");
        }
        if (genderStr == null) return 0;
        try {
            return Integer.parseInt(genderStr);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * False when the feature is off or the legacy store throws; the error is logged.
     */
    private static boolean isLegacyVerified() {
        try {
            return isSelfRealNameEnabled()
                    && legacyStore.isCertified(LoginManager.getLoginAppKey());
        } catch (RuntimeException exception) {
            LogUtils.e(TAG, "[real name legacy status unavailable; retained]", exception);
            return false;
        }
    }

    /**
     * Tracks foreground state for the reward timer. On resume it waits 500 ms, then checks three
     * things: the dialog is still flagged as showing, a game activity is in front, and the app is
     * still in the foreground. If so, it clears the flag and launches the dialog again without a
     * listener.
     */
    public static void registerLifecycleListener() {
        ActivityLifecycleManager.getInstance().addActivityLifecycleListener(new ActivityLifecycleAdapter() {

            @Override
            public void onResume() {
                foreground = true;
                ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialogShowing && AppUtils.isGameActivity() && foreground) {
                            dialogShowing = false;
                            requestCertification(null);
                        }
                    }
                }, 500L);
            }

            @Override
            public void onPause() {
                foreground = false;
            }
        });
    }

    /**
     * 是否是成年用户
     */
    public static boolean isAdult() {
        // Adult means getAge() >= 18, so an unknown age of 0 counts as not adult. adultFlag plays
        // no part here.
        boolean adult = getAge() >= 18;
        LogUtils.d(TAG, "[isAdult] " + adult);
        return adult;
    }

    /**
     * 设置是否成年
     */
    public static void setAdultFlag(boolean isAdult) {
        RealNameManager.adultFlag = isAdult;
    }

    /**
     * Legacy values are read by login app key alone, with no user id. An error gives null.
     */
    private static String readLegacyValue(String key) {
        try {
            return legacyStore.getCertValue(LoginManager.getLoginAppKey(), key);
        } catch (RuntimeException exception) {
            LogUtils.e(TAG, "[real name legacy cache unavailable; retained]", exception);
            return null;
        }
    }

    /**
     * Empty input deletes the stored ID card. An ID that IdCardParser rejects is ignored, and the
     * old value is kept.
     */
    public static void saveIdCard(String idCard) {
        if (TextUtils.isEmpty(idCard)) {
            ZeusCache.getInstance().delete(encryptedKey("real_name_certification_id_card"));
            return;
        }
        if (IdCardParser.isValid(idCard)) {
            ZeusCache.getInstance().saveString(encryptedKey("real_name_certification_id_card"), idCard);
        }
    }

    public static void saveName(String name) {
        if (TextUtils.isEmpty(name)) {
            ZeusCache.getInstance().delete(encryptedKey("real_name_certification_name"));
            return;
        }
        ZeusCache.getInstance().saveString(encryptedKey("real_name_certification_name"), name);
    }

    /**
     * With the feature on, the key is scoped by RealNameStore.buildKey to the login app key and
     * the user id, using 0 while logged out. With the feature off, the bare key is used for
     * everyone.
     */
    private static String encryptedKey(String key) {
        return isSelfRealNameEnabled()
                ? RealNameStore.buildKey(
                key, LoginManager.getLoginAppKey(),
                AuthManager.isAuthorized() ? AuthManager.getUserId() : 0)
                : key;
    }

    public static void setCustomRealName(boolean isCustomRealName) {
        LogUtils.d(TAG, "[setIsCustomRealName] " + isCustomRealName);
        customRealName = isCustomRealName;
    }

    /**
     * 保存实名认证成功标记
     */
    public static void saveCertifiedFlag(boolean certificated) {
        ZeusCache.getInstance().saveBoolean(encryptedKey(
                "core_real_name_certification"), certificated);
    }

    /**
     * 注册实名认证奖励监听，未领取奖励时轮询认证状态
     */
    public static void registerRewardListener(OnRealNameCertificationRewardListener listener) {
        // A null listener, an already claimed reward or an unsupported feature leaves the earlier
        // listener and timer as they were. Otherwise the new listener replaces the old one, and
        // polling restarts from zero.
        if (listener != null) {
            boolean reward = ZeusCache.getInstance().getBoolean(encryptedKey("real_name_certification_reward"));
            if (!reward) {
                reward = "true".equals(readLegacyValue("real_name_certification_reward"));
            }
            if (UserManager.getInstance().isRealNameCertificationSupported() && !reward) {
                rewardListener = listener;
                startRewardPolling();
            }
        }
    }

    /**
     * Ends the account's query with -1 and turns off the fallback to the cached certified state.
     * It is used when a response or a cache write failed.
     */
    static void failOperation(AccountSession session, String stage) {
        LogUtils.w(TAG,
                "[real name operation failed; original cache retained] account="
                        + session.getKey() + ",stage=" + stage);
        finishQuery(session, -1, -1, false);
    }

    /**
     * Wraps the caller so its runtime exceptions are logged rather than escaping into SDK code.
     * Null stays null, so the later null checks still apply.
     */
    private static Callback wrapCallback(final Callback callback) {
        if (callback == null) {
            return null;
        }
        return new Callback<Integer>() {
            @Override
            public void onFailed(int code, String message) {
                try {
                    callback.onFailed(code, message);
                } catch (RuntimeException exception) {
                    LogUtils.e(TAG, "[real name failure callback failed]", exception);
                }
            }

            @Override
            public void onSuccess(Integer age) {
                try {
                    callback.onSuccess(age);
                } catch (RuntimeException exception) {
                    LogUtils.e(TAG, "[real name success callback failed]", exception);
                }
            }
        };
    }

    /**
     * 提交实名信息进行认证
     */
    public static void submitVerification(String name, String idCard,
                                          Callback callback) {
        // Logged-out users take the pre-login path. Logged-in users need a current session, a
        // positive user id and both fields; otherwise -1 is reported with the invalid-account
        // message.
        Callback wrapped = wrapCallback(callback);
        if (!AuthManager.isAuthorized()) {
            runBeforeLoginVerification(name, idCard, wrapped);
            return;
        }
        AccountSession session = new AccountSession();
        if (!session.isCurrent() || session.userId <= 0
                || TextUtils.isEmpty(name) || TextUtils.isEmpty(idCard)) {
            if (wrapped != null) wrapped.onFailed(-1,
                    ResourceStringUtils.get("zeus_realname_invalid_account"));
            return;
        }
        // Reuses the request key stored for this account, and falls back to the session UUID.
        // After a successful save, the dash-free key is written back under the same account-scoped
        // name.
        String uuid = ZeusCache.getInstance().getString(RealNameStore.buildKey(
                "real_name_certification_ai", session.appKey, session.userId));
        if (TextUtils.isEmpty(uuid)) {
            uuid = RealNameIdentifiers.getSessionUuid();
        }
        if (!TextUtils.isEmpty(uuid)) {
            final String requestKey = uuid.replace("-", "");
            EventTracker.getInstance().trackEvent("real_name_certification_request");
            ServerApi.submitRealNameInfo(session.appKey, session.userId,
                    requestKey, name, idCard, false,
                    new RequestCallback() {
                        @Override
                        public void onSuccess(final String data) {
                            ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The response is accepted only if it parses and the plain
                                    // store saves it. A parse or save failure, or an exception,
                                    // reports -1 only while the session is still current.
                                    VerificationResult profile;
                                    try {
                                        profile = VerificationResult.parse(data);
                                        if (profile == null
                                                || !legacyStore.saveProfile(
                                                session.appKey,
                                                session.userId, data)) {
                                            LogUtils.w(TAG,
                                                    "[real name verification response/cache failed] account="
                                                            + session.getKey());
                                            if (session.isCurrent()
                                                    && wrapped != null) {
                                                wrapped.onFailed(-1,
                                                        ResourceStringUtils.get("zeus_realname_save_failed"));
                                            }
                                            return;
                                        }
                                        ZeusCache.getInstance().saveString(
                                                RealNameStore.buildKey(
                                                        "real_name_certification_ai",
                                                        session.appKey, session.userId),
                                                requestKey);
                                    } catch (RuntimeException exception) {
                                        if (session.isCurrent()
                                                && wrapped != null) {
                                            wrapped.onFailed(-1,
                                                    ResourceStringUtils.get("zeus_realname_invalid_profile"));
                                        }
                                        return;
                                    }
                                    // For an account that has since changed, the result is dropped
                                    // after caching: the saved profile stays, but no caller is
                                    // told.
                                    if (!session.isCurrent()) return;
                                    // Tells noticeGuard this account was just verified here.
                                    noticeGuard.markUsed(session.appKey, session.userId);
                                    EventTracker.getInstance().trackEvent(
                                            "real_name_certification_request_success");
                                    if (wrapped != null) {
                                        wrapped.onSuccess(profile.age);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailed(final int code, final String message) {
                            ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (session.isCurrent()) {
                                        EventTracker.getInstance().trackEvent(
                                                "real_name_certification_request_failed");
                                        if (wrapped != null) {
                                            // Server code 35007 reaches the caller as -1; every
                                            // other code passes through unchanged.
                                            wrapped.onFailed(code == 35007 ? -1 : code, message);
                                        }
                                    }
                                }
                            });
                        }
                    });
        } else {
            // Without a UUID no request key can be built, so the caller gets the
            // zeus_realname_ai_unavailable message.
            if (wrapped != null) {
                wrapped.onFailed(-1,
                        ResourceStringUtils.get("zeus_realname_ai_unavailable"));
            }
        }
    }

    private static void runBeforeLoginVerification(String name,
                                                  String idCard, Callback callback) {
        // App key and session id are captured now, so PreLoginVerifyTask can detect a change
        // before it runs.
        String appKey = LoginManager.getLoginAppKey();
        long snapshot = sessionId;
        ZeusSDK.getInstance().runOnMainThread(new PreLoginVerifyTask(
                snapshot, appKey, name, idCard, callback));
    }

    /**
     * 期望带回成人状态
     */
    public static void startVerification(
            final OnRealNameCertificationListener callback, boolean closable) {
        // Tracks the show, success and failure events even with a null callback. Results are
        // delivered through runOnMainThread only if no invalidateSession happened since this call.
        final long snapshot = sessionId;
        reportCertificationShow();
        ensureVerified(new OnRealNameCertificationListener() {
            @Override
            public void onCertificationSuccess(final int age) {
                reportCertificationSuccess();
                ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                    public void run() {
                        if (snapshot == sessionId && callback != null) {
                            dispatchResult(callback, age, 0);
                        }
                    }
                });
            }

            @Override
            public void onCertificationFailed(final int code) {
                reportCertificationFailed();
                ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                    public void run() {
                        if (snapshot == sessionId && callback != null) {
                            dispatchResult(callback, -1, code);
                        }
                    }
                });
            }
        }, closable);
    }

    /**
     * 查询实名状态，未实名时拉起实名认证界面
     */
    private static void ensureVerified(
            final OnRealNameCertificationListener callback, boolean closable) {
        // With isNeedPackage and no login, the dialog opens directly. Otherwise the status is
        // queried first; only code -7 opens the dialog, and any other failure goes straight back
        // to the caller.
        if (ZeusSDK.getInstance().isNeedPackage() && !AuthManager.isAuthorized()) {
            requestCertification(callback);
        } else {
            queryCertification(new OnRealNameCertificationListener() {
                @Override
                public void onCertificationSuccess(int age) {
                    if (callback != null) dispatchResult(callback, age, 0);
                }

                @Override
                public void onCertificationFailed(int code) {
                    if (code == -7) {
                        //未实名认证，拉起实名认证界面
                        requestCertification(callback);
                        return;
                    }
                    if (callback != null) dispatchResult(callback, -1, code);
                }
            });
        }
    }

    /**
     * Called with the dialog activity. An intent carrying an older session id only gets its end
     * listener called, with no result. Otherwise the dialog and listener are recorded for
     * invalidateSession, and both dialog outcomes are ignored if the session changed while it was
     * open.
     */
    public static void showCertificationDialog(Activity activity, CertificationEndListener callback) {
        final long snapshot = sessionId;
        if (activity.getIntent() != null
                && activity.getIntent().hasExtra("real_name_session")
                && activity.getIntent().getLongExtra("real_name_session", -1)
                != snapshot) {
            // 在用户切换后取消过期窗口，但不能下发旧渠道的实名事件。
            if (callback != null) invokeEndListener(callback);
            return;
        }
        pendingCallback = callback;
        pendingWindow = new RealNameDialog(activity);
        pendingWindow.setListener(new RealNameDialog.ResultListener() {
            @Override
            public void onVerified(String name, String idCard, int age) {
                if (snapshot != sessionId) return;
                pendingWindow = null;
                pendingCallback = null;
                LogUtils.d(TAG, "[real name certification success] " + age);
                dialogShowing = false;
                noticeGuard.markUsed(LoginManager.getLoginAppKey(),
                        AuthManager.getUserId());
                Toast.makeText(ZeusSDK.getInstance().getContext(),
                        ResourceStringUtils.get("zeus_realname_success"),
                        Toast.LENGTH_SHORT).show();
                // The flag and age are saved under the account-scoped key when logged in, or under
                // user 0 in the isNeedPackage case. Name, ID card and the gender parsed from the
                // ID are stored only in the logged-out isNeedPackage case.
                if (AuthManager.isAuthorized() || ZeusSDK.getInstance().isNeedPackage()) {
                    saveCertifiedFlag(true);
                    if (age >= 0) setAge(age);
                }
                if (ZeusSDK.getInstance().isNeedPackage() && !AuthManager.isAuthorized()) {
                    saveName(name);
                    saveIdCard(idCard);
                    setGender(IdCardParser.parseGender(idCard));
                }
                // Every queued listener gets the age. The end listener is called first.
                notifyPendingListeners(callback, snapshot, age, 0);
            }

            @Override
            public void onCancel() {
                if (snapshot != sessionId) return;
                pendingWindow = null;
                pendingCallback = null;
                LogUtils.w(TAG, "[real name certification cancel] ");
                reportCertificationCancel();
                dialogShowing = false;
                Toast.makeText(ZeusSDK.getInstance().getContext(),
                        ResourceStringUtils.get("zeus_realname_later"),
                        Toast.LENGTH_SHORT).show();
                // Cancel reports -1 with code -3 to every queued listener.
                notifyPendingListeners(callback, snapshot, -1, -3);
            }
        }).show();
        // Set after show(). Either dialog result and invalidateSession clear it again.
        dialogShowing = true;
    }

    /**
     * 拉起实名认证窗口
     */
    public static void requestCertification(
            OnRealNameCertificationListener callback) {
        // Queues the listener once, then launches ZeusDialogActivity with dialog type 104 and the
        // session snapshot, which showCertificationDialog checks. Nothing launches if the session
        // changed, there is no context or a dialog is already showing. The listener then stays
        // queued and gets the open dialog's result.
        final long snapshot = sessionId;
        if (callback != null && !pendingListeners.contains(callback)) {
            pendingListeners.add(callback);
        }
        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                if (snapshot != sessionId) return;
                Context context = ZeusSDK.getInstance().getContext();
                if (context != null && !dialogShowing) {
                    Intent intent = new Intent();
                    intent.setClass(context, ZeusDialogActivity.class);
                    intent.putExtra("DIALOG_TYPE", 104);
                    intent.putExtra("real_name_session", snapshot);
                    // Starting an activity from a context that is not an Activity needs NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });
    }

    public static void setAge(int age) {
        ZeusCache.getInstance().saveInt(
                encryptedKey("core_player_age"), age);
    }

    public static void setGender(int gender) {
        ZeusCache.getInstance().saveInt(
                encryptedKey("core_player_gender"), gender);
    }

    /**
     * 查询当前账号的实名认证状态
     */
    public static void queryCertification(final OnRealNameCertificationListener callback) {
        // The account is snapshotted on the calling thread, and the work runs through
        // runOnMainThread.
        final AccountSession session = new AccountSession();
        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Logged out in the same session and app: the answer comes from the pending record
                // alone, with the age when verified and otherwise -7. No server call is made and
                // no waiter entry is created.
                if (!AuthManager.isAuthorized() && session.sessionId == sessionId
                        && TextUtils.equals(session.appKey, LoginManager.getLoginAppKey())) {
                    VerificationResult profile = getCurrentProfile();
                    if (callback != null) {
                        if (profile != null && profile.verified) {
                            dispatchResult(callback, profile.age, 0);
                            return;
                        }
                        dispatchResult(callback, -1, -7);
                    }
                    return;
                }
                // Logged in: join the running query for this exact key, or start a new one with
                // its own waiter list.
                if (session.isCurrent() && session.userId > 0) {
                    List<OnRealNameCertificationListener> waiters =
                            queryWaiters.get(session.getKey());
                    if (waiters != null) {
                        if (callback != null) {
                            waiters.add(callback);
                        }
                        LogUtils.d(TAG, "[real name query joined] account=" + session.getKey());
                        return;
                    }
                    waiters = new ArrayList<>();
                    if (callback != null) {
                        waiters.add(callback);
                    }
                    queryWaiters.put(session.getKey(), waiters);
                    try {
                        // Legacy certification keys for this app are cleared before each fresh
                        // query. A failure here only logs and the query continues.
                        legacyStore.clearCertKeys(session.appKey);
                    } catch (RuntimeException exception) {
                        LogUtils.e(TAG, "[real name legacy cache cleanup failed] account="
                                + session.getKey(), exception);
                    }
                    VerificationResult cached;
                    try {
                        CertResult pendingResult =
                                encryptedStore.getUserRecord(session.appKey, session.userId);
                        // The cached profile is trusted only when the read succeeds and shows no
                        // pending record for the user. A pending record or a read error forces a
                        // server query, so the pending case reaches handlePendingResult.
                        if (pendingResult.isSuccess() && pendingResult.getValue() == null) {
                            cached = legacyStore.getValidProfile(session.appKey, session.userId);
                        } else {
                            cached = null;
                        }
                    } catch (RuntimeException exception) {
                        LogUtils.e(TAG, "[real name profile cache read failed; querying server] account="
                                + session.getKey(), exception);
                        cached = null;
                    }
                    if (cached != null) {
                        LogUtils.d(TAG, "[real name account cache reused] account=" + session.getKey());
                        // fromCache lets finishQuery consider showing the "already verified"
                        // toast.
                        session.fromCache = true;
                        finishSession(session, cached.age, 0);
                        return;
                    }
                    ServerApi.queryRealNameStatus(session.appKey, session.userId, new RequestCallback() {
                        @Override
                        public void onFailed(int code, String message) {
                            // A transport failure ends with -1, and finishQuery may still answer
                            // from the cached certified state.
                            LogUtils.w(TAG,
                                    "[real name status request failed; not an unverified result] account="
                                            + session.getKey() + ",code=" + code);
                            ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    finishSession(session, -1, -1);
                                }
                            });
                        }

                        @Override
                        public void onSuccess(final String data) {
                            ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        VerificationResult profile = VerificationResult.parse(data);
                                        if (profile == null) {
                                            failOperation(session, "status response/cache");
                                            return;
                                        }
                                        // A verified profile is cached before migration or pending
                                        // handling. newlyVerified comes from the save result.
                                        if (profile.verified) {
                                            CertResult saveResult = legacyStore.verifyAndSave(
                                                    session.appKey, session.userId, data);
                                            if (!saveResult.isSuccess()) {
                                                failOperation(session, "status response/cache");
                                                return;
                                            }
                                            session.fromCache = true;
                                            session.newlyVerified = (Boolean) saveResult.getValue();
                                        }
                                        // With a current session, leftover legacy name and ID card
                                        // take priority and are migrated to the server. Otherwise
                                        // pending records are reconciled.
                                        if (session.isCurrent()
                                                && legacyStore.hasNameAndIdCard(session.appKey)) {
                                            migrateLegacyCertification(session);
                                            return;
                                        }
                                        if (session.isCurrent()) {
                                            handlePendingResult(session, data);
                                            return;
                                        }
                                        // Reached only for a stale session. finishQuery then just
                                        // removes the waiter entry and logs.
                                        finishSession(session, profile.verified ? profile.age : -1, -7);
                                    } catch (RuntimeException exception) {
                                        LogUtils.e(TAG,
                                                "[real name profile response or cache invalid] account="
                                                        + session.getKey(), exception);
                                        failOperation(session, "status response exception");
                                    }
                                }
                            });
                        }
                    });
                    return;
                }
                // Logged out in another app or session, or a user id that is not positive: -1 is
                // reported unless the session was invalidated.
                if (session.sessionId == sessionId && callback != null) {
                    dispatchResult(callback, -1, -1);
                }
            }
        });
    }

    /**
     * 将旧版本地实名信息提交到服务端
     */
    private static void migrateLegacyCertification(final AccountSession session) {
        // The legacy name and ID card are sent with no request key and the flag true. On success
        // migrateProfile stores the response; a current session continues to handlePendingResult,
        // and a stale one ends with the parsed age. A network failure ends with -1 and leaves the
        // legacy values untouched here.
        String name = legacyStore.getCertValue(session.appKey, "real_name_certification_name");
        String idCard = legacyStore.getCertValue(session.appKey, "real_name_certification_id_card");
        ServerApi.submitRealNameInfo(session.appKey, session.userId, null,
                name, idCard, true, new RequestCallback() {
                    @Override
                    public void onFailed(int code, String message) {
                        LogUtils.w(TAG,
                                "[real name legacy migration failed; retained for retry] account="
                                        + session.getKey() + ",code=" + code);
                        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                finishSession(session, -1, -1);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final String data) {
                        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!legacyStore.migrateProfile(
                                            session.appKey, session.userId, data)) {
                                        failOperation(session, "legacy migration cache");
                                        return;
                                    }
                                    LogUtils.d(TAG, "[real name legacy migration saved] account="
                                            + session.getKey() + ",current=" + session.isCurrent());
                                    if (session.isCurrent()) {
                                        handlePendingResult(session, data);
                                        return;
                                    }
                                    finishSession(session, VerificationResult.parse(data).age, 0);
                                } catch (RuntimeException exception) {
                                    LogUtils.e(TAG,
                                            "[real name migration response or cache invalid] account="
                                                    + session.getKey(), exception);
                                    failOperation(session, "legacy migration exception");
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Reconciles the server profile with any pending pre-login record for this user. If the server
     * profile is unverified and a record exists, an unverified record ends with -1. A verified
     * record is bound by resubmitting its name and ID card, with the reply handled by
     * BindingCallback. If the server profile is verified or no record exists, any record is
     * consumed, then the query ends with the age or with -7.
     */
    private static void handlePendingResult(AccountSession session, String data) {
        VerificationResult profile = VerificationResult.parse(data);
        CertResult pendingResult =
                encryptedStore.getUserRecord(session.appKey, session.userId);
        if (profile == null || !pendingResult.isSuccess()) {
            failOperation(session, "pending response/cache read");
            return;
        }
        PendingCertificationStore.CertificationRecord pending =
                (PendingCertificationStore.CertificationRecord) pendingResult.getValue();
        if (pending != null && !profile.verified) {
            if (pending.profile == null) {
                finishSession(session, -1, -1);
            } else {
                LogUtils.d(TAG, "[real name pending binding started] account="
                        + session.getKey() + ",requestId=" + pending.requestId);
                ServerApi.submitRealNameInfo(session.appKey, session.userId,
                        null, pending.name, pending.idNum, true,
                        new BindingCallback(session, pending));
            }
        } else {
            if (pending != null) {
                // Saving comes before removal, so a failed save keeps the pending record. Either
                // failure ends without fallback.
                if (!legacyStore.saveProfile(
                        session.appKey, session.userId, data)
                        || !encryptedStore.removePending(
                        session.appKey, pending.requestId)) {
                    failOperation(session, "pending consumption cache");
                    return;
                }
                LogUtils.d(TAG, "[real name pending consumed; server profile retained] account="
                        + session.getKey() + ",requestId=" + pending.requestId);
            }
            finishSession(session, profile.verified ? profile.age : -1, -7);
        }
    }

    /**
     * Null-safe, and a listener's runtime error is logged so the cleanup that follows still runs.
     */
    private static void invokeEndListener(CertificationEndListener callback) {
        if (callback != null) {
            try {
                callback.onCertificationEnd();
            } catch (RuntimeException exception) {
                LogUtils.e(TAG, "[real name end callback failed]", exception);
            }
        }
    }

    /**
     * The queue is copied and cleared before any call out. A listener that calls
     * requestCertification is therefore queued for the next dialog and does not receive this
     * result. The end listener runs first, and delivery stops if a listener causes
     * invalidateSession.
     */
    private static void notifyPendingListeners(CertificationEndListener endCallback,
                                               long snapshot, int age, int errorCode) {
        List<OnRealNameCertificationListener> listeners =
                new ArrayList<>(pendingListeners);
        pendingListeners.clear();
        invokeEndListener(endCallback);
        for (OnRealNameCertificationListener listener : listeners) {
            if (snapshot != sessionId) break;
            dispatchResult(listener, age, errorCode);
        }
    }

    /**
     * Ends a query and allows the fallback to the cached certified state when it failed.
     */
    static void finishSession(
            AccountSession session, int age, int errorCode) {
        finishQuery(session, age, errorCode, true);
    }

    /**
     * A non-negative age is a success, so age 0 counts as success. Any negative age sends
     * errorCode instead.
     */
    private static void dispatchResult(
            OnRealNameCertificationListener callback,
            int age, int errorCode) {
        if (callback == null) return;
        try {
            if (age >= 0) {
                callback.onCertificationSuccess(age);
            } else {
                callback.onCertificationFailed(errorCode);
            }
        } catch (RuntimeException exception) {
            LogUtils.e(TAG, "[real name listener failed]", exception);
        }
    }

    /**
     * Removes the waiter list before anything else, so a stale or repeated finish does nothing
     * more than log.
     */
    private static void finishQuery(
            AccountSession session, int age, int errorCode, boolean fallbackAllowed) {
        List<OnRealNameCertificationListener> waiters =
                queryWaiters.remove(session.getKey());
        if (!session.isCurrent() || waiters == null) {
            LogUtils.d(TAG, "[real name query UI result ignored; stale session or already completed] account="
                    + session.getKey());
            return;
        }
        boolean success = age >= 0;
        // A success from a cached or just-saved profile asks noticeGuard whether to toast "already
        // verified". Any other success marks the account as used.
        if (success) {
            if (session.fromCache) {
                if (noticeGuard.tryConsume(
                        session.appKey, session.userId, session.newlyVerified)) {
                    try {
                        Toast.makeText(ZeusSDK.getInstance().getContext(),
                                ResourceStringUtils.get("zeus_realname_already_verified"),
                                Toast.LENGTH_SHORT).show();
                    } catch (RuntimeException exception) {
                        LogUtils.e(TAG, "[real name status notice failed] account="
                                + session.getKey(), exception);
                    }
                }
            } else {
                noticeGuard.markUsed(session.appKey, session.userId);
            }
        }
        boolean useCache = success;
        try {
            // On failure with fallbackAllowed, any certified source turns the result into a
            // success carrying getAge(). So a network error for a certified account still returns
            // its age, while failOperation passes false to skip this.
            if (!useCache && fallbackAllowed && isRealNameCertified()) {
                age = getAge();
                useCache = true;
            }
        } catch (RuntimeException exception) {
            LogUtils.e(TAG, "[real name fallback cache unavailable] account="
                    + session.getKey(), exception);
        }
        for (OnRealNameCertificationListener callback : waiters) {
            // Stops delivering if a listener switches the account.
            if (!session.isCurrent()) break;
            if (useCache) dispatchResult(callback, age, 0);
            else dispatchResult(callback, -1, errorCode);
        }
    }

    /**
     * 上报网络状态
     */
    public static void reportRealNameStatus(final ConnectionMode status) {
        // Reports online or offline state to the server on changes only. ONLINE goes once until an
        // OFFLINE or a failed report, and OFFLINE only goes after an ONLINE. It requires the
        // feature switch, and a stored platform that is empty or "Nppa".
        final AccountSession session = new AccountSession();
        VerificationResult profile = getCurrentProfile();
        if ((reportedOnline && status == ConnectionMode.ONLINE)
                || (!reportedOnline && status == ConnectionMode.OFFLINE)
                || !UserManager.getInstance().isSupportMethod("selfRealNameCertification")) {
            return;
        }
        String plat;
        if (profile != null) {
            // The profile's platform comes first, then the account-scoped value, then the legacy
            // value when still empty.
            plat = profile.platform;
        } else {
            plat = ZeusCache.getInstance().getString(
                    encryptedKey("real_name_certification_plat"));
        }
        if (TextUtils.isEmpty(plat)) {
            plat = readLegacyValue("real_name_certification_plat");
        }
        if (!TextUtils.isEmpty(plat) && !plat.equals("Nppa")) return;
        LogUtils.d(TAG, "[realNameCertificationReport] " + status);
        String deviceToken = RealNameIdentifiers.getDeviceToken();
        String pi;
        if (profile != null) {
            // The pi value is resolved in the same order as the platform. Without one nothing is
            // sent and reportedOnline stays as it was.
            pi = profile.identifierToken;
        } else {
            pi = ZeusCache.getInstance().getString(
                    encryptedKey("real_name_certification_pi"));
        }
        if (TextUtils.isEmpty(pi)) {
            pi = readLegacyValue("real_name_certification_pi");
        }
        if (!TextUtils.isEmpty(pi)) {
            // ONLINE sends 1 and OFFLINE 0. Certified sends 0, otherwise 2.
            int onlineStatus = status == ConnectionMode.ONLINE ? 1 : 0;
            int certifiedStatus = isRealNameCertified() ? 0 : 2;
            ServerApi.reportRealNameCertification(session.appKey, deviceToken, onlineStatus,
                    certifiedStatus, DeviceUtils.getDeviceId(ZeusSDK.getInstance().getContext()
                    ), pi, new RequestCallback() {
                        @Override
                        public void onSuccess(String data) {
                            // reportedOnline changes only while the account is unchanged. A
                            // failure resets it, so the next ONLINE is sent again.
                            if (session.isCurrent()) {
                                reportedOnline = status == ConnectionMode.ONLINE;
                            }
                        }

                        @Override
                        public void onFailed(int code, String message) {
                            if (session.isCurrent()) reportedOnline = false;
                        }
                    });
        }
    }


}
