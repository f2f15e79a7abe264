/*
 * Shows a dialog whose layout and three clickable views are looked up by resource name, and
 * reports the user's choice to an optional CommentActionListener. The gift and action views report
 * true, and the close view reports false. Each click dismisses the dialog before calling the
 * listener. The window width is set whenever the content view changes, using the superclass's
 * mLandscape flag and mContext.
 */
package com.zeus.core.impl.comment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zeus.core.impl.callback.CommentActionListener;
import com.zeus.core.impl.ui.dialog.BaseDialog;

/**
 * 评论引导弹窗
 */
public class CommentDialog extends BaseDialog {

    /**
     * May stay null, in which case a click only dismisses the dialog.
     */
    private CommentActionListener listener;

    public CommentDialog(Context context) {
        this(context, false);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Runs when setContentView in onCreate installs the layout, so the width is applied once
        // content exists. getWindow can return null, and then nothing is changed.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            if (mLandscape) {
                // Landscape width is 80% of the screen height times 1.5, capped at 80% of the
                // screen width. On a 1920x1080 screen, 864 x 1.5 = 1296, which is below the 1536
                // cap, so the width is 1296 px.
                int width = (int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.8);
                width = (int) Math.min(width * 1.5, (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.8));
                wlp.width = width;
            } else {
                // Portrait width is 90% of the screen width, e.g. 972 px on a 1080 px wide screen.
                wlp.width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.9);
            }
            window.setAttributes(wlp);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getIdentifier returns 0 when no resource has the name, so the app must ship this layout
        // and the three ids below under these exact names. The layout's root must be a
        // LinearLayout for the cast on the next line.
        int layoutId = mContext.getResources().getIdentifier("zeus_dialog_comment", "layout", mContext.getPackageName());
        View view = LayoutInflater.from(mContext).inflate(layoutId, null, false);
        setContentView((LinearLayout) view);

        int giftId = mContext.getResources().getIdentifier("zeus_dialog_comment_gift", "id", mContext.getPackageName());
        view.findViewById(giftId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onCommentResult(true);
                }
            }
        });

        int actionId = mContext.getResources().getIdentifier("zeus_dialog_comment_action", "id", mContext.getPackageName());
        view.findViewById(actionId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onCommentResult(true);
                }
            }
        });

        int closeId = mContext.getResources().getIdentifier("zeus_dialog_comment_close", "id", mContext.getPackageName());
        view.findViewById(closeId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onCommentResult(false);
                }
            }
        });
    }

    public CommentDialog(Context context, boolean isCancel) {
        super(context, isCancel);
    }

    public CommentDialog setListener(CommentActionListener listener) {
        this.listener = listener;
        return this;
    }
}
