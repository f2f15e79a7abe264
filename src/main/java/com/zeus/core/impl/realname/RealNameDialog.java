/*
 * Shows the real-name certification form as a dialog. It has a name field, an ID-number field, a
 * privacy-agreement checkbox whose tip text links to the user protocol and the privacy policy, an
 * optional close button and a submit button. Input filters reject typed text that breaks the
 * allowed characters or lengths, and text watchers hide the error tip and re-enable submit on
 * every edit. Submit runs local checks in order, then either sends the data through
 * RealNameManager.submitVerification behind a loading dialog or reports the locally parsed age
 * directly. The result reaches the caller through ResultListener, and the dialog closes itself
 * once RealNameManager's session id differs from the one captured at construction.
 */
package com.zeus.core.impl.realname;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.event.EventTracker;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.storage.ZeusStorageManager;
import com.zeus.core.impl.ui.dialog.BaseDialog;
import com.zeus.core.impl.ui.dialog.DelayedLoadingDialog;
import com.zeus.core.impl.ui.dialog.LoadingDialog;
import com.zeus.core.impl.utils.DeviceUtils;
import com.zeus.core.impl.utils.NetworkUtils;
import com.zeus.core.impl.utils.ResourceStringUtils;
import com.zeus.core.impl.utils.SensitiveWordUtils;
import com.zeus.core.impl.web.AuthWebDialog;
import com.zeus.log.api.LogUtils;

import java.util.regex.Pattern;

public class RealNameDialog extends BaseDialog {
    private static final String TAG = "RealNameDialog";

    /**
     * Captured when the dialog is built; a later change in RealNameManager's session id makes
     * submit and the loading guard close this dialog.
     */
    private final long sessionId = RealNameManager.getSessionId();
    // 加载弹窗
    private LoadingDialog loadingDialog;
    // H5弹窗
    private AuthWebDialog webDialog;
    // 回调监听器
    private ResultListener listener;
    // 显示姓名输入框
    private EditText nameInput;
    // 显示身份证输入框
    private EditText idInput;
    // 错误提示
    private TextView tipsView;
    // 提交按钮
    private TextView submitButton;
    // 敏感词过滤器
    private SensitiveWordUtils sensitiveWordFilter;
    // 当前任务已提交
    private boolean submitted;

    public RealNameDialog(Context context) {
        this(context, false);
    }

    /**
     * The landscape flag selects both the layout and the width rule; the loading and web dialogs
     * are created here and reused for the dialog's lifetime.
     */
    public RealNameDialog(Context context, boolean landscape) {
        super(context, landscape);
        // The guard is asked before the loading dialog appears: a stale session closes this dialog
        // and blocks it, otherwise it may appear only while this dialog is still showing.
        this.loadingDialog = new DelayedLoadingDialog(
                context,
                getResourceString("zeus_certification_loading"),
                new DelayedLoadingDialog.DisplayGuard() {
                    @Override
                    public boolean canDisplay() {
                        if (sessionId != RealNameManager.getSessionId()) {
                            dismiss();
                            return false;
                        }
                        return isShowing();
                    }
                });
        this.webDialog = new AuthWebDialog(context);
    }

