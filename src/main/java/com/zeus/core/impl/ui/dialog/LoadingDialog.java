/*
 * Shows a progress spinner beside a white message on a rounded dark panel built in code. Passing
 * false to BaseDialog means neither the back key nor an outside tap closes it, so the caller must
 * dismiss it.
 */
package com.zeus.core.impl.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A modal spinner with a message; the back key does not close it.
 */
public class LoadingDialog extends BaseDialog {

    public LoadingDialog(Context context, String message) {
        super(context, false);
        int padding = dp2px(context, 16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        // Black with alpha CC, about 80 percent opaque, so the game shows faintly behind it.
        layout.setBackground(roundRect(Color.parseColor("#CC000000"), 8));
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        // Padding on the left only spaces the text from the spinner.
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        setContentView(layout);
    }
}
