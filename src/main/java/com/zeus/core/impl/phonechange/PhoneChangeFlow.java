/*
 * Drives a multi-step phone-number change for the logged-in phone account. A dialog opens a window
 * token, and each server call then goes through handleRequest: "begin" reserves a pending record,
 * and later steps resume that record by its requestId. Every response must still match the login
 * app key and the current requestId before the caller's callback sees it. persistResult and
 * applyResult then store the new phone and tokens, and reauthenticate restores the old credentials
 * and drops any pending record. The pending record, dialog window and SMS cooldowns all live in
 * ZeusCache under keys built by pendingKey, so this class's static members share them.
 */
package com.zeus.core.impl.phonechange;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.auth.AccountType;
import com.zeus.core.impl.auth.AuthResult;
import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.event.EventTracker;
import com.zeus.core.impl.login.LoginHelper;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.login2.LoginManager;
import com.zeus.core.impl.login2.LoginStorage;
import com.zeus.core.impl.net.ServerApi;
import com.zeus.core.impl.storage.ZeusStorageManager;
import com.zeus.core.impl.utils.ResourceStringUtils;
import com.zeus.log.api.LogUtils;

/** internal 协议逻辑层，负责请求、安全防护、待定状态和账号切换。 */
public abstract class PhoneChangeFlow {

