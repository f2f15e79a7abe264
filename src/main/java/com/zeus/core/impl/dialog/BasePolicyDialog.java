/*
 * Shared parts of the policy dialogs: subclasses build their layout from answerButton and
 * appendLink, and a caller sets one OnPolicyClickListener to hear the answer. A button click
 * always dismisses the dialog first and then calls onAgree or onRefuse. A link opens its URL in a
 * new AuthWebDialog on top of this one.
 */
package com.zeus.core.impl.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;

import com.zeus.core.impl.ui.dialog.BaseDialog;
import com.zeus.core.impl.web.AuthWebDialog;

/**
 * Base of the policy dialogs: an agree and a refuse answer (each closes the dialog, then tells the
 * listener) and links that open a policy page in an AuthWebDialog.
 */
public abstract class BasePolicyDialog extends BaseDialog {

    /**
     * Told of the user's answer after the dialog has been dismissed.
     */
    public interface OnPolicyClickListener {
        void onAgree();

        void onRefuse();
    }

    /**
     * May stay null, in which case an answer only closes the dialog.
     */
    private OnPolicyClickListener listener;

    protected BasePolicyDialog(Context context, boolean cancelable) {
        super(context, cancelable);
    }

    public void setOnPolicyClickListener(OnPolicyClickListener listener) {
        this.listener = listener;
    }

    /**
     * A button that closes the dialog and answers agree (true) or refuse (false).
     */
    protected Button answerButton(String text, final boolean agree) {
        Button button = new Button(mContext);
        button.setText(text);
        // Agree is drawn orange with white text, refuse light grey with dark grey text.
        button.setBackground(roundRect(agree ? Color.rgb(0xF5, 0xA6, 0x23) : Color.rgb(0xE0, 0xE0, 0xE0), 4));
        button.setTextColor(agree ? Color.WHITE : Color.DKGRAY);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the listener runs, so the dialog closes even with no listener
                // or when the listener throws.
                dismiss();
                if (listener == null) {
                    return;
                }
                if (agree) {
                    listener.onAgree();
                } else {
                    listener.onRefuse();
                }
            }
        });
        return button;
    }

    /**
     * Appends the label; with a URL, a tap on it opens that page.
     */
    protected void appendLink(SpannableStringBuilder text, String label, final String url) {
        // The span covers only this label, from the length before appending to the length after.
        // For example, 10 existing chars plus a 4-char label give a span from 10 to 14.
        int start = text.length();
        text.append(label);
        // Without a URL the label stays plain text that cannot be tapped.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // EXCLUSIVE_EXCLUSIVE keeps text appended later, such as the next link, outside this span.
        // The span only reacts to taps in a TextView that has a LinkMovementMethod, as
        // PrivacyPolicyDialog sets.
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                new AuthWebDialog(mContext).setUrl(url).show();
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
