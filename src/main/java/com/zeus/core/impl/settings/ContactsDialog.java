/*
 * Builds the customer-service contact dialog from values in ZeusStorageManager: it inflates a
 * layout looked up by name, then fills a WeChat link row, a phone row and an email row. The "kefu"
 * boolean gates all three rows. Each row starts GONE and becomes VISIBLE only when that flag is
 * true; the WeChat row also needs a non-empty "kefuwx". The WeChat and phone texts are clickable
 * spans that open a URI or hand the number to ZeusPlatform.callPhone. onContentChanged sizes the
 * window once content is set, and the close icon dismisses the dialog.
 */
package com.zeus.core.impl.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.impl.storage.ZeusStorageManager;
import com.zeus.core.impl.ui.dialog.BaseDialog;

public class ContactsDialog extends BaseDialog {
    private Activity activity;

    public ContactsDialog(Context context) {
        this(context, false);
    }

    public ContactsDialog(Context context, boolean cancelable) {
        super(context, cancelable);
        // When the context isn't an Activity, the field falls back to whatever ZeusPlatform
        // reports as the current activity.
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = ZeusPlatform.getInstance().getActivity();
        }
    }

    /**
     * Runs after setContentView in onCreate, so the width set here applies once the content
     * exists; only the width attribute is changed, other window attributes keep their values.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            if (mLandscape) {
                // 宽度取屏幕高度80%的1.2倍与屏幕宽度80%中的较小值
                int height = (int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.8);
                // Landscape example with a 2340x1080 display: height is 864, times 1.2 gives
                // 1036.8, and 80% of the width is 1872, so the smaller value is taken and the
                // width becomes 1036.
                int maxWidth = (int) Math.min(height * 1.2, (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.8));
                layoutParams.width = maxWidth;
            } else {
                // 垂直布局
                int width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.85);
                // Portrait example: a display 1080 pixels wide gives a width of 918.
                layoutParams.width = width;
            }
            window.setAttributes(layoutParams);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout rootView = (LinearLayout) LayoutInflater.from(mContext)
                .inflate(mContext.getResources().getIdentifier("zeus_dialog_contacts", "layout", mContext.getPackageName()), null, false);
        setContentView(rootView);
        // One color is shared by the foreground spans and by both clickable spans' draw state, so
        // the text keeps the same color when the span restyles it.
        int highlightColor = Color.parseColor("#FFCC03");


        // This single flag decides whether any of the three contact rows is shown; when it is
        // false, all three stay GONE whatever values are stored.
        boolean kefuFlag = ZeusStorageManager.getInstance().getBoolean("kefu");

        View wxKefuItem = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_contacts_wx_kefu_item", "id", mContext.getPackageName()));
        wxKefuItem.setVisibility(View.GONE);
        TextView tvWxKefu = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_contacts_wx_kefu", "id", mContext.getPackageName()));
        // The transparent highlight keeps a colored background from flashing over the span on tap,
        // and LinkMovementMethod is what lets a ClickableSpan in a TextView receive touches.
        tvWxKefu.setHighlightColor(mContext.getResources().getColor(android.R.color.transparent));
        tvWxKefu.setMovementMethod(LinkMovementMethod.getInstance());

        // 微信客服
        tvWxKefu.setVisibility(View.VISIBLE);
        String kefuWx = ZeusStorageManager.getInstance().getString("kefuwx");
        // A missing or empty "kefuwx" keeps the row hidden even when kefuFlag is true.
        if (!TextUtils.isEmpty(kefuWx) && kefuFlag) {
            wxKefuItem.setVisibility(View.VISIBLE);
            SpannableStringBuilder wxStringBuilder = new SpannableStringBuilder("联系客服");
            // The range 0 to 4 covers all four characters of the label text, so the whole label is
            // colored and clickable.
            wxStringBuilder.setSpan(new ForegroundColorSpan(highlightColor), 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            wxStringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    // The new-task flag lets startActivity run from a view context that need not
                    // be an Activity; the stored string is used unchanged as the intent's data
                    // URI.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(kefuWx);
                    intent.setData(content_url);
                    view.getContext().startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Replaces the default link styling so the text keeps the highlight color and
                    // gets an underline.
                    ds.setColor(highlightColor);
                    ds.setUnderlineText(true);

                }
            }, 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tvWxKefu.setText(wxStringBuilder);
        }

        View phoneKefuItem = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_contacts_phone_kefu_item", "id", mContext.getPackageName()));
        phoneKefuItem.setVisibility(View.GONE);
        TextView tvPhoneKefu = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_contacts_phone_kefu", "id", mContext.getPackageName()));
        tvPhoneKefu.setHighlightColor(mContext.getResources().getColor(android.R.color.transparent));
        tvPhoneKefu.setMovementMethod(LinkMovementMethod.getInstance());

        // 客服电话
        tvPhoneKefu.setVisibility(View.VISIBLE);
        String kefuTel = ZeusStorageManager.getInstance().getString("kefutel");
        // A missing number is replaced by a fixed fallback, so from here kefuTel is non-empty and
        // the phone row's visibility depends only on kefuFlag.
        if (TextUtils.isEmpty(kefuTel)) {
            kefuTel = "01000000000";
        }
        if (!TextUtils.isEmpty(kefuTel) && kefuFlag) {
            phoneKefuItem.setVisibility(View.VISIBLE);
            // A string's indexOf in itself is 0, so both spans cover the whole number from 0 to
            // its length.
            int telIndex = kefuTel.indexOf(kefuTel);
            SpannableStringBuilder telStringBuilder = new SpannableStringBuilder(kefuTel);
            telStringBuilder.setSpan(new ForegroundColorSpan(highlightColor), telIndex, telIndex + kefuTel.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // The copy exists because kefuTel is reassigned above, and the anonymous class can
            // only capture effectively final locals.
            String finalKefuTel = kefuTel;
            telStringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    ZeusPlatform.getInstance().callPhone(finalKefuTel);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(highlightColor);
                    ds.setUnderlineText(true);

                }
            }, telIndex, telIndex + kefuTel.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tvPhoneKefu.setText(telStringBuilder);
        }

        View emailKefuItem = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_contacts_email_kefu_item", "id", mContext.getPackageName()));
        emailKefuItem.setVisibility(View.GONE);
        TextView tvEmailKefu = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_contacts_email_kefu", "id", mContext.getPackageName()));

        // 客服邮箱
        String kefuEmail = ZeusStorageManager.getInstance().getString("kefumail");
        // The email also falls back to a fixed string, and its text is set even while the row
        // stays hidden.
        if (TextUtils.isEmpty(kefuEmail)) {
            kefuEmail = "service@contact.example";
        }
        // The email is plain text with no span, so unlike the other two rows it has no click
        // action.
        tvEmailKefu.setText(kefuEmail);
        if (kefuFlag) {
            emailKefuItem.setVisibility(View.VISIBLE);
        }

        ImageView close = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_contacts_close", "id", mContext.getPackageName()));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
