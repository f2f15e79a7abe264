/*
 * Drives the switch-account flow. showAccountSwitch stores the listener and restart flag in static
 * fields, then either asks for confirmation through AccountSwitchDialog when the stored auth type
 * is AUTO or goes straight to startSwitch. startSwitch asks AuthManager to switch and compares the
 * returned user id with the one held before. The listener is notified once and then cleared; a
 * real change may also show AccountRestartDialog.
 */
package com.zeus.core.impl.account;

import android.app.Activity;

import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.auth.AccountType;
import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.login2.LoginStorage;
import com.zeus.core.impl.utils.ToastUtils;
import com.zeus.log.api.LogUtils;
import com.zeus.user.api.OnLoginListener;
import com.zeus.user.api.entity.UserInfo;

public abstract class AccountSwitch {

    private static final String TAG = "AccountSwitch";
    /**
     * Shared across calls; cleared after each outcome reaches it.
     */
    private static OnLoginListener loginListener;
    private static boolean restartOnSwitch;

    public static void showAccountSwitch(Activity activity, boolean restartOnSwitched, OnLoginListener listener) {
        LogUtils.d(TAG, "[showAccountSwitch] ");
        // A null listener keeps whatever listener an earlier call left behind.
        if (listener != null) {
            loginListener = listener;
        }
        restartOnSwitch = restartOnSwitched;
        if (activity == null) {
            activity = ZeusPlatform.getInstance().getActivity();
        }
        if (activity == null) {
            return;
        }
        // auto-login accounts are asked for confirmation first
        if (LoginStorage.getAuthType(activity) == AccountType.AUTO) {
            AccountSwitchDialog dialog = new AccountSwitchDialog(activity);
            dialog.show();
        } else {
            startSwitch(activity);
        }
    }

    public static void startSwitch(final Activity activity) {
        // Captured before switching so the result can be compared with the previous user.
        final long userId = AuthManager.getUserId();
        LogUtils.d(TAG, "[start switch account] " + userId);
        AuthManager.switchAccount(new Callback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo data) {
                LogUtils.d(TAG, "[switch account success] " + data);
                // The new id is a String and the old a long, so the old one is stringified; a null
                // returned id would throw here.
                boolean sameUser = data.getUserId().equals(String.valueOf(userId));
                if (sameUser) {
                    ToastUtils.showToast("账号未更换");
                    if (loginListener != null) {
                        // The same code 304 is reported for an unchanged account and for a failed
                        // switch.
                        loginListener.onLoginFailed(304, "账号未更换");
                        loginListener = null;
                    }
                } else {
                    ToastUtils.showToast("账号切换成功");
                    if (loginListener != null) {
                        loginListener.onLoginSuccess(data);
                        loginListener = null;
                    }
                    if (restartOnSwitch) {
                        // Posted to the main thread after 200 ms, since the dialog is UI work
                        // started from a network callback.
                        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                AccountRestartDialog dialog = new AccountRestartDialog(activity);
                                // Shown first: the tips view is bound when the dialog is created.
                                dialog.show();
                                dialog.setTips(activity.getString(activity.getResources().getIdentifier("zeus_account_switch_restart_tips", "string", activity.getPackageName())));
                            }
                        }, 200L);
                    }
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                LogUtils.e(TAG, "[switch account failed] code=" + code + ",msg=" + msg);
                ToastUtils.showToast(msg);
                if (loginListener != null) {
                    loginListener.onLoginFailed(304, msg);
                    loginListener = null;
                }
            }
        });
    }

}
