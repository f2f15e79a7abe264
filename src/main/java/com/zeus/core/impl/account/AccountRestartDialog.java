/*
 * A dialog telling the user the app must restart, with one button that closes it and calls
 * AppUtils.restartApp on the activity chosen in the constructor. Its width is set from the screen
 * size whenever content changes, and setTips may replace the message text only after onCreate has
 * bound the tips view.
 */
package com.zeus.core.impl.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.impl.ui.dialog.BaseDialog;
import com.zeus.core.impl.utils.AppUtils;

public class AccountRestartDialog extends BaseDialog {

    private final Activity activity;
    private TextView tipsView;

    public AccountRestartDialog(Context context) {
        this(context, false);
    }

    /**
     * When the context is not an Activity, the restart target falls back to the platform's current
     * activity.
     */
    public AccountRestartDialog(Context context, boolean cancelable) {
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
            // Landscape width is 1.5 times 80% of screen height, capped at 80% of screen width;
            // for 1920x1080 that is min(864*1.5, 1536) = 1296 px. Portrait takes 85% of the width,
            // so 1080 px gives 918 px.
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
        // The layout and view ids are looked up by name at run time, so renaming a resource breaks
        // the lookup rather than the build.
        LinearLayout contentView = (LinearLayout) LayoutInflater.from(mContext).inflate(mContext.getResources().getIdentifier("zeus_dialog_account_restart", "layout", mContext.getPackageName()), null, false);
        setContentView(contentView);
        initView(mContext);
    }

    private void initView(Context context) {
        tipsView = findViewById(context.getResources().getIdentifier("zeus_dialog_account_restart_tips", "id", context.getPackageName()));
        findViewById(context.getResources().getIdentifier("zeus_dialog_account_restart", "id", context.getPackageName())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                cancel();
                // Restarting comes after the dialog is closed.
                AppUtils.restartApp(activity);
            }
        });
    }

    /**
     * tipsView is null until onCreate runs, so text set before show is dropped; an empty string
     * keeps the layout's own text.
     */
    public AccountRestartDialog setTips(String tips) {
        if (!TextUtils.isEmpty(tips) && tipsView != null) {
            tipsView.setText(tips);
        }
        return this;
    }

}
