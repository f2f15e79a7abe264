/*
 * Gates SDK startup on acceptance of the privacy policy and shows the policy dialog when needed.
 * requestPolicy answers at once when the policy is agreed or cannot be shown; otherwise it queues
 * the listener and, after a one-second delay, starts ZeusDialogActivity. showPolicyDialog builds
 * the dialog and, on agree or refuse, persists the choice and notifies and clears the queued
 * listeners, exiting the app on refusal. The static flags dialogShowing and dialogStarting keep
 * one dialog pending at a time, and a lifecycle listener re-requests it when the game activity
 * resumes while still marked showing.
 */
package com.zeus.core.impl.privacy;

import android.app.Activity;
import android.content.Intent;

import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.impl.ActivityLifecycleManager;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.account2.AccountManager;
import com.zeus.core.impl.base.activity.ZeusDialogActivity;
import com.zeus.core.impl.base.lifecycle.ActivityLifecycleAdapter;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.component.ComponentManager;
import com.zeus.core.impl.debug.DebugHelper;
import com.zeus.core.impl.web.AuthWebDialog;
import com.zeus.core.impl.dialog.BasePolicyDialog;
import com.zeus.core.impl.dialog.PrivacyPolicyDialog;
import com.zeus.core.impl.endpoint.HostConfigManager;
import com.zeus.core.impl.event.EventTracker;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.service.ServiceRegistry;
import com.zeus.core.impl.storage.ZeusStorageManager;
import com.zeus.core.impl.utils.AppUtils;
import com.zeus.core.impl.utils.NetworkUtils;
import com.zeus.core.impl.utils.ResourceStringUtils;
import com.zeus.core.impl.wifihook.WifiHook;
import com.zeus.log.api.LogUtils;
import com.zeus.policy.api.OnPrivacyPolicyListener;

import java.util.ArrayList;
import java.util.List;

public abstract class PrivacyPolicyManager {

    private static final String TAG = "PrivacyPolicyManager";
    /**
     * Only a false value is re-read from ZeusCache, so once true it stays true until
     * setPolicyAgreed(false).
     */
    private static boolean policyAgreed;
    private static boolean sdkInitialized;

    private static boolean customPolicy;

    /**
     * Updated on pause and resume so the delayed resume check acts only if no pause arrived during
     * its 500 ms wait.
     */
    private static boolean activityResumed;
    /**
     * Set after the dialog is shown and cleared on agree, refuse or by the resume check; while
     * true, requestPolicy only queues listeners.
     */
    private static boolean dialogShowing;
    /**
     * True while the dialog activity waits for its start delay, so calls within it start no
     * second one.
     */
    private static boolean dialogStarting;
    /**
     * Listeners awaiting the user's choice, each added once and drained on agree or refuse.
     */
    private static List pendingListeners = new ArrayList();

    public static void setCustomPolicy(boolean state) {
        LogUtils.d(TAG, "[setIsCustomPolicy] " + state);
        customPolicy = state;
    }

