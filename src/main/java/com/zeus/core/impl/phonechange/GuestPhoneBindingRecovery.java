/*
 * Persists a guest account's in-progress phone binding in private SharedPreferences so it can be
 * completed later. saveState writes the record under pending:<appKey>:<userId> and points
 * active:<appKey> at it in the same commit. loadSavedState reads the record back, either by
 * account or through that pointer. completeBinding and finishSavedBinding check a newly obtained
 * AuthResult against the record before saving it as the phone login through LoginStorage, and only
 * finishSavedBinding removes the record afterwards. Failures are logged by exception class name
 * and reported as false or a marker state rather than thrown.
 */
package com.zeus.core.impl.phonechange;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zeus.core.impl.config.AgreementUrlProvider;
import com.zeus.core.impl.auth.AccountType;
import com.zeus.core.impl.auth.AuthResult;
import com.zeus.core.impl.auth.DestroyInfo;
import com.zeus.core.impl.auth.DestroyStatus;
import com.zeus.core.impl.login2.LoginManager;
import com.zeus.core.impl.login2.LoginStorage;
import com.zeus.log.api.LogUtils;

public abstract class GuestPhoneBindingRecovery {

    private static final String PREFS_NAME = "guest_phone_binding_recovery";

    /**
     * The fresh account must have the saved user id and phone, no extend info, and the current
     * login app key. If it carries a destroy status, that status must also pass isStateValid. The
     * record is cleared only after the stored auth type is already PHONE and the phone login was
     * saved.
     */
    public synchronized static boolean finishSavedBinding(Context context, BindingState state, AuthResult fresh) {
        if (state == null || !state.isValid() || fresh == null || fresh.getUserId() == null
                || fresh.getUserId().longValue() != state.userId
                || fresh.getExtendInfo() != null
                || !state.appKey.equals(LoginManager.getLoginAppKey())
                || !state.phone.equals(fresh.getPhone())) {
            return false;
        }
        if (fresh.getDestroyStatus() != null
                && !isStateValid(state.appKey, state.userId, fresh)) {
            return false;
        }
        // A destroyed account is accepted without tokens. Any other account, including one with no
        // destroy status, needs both an access token and a refresh token.
        if (fresh.getDestroyStatus() == null || fresh.getDestroyStatus().getStatus() != DestroyStatus.DESTROYED) {
            boolean hasTokens = !TextUtils.isEmpty(fresh.getToken())
                    && !TextUtils.isEmpty(fresh.getRefreshToken());
            if (!hasTokens) {
                return false;
            }
        }
        try {
            if (LoginStorage.getAuthType(context) != AccountType.PHONE) {
                return false;
            }
            if (!LoginStorage.savePhoneLogin(context, fresh)) {
                return false;
            }
            // Runs only after a successful save. A failed cleanup is logged inside clearState, and
            // the method still returns true.
            clearState(context, state);
            return true;
        } catch (RuntimeException e) {
            logFailure("finishSaved", e);
            return false;
        }
    }

