/*
 * Gives the SDK dialogs a shared base. The constructors pick the theme, store the context and the
 * orientation, and set both close-on-back and close-on-outside-tap from one flag. The helpers
 * convert dp to pixels, look up resources by name and build the rounded white card with a centred
 * title. Subclasses build their views with these helpers and then call setContentView.
 */
package com.zeus.core.impl.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Base of the SDK dialogs: a no-title dialog on a transparent window (style ZeusDialogTheme) that
 * keeps its context and knows whether the screen is landscape. The boolean says whether the back
 * key and outside taps close it. Dialogs built in code take their card look from here.
 */
public class BaseDialog extends Dialog {

    protected static final String TAG = "ZeusBaseDialog";

    /**
     * The context the dialog was built with, which the helpers use to reach resources.
     */
    protected Context mContext;
    /**
     * Taken once at construction; a later rotation does not update it.
     */
    protected boolean mLandscape;

    public BaseDialog(Context context, boolean cancelable) {
        // The theme is looked up by name in the app's own package.
        this(context, context.getResources().getIdentifier("ZeusDialogTheme", "style", context.getPackageName()),
                cancelable);
    }

    public BaseDialog(Context context, int themeResId, boolean cancelable) {
        super(context, themeResId);
        mContext = context;
        mLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setCancelable(cancelable);
        // Outside taps follow the same flag, so a dialog closes both ways or neither.
        setCanceledOnTouchOutside(cancelable);
    }

    protected static int dp2px(Context context, int dp) {
        // Adding 0.5 rounds to the nearest pixel: at density 1.5, 7 dp is 10.5 and becomes 11.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The id of this package's resource of the given name and type. */
    protected int getId(String name, String type) {
        // getIdentifier gives 0 when no such resource exists.
        return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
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

    /**
     * A white card with rounded corners and 20 dp padding, the title centred on top; the caller
     * adds the rest below it.
     */
    protected LinearLayout titledCard(CharSequence title) {
        int padding = dp2px(mContext, 20);
        LinearLayout card = new LinearLayout(mContext);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(padding, padding, padding, padding);
        // The background is white with 8 dp corners.
        card.setBackground(roundRect(Color.WHITE, 8));
        TextView titleView = new TextView(mContext);
        titleView.setText(title);
        titleView.setTextSize(18);
        titleView.setTextColor(Color.BLACK);
        titleView.setGravity(Gravity.CENTER);
        card.addView(titleView);
        return card;
    }
}
