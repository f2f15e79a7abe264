/*
 * Shows a "bind your phone" dialog after a successful payment by an authorized account whose user
 * id is not dependable, while phone login is enabled. wrapPayListener captures the current user,
 * app key, user id and generation, and it returns a listener that forwards every pay callback to
 * the delegate. On success, that listener posts one ReminderCheckTask to the main thread, aiming
 * about three seconds later. The check task keeps at most one pending ReminderShowTask in shared
 * static fields. The show task waits for the delay, for a resumed state and for a focused
 * activity, and then calls showBindPhoneReminder, which applies the daily and five-minute limits
 * stored in ZeusCache. A lifecycle listener cancels or reposts the pending task on pause and
 * resume; on destroy it clears everything and bumps generation so older wrappers stop scheduling.
 */
package com.zeus.core.impl.login;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.impl.ActivityLifecycleManager;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.auth.AuthResult;
import com.zeus.core.impl.base.lifecycle.ActivityLifecycleAdapter;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.ui.dialog.ZeusDefaultDialog;
import com.zeus.log.api.LogUtils;
import com.zeus.pay.api.OnPayListener;
import com.zeus.pay.api.entity.PayOrderInfo;
import com.zeus.user.api.OnLoginListener;
import com.zeus.user.api.entity.UserInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PayBindPhoneReminder {

    /**
     * All reminder tasks run on the main looper, which the dialog and the shared static fields
     * rely on.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    private static final ActivityLifecycleAdapter lifecycleListener = new DialogLifecycleListener();
    private static ZeusDefaultDialog reminderDialog;
    private static final String TAG = "PayBindPhoneReminder";
    
    /**
     * The single queued show task and the account it belongs to; another payment by the same
     * AuthResult does not queue a second one.
     */
    static Runnable pendingRunnable;
        static AuthResult pendingUser;
    /**
     * Starts true; while false, the show task returns without rescheduling and waits for onResume
     * to repost it.
     */
    static boolean resumed = true;

    /**
     * Set on the first wrap and reset on destroy, so the next wrap after a destroy registers the
     * lifecycle listener again.
     */
    private static boolean listenerRegistered;
    
    /**
     * Incremented on each destroy; check tasks whose wrapper captured an older value are dropped.
     */
    static int generation;

    public static OnPayListener wrapPayListener(OnPayListener delegate) {
        // Registration is lazy, and resumed is reset to true so a reminder can appear before any
        // resume event arrives.
        if (!listenerRegistered) {
            ActivityLifecycleManager.getInstance().addActivityLifecycleListener(lifecycleListener);
            listenerRegistered = true;
            resumed = true;
        }
        // Captured before the pay flow starts, so a destroy that happens during payment makes this
        // wrapper's reminder stale.
        int entryGeneration = generation;
        AuthResult user = AuthManager.getCurrentAccount();
        String appKey = ZeusSDK.getInstance().getAppKey();
        long userId = AuthManager.getUserId();
        // Eligibility is fixed at wrap time; if it is false, no reminder is scheduled even if the
        // user later qualifies.
        boolean eligible = isReminderEligible(user, appKey, userId);
        return new BindReminderPayListener(eligible, new AtomicBoolean(), entryGeneration, user, appKey, userId, delegate);
    }

    static boolean isReminderEligible(AuthResult user, String appKey, long userId) {
        // The captured values must still match the current session: the same AuthResult instance,
        // still authorized, still not dependable, the same positive user id and the same non-empty
        // app key. For example, after a logout and a new login the instance differs and the result
        // is false.
        return user != null
                && user == AuthManager.getCurrentAccount()
                && AuthManager.isAuthorized()
                && !AuthManager.isDependableUserId()
                && userId > 0
                && userId == AuthManager.getUserId()
                && !TextUtils.isEmpty(appKey)
                && appKey.equals(ZeusSDK.getInstance().getAppKey())
                && LoginHelper.isPhoneLoginEnabled();
    }

    static void showBindPhoneReminder(Activity activity, AuthResult user, String appKey, long userId) {
        // A dialog is attempted only on a live activity that currently has window focus, and only
        // while the account still qualifies.
        if (activity == null
                || activity.isFinishing()
                || activity.isDestroyed()
                || !activity.hasWindowFocus()
                || !isReminderEligible(user, appKey, userId)) {
            return;
        }
        // At most one reminder dialog is shown at a time.
        Dialog currentDialog = reminderDialog;
        if (currentDialog != null && currentDialog.isShowing()) {
            return;
        }
        ZeusCache cache = ZeusCache.getInstance();
        // Limits are kept separately for each app key and user, for example
        // "user_pay_bind_phone_reminder:k:7:count" for app key k and user 7.
        String prefix = "user_pay_bind_phone_reminder:" + appKey + ":" + userId + ":";
        String lastDayKey = prefix + "day";
        String lastShowKey = prefix + "last";
        String countKey = prefix + "count";
        long now = System.currentTimeMillis();
        String reminderDay = cache.getString(lastDayKey);
        int reminderCount = cache.getInt(countKey);
        if (!ReminderTimeUtils.shouldShowReminder(now, cache.getLong(lastShowKey), reminderDay, reminderCount)) {
            return;
        }
        try {
            ZeusDefaultDialog dialog = new ZeusDefaultDialog.Builder(activity)
                    .setTitle("保护账号及游戏资产")
                    .setMessage("您当前以游客身份登录，账号及游戏资产可能因卸载游戏、更换设备等情况丢失。为了保护您的账号及游戏资产，请绑定手机号，方便后续登录和找回账号。")
                    .setConfirmButton("绑定手机号", (d, which) -> {
                        d.dismiss();
                        if (!activity.isFinishing()
                                && !activity.isDestroyed()
                                && isReminderEligible(user, appKey, userId)) {
                            LoginHelper.bindAccount(activity, new BindPhoneLoginListener());
                        }
                    })
                    .isShowClose(true)
                    .setCancelable(false)
                    .build();
            // The counters are written only after show returns; if building or showing throws,
            // nothing is counted.
            dialog.show();
            reminderDialog = dialog;
            // The reference is cleared only if it still points to this dialog, so a newer dialog
            // is not forgotten.
            dialog.setOnDismissListener(d -> {
                if (reminderDialog == dialog) {
                    reminderDialog = null;
                }
            });
            String currentDay = ReminderTimeUtils.formatDate(now);
            // On a new day the count restarts at 1; on the same day it increases, for example from
            // 2 to 3.
            cache.saveInt(countKey, currentDay.equals(reminderDay) ? reminderCount + 1 : 1);
            cache.saveString(lastDayKey, currentDay);
            cache.saveLong(lastShowKey, now);
        } catch (RuntimeException e) {
            LogUtils.w(TAG, "[绑定手机号提醒展示失败] " + e.getClass().getSimpleName());
        }
    }

    /**
     * Passes cancel, failure and success through unchanged to the delegate, which may be null;
     * only success can also schedule the reminder.
     */
    static class BindReminderPayListener implements OnPayListener {
        final boolean eligible;
        final AtomicBoolean scheduled;
        final int generation;
        final AuthResult user;
        final String appKey;
        final long userId;
        final OnPayListener delegate;

        BindReminderPayListener(boolean eligible, AtomicBoolean scheduled, int generation, AuthResult user, String appKey, long userId, OnPayListener delegate) {
            this.eligible = eligible;
            this.scheduled = scheduled;
            this.generation = generation;
            this.user = user;
            this.appKey = appKey;
            this.userId = userId;
            this.delegate = delegate;
        }

        @Override
        public void onPayCancel() {
            if (delegate != null) {
                delegate.onPayCancel();
            }
        }

        @Override
        public void onPayFailed(int code, String msg) {
            if (delegate != null) {
                delegate.onPayFailed(code, msg);
            }
        }

        @Override
        public void onPaySuccess(PayOrderInfo payInfo) {
            // The per-wrapper AtomicBoolean means repeated success callbacks on the same wrapper
            // schedule only once.
            if (eligible && scheduled.compareAndSet(false, true)) {
                // The target time is fixed at success; a success at uptime 10000 gives 13000, on
                // the same clock that Handler uses.
                long runAt = SystemClock.uptimeMillis() + 3000L;
                // Posted without a delay so the checks run on the main thread soon; the remaining
                // wait is applied by the show task.
                mainHandler.post(new ReminderCheckTask(this, runAt));
            }
            if (delegate != null) {
                delegate.onPaySuccess(payInfo);
            }
        }

        /**
         * Runs on the main thread; it validates the wrapper and either keeps or replaces the
         * single pending show task.
         */
        static class ReminderCheckTask implements Runnable {
            final BindReminderPayListener listener;
            final long runAt;

            ReminderCheckTask(BindReminderPayListener listener, long runAt) {
                this.listener = listener;
                this.runAt = runAt;
            }

            @Override
            public void run() {
                // Stale generations and accounts that no longer qualify are dropped here, before
                // any state changes.
                if (listener.generation != PayBindPhoneReminder.generation
                        || !isReminderEligible(
                                listener.user,
                                listener.appKey,
                                listener.userId)) {
                    return;
                }
                if (pendingRunnable != null) {
                    // The same account is already pending, so this payment adds nothing. A
                    // different account cancels the old task and takes its place.
                    if (pendingUser == listener.user) {
                        return;
                    }
                    mainHandler.removeCallbacks(pendingRunnable);
                }
                pendingUser = listener.user;
                pendingRunnable =
                        new ReminderShowTask(ReminderCheckTask.this);
                // Waits only for the remainder: with runAt 13000 and the check running at 10020,
                // the delay is 2980 ms; past targets clamp to 0.
                mainHandler.postDelayed(
                        pendingRunnable,
                        Math.max(0L, runAt - SystemClock.uptimeMillis()));
            }

            /**
             * Clears the pending fields whenever it finishes for good, and keeps them while it is
             * still waiting or retrying.
             */
            static class ReminderShowTask implements Runnable {
                final ReminderCheckTask checkTask;

                ReminderShowTask(ReminderCheckTask checkTask) {
                    this.checkTask = checkTask;
                }

                @Override
                public void run() {
                    BindReminderPayListener current =
                            checkTask.listener;
                    if (!isReminderEligible(
                            current.user,
                            current.appKey,
                            current.userId)) {
                        // Clearing the pending fields lets a later eligible payment schedule a new
                        // reminder.
                        pendingRunnable = null;
                        pendingUser = null;
                        return;
                    }
                    // pendingRunnable stays set, so onResume can post it again.
                    if (!resumed) {
                        return;
                    }
                    long delay =
                            checkTask.runAt
                                    - SystemClock.uptimeMillis();
                    // onResume reposts the task immediately, which can be before runAt; this waits
                    // out the rest.
                    if (delay > 0) {
                        mainHandler.postDelayed(this, delay);
                        return;
                    }
                    Activity activity =
                            ZeusPlatform.getInstance()
                                    .getActivity();
                    if (activity == null
                            || activity.isFinishing()
                            || activity.isDestroyed()
                            || !activity.hasWindowFocus()) {
                        // With no usable activity, it retries every 500 ms; the task stays
                        // pending, so pause and destroy can still cancel it.
                        mainHandler.postDelayed(this, 500L);
                        return;
                    }
                    // Cleared before the call, so a later payment can schedule again even when the
                    // frequency limits suppress this dialog.
                    pendingRunnable = null;
                    pendingUser = null;
                    showBindPhoneReminder(
                            activity,
                            current.user,
                            current.appKey,
                            current.userId);
                }
            }
        }
    }

    /**
     * Receives the result of the bind started from the dialog; success needs no action, and
     * failure is logged with its code only.
     */
    static class BindPhoneLoginListener implements OnLoginListener {
        @Override
        public void onLoginSuccess(UserInfo userInfo) {
        }

        @Override
        public void onLoginFailed(int code, String msg) {
            LogUtils.w(TAG, "[付费后绑定手机号未完成] code=" + code);
        }
    }

    private static class DialogLifecycleListener extends ActivityLifecycleAdapter {
        @Override
        public void onResume() {
            // Removing before posting keeps at most one copy of the pending task in the queue.
            resumed = true;
            if (pendingRunnable != null) {
                mainHandler.removeCallbacks(pendingRunnable);
                mainHandler.post(pendingRunnable);
            }
        }

        @Override
        public void onPause() {
            // Cancels the queued run but keeps the reference, so onResume can restart it.
            resumed = false;
            if (pendingRunnable != null) {
                mainHandler.removeCallbacks(pendingRunnable);
            }
        }

        @Override
        public void onDestroy() {
            // Wrappers created before this point will now fail the generation check in any check
            // task they post later.
            generation++;
            listenerRegistered = false;
            resumed = false;
            // Clears every queued reminder task and retry on the main handler at once.
            mainHandler.removeCallbacksAndMessages(null);
            pendingRunnable = null;
            pendingUser = null;
            if (reminderDialog != null) {
                reminderDialog.dismiss();
                reminderDialog = null;
            }
        }
    }
}