    /**
     * Returns null when nothing is saved. A result with userId 0 marks an unreadable or mismatched
     * record: isValid is false, but pendingKey still names the record so it can be cleared. With a
     * null account, the key comes from the "active" pointer.
     */
    public synchronized static BindingState loadSavedState(Context context, AuthResult account) {
        String appKey = LoginManager.getLoginAppKey();
        // With a null account, resolveUserId gives 0, so this key is replaced below.
        String pendingKey = "pending:" + appKey + ":" + resolveUserId(account);
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (account == null) {
                // With no account there is no user id to build the key from, so the active pointer
                // for this app key names the record to read.
                pendingKey = prefs.getString("active:" + appKey, "");
            }
            String json = prefs.getString(pendingKey, "");
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            JSONObject stored = JSON.parseObject(json);
            BindingState state = new BindingState(
                    stored.getString("appKey"),
                    stored.getLongValue("userId"),
                    stored.getString("phone"),
                    AuthResult.fromJson(stored.getJSONObject("original")),
                    pendingKey);
            // The record must sit under the key its own contents imply. Example: a record read
            // from pending:K:42 must hold appKey K and userId 42, and a supplied account must
            // resolve to 42. Otherwise a userId-0 marker is returned that still carries the key,
            // so the record can be cleared.
            String expectedKey = "pending:" + appKey + ":" + state.userId;
            if (!appKey.equals(state.appKey)
                    || !pendingKey.equals(expectedKey)
                    || (account != null && resolveUserId(account) != state.userId)) {
                return new BindingState(appKey, 0, null, null, pendingKey);
            }
            return state;
        } catch (RuntimeException e) {
            logFailure("read", e);
            // A parse failure yields the same marker, keeping pendingKey so the unreadable record
            // can be removed.
            return new BindingState(appKey, 0, null, null, pendingKey);
        }
    }

    /**
     * Records the intent to bind phone to the guest account original. The user id must be positive
     * and equal resolveUserId(original). An existing record blocks the save if it is unreadable,
     * mismatched or for a different phone. The record and the active pointer go into one commit,
     * whose result is returned.
     */
    public synchronized static boolean saveState(Context context, AuthResult original, long userId, String phone) {
        try {
            if (original == null || resolveUserId(original) != userId || userId <= 0 || TextUtils.isEmpty(phone)) {
                return false;
            }
            BindingState existing = loadSavedState(context, original);
            if (existing != null && (!existing.isValid() || !phone.equals(existing.phone))) {
                return false;
            }
            String appKey = LoginManager.getLoginAppKey();
            if (TextUtils.isEmpty(appKey)) {
                return false;
            }
            String pendingKey = "pending:" + appKey + ":" + userId;
            JSONObject state = new JSONObject();
            state.put("appKey", appKey);
            state.put("userId", userId);
            state.put("phone", phone);
            // When rewriting a record for the same phone, the first saved account snapshot is kept
            // rather than replaced by the newer original.
            state.put("original", JSON.parseObject((existing == null ? original : existing.original).toJson()));
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(pendingKey, state.toJSONString())
                    .putString("active:" + appKey, pendingKey)
                    .commit();
        } catch (RuntimeException e) {
            logFailure("begin", e);
            return false;
        }
    }

    /**
     * Accepts a destroy status only if it belongs to this exact account and login. The raw and
     * resolved user ids must both equal userId, app key and channel must match, the destroy record
     * must name the same user as text, and it needs a request id and a positive server time. It
     * must also be either destroyed or pending with a positive expiry. A null account or destroy
     * status gives false.
     */
    public static boolean isStateValid(String appKey, long userId, AuthResult account) {
        DestroyInfo destroy = account == null ? null : account.getDestroyStatus();
        return account != null && account.getUserId() != null
                && account.getUserId().longValue() == userId
                && resolveUserId(account) == userId
                && destroy != null && appKey.equals(destroy.getAppKey())
                && TextUtils.equals(AgreementUrlProvider.getChannel(), destroy.getChannel())
                && String.valueOf(userId).equals(destroy.getUserId())
                && !TextUtils.isEmpty(destroy.getRequestId())
                && destroy.getServerTime() > 0
                && (destroy.getStatus() == DestroyStatus.DESTROYED
                || (destroy.getStatus() == DestroyStatus.PENDING
                && destroy.getExpiresAt() != null && destroy.getExpiresAt() > 0));
    }

    /**
     * Prefers the app-level user id from extend info. Example: userId 7 with appUserId 42 resolves
     * to 42. A null account or null user id gives 0, which never equals a positive user id.
     */
    public static long resolveUserId(AuthResult account) {
        if (account == null) {
            return 0;
        }
        if (account.getExtendInfo() != null && account.getExtendInfo().getAppUserId() != null) {
            return account.getExtendInfo().getAppUserId();
        }
        return account.getUserId() == null ? 0 : account.getUserId().longValue();
    }

    /**
     * Applies the same account, phone, app key, destroy-status and token checks as
     * finishSavedBinding, with two differences: extend info is allowed as long as it resolves to
     * the saved user id, and the auth type is not checked. The saved record is not removed here.
     */
    public synchronized static boolean completeBinding(Context context, BindingState state, AuthResult current) {
        try {
            if (state == null || !state.isValid() || current == null
                    || current.getUserId() == null || current.getUserId().longValue() != state.userId
                    || resolveUserId(current) != state.userId
                    || !state.phone.equals(current.getPhone())
                    || !state.appKey.equals(LoginManager.getLoginAppKey())) {
                return false;
            }
            if (current.getDestroyStatus() != null
                    && !isStateValid(state.appKey, state.userId, current)) {
                return false;
            }
            if (current.getDestroyStatus() == null || current.getDestroyStatus().getStatus() != DestroyStatus.DESTROYED) {
                boolean hasTokens = !TextUtils.isEmpty(current.getToken())
                        && !TextUtils.isEmpty(current.getRefreshToken());
                if (!hasTokens) {
                    return false;
                }
            }
            // Re-reads the record by the original account so that a record replaced, cleared or
            // changed to another phone since state was loaded stops the save.
            BindingState saved = loadSavedState(context, state.original);
            return saved != null && saved.isValid() && saved.phone.equals(state.phone)
                    && LoginStorage.savePhoneLogin(context, current);
        } catch (RuntimeException e) {
            logFailure("complete", e);
            return false;
        }
    }

    /**
     * Removes the pending record, and removes the active pointer only if it still names this
     * record, so a pointer to a different record survives. A commit failure is only logged.
     */
    private static void clearState(Context context, BindingState state) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit().remove(state.pendingKey);
            if (state.pendingKey.equals(prefs.getString("active:" + state.appKey, ""))) {
                edit.remove("active:" + state.appKey);
            }
            if (!edit.commit()) {
                LogUtils.w("GuestPhoneBindingRecovery",
                        "[Guest binding recovery cleanup pending] userId=" + state.userId);
            }
        } catch (RuntimeException e) {
            logFailure("clear", e);
        }
    }

    /**
     * Logs only the exception class name, not its message. A failing logger is ignored, so callers
     * still return normally.
     */
    private static void logFailure(String operation, RuntimeException e) {
        try {
            LogUtils.e("GuestPhoneBindingRecovery",
                    "[Guest binding recovery " + operation + " failed] " + e.getClass().getSimpleName());
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Snapshot of one saved record. pendingKey is the preference key it was read from; it stays
     * private to this class and is used by clearState.
     */
    public static final class BindingState {
        public final String appKey;
        public final long userId;
        public final String phone;
        public final AuthResult original;
        private final String pendingKey;

        private BindingState(String appKey, long userId, String phone, AuthResult original, String pendingKey) {
            this.appKey = appKey;
            this.userId = userId;
            this.phone = phone;
            this.original = original;
            this.pendingKey = pendingKey;
        }

        /**
         * The userId-0 markers from loadSavedState always fail this check because userId must be
         * positive.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(appKey) && userId > 0 && !TextUtils.isEmpty(phone)
                    && original != null && resolveUserId(original) == userId;
        }
    }
}
