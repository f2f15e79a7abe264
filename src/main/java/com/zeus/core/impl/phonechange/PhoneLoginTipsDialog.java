/*
 * Shows a two-button dialog, inflated by resource name, whose Continue and Retry buttons forward
 * clicks to an optional Listener. The dialog sizes its window from the screen metrics whenever its
 * content changes.
 */
package com.zeus.core.impl.phonechange;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zeus.core.impl.ui.dialog.BaseDialog;

public class PhoneLoginTipsDialog extends BaseDialog {
    private Listener listener;

    public PhoneLoginTipsDialog(Context context) {
        super(context, false);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            if (mLandscape) {
                DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
                // In landscape the width is the smaller of 1.35 times the screen height and 0.9
                // times the screen width; on a 2340x1080 landscape screen that is min(1458, 2106)
                // = 1458 pixels.
                int maxWidth = (int) (metrics.heightPixels * 0.9 * 1.5);
                int minWidth = (int) (metrics.widthPixels * 0.9);
                lp.width = Math.min(maxWidth, minWidth);
            } else {
                DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
                // In portrait the width is 95% of the screen width, e.g. 1026 pixels on a
                // 1080-pixel-wide screen.
                lp.width = (int) (metrics.widthPixels * 0.95);
            }
            dialogWindow.setAttributes(lp);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置内容
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Layout and view ids are looked up by name at run time with getIdentifier, which returns
        // 0 when the host package lacks the resource.
        int layoutId = mContext.getResources().getIdentifier("zeus_dialog_phone_login_tips", "layout", mContext.getPackageName());
        LinearLayout root = (LinearLayout) inflater.inflate(layoutId, null, false);
        // setContentView triggers onContentChanged, which is where the window width above is
        // applied.
        setContentView(root);
        // 继续
        TextView btnContinue = (TextView) root.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_login_tips_continue", "id", mContext.getPackageName()));
        btnContinue.setVisibility(View.VISIBLE);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while no listener has been set.
                if (listener != null) {
                    listener.onContinue();
                }
            }
        });
        // 重试
        TextView btnRetry = (TextView) root.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_login_tips_retry", "id", mContext.getPackageName()));
        btnRetry.setVisibility(View.VISIBLE);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onRetry();
                }
            }
        });
    }

    /**
     * Returns this so the listener can be set in a chained call right after construction.
     */
    public PhoneLoginTipsDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public interface Listener {
        void onContinue();

        void onRetry();
    }

}
