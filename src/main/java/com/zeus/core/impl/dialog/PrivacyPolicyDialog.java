/*
 * Builds the privacy consent dialog in code on the card that titledCard returns for the policy's
 * title. The card holds a scrollable policy text, a line with two links, and a row with refuse and
 * agree buttons. Whether the dialog can be cancelled is taken from the info's show-cancel flag.
 * The buttons and links come from BasePolicyDialog, so a caller hears the choice through its
 * OnPolicyClickListener.
 */
package com.zeus.core.impl.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zeus.core.impl.privacy.PrivacyPolicyInfo;
import com.zeus.core.impl.utils.ResourceStringUtils;

/**
 * The privacy consent dialog: the policy's title and text, the links to the user protocol and the
 * privacy policy of the publisher, and the refuse and agree answers. It closes by back key only
 * when the info allows cancel.
 */
public class PrivacyPolicyDialog extends BasePolicyDialog {

    public PrivacyPolicyDialog(Activity activity, PrivacyPolicyInfo info) {
        super(activity, info.isShowCancel());
        // 20 dp converted to pixels for this screen; half of it pads the text and the link line.
        int padding = dp2px(activity, 20);
        LinearLayout content = titledCard(info.getTitle());

        TextView text = new TextView(activity);
        text.setText(info.getContent());
        text.setTextColor(Color.DKGRAY);
        text.setPadding(0, padding / 2, 0, padding / 2);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(text);
        // Height 0 with weight 1 lets the scroll view take the space left after the links and
        // buttons, so long text scrolls while the buttons stay on screen.
        content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The link line starts with the zeus_privacy_policy_links string, formatted with the
        // company name; a null or empty name is passed as an empty string.
        SpannableStringBuilder links = new SpannableStringBuilder(ResourceStringUtils.get(activity,
                "zeus_privacy_policy_links", TextUtils.isEmpty(info.getCompanyName()) ? "" : info.getCompanyName()));
        // The labels are appended in order, user protocol first and then privacy policy; each can
        // be tapped only when its URL is set.
        appendLink(links, ResourceStringUtils.get(activity, "zeus_privacy_policy_user"),
                info.getUserProtocolUrl());
        appendLink(links, ResourceStringUtils.get(activity, "zeus_privacy_policy"),
                info.getPrivacyPolicyUrl());
        TextView linkView = new TextView(activity);
        linkView.setText(links);
        linkView.setTextColor(Color.DKGRAY);
        // Without LinkMovementMethod the ClickableSpans would receive no taps.
        linkView.setMovementMethod(LinkMovementMethod.getInstance());
        linkView.setPadding(0, 0, 0, padding / 2);
        content.addView(linkView);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Both buttons get width 0 and weight 1, so they share the row equally. The end margin on
        // refuse, which comes first, leaves a half-padding gap between them.
        LinearLayout.LayoutParams refuseParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        refuseParams.setMarginEnd(padding / 2);
        buttons.addView(answerButton(ResourceStringUtils.get(activity, "zeus_privacy_policy_refuse"), false),
                refuseParams);
        buttons.addView(answerButton(ResourceStringUtils.get(activity, "zeus_privacy_policy_agree"), true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(buttons);
        // Everything is built in the constructor, so the dialog is complete as soon as it is
        // created.
        setContentView(content);
    }
}
