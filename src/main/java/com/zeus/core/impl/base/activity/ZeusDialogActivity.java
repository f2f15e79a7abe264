package com.zeus.core.impl.base.activity;

import android.os.Bundle;

import com.zeus.log.api.LogUtils;

/**
 * Transparent host of the SDK dialogs that need an activity of their own, chosen by the int extra
 * DIALOG_TYPE. A type it does not know closes it at once.
 */
public class ZeusDialogActivity extends BaseTranslucentActivity {

    private static final String TAG = "ZeusDialogActivity";
    public static final String DIALOG_TYPE = "DIALOG_TYPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra(DIALOG_TYPE, 0);
        LogUtils.d(TAG, "[onCreate] type=" + type);
        switch (type) {
            // 102 privacy dialog (PrivacyPolicyManager.showPolicyDialog) and 104 real-name dialog
            // (RealNameManager.showCertificationDialog) join here with their issues.
            default:
                LogUtils.w(TAG, "[unknown dialog type] " + type);
                finish();
        }
    }
}
