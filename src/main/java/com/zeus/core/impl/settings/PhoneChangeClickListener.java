/*
 * Handles taps on the bound-phone row and its change button in SettingsDialog. When
 * PhoneChangeFlow is enabled it opens a PhoneChangeDialog on the current activity, stores it in
 * the settings dialog's field, and refreshes the masked phone label when that dialog closes.
 * Otherwise it starts an account switch whose success closes the settings dialog.
 */
package com.zeus.core.impl.settings;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.impl.login.LoginHelper;
import com.zeus.core.impl.phonechange.PhoneChangeDialog;
import com.zeus.core.impl.phonechange.PhoneChangeFlow;
import com.zeus.log.api.LogUtils;

class PhoneChangeClickListener implements View.OnClickListener {
    final SettingsDialog settingsDialog;
    final TextView boundPhoneView;

    PhoneChangeClickListener(SettingsDialog settingsDialog, TextView boundPhoneView) {
        this.settingsDialog = settingsDialog;
        this.boundPhoneView = boundPhoneView;
    }

    @Override
    public void onClick(View v) {
        if (PhoneChangeFlow.isEnabled()) {
            // 防止重复点击重复打开
            if (settingsDialog.phoneChangeDialog != null && settingsDialog.phoneChangeDialog.isShowing()) {
                return;
            }
            Activity currentActivity = ZeusPlatform.getInstance().getActivity();
            // Showing a dialog on a missing, finishing or destroyed activity would fail, so in
            // those cases the tap is ignored.
            if (currentActivity == null || currentActivity.isFinishing() || currentActivity.isDestroyed()) {
                return;
            }
            try {
                settingsDialog.phoneChangeDialog = new PhoneChangeDialog(currentActivity);
                // The dismiss listener is attached after show(); any later close calls
                // showBoundPhone with the label this listener was built with.
                settingsDialog.phoneChangeDialog.show();
                // 弹窗关闭后刷新手机号显示
                settingsDialog.phoneChangeDialog.setOnDismissListener(new PhoneChangeDismissListener(this));
            } catch (RuntimeException e) {
                LogUtils.e(SettingsDialog.logTag(), "[PhoneChange dialog open failed] " + Log.getStackTraceString(e));
                // If construction or show throws, the partly built dialog is dismissed and the
                // field is cleared so the repeat-open guard doesn't block the next tap.
                if (settingsDialog.phoneChangeDialog != null) {
                    settingsDialog.phoneChangeDialog.dismiss();
                    settingsDialog.phoneChangeDialog = null;
                }
            }
        } else {
            // 切换账号（完成绑定）
            LoginHelper.switchAccount(settingsDialog.activity, new PhoneChangeLoginListener(this));
        }
    }
}
