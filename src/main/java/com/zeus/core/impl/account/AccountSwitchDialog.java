/*
 * A confirmation dialog shown before switching away from an auto-login account. Close and cancel
 * only dismiss it; continue dismisses it and calls AccountSwitch.startSwitch with the activity
 * chosen in the constructor. Width is sized from the screen on each content change, like the
 * restart dialog.
 */
package com.zeus.core.impl.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.impl.ui.dialog.BaseDialog;

public class AccountSwitchDialog extends BaseDialog {

    private final Activity activity;

    public AccountSwitchDialog(Context context) {
        // Unlike the restart dialog, this one is cancelable and closes on an outside touch by
        // default.
        this(context, true);
    }

    public AccountSwitchDialog(Context context, boolean cancelable) {
        super(context, cancelable);
        setCanceledOnTouchOutside(cancelable);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        } else {
            this.activity = ZeusPlatform.getInstance().getActivity();
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Landscape: 1.5 times 80% of height, capped at 80% of width; a 1920x1080 screen gives
            // 1296 px. Portrait: 85% of width.
            if (mLandscape) {
                double scale = 0.8;
                double widthRatio = 1.5;
                int dialogHeight = (int) (mContext.getResources().getDisplayMetrics().heightPixels * scale);
                params.width = (int) Math.min(dialogHeight * widthRatio, (int) (mContext.getResources().getDisplayMetrics().widthPixels * scale));
            } else {
                double widthScale = 0.85;
                params.width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * widthScale);
            }
            window.setAttributes(params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and ids are found by name at run time; a missing name fails when the view is
        // used.
        LinearLayout contentView = (LinearLayout) LayoutInflater.from(mContext).inflate(mContext.getResources().getIdentifier("zeus_dialog_account_switch", "layout", mContext.getPackageName()), null, false);
        setContentView(contentView);
        initView(mContext);
    }

    private void initView(Context context) {
        // Closing here never reaches startSwitch, so a listener stored by AccountSwitch stays set
        // and is not told.
        findViewById(context.getResources().getIdentifier("zeus_dialog_account_switch_close", "id", context.getPackageName())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                cancel();
            }
        });
        findViewById(context.getResources().getIdentifier("zeus_dialog_account_switch_continue", "id", context.getPackageName())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                cancel();
                // Uses the activity fixed at construction, which may be the platform fallback.
                AccountSwitch.startSwitch(activity);
            }
        });
        findViewById(context.getResources().getIdentifier("zeus_dialog_account_switch_cancel", "id", context.getPackageName())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                cancel();
            }
        });
    }

}