    // 注册回调监听器
    public RealNameDialog setListener(ResultListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void dismiss() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (webDialog != null && webDialog.isShowing()) {
            webDialog.dismiss();
        }
        super.dismiss();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();

            // Width is set after the content is attached; the height keeps whatever the window
            // already uses.
            if (mLandscape) {
                // In landscape the width is the smaller of twice 90% of the screen height and 80%
                // of the screen width; on a 2340x1080 screen that is min(972*2 = 1944, 1872) =
                // 1872 pixels.
                int maxWidth =
                        (int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.9) * 2;
                int screenWidth =
                        (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.8);
                params.width = Math.min(maxWidth, screenWidth); // 取两者较小值
            } else {
                // Portrait uses 95% of the screen width, for example 1026 pixels on a
                // 1080-pixel-wide screen.
                params.width =
                        (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.95);
            }

            window.setAttributes(params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout, view ids and strings are looked up by name at run time, so both the landscape
        // and the portrait layout must define every id used below.
        ViewGroup view =
                (ViewGroup)
                        LayoutInflater.from(mContext)
                                .inflate(
                                        mContext.getResources()
                                                .getIdentifier(
                                                        mLandscape
                                                                ? "zeus_dialog_certification_landscape"
                                                                : "zeus_dialog_certification",
                                                        "layout",
                                                        mContext.getPackageName()),
                                        null,
                                        false);

        // 设置窗口大小
        setContentView(view);

        // 隐私协议checkbox控件
        View privacy_check_item = view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_privacy_policy_checkbox_item", "id", mContext.getPackageName()));
        CheckBox privacyCheckBox = (CheckBox) view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_privacy_policy_checkbox", "id", mContext.getPackageName()));
        privacyCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // When isYunbu is true the agreement row is hidden and pre-checked, so the checkbox test
        // on submit passes without user action.
        if (!ZeusSDK.getInstance().isYunbu()) {
            privacy_check_item.setVisibility(View.VISIBLE);
        } else {
            privacy_check_item.setVisibility(View.GONE); // 隐藏区域
            privacyCheckBox.setChecked(true); // 打开勾选
        }


        // 设置隐私协议字体和点击事件
        String userProtocolText = mContext.getResources().getString(mContext.getResources().getIdentifier("zeus_privacy_policy_user", "string", mContext.getPackageName()));
        String privacyPolicyText = mContext.getResources().getString(mContext.getResources().getIdentifier("zeus_privacy_policy", "string", mContext.getPackageName()));

        final int linkColor = Color.parseColor("#FFCC03");

        TextView privacy_tips = (TextView) view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_privacy_policy_tips", "id", mContext.getPackageName()));
        String tipText = mContext.getResources().getString(mContext.getResources().getIdentifier("zeus_privacy_policy_tips", "string", mContext.getPackageName()));

        privacy_tips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // A transparent highlight keeps a tapped link from flashing a background, and
        // LinkMovementMethod is what lets the ClickableSpans below receive taps.
        privacy_tips.setHighlightColor(mContext.getResources().getColor(android.R.color.transparent));
        privacy_tips.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableStringBuilder style = new SpannableStringBuilder(tipText);

        // Each link is styled only if its text occurs in the tip string; a missing phrase leaves
        // that part of the tip plain instead of failing.
        int userProtocolStart = tipText.indexOf(userProtocolText);
        if (userProtocolStart >= 0) {
            // Bold, color and click spans cover the same range; a 4-character phrase found at
            // index 10 spans 10 to 14.
            style.setSpan(new StyleSpan(Typeface.BOLD), userProtocolStart, userProtocolStart + userProtocolText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            style.setSpan(new ForegroundColorSpan(linkColor), userProtocolStart, (userProtocolText.length() + userProtocolStart), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            style.setSpan(new ClickableSpan() {
                              @Override
                              public void onClick(View widget) {
                                  String protocolUrl = ZeusSDK.getInstance().getUserProtocolUrl();
                                  showUrl(protocolUrl);
                              }

                              @Override
                              public void updateDrawState(TextPaint ds) {
                                  ds.setColor(linkColor);        // 你想要的链接颜色
                                  ds.setUnderlineText(false);    // 不加下划线
                              }
                          },
                    userProtocolStart,
                    (userProtocolText.length() + userProtocolStart),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // The privacy policy link follows the same steps as the user protocol link but opens the
        // privacy policy URL.
        int privacyPolicyStart = tipText.indexOf(privacyPolicyText);
        if (privacyPolicyStart >= 0) {
            style.setSpan(new StyleSpan(Typeface.BOLD), privacyPolicyStart, privacyPolicyStart + privacyPolicyText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            style.setSpan(new ForegroundColorSpan(linkColor), privacyPolicyStart, (privacyPolicyText.length() + privacyPolicyStart), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            style.setSpan(new ClickableSpan() {
                              @Override
                              public void onClick(View widget) {
                                  String protocolUrl = ZeusSDK.getInstance().getPrivacyPolicyUrl();
                                  showUrl(protocolUrl);
                              }

                              @Override
                              public void updateDrawState(TextPaint ds) {
                                  ds.setColor(linkColor);        // 你想要的链接颜色
                                  ds.setUnderlineText(false);    // 不加下划线
                              }
                          },
                    privacyPolicyStart,
                    (privacyPolicyText.length() + privacyPolicyStart),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }


        privacy_tips.setText(style);


        // 实名控件
        nameInput =
                (EditText)
                        view.findViewById(
                                mContext.getResources()
                                        .getIdentifier(
                                                "zeus_dialog_certification_name",
                                                "id",
                                                mContext.getPackageName()));
        // The filter returns "" to drop the whole inserted chunk or null to accept it unchanged,
        // so a paste with one invalid character is rejected entirely.
        nameInput.setFilters(
                new InputFilter[]{
                        new InputFilter() {
                            @Override
                            public CharSequence filter(
                                    CharSequence source,
                                    int start,
                                    int end,
                                    Spanned dest,
                                    int dstart,
                                    int dend) {
                                String data = source.toString();
                                // A deletion arrives with an empty source, and returning "" keeps
                                // it an empty replacement, so deleting still works.
                                if (TextUtils.isEmpty(data)) {
                                    return "";
                                }
                                // Only CJK ideographs from the basic, extension A and
                                // compatibility blocks plus the separator character may be
                                // inserted.
                                if (!Pattern.compile("[\\u4E00-\\u9FFF" +         // 中文基本汉字
                                                "\\u3400-\\u4DBF" +               // 中文拓展A
                                                "\\uF900-\\uFAFF" +               // 兼容汉字
                                                "\\\u00b7" +                      // 间隔符
                                                "]+")
                                        .matcher(data)
                                        .matches()) {
                                    return "";
                                }
                                // 过滤敏感词
                                if (sensitiveWordFilter != null
                                        && sensitiveWordFilter.isContainsSensitiveWord(data, SensitiveWordUtils.maxMatchType)) {
                                    return "";
                                }
                                // dest holds the current text; its length sets the room left and
                                // its content decides the separator rule.
                                String name = dest.toString();
                                if (!TextUtils.isEmpty(name)) {
                                    int length = name.length();
                                    // The name is capped at 15 characters; with 13 already
                                    // present, a 3-character insertion is dropped.
                                    if (data.length() > 15 - length) {
                                        return "";
                                    }
                                    // At most one separator is allowed in a non-empty name, and an
                                    // empty field cannot start with one.
                                    if (Pattern.compile(".*[\\\u00b7].*")
                                            .matcher(data)
                                            .matches()
                                            && Pattern.compile(".*[\\\u00b7].*")
                                            .matcher(name)
                                            .matches()) {
                                        return "";
                                    }
                                } else {
                                    if (Pattern.compile("[\\\u00b7].*")
                                            .matcher(data)
                                            .matches()) {
                                        return "";
                                    }
                                }
                                return null;
                            }
                        }
                });
        nameInput.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                            CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Any edit clears the error tip and re-enables submit, undoing the state a
                        // -1 failure leaves behind.
                        tipsView.setVisibility(View.GONE);
                        submitButton.setEnabled(true);

                        String name = editable.toString();
                        if (!TextUtils.isEmpty(name) && sensitiveWordFilter != null) {
                            String filterName = sensitiveWordFilter
                                    .replaceSensitiveWord(
                                            name,
                                            SensitiveWordUtils.maxMatchType,
                                            "");
                            // Writing the filtered text back triggers this watcher again; the
                            // nested pass finds nothing to replace and stops.
                            if (!name.equals(filterName)) {
                                nameInput.setText(filterName);
                            }
                        }
                    }
                });

        idInput =
                (EditText)
                        view.findViewById(
                                mContext.getResources()
                                        .getIdentifier(
                                                "zeus_dialog_certification_id",
                                                "id",
                                                mContext.getPackageName()));
        idInput.setFilters(
                new InputFilter[]{
                        new InputFilter() {
                            @Override
                            public CharSequence filter(
                                    CharSequence source,
                                    int start,
                                    int end,
                                    Spanned dest,
                                    int dstart,
                                    int dend) {
                                String data = source.toString();
                                if (TextUtils.isEmpty(data)) {
                                    return "";
                                }
                                // Only ASCII letters and digits are accepted.
                                if (!Pattern.compile("[A-Za-z0-9]+").matcher(data).matches()) {
                                    return "";
                                }
                                String manufacture = DeviceUtils.getManufacture();
                                // On devices whose manufacturer string lacks "samsung", length and
                                // digit rules apply below; on others only the character check
                                // above applies.
                                if (TextUtils.isEmpty(manufacture) || !manufacture.contains("samsung")) {
                                    String id = dest.toString();
                                    int length = TextUtils.isEmpty(id) ? 0 : id.length();
                                    // The ID number is capped at 18 characters; with 15 present, a
                                    // 4-character paste is dropped.
                                    if (data.length() > 18 - length) {
                                        return "";
                                    }
                                    // Letters are accepted only once 17 characters are present, so
                                    // "X" is rejected at 16 characters but accepted as the 18th.
                                    if (length < 17 && !Pattern.compile("[0-9]+").matcher(data).matches()) {
                                        return "";
                                    }
                                }
                                return null;
                            }
                        }
                });
        idInput.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                            CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        tipsView.setVisibility(View.GONE);
                        submitButton.setEnabled(true);
                    }
                });

        tipsView =
                (TextView)
                        view.findViewById(
                                mContext.getResources()
                                        .getIdentifier(
                                                "zeus_dialog_certification_tips",
                                                "id",
                                                mContext.getPackageName()));
        // Hidden until a submission fails with code -1.
        tipsView.setVisibility(View.GONE);

        // The close button appears only when the stored skip flag is set; otherwise the form
        // offers no close control of its own.
        boolean skipbtn = ZeusStorageManager.getInstance().getBoolean("real_name_certification_skip");
        ImageView close =
                (ImageView)
                        view.findViewById(
                                mContext
                                        .getResources()
                                        .getIdentifier(
                                                "zeus_dialog_certification_close",
                                                "id",
                                                mContext.getPackageName()));
        close.setVisibility(View.GONE);
        if (skipbtn) {
            close.setVisibility(View.VISIBLE);
        }

        close.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                        sensitiveWordFilter = null;

                        // onCancel is reported unless a submission is in flight or succeeded; a
                        // failed submission clears submitted, so closing after it still cancels.
                        if (!submitted && listener != null) {
                            listener.onCancel();
                        }
                    }
                });

