/*
 * Picks the dialog to show from the DIALOG_TYPE extra and gives the dialog the activity's finish
 * as its completion action. The activity therefore lives only as long as its dialog.
 */
package com.zeus.core.impl.base.activity;

import android.os.Bundle;

import com.zeus.core.impl.privacy.PrivacyPolicyManager;
import com.zeus.core.impl.realname.RealNameManager;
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
        // Defaults to 0 when the extra is absent, and 0 falls through to the default branch.
        int type = getIntent().getIntExtra(DIALOG_TYPE, 0);
        LogUtils.d(TAG, "[onCreate] type=" + type);
        switch (type) {
            case 102:
                // this::finish is the completion action, so the activity closes when the dialog
                // reports it is done.
                PrivacyPolicyManager.showPolicyDialog(this, this::finish);
                break;
            case 104:
                RealNameManager.showCertificationDialog(this, this::finish);
                break;
            default:
                LogUtils.w(TAG, "[unknown dialog type] " + type);
                finish();
        }
    }
}
