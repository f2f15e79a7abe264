/*
 * Lays out a titled card in code from a Builder: the message, then a row with the cancel and
 * confirm buttons whose texts are set, and on request a close mark over the card's top-end corner.
 * The private constructor reads the Builder's fields once, so later Builder changes do not affect
 * a built dialog. Each button calls its listener with this dialog and BUTTON_NEGATIVE or
 * BUTTON_POSITIVE; a button without a listener just dismisses.
 */
package com.zeus.core.impl.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A generic dialog: title, message, an optional cancel button, a confirm button and an optional
 * close mark. A button without a listener just closes the dialog.
 */
public class ZeusDefaultDialog extends BaseDialog {

    private ZeusDefaultDialog(Builder builder) {
        super(builder.context, builder.cancelable);
        Context context = builder.context;
        int padding = dp2px(context, 20);
        LinearLayout content = titledCard(builder.title);

        TextView message = new TextView(context);
        message.setText(builder.message);
        message.setTextColor(Color.DKGRAY);
        // Half the 20 dp padding above and below sets the message apart from the title and the
        // buttons.
        message.setPadding(0, padding / 2, 0, padding / 2);
        content.addView(message);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // A null text leaves the button out; with both texts null the row is empty, and only the
        // close mark or, when cancelable, back or an outside tap closes the dialog.
        if (builder.cancelText != null) {
            buttons.addView(button(builder.cancelText, builder.cancelListener, DialogInterface.BUTTON_NEGATIVE),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        if (builder.confirmText != null) {
            buttons.addView(button(builder.confirmText, builder.confirmListener, DialogInterface.BUTTON_POSITIVE),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        content.addView(buttons);

        // The FrameLayout lets the close mark lie over the card instead of taking a row of its
        // own.
        FrameLayout root = new FrameLayout(context);
        root.addView(content);
        if (builder.showClose) {
            TextView close = new TextView(context);
            // The mark is the multiplication sign character.
            close.setText("\u00d7");
            close.setTextSize(20);
            close.setPadding(padding / 2, 0, padding / 2, 0);
            // The close mark always just dismisses and calls no listener.
            close.setOnClickListener(view -> dismiss());
            root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        setContentView(root);
    }

    private Button button(String text, DialogInterface.OnClickListener listener, int which) {
        Button button = new Button(mContext);
        button.setText(text);
        button.setOnClickListener(view -> {
            if (listener != null) {
                // With a listener set, the dialog stays open unless the listener dismisses it.
                listener.onClick(this, which);
            } else {
                dismiss();
            }
        });
        return button;
    }

    public static class Builder {
        private final Context context;
        private String title;
        private CharSequence message;
        private String confirmText;
        private DialogInterface.OnClickListener confirmListener;
        private String cancelText;
        private DialogInterface.OnClickListener cancelListener;
        private boolean showClose;
        /**
         * Dialogs are cancelable unless setCancelable(false) is called.
         */
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setConfirmButton(String text, DialogInterface.OnClickListener listener) {
            this.confirmText = text;
            this.confirmListener = listener;
            return this;
        }

        public Builder setCancelButton(String text, DialogInterface.OnClickListener listener) {
            this.cancelText = text;
            this.cancelListener = listener;
            return this;
        }

        public Builder isShowClose(boolean showClose) {
            this.showClose = showClose;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Each call makes a new dialog from the current fields, so one Builder can make several.
         */
        public ZeusDefaultDialog build() {
            return new ZeusDefaultDialog(this);
        }
    }
}
