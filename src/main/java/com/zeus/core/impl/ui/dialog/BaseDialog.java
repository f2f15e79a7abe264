package com.zeus.core.impl.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;

/**
 * Base of the SDK dialogs: a no-title dialog on a transparent window (style ZeusDialogTheme) that
 * keeps its context and knows whether the screen is landscape. The boolean says whether the back
 * key and outside taps close it.
 */
public class BaseDialog extends Dialog {

    protected static final String TAG = "ZeusBaseDialog";

    protected Context mContext;
    protected boolean mLandscape;

    public BaseDialog(Context context, boolean cancelable) {
        this(context, context.getResources().getIdentifier("ZeusDialogTheme", "style", context.getPackageName()),
                cancelable);
    }

    public BaseDialog(Context context, int themeResId, boolean cancelable) {
        super(context, themeResId);
        mContext = context;
        mLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }

    protected static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A plain shape of the colour with rounded corners (radius in dp).
     */
    protected GradientDrawable roundRect(int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp2px(mContext, radiusDp));
        return shape;
    }
}
