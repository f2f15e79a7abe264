/*
 * Empty translucent screen that exists only to give AuthManager an activity for the phone login
 * dialog.
 */
package com.zeus.core.impl.base.activity;

import android.os.Bundle;

import com.zeus.core.impl.login2.AuthManager;
import com.zeus.log.api.LogUtils;

/**
 * Transparent host of the phone login dialog: AuthManager shows the dialog on it and finishes it
 * once the dialog has a result (login, guest or channel login, close).
 */
public class ZeusPhoneLoginActivity extends BaseTranslucentActivity {

    private static final String TAG = "ZeusPhoneLoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d(TAG, "[onCreate] ");
        // Called after super.onCreate, so the window is already untitled and transparent when the
        // dialog appears.
        AuthManager.startPhoneLogin(this);
    }
}