    public static void registerLifecycleListener() {
        ActivityLifecycleManager.getInstance().addActivityLifecycleListener(
                new ActivityLifecycleAdapter() {
                    @Override
                    public void onPause() {
                        activityResumed = false;
                    }

                    @Override
                    public void onResume() {
                        activityResumed = true;
                        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // If the game activity is still resumed and the dialog still
                                // marked showing, the flag is cleared so requestPolicy passes its
                                // guard and starts the dialog activity again; queued listeners
                                // stay queued and the null listener adds none.
                                if (dialogShowing && AppUtils.isGameActivity() && activityResumed) {
                                    dialogShowing = false;
                                    requestPolicy(ZeusPlatform.getInstance().getActivity(), null);
                                }
                            }
                        }, 500);
                    }
                }
        );
    }

    /**
     * 判断用户是否同意隐私政策
     */
    public static boolean isPolicyAgreed() {
        if (!policyAgreed) {
            policyAgreed = ZeusCache.getInstance().getBoolean("core_privacy_policy_is_agree");
        }
        LogUtils.d(TAG, "[is agree privacy policy] " + policyAgreed);
        return policyAgreed;
    }

    public static boolean isCustomPolicy() {
        LogUtils.d(TAG, "[isIsCustomPolicy] " + customPolicy);
        return customPolicy;
    }

    /**
     * 用户同意隐私政策后，初始化SDK组件
     */
    public static void initSdkAfterAgree() {
        // The flag is set before any step runs, so a call made during initialization returns at
        // once, and the steps run only on the first call.
        if (sdkInitialized) {
            return;
        }

        sdkInitialized = true;
        ServiceRegistry.getInstance().onPrivacyPolicyAgree();
        AuthManager.defaultAuth();
        NetworkUtils.startNetCheckTimer();
        ComponentManager.init();

        if (ZeusSDK.getInstance().isDebugMode()) {
            DebugHelper.init(ZeusPlatform.getInstance().getActivity());
        }

        AccountManager.requestActivity();
        HostConfigManager.getInstance().refreshOnStartup();
    }

    /**
     * 设置隐私政策同意状态
     */
    public static void setPolicyAgreed(boolean status) {
        // Memory and persistent cache are updated together, so isPolicyAgreed reports the same
        // value after a restart.
        policyAgreed = status;
        ZeusCache.getInstance().saveBoolean("core_privacy_policy_is_agree", status);
    }

    /**
     * 显示用户信息列表
     */
    public static void showUserInfoList(Activity activity) {
        String url = ZeusSDK.getInstance().getUserInfoListDetailUrl();
        openPolicyUrl(activity, url);
    }

    public interface PrivacyPolicyEndCallback {
        void OnPrivacyPolicyEnd();
    }

    /**
     * 请求隐私政策
     */
    public static void requestPolicy(Activity activity, OnPrivacyPolicyListener listener) {
        // An agreed policy answers onAccept at once; a policy that cannot be shown, or a null
        // activity, answers at once from the stored state; otherwise the listener waits for the
        // dialog.
        if (isPolicyAgreed()) {
            if (listener != null) {
                listener.onAccept();
            }
            return;
        }

        if (!canShowPolicy() || activity == null) {
            // canShowPolicy may have just marked the policy agreed, so the state is read again: a
            // stored "privacy_policy_show" of false turns this call into onAccept rather than
            // onRefuse.
            if (isPolicyAgreed()) {
                if (listener != null) {
                    listener.onAccept();
                }
            } else {
                if (listener != null) {
                    listener.onRefuse();
                }
            }
            return;
        }

        if (listener != null && !pendingListeners.contains(listener)) {
            pendingListeners.add(listener);
        }

        // A dialog already shown or about to start will drain the queue, so only the first caller
        // schedules the activity.
        if (dialogShowing || dialogStarting) {
            return;
        }

        dialogStarting = true;
        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                dialogStarting = false;
                Intent intent = new Intent();
                intent.setClass(activity, ZeusDialogActivity.class);
                intent.putExtra("DIALOG_TYPE", 102);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        }, 1000);
    }

    /**
     * 显示儿童用户协议
     */
    public static void showChildUserProtocol(Activity activity) {
        String url = ZeusSDK.getInstance().getChildUserProtocolUrl();
        openPolicyUrl(activity, url);
    }

    /**
     * 是否可以显示隐私政策对话框
     */
    private static boolean canShowPolicy() {
        if (isPolicyAgreed()) {
            return false;
        }

        // Only an explicit stored false skips the dialog, and it also persists the policy as
        // agreed; a missing key or true lets the dialog show.
        if (ZeusStorageManager.getInstance().containsKey("privacy_policy_show")
                && !ZeusStorageManager.getInstance().getBoolean("privacy_policy_show")) {
            setPolicyAgreed(true);
            return false;
        }

        LogUtils.d(TAG, "[can show privacy policy] " + true);
        return true;
    }

    /**
     * 显示隐私政策
     */
    public static void showPrivacyPolicy(Activity activity) {
        String url = ZeusSDK.getInstance().getPrivacyPolicyUrl();
        openPolicyUrl(activity, url);
    }

    /**
     * 显示用户协议
     */
    public static void showUserProtocol(Activity activity) {
        String url = ZeusSDK.getInstance().getUserProtocolUrl();
        openPolicyUrl(activity, url);
    }

    /**
     * 显示第三方SDK详情
     */
    public static void showThirdSdkDetail(Activity activity) {
        String url = ZeusSDK.getInstance().getThirdSdkDetailUrl();
        openPolicyUrl(activity, url);
    }

    /**
     * 显示隐私政策对话框
     */
    public static void showPolicyDialog(final Activity activity, final PrivacyPolicyEndCallback endCallback) {
        // The connection-info hook installed here is removed only in onAgree; a refusal exits the
        // app instead.
        WifiHook.hookConnectionInfo(activity);
        EventTracker.getInstance().track("show_privacy_policy");

        PrivacyPolicyInfo info = new PrivacyPolicyInfo();
        info.setShowCancel(false);
        info.setTitle(ResourceStringUtils.get("zeus_privacy_policy_title"));
        info.setContent(ResourceStringUtils.get("zeus_privacy_policy_content"));
        info.setUserProtocolUrl(ZeusSDK.getInstance().getUserProtocolUrl());
        info.setPrivacyPolicyUrl(ZeusSDK.getInstance().getPrivacyPolicyUrl());
        info.setCompanyName(ZeusSDK.getInstance().getPrivacyPolicyPublisher());

        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(activity, info);
        dialog.setOnPolicyClickListener(new BasePolicyDialog.OnPolicyClickListener() {
            @Override
            public void onAgree() {
                WifiHook.unhookConnectionInfo(activity);
                // Agreement is persisted and the end callback runs before every queued listener is
                // answered, including listeners added while the dialog was open; the queue is then
                // cleared.
                dialogShowing = false;
                setPolicyAgreed(true);
                EventTracker.getInstance().track("agree_privacy_policy");

                if (endCallback != null) {
                    endCallback.OnPrivacyPolicyEnd();
                }

                if (pendingListeners != null) {
                    for (OnPrivacyPolicyListener l : (List<OnPrivacyPolicyListener>) pendingListeners) {
                        l.onAccept();
                    }
                    pendingListeners.clear();
                }
            }

            @Override
            public void onRefuse() {
                dialogShowing = false;
                // Refusal is persisted as false, so isPolicyAgreed stays false on the next launch;
                // listeners are told before the activity finishes and the app exits.
                setPolicyAgreed(false);

                if (endCallback != null) {
                    endCallback.OnPrivacyPolicyEnd();
                }

                if (pendingListeners != null) {
                    for (OnPrivacyPolicyListener l : (List<OnPrivacyPolicyListener>) pendingListeners) {
                        l.onRefuse();
                    }
                    pendingListeners.clear();
                }

                if (activity != null && !activity.isDestroyed()) {
                    activity.finish();
                }
                AppUtils.exitApp();
            }
        });
        dialog.show();
        dialogShowing = true;
    }

    /**
     * 显示儿童隐私政策
     */
    public static void showChildPrivacyPolicy(Activity activity) {
        String url = ZeusSDK.getInstance().getChildPrivacyPolicyUrl();
        openPolicyUrl(activity, url);
    }

    private static void openPolicyUrl(Activity activity, final String url) {
        // A null activity shows nothing.
        if (activity != null) {
            new AuthWebDialog(activity).setUrl(url).show();
        }
    }
}
