/*
 * A LoadingDialog whose message is the zeus_pay_loading string, looked up from the activity's
 * resources when the dialog is created.
 */
package com.zeus.core.impl.paydialog;

import android.app.Activity;

import com.zeus.core.impl.ui.dialog.LoadingDialog;
import com.zeus.core.impl.utils.ResourceStringUtils;

/**
 * Loading shown while a paid order is being checked.
 */
public class PayLoadingDialog extends LoadingDialog {

    public PayLoadingDialog(Activity activity) {
        super(activity, ResourceStringUtils.get(activity, "zeus_pay_loading"));
    }
}