    private static final String TAG = "PhoneChangeFlow";
    /**
     * Adapter that lets PhoneChangeStore and CooldownStore read and write plain strings in
     * ZeusCache. The pending record, window ownership and SMS cooldown timestamps all go through
     * this single instance.
     */
    private static final PhoneChangeStore.KeyValueStore cacheStore = new PhoneChangeStore.KeyValueStore() {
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
    /**
     * SMS cooldowns are keyed per account and per SMS purpose (see sendSmsCooldown), so different
     * purposes do not share a cooldown.
     */
    private static final CooldownStore cooldownLimiter = new CooldownStore(cacheStore);
    /**
     * Holds the pending change state for each account key. Cache exceptions are only logged
     * through logFailure. The change listener only writes logs and never alters the flow.
     */
    private static final PhoneChangeStore pendingStore = new PhoneChangeStore(
            cacheStore,
            new CallbackGuard.ExceptionListener() {
                @Override
                public void handle(RuntimeException e) {
                    logFailure("cache", e);
                }
            },
            new PhoneChangeStore.ChangeListener() {
                @Override
                public void onPendingChanged(String key, JSONObject pending, boolean changed) {
                    // changed is false when the store could not write the pending record, so only
                    // the key is logged; pending is read only in the success branch.
                    if (!changed) {
                        LogUtils.e(TAG, "[PhoneChange pending save failed] key=" + key);
                        return;
                    }
                    LogUtils.d(TAG, "[PhoneChange pending saved] key=" + key
                            + ",requestId=" + pending.getString("requestId")
                            + ",commitSent=" + pending.getBooleanValue("commitSent"));
                }
            });

    /**
     * Reports true only when the storage flag is on and the session is an authorized phone login
     * with a dependable user id and a non-empty current phone. Any RuntimeException from these
     * lookups counts as disabled instead of reaching the caller.
     */
    public static boolean isEnabled() {
        try {
            // The && chain short-circuits, so getCurrentAccount().getPhone() is reached only after
            // the null check on the same account has passed.
            return ZeusStorageManager.getInstance().getBoolean("phone_change_enabled")
                    && LoginHelper.isPhoneLogin()
                    && AccountType.PHONE.equals(LoginStorage.getAuthType(ZeusSDK.getInstance().getContext()))
                    && AuthManager.isAuthorized() && AuthManager.isDependableUserId()
                    && null != AuthManager.getCurrentAccount()
                    && !TextUtils.isEmpty(AuthManager.getCurrentAccount().getPhone());
        } catch (RuntimeException e) {
            logFailure("enabled", e);
            return false;
        }
    }

    /**
     * Scopes the pending record to both the login app key and the user id. For example, appKey
     * "a1" and userId "42" give "user_phone_change_pending:a1:42". Every other key in this class
     * that belongs to an account starts with this string.
     */
    private static String pendingKey(AuthResult account) {
        return "user_phone_change_pending:" + LoginManager.getLoginAppKey() + ":" + account.getUserId();
    }

    /**
     * Tells whether token still owns the dialog window for this account's pending key. A store
     * exception is logged and answered as false, so the dialog counts as no longer current.
     */
    static boolean hasPendingDialog(AuthResult account, PhoneChangeStore.WindowToken token) {
        try {
            return pendingStore.isWindowOwner(pendingKey(account), token);
        } catch (RuntimeException e) {
            logFailure("check dialog", e);
            return false;
        }
    }

    /**
     * Cancels the window held by token and always returns an OperationResult. account is used only
     * for the log line, and a thrown exception becomes a failure carrying the cancel-retry
     * message.
     */
    static OperationResult closeDialog(AuthResult account, PhoneChangeStore.WindowToken token) {
        try {
            OperationResult result = pendingStore.cancelWindow(token);
            LogUtils.d(TAG, "[PhoneChange close] userId=" + account.getUserId()
                            + ",success=" + result.isSuccess() + ",dialogSession=" + System.identityHashCode(token)
                    + ",cancelled=" + result.getValue() + ",message=" + result.getMessage());
            // logFailure ignores a null error, so this line logs only when the store attached an
            // exception to the result.
            logFailure("cancel", result.getError());
            return result;
        } catch (RuntimeException e) {
            logFailure("cancel", e);
            return OperationResult.failureWithError(ResourceStringUtils.get("zeus_phone_change_cancel_retry"), e);
        }
    }

    /**
     * Starts the SMS cooldown for one purpose at the current wall-clock time. The key is the
     * account's pending key plus ":sms:" plus the purpose, so purpose "p" for the example account
     * gives "user_phone_change_pending:a1:42:sms:p".
     */
    public static OperationResult sendSmsCooldown(AuthResult account, String purpose) {
        try {
            // Whether a cooldown that is still running makes this fail is decided by
            // CooldownStore; this method only logs a failed result and passes it on.
            OperationResult result = cooldownLimiter.startCooldown(
                    pendingKey(account) + ":sms:" + purpose, System.currentTimeMillis());
            if (!result.isSuccess()) {
                LogUtils.w(TAG, "[PhoneChange SMS cooldown] userId=" + account.getUserId()
                        + ",purpose=" + purpose + ",message=" + result.getMessage());
                logFailure("SMS cooldown", result.getError());
            }
            return result;
        } catch (RuntimeException e) {
            logFailure("SMS cooldown", e);
            return OperationResult.failureWithError(ResourceStringUtils.get("zeus_phone_change_sms_send_failed"), e);
        }
    }

    /**
     * Opens a dialog window for the account. On success the result value is the window token that
     * later calls pass to handleRequest and closeDialog, and its identity hash is logged as the
     * dialog session.
     */
    static OperationResult openDialog(AuthResult account) {
        try {
            OperationResult result = pendingStore.openWindow(pendingKey(account));
            LogUtils.d(TAG, "[PhoneChange dialog opened] userId=" + account.getUserId()
                            + ",success=" + result.isSuccess() + ",dialogSession=" + System.identityHashCode(result.getValue())
                    + ",message=" + result.getMessage());
            logFailure("open dialog", result.getError());
            return result;
        } catch (RuntimeException e) {
            logFailure("open dialog", e);
            return OperationResult.failureWithError(ResourceStringUtils.get("zeus_phone_change_open_failed"), e);
        }
    }

    /**
     * Reads the cooldown for the same key that sendSmsCooldown writes, so purpose must be spelled
     * the same way in both calls.
     */
    public static OperationResult readSmsCooldown(AuthResult account, String purpose) {
        try {
            OperationResult result = cooldownLimiter.readCooldown(pendingKey(account) + ":sms:" + purpose);
            if (!result.isSuccess()) {
                LogUtils.w(TAG, "[PhoneChange SMS cooldown read failed] userId=" + account.getUserId()
                        + ",purpose=" + purpose + ",message=" + result.getMessage());
                logFailure("SMS cooldown read", result.getError());
            }
            return result;
        } catch (RuntimeException e) {
            logFailure("SMS cooldown", e);
            return OperationResult.failureWithError(ResourceStringUtils.get("zeus_phone_change_sms_get_failed"), e);
        }
    }

    /**
     * Sends one "phone_change_success" event per appKey, userId and requestId taken from the
     * server result. A result without requestId sends nothing. Phones are masked before they enter
     * the payload.
     */
    private static void reportSuccessEvent(AuthResult account, JSONObject result) {
        try {
            String requestId = result.getString("requestId");
            String appKey = result.getString("appKey");
            String userId = result.getString("userId");
            if (TextUtils.isEmpty(requestId)) {
                return;
            }
            // With result values appKey "a1", userId "42" and requestId "r9", the dedupe flag is
            // "phone_change_success_reported:a1:42:r9".
            String reportedKey = "phone_change_success_reported:" + appKey + ":" + userId + ":" + requestId;
            // A saved flag means this requestId was already tracked, so repeat calls to
            // persistResult for the same result skip the event.
            if (ZeusCache.getInstance().getBoolean(reportedKey)) {
                return;
            }
            JSONObject payload = new JSONObject();
            payload.put("appKey", appKey);
            payload.put("userId", userId);
            payload.put("requestId", requestId);
            payload.put("step", result.getInteger("step"));
            // oldPhone comes from the local account and newPhone from the server result, both
            // passed through maskPhone.
            payload.put("oldPhone", maskPhone(account.getPhone()));
            payload.put("newPhone", maskPhone(result.getString("phone")));
            payload.put("channelId", LoginManager.getLoginChannel());
            payload.put("reportedAt", System.currentTimeMillis());
            EventTracker.getInstance().track("phone_change_success", requestId, "phone_change", payload.toJSONString());
            // The flag is written only after track returns. If track throws, the flag stays unset
            // and a later call will try the event again.
            ZeusCache.getInstance().saveBoolean(reportedKey, true);
            LogUtils.d(TAG, "[PhoneChange success event] " + payload);
        } catch (RuntimeException e) {
            logFailure("success event", e);
        }
    }

    /**
     * Stores the credentials from a completed change. It runs only when the server result is at
     * step COMPLETED, matches the login app key and user, carries token, refreshToken and phone,
     * and its requestId is still the current pending one. On success the returned value is the
     * updated AuthResult. Every failure comes back as a localized message and never as an
     * exception.
     */
    public static OperationResult persistResult(AuthResult account, JSONObject result) {
        try {
            // Guards the getUserId and result lookups below; a missing account or result fails
            // with the account-unknown message.
            if (account == null || account.getUserId() == null || result == null) {
                return OperationResult.failureMessage(ResourceStringUtils.get("zeus_phone_change_account_unknown"));
            }
            LogUtils.d(TAG, "[PhoneChange persist] expectedAppKey=" + LoginManager.getLoginAppKey()
                            + ",expectedUserId=" + account.getUserId()
                            + ",resultAppKey=" + result.getString("appKey")
                            + ",resultUserId=" + result.getString("userId")
                            + ",step=" + result.getIntValue("step"));
            // fromCode may return null for an unknown or absent step, and null is not COMPLETED,
            // so such a result fails the check below.
            PhoneBindStep step = PhoneBindStep.fromCode(result.getInteger("step"));
            // Any one failing condition gives the same account-mismatch message, so the log line
            // above is the only record of which field differed.
            if (step != PhoneBindStep.COMPLETED
                    || !ChangeValidator.isMatching(LoginManager.getLoginAppKey(), account.getUserId(),
                    result.getString("appKey"), result.getString("userId"))
                    || TextUtils.isEmpty(result.getString("token"))
                    || TextUtils.isEmpty(result.getString("refreshToken"))
                    || TextUtils.isEmpty(result.getString("phone"))) {
                return OperationResult.failureMessage(ResourceStringUtils.get("zeus_phone_change_account_mismatch"));
            }
            // Rejects a result whose requestId is no longer the current pending one, for example
            // after a new "begin" replaced it.
            if (!pendingStore.isRequestCurrent(pendingKey(account), result.getString("requestId"))) {
                return OperationResult.failureMessage(ResourceStringUtils.get("zeus_phone_change_step_updated"));
            }
            // The event is sent before the credentials are saved, so it does not depend on the
            // outcome of savePhoneLogin below.
            reportSuccessEvent(account, result);
            // The setters below act on the object returned by fromJson and not on account, which
            // is why account.getPhone() can still be logged as the old phone.
            AuthResult updated = AuthResult.fromJson(JSON.parseObject(account.toJson()));
            updated.setPhone(result.getString("phone"));
            // The display name is set to the new phone number, matching how phone logins are named
            // here.
            updated.setName(result.getString("phone"));
            updated.setToken(result.getString("token"));
            updated.setRefreshToken(result.getString("refreshToken"));
            // When the credential save fails, the pending record is left in place, so the same
            // result can still be persisted by a later call.
            if (!LoginStorage.savePhoneLogin(ZeusSDK.getInstance().getContext(), updated)) {
                LogUtils.e(TAG, "[PhoneChange credential save failed] userId=" + account.getUserId());
                return OperationResult.failureMessage(ResourceStringUtils.get("zeus_phone_change_success_save_failed"));
            }
            // The pending record is cleared only after the credentials are stored. A false return
            // is only logged and does not turn the success into a failure.
            boolean cleared = pendingStore.finishChange(pendingKey(account), result.getString("requestId"));
            LogUtils.d(TAG, "[PhoneChange persisted and pending cleared] userId=" + updated.getUserId()
                            + ",oldPhone=" + account.getPhone() + ",newPhone=" + updated.getPhone()
                    + ",pendingCleared=" + cleared);
            return OperationResult.success(updated);
        } catch (RuntimeException e) {
            logFailure("persist", e);
            return OperationResult.failureWithError(ResourceStringUtils.get("zeus_phone_change_login_save_failed"), e);
        }
    }

    /**
     * Single entry point for dialog actions: "status", "begin", "verifyRealName", "sendSms",
     * "verifySms" and "commit". It checks window ownership, prepares or resumes the pending
     * record, and hands off to the matching requestX method, which calls the wrapped callback
     * later. A non-null dialogToken must still own the window. A null token skips the ownership
     * check and is passed on to the store calls as it is.
     */
    static void handleRequest(AuthResult account, PhoneChangeStore.WindowToken dialogToken,
                              String action, JSONObject values, Callback callback) {
        // All results, including the synchronous early failures below, go through the guarded
        // callback so an exception thrown by the caller's callback is only logged.
        Callback safeCallback = wrapCallback(callback);
        // Only "begin" fills this. Every exit that fails after the reservation must hand it back
        // to releasePending, and that is why it is declared outside the try.
        PhoneChangeStore.PendingState prepared = null;
        try {
            if (account == null || account.getUserId() == null) {
                safeCallback.onFailed(-1, ResourceStringUtils.get("zeus_phone_change_reopen_required"));
                return;
            }
            String appKey = LoginManager.getLoginAppKey();
            String pendingKey = pendingKey(account);
            // A stale dialog whose window has been taken over or cancelled is refused before any
            // store state changes, so nothing needs releasing.
            if (dialogToken != null && !pendingStore.isWindowOwner(pendingKey, dialogToken)) {
                rejectOperation(safeCallback, null,
                        ResourceStringUtils.get("zeus_phone_change_new_window_required"));
                return;
            }
            // Works on a copy so the caller's map is not changed, and a null map becomes empty so
            // the getString calls in the switch return null instead of throwing.
            JSONObject request = values == null ? new JSONObject() : new JSONObject(values);
            // Only the field names are logged; values may hold ID numbers and SMS codes.
            LogUtils.d(TAG, "[PhoneChange request] appKey=" + appKey + ",userId=" + account.getUserId()
                    + ",action=" + action + ",values=" + (values == null ? null : values.keySet()));
            // "begin" reserves a fresh pending state tied to this dialog. Its requestId is not
            // known until the server replies, which is why requestBegin receives the reservation
            // itself.
            if ("begin".equals(action)) {
                OperationResult prepareResult = pendingStore.startChange(pendingKey, dialogToken);
                if (!prepareResult.isSuccess()) {
                    logFailure("begin", prepareResult.getError());
                    safeCallback.onFailed(-1, prepareResult.getMessage());
                    return;
                }
                // The reservation lives only in memory here until requestBegin either saves it
                // with the server result or releases it.
                prepared = (PhoneChangeStore.PendingState) prepareResult.getValue();
            }
            // Stays null for "status" and "begin", which are the two actions that do not send an
            // existing requestId to the server.
            String requestId = null;
            // A null action also takes this branch, and the switch below then throws a
            // NullPointerException, which the catch turns into the change-unavailable failure.
            if (!"status".equals(action) && !"begin".equals(action)) {
                // "commit" goes through commitWindow and every other step through resumeChange.
                // Both return the stored pending JSON that supplies the requestId.
                OperationResult prepareResult = "commit".equals(action)
                        ? pendingStore.commitWindow(pendingKey, dialogToken)
                        : pendingStore.resumeChange(pendingKey, dialogToken);
                if (!prepareResult.isSuccess()) {
                    logFailure("request pending", prepareResult.getError());
                    safeCallback.onFailed(-1, prepareResult.getMessage());
                    return;
                }
                JSONObject pending = (JSONObject) prepareResult.getValue();
                // A successful lookup that finds no pending record means the flow has to start
                // over, so the user is asked to verify again.
                if (pending == null) {
                    rejectOperation(safeCallback, prepared,
                            ResourceStringUtils.get("zeus_phone_change_verify_again"));
                    return;
                }
                requestId = pending.getString("requestId");
                LogUtils.d(TAG, "[PhoneChange request context] action=" + action
                        + ",userId=" + account.getUserId() + ",requestId=" + pending.getString("requestId"));
            }
            // Each requestX method sends one ServerApi call and reports through callback on the
            // main thread, so each case returns without calling the callback itself.
            switch (action) {
                case "status":
                    requestStatus(account, appKey, safeCallback);
                    return;
                case "begin":
                    requestBegin(account, appKey, prepared, safeCallback);
                    return;
                case "verifyRealName":
                    requestVerifyRealName(account, appKey, pendingKey, requestId,
                            request.getString("idNum"), safeCallback);
                    return;
                case "sendSms":
                    requestSendSms(account, appKey, pendingKey, requestId, request.getString("purpose"),
                            request.getString("phone"), safeCallback);
                    return;
                case "verifySms":
                    requestVerifySms(account, appKey, pendingKey, requestId, request.getString("purpose"),
                            request.getString("phone"), request.getString("code"), safeCallback);
                    return;
                case "commit":
                    requestCommit(account, appKey, pendingKey, requestId, safeCallback);
                    return;
                default:
                    break;
            }
            // Reached only for an action name not listed above. Any reservation made earlier is
            // released here.
            rejectOperation(safeCallback, prepared,
                    ResourceStringUtils.get("zeus_phone_change_operation_unavailable"));
        } catch (Exception e) {
            // Releases the begin reservation if one was made before the exception, so a failed
            // begin does not leave a reserved pending state behind.
            pendingStore.releasePending(prepared);
            LogUtils.e(TAG, "[PhoneChange request failed] action=" + action
                    + ",error=" + Log.getStackTraceString(e));
            safeCallback.onFailed(-1, ResourceStringUtils.get("zeus_phone_change_change_unavailable"));
        }
    }

    /**
     * Fails the callback with code -1 and message, after handing any begin reservation back to the
     * store. Callers pass null for prepared when nothing was reserved.
     */
    private static void rejectOperation(Callback callback,
                                        PhoneChangeStore.PendingState prepared,
                                        String message) {
        pendingStore.releasePending(prepared);
        LogUtils.w(TAG, "[PhoneChange operation rejected] " + message);
        callback.onFailed(-1, message);
    }

    /**
     * Posts runnable to the main thread. An exception thrown inside it becomes a failure with the
     * operation-later message, and a failure to post becomes a failure with the change-unavailable
     * message. Either way the report goes to callback, the caller's outer callback, and not to the
     * delegate the runnable calls.
     */
    private static void runGuardedOnMainThread(Runnable runnable, Callback callback) {
        try {
            // Response handlers, which compare login state and touch the pending store, run here
            // on the main thread and not on the network thread.
            ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (RuntimeException e) {
                        logFailure("main task", e);
                        callback.onFailed(-1, ResourceStringUtils.get("zeus_destroy_operation_later"));
                    }
                }
            });
        } catch (RuntimeException e) {
            // Reached only when posting to the main thread throws, in which case runnable never
            // runs.
            logFailure("dispatch", e);
            callback.onFailed(-1, ResourceStringUtils.get("zeus_phone_change_change_unavailable"));
        }
    }

    /**
     * Logs error with its stack trace under the given action label. A null error does nothing,
     * which lets callers pass OperationResult.getError() without checking it. A failure inside
     * logging is swallowed so this method never throws.
     */
    private static void logFailure(String action, RuntimeException error) {
        try {
            if (error != null) {
                LogUtils.e(TAG, "[PhoneChange " + action + " failed] "
                        + Log.getStackTraceString(error));
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Asks the server for the current change status for the account token. On code 1 it returns
     * the "data" object, which is expected to carry enabled, phone, nextChangeAt and serverTime.
     * The result is not tied to any pending record.
     */
    private static void requestStatus(AuthResult account, String appKey, Callback callback) {
        // Wrapping starts the 15-second timeout as well, so it must come before the ServerApi call
        // below.
        RequestCallback requestCallback = wrapRequestCallback(new RequestCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    LogUtils.d(TAG, "[PhoneChange raw response] action=status,userId="
                            + account.getUserId() + ",response=" + data);
                    // A response that arrives after the login app key changed belongs to another
                    // login and is turned into an account-switched failure.
                    if (!appKey.equals(LoginManager.getLoginAppKey())) {
                        rejectOperation(callback, null,
                                ResourceStringUtils.get("zeus_phone_change_account_switched"));
                        return;
                    }
                    JSONObject json = JSON.parseObject(data);
                    if (json == null) {
                        rejectOperation(callback, null,
                                ResourceStringUtils.get("zeus_phone_change_response_missing"));
                        return;
                    }
                    Integer code = json.getInteger("code");
                    // Only code 1 counts as success. Any other code, including a missing one,
                    // falls through to the server-rejection branch.
                    if (code != null && code == 1) {
                        JSONObject result = json.getJSONObject("data");
                        if (result == null) {
                            rejectOperation(callback, null,
                                    ResourceStringUtils.get("zeus_phone_change_response_incomplete"));
                            return;
                        }
                        LogUtils.d(TAG, "[PhoneChange response] action=status,userId=" + account.getUserId()
                                + ",enabled=" + result.getBoolean("enabled")
                                + ",phone=" + result.getString("phone")
                                + ",nextChangeAt=" + result.getLong("nextChangeAt")
                                + ",serverTime=" + result.getLong("serverTime"));
                        callback.onSuccess(result);
                        return;
                    }
                    LogUtils.w(TAG, "[PhoneChange rejected] action=status,userId="
                            + account.getUserId() + ",code=" + code + ",message=" + json.getString("msg"));
                    // The server's own code is passed on, or -1 when absent, with the server
                    // message or a fallback when the message is empty.
                    callback.onFailed(code == null ? -1 : code,
                            TextUtils.isEmpty(json.getString("msg"))
                                    ? ResourceStringUtils.get("zeus_phone_change_verification_missing")
                                    : json.getString("msg"));
                } catch (RuntimeException e) {
                    logFailure("status response", e);
                    callback.onFailed(-1, ResourceStringUtils.get("zeus_phone_change_result_unknown"));
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                // Transport failures always reach the caller as -1 with the timeout message, and
                // the original code and message appear only in this log.
                LogUtils.w(TAG, "[PhoneChange network failed] action=status,userId="
                        + account.getUserId() + ",code=" + code + ",message=" + msg);
                callback.onFailed(-1, ResourceStringUtils.get("zeus_phone_change_network_timeout"));
            }
        }, callback);
        // account.getToken() is read now, at send time, so a response may belong to a token that
        // has since been replaced; the app-key check above only catches a change of app key.
        ServerApi.changePhoneStatus(appKey, account.getToken(), requestCallback);
    }

    /**
     * Starts a change on the server and stores its result into the begin reservation. prepared is
     * either saved by saveVerified or released on every other exit, including network failure and
     * exceptions inside the handler.
     */
    private static void requestBegin(AuthResult account, String appKey,
                                     final PhoneChangeStore.PendingState prepared,
                                     Callback callback) {
        // Unlike the other requests, every early return here passes prepared to rejectOperation so
        // the reservation is released.
        RequestCallback requestCallback = wrapRequestCallback(new RequestCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    LogUtils.d(TAG, "[PhoneChange raw response] action=begin,userId="
                            + account.getUserId() + ",response=" + data);
                    // On an app-key switch the reservation is released too, because the pending
                    // key of the new login will be different.
                    if (!appKey.equals(LoginManager.getLoginAppKey())) {
                        rejectOperation(callback, prepared,
                                ResourceStringUtils.get("zeus_phone_change_account_switched"));
                        return;
                    }
                    JSONObject json = JSON.parseObject(data);
                    if (json == null) {
                        rejectOperation(callback, prepared,
                                ResourceStringUtils.get("zeus_phone_change_response_missing"));
                        return;
                    }
                    Integer code = json.getInteger("code");
                    if (code != null && code == 1) {
                        JSONObject result = json.getJSONObject("data");
                        if (result == null) {
                            rejectOperation(callback, prepared,
                                    ResourceStringUtils.get("zeus_phone_change_response_incomplete"));
                            return;
                        }
                        // step is only checked for presence here; any known step is accepted at
                        // begin.
                        PhoneBindStep step = PhoneBindStep.fromCode(result.getInteger("step"));
                        if (step == null) {
                            rejectOperation(callback, prepared,
                                    ResourceStringUtils.get("zeus_phone_change_response_missing"));
                            return;
                        }
                        // Without a requestId the later steps would have nothing to resume, so the
                        // begin counts as failed.
                        if (TextUtils.isEmpty(result.getString("requestId"))) {
                            rejectOperation(callback, prepared,
                                    ResourceStringUtils.get("zeus_phone_change_begin_failed"));
                            return;
                        }
                        // saveVerified stores the server result as the pending record only if the
                        // reservation is still valid. A false return means the reservation was
                        // superseded, for example by a newer begin, and the response is dropped as
                        // stale.
                        if (pendingStore.saveVerified(prepared, result)) {
                            LogUtils.d(TAG, "[PhoneChange response] action=begin,userId="
                                    + account.getUserId() + ",requestId=" + result.getString("requestId")
                                    + ",step=" + result.getInteger("step")
                                    + ",phone=" + result.getString("phone")
                                    + ",expired=" + result.getBooleanValue("expired"));
                            callback.onSuccess(result);
                            return;
                        }
                        LogUtils.w(TAG, "[PhoneChange stale begin ignored] userId="
                                + account.getUserId() + ",requestId=" + result.getString("requestId"));
                        rejectOperation(callback, prepared,
                                ResourceStringUtils.get("zeus_phone_change_begin_save_failed"));
                        return;
                    }
                    // Releases the reservation before reporting a server rejection, matching every
                    // other failure path of begin.
                    pendingStore.releasePending(prepared);
                    LogUtils.w(TAG, "[PhoneChange rejected] action=begin,userId="
                            + account.getUserId() + ",code=" + code + ",message=" + json.getString("msg"));
                    callback.onFailed(code == null ? -1 : code,
                            TextUtils.isEmpty(json.getString("msg"))
                                    ? ResourceStringUtils.get("zeus_phone_change_verification_missing")
                                    : json.getString("msg"));
                } catch (RuntimeException e) {
                    // A RuntimeException anywhere in the handler also releases the reservation,
                    // and rejectOperation is not run twice because it is not reached on this path.
                    pendingStore.releasePending(prepared);
                    logFailure("begin response", e);
                    callback.onFailed(-1, ResourceStringUtils.get("zeus_phone_change_result_unknown"));
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                // Network failure and the 15-second timeout both come in through this method, so
                // the reservation is released in both cases.
                pendingStore.releasePending(prepared);
                LogUtils.w(TAG, "[PhoneChange network failed] action=begin,userId="
                        + account.getUserId() + ",code=" + code + ",message=" + msg);
                callback.onFailed(-1, ResourceStringUtils.get("zeus_phone_change_network_timeout"));
            }
        }, callback);
        // Begin sends no requestId; the server creates one and returns it in the result.
        ServerApi.beginPhoneChange(appKey, account.getToken(), requestCallback);
    }

    /**
     * Sends the ID number for real-name checking under the resumed requestId. The reply is passed
     * on only if it echoes that requestId and the pending store still considers it current. No
     * reservation exists on this path, so every rejection passes null.
     */
    private static void requestVerifyRealName(AuthResult account, String appKey, String pendingKey,
                                              String requestId, String idNum, Callback callback) {
        RequestCallback requestCallback = wrapRequestCallback(new RequestCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    LogUtils.d(TAG, "[PhoneChange raw response] action=verifyRealName,userId="
                            + account.getUserId() + ",requestId=" + requestId + ",response=" + data);
                    if (!appKey.equals(LoginManager.getLoginAppKey())) {
                        rejectOperation(callback, null,
                                ResourceStringUtils.get("zeus_phone_change_account_switched"));
                        return;
                    }
                    JSONObject json = JSON.parseObject(data);
                    if (json == null) {
                        rejectOperation(callback, null,
                                ResourceStringUtils.get("zeus_phone_change_response_missing"));
                        return;
                    }
                    Integer code = json.getInteger("code");
                    if (code != null && code == 1) {
                        JSONObject result = json.getJSONObject("data");
                        if (result == null) {
                            rejectOperation(callback, null,
                                    ResourceStringUtils.get("zeus_phone_change_response_incomplete"));
                            return;
                        }
                        PhoneBindStep step = PhoneBindStep.fromCode(result.getInteger("step"));
                        if (step == null) {
                            rejectOperation(callback, null,
                                    ResourceStringUtils.get("zeus_phone_change_response_missing"));
                            return;
                        }
                        // Both checks are needed. The echo ties the reply to this request, and
                        // isRequestCurrent rejects it when a newer begin has replaced the pending
                        // record while the call was in flight.
                        if (requestId.equals(result.getString("requestId"))
                                && pendingStore.isRequestCurrent(pendingKey, requestId)) {
                            LogUtils.d(TAG, "[PhoneChange response] action=verifyRealName,userId="
                                    + account.getUserId() + ",requestId=" + result.getString("requestId")
                                    + ",step=" + result.getInteger("step")
                                    + ",phone=" + result.getString("phone")
                                    + ",expired=" + result.getBooleanValue("expired"));
                            callback.onSuccess(result);
                            return;
                        }
                        LogUtils.w(TAG, "[PhoneChange stale request ignored] userId="
                                + account.getUserId() + ",action=verifyRealName,requestId=" + requestId);
                        rejectOperation(callback, null,
                                ResourceStringUtils.get("zeus_phone_change_step_updated"));
                        return;
                    }
                    LogUtils.w(TAG, "[PhoneChange rejected] action=verifyRealName,userId="
                            + account.getUserId() + ",code=" + code + ",message=" + json.getString("msg"));
                    callback.onFailed(code == null ? -1 : code,
                            TextUtils.isEmpty(json.getString("msg"))
                                    ? ResourceStringUtils.get("zeus_phone_change_verification_missing")
                                    : json.getString("msg"));
                } catch (RuntimeException e) {
                    logFailure("verifyRealName response", e);
                    callback.onFailed(-1, ResourceStringUtils.get("zeus_phone_change_result_unknown"));
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                LogUtils.w(TAG, "[PhoneChange network failed] action=verifyRealName,userId="
                        + account.getUserId() + ",code=" + code + ",message=" + msg);
                callback.onFailed(-1, ResourceStringUtils.get("zeus_phone_change_network_timeout"));
            }
        }, callback);
        // idNum comes straight from the request map and may be null when the caller left it out.
        ServerApi.verifyPhoneChangeRealName(appKey, requestId, idNum, account.getToken(), requestCallback);
    }

    /**
     * Asks the server to send an SMS for purpose to phone under the resumed requestId, with the
     * same echo and currency checks as the other steps. This call does not touch the local
     * cooldown; sendSmsCooldown and readSmsCooldown track it on their own.
     */
    private static void requestSendSms(AuthResult account, String appKey, String pendingKey,
                                       final String requestId, String purpose, String phone,
                                       Callback callback) {
        RequestCallback requestCallback = wrapRequestCallback(new RequestCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    LogUtils.d(TAG, "[PhoneChange raw response] action=sendSms,userId="
                            + account.getUserId() + ",requestId=" + requestId + ",response=" + data);
                    if (!appKey.equals(LoginManager.getLoginAppKey())) {
                        rejectOperation(callback, null,
                                ResourceStringUtils.get("zeus_phone_change_account_switched"));
                        return;
                    }
                    JSONObject json = JSON.parseObject(data);
                    if (json == null) {
                        rejectOperation(callback, null,
                                ResourceStringUtils.get("zeus_phone_change_response_missing"));
                        return;
                    }
                    Integer code = json.getInteger("code");
                    if (code != null && code == 1) {
                        JSONObject result = json.getJSONObject("data");
                        if (result == null) {
                            rejectOperation(callback, null,
                                    ResourceStringUtils.get("zeus_phone_change_response_incomplete"));
                            return;
                        }
                        PhoneBindStep step = PhoneBindStep.fromCode(result.getInteger("step"));
                        if (step == null) {
                            rejectOperation(callback, null,
                                    ResourceStringUtils.get("zeus_phone_change_response_missing"));
                            return;
                        }
                        // A success for an older requestId is refused with the step-updated
                        // message even though the server may already have sent the SMS.
                        if (requestId.equals(result.getString("requestId"))
                                && pendingStore.isRequestCurrent(pendingKey, requestId)) {
                            LogUtils.d(TAG, "[PhoneChange response] action=sendSms,userId="
                                    + account.getUserId() + ",requestId=" + result.getString("requestId")
                                    + ",step=" + result.getInteger("step")
                                    + ",phone=" + result.getString("phone")
                                    + ",expired=" + result.getBooleanValue("expired"));
                            callback.onSuccess(result);
                            return;
                        }
                        LogUtils.w(TAG, "[PhoneChange stale request ignored] userId="
                                + account.getUserId() + ",action=sendSms,requestId=" + requestId);
                        rejectOperation(callback, null,
                                ResourceStringUtils.get("zeus_phone_change_step_updated"));
                        return;
                    }
                    LogUtils.w(TAG, "[PhoneChange rejected] action=sendSms,userId="
                            + account.getUserId() + ",code=" + code + ",message=" + json.getString("msg"));
                    callback.onFailed(code == null ? -1 : code,
                            TextUtils.isEmpty(json.getString("msg"))
                                    ? ResourceStringUtils.get("zeus_phone_change_verification_missing")
                                    : json.getString("msg"));
                } catch (RuntimeException e) {
                    logFailure("sendSms response", e);
                    callback.onFailed(-1, ResourceStringUtils.get("zeus_phone_change_result_unknown"));
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                LogUtils.w(TAG, "[PhoneChange network failed] action=sendSms,userId="
                        + account.getUserId() + ",code=" + code + ",message=" + msg);
                callback.onFailed(-1, ResourceStringUtils.get("zeus_phone_change_network_timeout"));
            }
        }, callback);
        // purpose and phone may be null when the request map lacked them.
        ServerApi.sendPhoneChangeSms(appKey, requestId, purpose, phone, account.getToken(), requestCallback);
    }

    /**
     * Sends the SMS code the user entered for purpose and phone under the resumed requestId. The
     * server code is named responseCode here because code is already the SMS code parameter.
     */
    private static void requestVerifySms(AuthResult account, String appKey, String pendingKey,
                                         String requestId, String purpose, String phone, String code,
                                         Callback callback) {
        RequestCallback requestCallback = wrapRequestCallback(new RequestCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    LogUtils.d(TAG, "[PhoneChange raw response] action=verifySms,userId="
                            + account.getUserId() + ",requestId=" + requestId + ",response=" + data);
                    if (!appKey.equals(LoginManager.getLoginAppKey())) {
                        rejectOperation(callback, null,
                                ResourceStringUtils.get("zeus_phone_change_account_switched"));
                        return;
                    }
                    JSONObject json = JSON.parseObject(data);
                    if (json == null) {
                        rejectOperation(callback, null,
                                ResourceStringUtils.get("zeus_phone_change_response_missing"));
                        return;
                    }
                    // Distinct from the code parameter. Mixing the two up would compare the SMS
                    // code with 1 instead of the server status.
                    Integer responseCode = json.getInteger("code");
                    if (responseCode != null && responseCode == 1) {
                        JSONObject result = json.getJSONObject("data");
                        if (result == null) {
                            rejectOperation(callback, null,
                                    ResourceStringUtils.get("zeus_phone_change_response_incomplete"));
                            return;
                        }
                        PhoneBindStep step = PhoneBindStep.fromCode(result.getInteger("step"));
                        if (step == null) {
                            rejectOperation(callback, null,
                                    ResourceStringUtils.get("zeus_phone_change_response_missing"));
                            return;
                        }
                        // Same rule as the other steps: the reply must echo requestId and that
                        // requestId must still be current in the store.
                        if (requestId.equals(result.getString("requestId"))
                                && pendingStore.isRequestCurrent(pendingKey, requestId)) {
                            LogUtils.d(TAG, "[PhoneChange response] action=verifySms,userId="
                                    + account.getUserId() + ",requestId=" + result.getString("requestId")
                                    + ",step=" + result.getInteger("step")
                                    + ",phone=" + result.getString("phone")
                                    + ",expired=" + result.getBooleanValue("expired"));
                            callback.onSuccess(result);
                            return;
                        }
                        LogUtils.w(TAG, "[PhoneChange stale request ignored] userId="
                                + account.getUserId() + ",action=verifySms,requestId=" + requestId);
                        rejectOperation(callback, null,
                                ResourceStringUtils.get("zeus_phone_change_step_updated"));
                        return;
                    }
                    LogUtils.w(TAG, "[PhoneChange rejected] action=verifySms,userId="
                            + account.getUserId() + ",code=" + responseCode + ",message=" + json.getString("msg"));
                    callback.onFailed(responseCode == null ? -1 : responseCode,
                            TextUtils.isEmpty(json.getString("msg"))
                                    ? ResourceStringUtils.get("zeus_phone_change_verification_missing")
                                    : json.getString("msg"));
                } catch (RuntimeException e) {
                    logFailure("verifySms response", e);
                    callback.onFailed(-1, ResourceStringUtils.get("zeus_phone_change_result_unknown"));
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                LogUtils.w(TAG, "[PhoneChange network failed] action=verifySms,userId="
                        + account.getUserId() + ",code=" + errorCode + ",message=" + msg);
                callback.onFailed(-1, ResourceStringUtils.get("zeus_phone_change_network_timeout"));
            }
        }, callback);
        ServerApi.verifyPhoneChangeSms(appKey, requestId, purpose, phone, code, account.getToken(), requestCallback);
    }

    /**
     * Commits the change under the requestId taken from commitWindow. A successful result here
     * carries the token, refreshToken and phone that persistResult later stores.
     */
    private static void requestCommit(AuthResult account, String appKey, String pendingKey,
                                      String requestId, Callback callback) {
        RequestCallback requestCallback = wrapRequestCallback(new RequestCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    // Unlike the other steps, the raw response is not logged here because a commit
                    // reply holds the new credentials.
                    LogUtils.d(TAG, "[PhoneChange commit response received; credentials omitted] appKey=" + appKey
                            + ",userId=" + account.getUserId() + ",requestId=" + requestId);
                    if (!appKey.equals(LoginManager.getLoginAppKey())) {
                        rejectOperation(callback, null,
                                ResourceStringUtils.get("zeus_phone_change_account_switched"));
                        return;
                    }
                    JSONObject json = JSON.parseObject(data);
                    if (json == null) {
                        rejectOperation(callback, null,
                                ResourceStringUtils.get("zeus_phone_change_response_missing"));
                        return;
                    }
                    Integer code = json.getInteger("code");
                    if (code != null && code == 1) {
                        JSONObject result = json.getJSONObject("data");
                        if (result == null) {
                            rejectOperation(callback, null,
                                    ResourceStringUtils.get("zeus_phone_change_response_incomplete"));
                            return;
                        }
                        PhoneBindStep step = PhoneBindStep.fromCode(result.getInteger("step"));
                        if (step == null) {
                            rejectOperation(callback, null,
                                    ResourceStringUtils.get("zeus_phone_change_response_missing"));
                            return;
                        }
                        // Passing this check returns the result to the caller but stores nothing.
                        // Saving is left to persistResult, which checks the requestId again.
                        if (requestId.equals(result.getString("requestId"))
                                && pendingStore.isRequestCurrent(pendingKey, requestId)) {
                            LogUtils.d(TAG, "[PhoneChange response] action=commit,userId="
                                    + account.getUserId() + ",requestId=" + result.getString("requestId")
                                    + ",step=" + result.getInteger("step")
                                    + ",phone=" + result.getString("phone")
                                    + ",expired=" + result.getBooleanValue("expired"));
                            callback.onSuccess(result);
                            return;
                        }
                        LogUtils.w(TAG, "[PhoneChange stale request ignored] userId="
                                + account.getUserId() + ",action=commit,requestId=" + requestId);
                        rejectOperation(callback, null,
                                ResourceStringUtils.get("zeus_phone_change_step_updated"));
                        return;
                    }
                    LogUtils.w(TAG, "[PhoneChange rejected] action=commit,userId="
                            + account.getUserId() + ",code=" + code + ",message=" + json.getString("msg"));
                    callback.onFailed(code == null ? -1 : code,
                            TextUtils.isEmpty(json.getString("msg"))
                                    ? ResourceStringUtils.get("zeus_phone_change_verification_missing")
                                    : json.getString("msg"));
                } catch (RuntimeException e) {
                    logFailure("commit response", e);
                    callback.onFailed(-1, ResourceStringUtils.get("zeus_phone_change_result_unknown"));
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                LogUtils.w(TAG, "[PhoneChange network failed] action=commit,userId="
                        + account.getUserId() + ",code=" + errorCode + ",message=" + msg);
                callback.onFailed(-1, ResourceStringUtils.get("zeus_phone_change_network_timeout"));
            }
        }, callback);
        // The same requestId returned by commitWindow is sent to the server, so a commit cannot
        // run for a pending record the window does not own.
        ServerApi.commitPhoneChange(appKey, requestId, account.getToken(), requestCallback);
    }

    /**
     * Turns a network RequestCallback into one whose replies run delegate on the main thread
     * through a guarded Callback, and sets up a 15-second timeout that goes through the same
     * guarded callback. callback is the caller's outer callback and is used only when a
     * main-thread task or dispatch fails.
     */
    private static RequestCallback wrapRequestCallback(final RequestCallback delegate, Callback callback) {
        // Both the network reply and the timeout go through this one guarded instance, so
        // CallbackGuard.guard decides which delivery reaches delegate.
        final Callback safeCallback = wrapCallback(new Callback() {
            @Override
            public void onFailed(final int code, final String message) {
                runGuardedOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onFailed(code, message);
                    }
                }, callback);
            }

            @Override
            public void onSuccess(Object data) {
                // The Callback interface passes an Object, and network replies are strings, so
                // this casts and forwards to the String overload declared below.
                onSuccess((String) data);
            }

            // Overload declared only in this anonymous class and called from onSuccess(Object)
            // above; it moves the delegate call onto the main thread.
            public void onSuccess(String data) {
                runGuardedOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onSuccess(data);
                    }
                }, callback);
            }
        });
        // The timer starts when the wrapper is created, just before the ServerApi call, and it is
        // never cancelled. 15_000L is 15 seconds, after which a failure with the timeout message
        // is delivered even if a reply arrived earlier.
        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                safeCallback.onFailed(-1, ResourceStringUtils.get("zeus_phone_change_timeout"));
            }
        }, 15_000L);
        // The returned callback is what ServerApi receives, and it passes both outcomes to
        // safeCallback.
        return new RequestCallback() {
            @Override
            public void onFailed(int code, String msg) {
                safeCallback.onFailed(code, msg);
            }

            @Override
            public void onSuccess(String data) {
                safeCallback.onSuccess(data);
            }
        };
    }

    /**
     * Masks a phone number for event payloads. Empty or null gives null, an 11-character value
     * keeps its first 3 and last 4 characters, and any other length becomes "****".
     */
    private static String maskPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return null;
        }
        // For example, "12345678901" becomes "123****8901". substring(7) takes the last 4 of the
        // 11 characters.
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : "****";
    }

    /**
     * Applies a finished change to the live session through AuthManager.changePhone, but only
     * while still logged in as originalAccount. Any other state returns a message asking the user
     * to return to the original account.
     */
    public static OperationResult applyResult(AuthResult originalAccount, JSONObject result) {
        try {
            // The account is compared with != on the object reference, so an equal account that
            // was loaded again counts as a different login and the result is not applied.
            if (!AuthManager.isAuthorized() || AuthManager.getCurrentAccount() != originalAccount) {
                LogUtils.w(TAG, "[PhoneChange stale callback ignored] userId="
                        + (originalAccount == null ? null : originalAccount.getUserId()));
                return OperationResult.failureMessage(ResourceStringUtils.get("zeus_phone_change_return_original_account"));
            }
            // The OperationResult from changePhone is returned as it is; only an exception is
            // mapped to the login-update message.
            return AuthManager.changePhone(originalAccount, result);
        } catch (RuntimeException e) {
            logFailure("apply result", e);
            return OperationResult.failureWithError(ResourceStringUtils.get("zeus_phone_change_login_update_failed"), e);
        }
    }

    /**
     * Puts originalAccount's stored credentials back in place and discards its pending record. If
     * the pending record cannot be read or the credentials cannot be saved, the record is kept so
     * the state is not lost.
     */
    public static void reauthenticate(final AuthResult originalAccount) {
        try {
            if (originalAccount == null || originalAccount.getUserId() == null) {
                LogUtils.w(TAG, "[PhoneChange reauthentication skipped] missing account");
                return;
            }
            String pendingKey = pendingKey(originalAccount);
            // A failed read, as opposed to a missing record, stops here so a pending record that
            // could not be read is not discarded unseen.
            OperationResult pendingResult = pendingStore.readPending(pendingKey);
            if (!pendingResult.isSuccess()) {
                LogUtils.w(TAG, "[PhoneChange reauthentication pending retained] userId="
                        + originalAccount.getUserId() + ",message=" + pendingResult.getMessage());
                logFailure("reauthentication pending", pendingResult.getError());
                return;
            }
            final Object pending = pendingResult.getValue();
            LogUtils.d(TAG, "[PhoneChange reauthentication] userId=" + originalAccount.getUserId()
                    + ",hasPending=" + (pending != null));
            // Credentials are rewritten only when a pending record exists. Without one, nothing is
            // saved and the code goes straight to the discard below.
            if (pending != null && !LoginStorage.savePhoneLogin(
                    ZeusSDK.getInstance().getContext(), originalAccount)) {
                LogUtils.w(TAG, "[PhoneChange reauthentication pending retained] "
                        + "credential save failed, userId=" + originalAccount.getUserId());
                return;
            }
            // The discard result is only logged; a false value leaves the record in the store with
            // no retry from here.
            boolean cleared = pendingStore.discardPending(pendingKey);
            LogUtils.d(TAG, "[PhoneChange reauthentication pending cleared] userId="
                    + originalAccount.getUserId() + ",cleared=" + cleared);
        } catch (RuntimeException e) {
            logFailure("reauthentication", e);
        }
    }

    /**
     * Wraps callback so exceptions it throws are logged through logFailure instead of propagating.
     * Every callback handed out by this class, including the timeout path, goes through this
     * wrapper.
     */
    private static Callback wrapCallback(Callback callback) {
        return CallbackGuard.guard(callback, new CallbackGuard.ExceptionListener() {
            @Override
            public void handle(RuntimeException error) {
                logFailure("callback", error);
            }
        });
    }
}
