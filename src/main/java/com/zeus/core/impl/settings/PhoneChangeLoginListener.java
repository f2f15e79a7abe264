/*
 * Account-switch callback for the bound-phone row: a successful login closes the settings dialog,
 * whose dismiss also closes its child dialogs, and a failure does nothing.
 */
package com.zeus.core.impl.settings;

import com.zeus.user.api.OnLoginListener;
import com.zeus.user.api.entity.UserInfo;

class PhoneChangeLoginListener implements OnLoginListener {
    final PhoneChangeClickListener clickListener;

    PhoneChangeLoginListener(PhoneChangeClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onLoginSuccess(UserInfo userInfo) {
        clickListener.settingsDialog.dismiss();
    }

    @Override
    public void onLoginFailed(int code, String msg) {
    }
}