        submitButton =
                (TextView)
                        view.findViewById(
                                mContext.getResources()
                                        .getIdentifier(
                                                "zeus_dialog_certification_enter",
                                                "id",
                                                mContext.getPackageName()));
        submitButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Context context = v.getContext();

                        // A stale session closes the form without tracking or submitting.
                        if (sessionId != RealNameManager.getSessionId()) {
                            dismiss();
                            return;
                        }

                        // The click is tracked before validation, so rejected attempts are counted
                        // too.
                        EventTracker.getInstance().track("real_name_certification_btn_click");

                        // 检查隐私协议是否打勾
                        if (!privacyCheckBox.isChecked()) {
                            Toast.makeText(
                                    mContext,
                                    getResourceString("zeus_realname_agreement_required"),
                                    Toast.LENGTH_SHORT
                            ).show();
                            return;
                        }

                        // Text is read at tap time and captured for the callbacks, so edits made
                        // while a request runs do not change what is reported.
                        final String realName = nameInput.getText().toString();
                        final String idNum = idInput.getText().toString();
                        // Checks run in a fixed order: agreement, name, ID, age, then network. The
                        // first failing check shows its toast and stops.
                        if (TextUtils.isEmpty(realName)) {
                            Toast.makeText(
                                    context,
                                    getResourceString("zeus_realname_name_required"),
                                    Toast.LENGTH_SHORT
                            ).show();
                            return;
                        }
                        if (TextUtils.isEmpty(idNum)) {
                            Toast.makeText(
                                    context,
                                    getResourceString("zeus_realname_id_required"),
                                    Toast.LENGTH_SHORT
                            ).show();
                            return;
                        }

                        // A negative age from IdCardParser marks the ID number as invalid; the age
                        // is also what gets reported when no network submission is made.
                        final int age = IdCardParser.parseAge(idNum);
                        if (age < 0) {
                            Toast.makeText(
                                    context,
                                    getResourceString("zeus_realname_identity_invalid"),
                                    Toast.LENGTH_SHORT
                            ).show();
                            return;
                        } else {
                            LogUtils.d(TAG, "[age] " + age);
                        }

                        // A missing network is caught before submitted is set, so the user can tap
                        // again once connected.
                        if (!NetworkUtils.isNetworkAvailable(mContext)) {
                            Toast.makeText(
                                    context,
                                    getResourceString("zeus_realname_network_failed"),
                                    Toast.LENGTH_SHORT
                            ).show();
                            return;
                        }

                        // Set only after every local check passes, so closing after a rejected
                        // attempt still reports onCancel. A tap while a submission is in flight
                        // sends nothing more.
                        if (submitted) {
                            return;
                        }
                        submitted = true;

                        // The network submission runs unless packaging is required and AuthManager
                        // reports no authorization; in that case the form closes and reports the
                        // locally parsed age without contacting the server.
                        if (!ZeusSDK.getInstance().isNeedPackage() || AuthManager.isAuthorized()) {
                            // Shown before the request starts; both callbacks dismiss it.
                            loadingDialog.show();

                            // 认证，提交实名信息
                            RealNameManager.submitVerification(realName, idNum, new Callback<Integer>() {
                                @Override
                                public void onFailed(int resultCode, String error) {
                                    loadingDialog.dismiss();
                                    // Lets a later tap on submit send a new request.
                                    submitted = false;

                                    // Code -1 shows the inline tip and disables submit until the
                                    // user edits a field; other codes show a toast with the error
                                    // text.
                                    if (resultCode == -1) {
                                        tipsView.setVisibility(View.VISIBLE);
                                        submitButton.setEnabled(false);
                                        return;
                                    }

                                    Toast.makeText(
                                            mContext,
                                            getResourceString("zeus_realname_failed_detail", error),
                                            Toast.LENGTH_SHORT
                                    ).show();
                                }

                                @Override
                                public void onSuccess(Integer verifiedAge) {
                                    loadingDialog.dismiss();
                                    // The form and its loading dialog are closed before the
                                    // listener is notified.
                                    dismiss();
                                    sensitiveWordFilter = null;

                                    if (listener != null) {
                                        listener.onVerified(realName, idNum, verifiedAge);
                                    }
                                }
                            });
                        } else {
                            dismiss();
                            sensitiveWordFilter = null;

                            if (listener != null) {
                                // No server result exists on this path, so the age parsed from the
                                // ID number is reported.
                                listener.onVerified(realName, idNum, age);
                            }
                        }
                    }
                });
    }

    /**
     * Dismissing first lets a web dialog that is already showing reopen on the new address.
     */
    protected void showUrl(String url) {
        if (webDialog != null) {
            webDialog.dismiss();
            webDialog.setUrl(url);
            webDialog.show();
        }
    }

    /**
     * Looks up a string resource by name and formats it with the given arguments.
     */
    private String getResourceString(String resourceName, Object... formatArgs) {
        return ResourceStringUtils.get(mContext, resourceName, formatArgs);
    }

    /**
     * onCancel comes only from the close button; onVerified receives the entered name and ID
     * number and the age from the server or from the local parse.
     */
    public interface ResultListener {
        void onCancel();

        void onVerified(String name, String idNum, int age);
    }
}
