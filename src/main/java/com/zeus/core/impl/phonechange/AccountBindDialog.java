/*
 * Drives a phone-number dialog that serves four modes, chosen by the constructor flags and
 * bindUserId: phone sign-in, binding a phone to an existing user, switching accounts, and setting
 * a new password. onCreate builds the views and wires every button, and both the enter button and
 * the auto-submit watcher lead into startLogin, which calls PhoneAccountApi with a snapshot of the
 * current AuthResult. Each request takes a new requestSequence value, and acceptResponse and
 * isCurrentResponse drop callbacks that belong to an older request, to a closed window or to a
 * different account. When a reply reports that the phone already has an account,
 * showAccountConfirm offers a confirmation dialog that calls startLogin again. CountdownHandler
 * re-enables the SMS button sixty seconds after it is pressed.
 */
package com.zeus.core.impl.phonechange;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.auth.AccountType;
import com.zeus.core.impl.auth.AuthResult;
import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.event.EventTracker;
import com.zeus.core.impl.login.LoginHelper;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.login2.LoginManager;
import com.zeus.core.impl.login2.LoginResultCallback;
import com.zeus.core.impl.login2.LoginStorage;
import com.zeus.core.impl.storage.ZeusStorageManager;
import com.zeus.core.impl.ui.dialog.BaseDialog;
import com.zeus.core.impl.ui.dialog.DelayedLoadingDialog;
import com.zeus.core.impl.ui.dialog.LoadingDialog;
import com.zeus.core.impl.ui.dialog.ZeusDefaultDialog;
import com.zeus.core.impl.user.UserManager;
import com.zeus.core.impl.utils.NetworkUtils;
import com.zeus.core.impl.utils.ResourceStringUtils;
import com.zeus.core.impl.utils.ToastUtils;
import com.zeus.core.impl.web.AuthWebDialog;
import com.zeus.log.api.LogUtils;
import com.zeus.user.impl.ifc.OnChannelLoginListener;
import com.zeus.user.impl.ifc.entity.ChannelUserInfo;

import java.util.regex.Pattern;

public class AccountBindDialog extends BaseDialog {
    private static final String TAG = "AccountBindDialog";
    /**
     * Zero picks the non-bind title and button text; a positive value is sent with the phone
     * login, compared with the returned user id to warn about a different account, and must match
     * any saved guest-binding state.
     */
    long bindUserId;
    EditText phoneInput;
    EditText codeInput;
    TextView codeButton;
    int codeBgEnabled;
    String codeButtonText;
    BindListener listener;
    /**
     * Raised by every startLogin, by dismiss and by the retry path, so a callback whose captured
     * sequence no longer equals this value is treated as stale and ignored.
     */
    long requestSequence;
    /**
     * Sequence of the last response that acceptResponse consumed; a second callback carrying the
     * same sequence is dropped, so one request can never finish the flow twice.
     */
    private long lastResponseSequence;
    /**
     * Attached to this dialog's decor view while the confirmation dialog is open, so the
     * confirmation closes when the bind dialog's window goes away.
     */
    private final View.OnAttachStateChangeListener attachStateListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            dismissDialogs();
        }
    };
    /**
     * Confirmation dialog opened by showAccountConfirm; only dismissDialogs clears and closes it,
     * and it does both together with decorView.
     */
    private ZeusDefaultDialog changeDialog;
    /**
     * Decor view that attachStateListener is registered on; kept so dismissDialogs can remove the
     * listener from that same view.
     */
    private View decorView;
    private boolean guestBinding;
    private boolean switchAccount;
    private boolean relogin;

    private View codeLayout;
    private View pwdLayout;
    private EditText pwdInput;
    private TextView enterView;
    private int codeBgDisabled;
    /**
     * False means SMS-code login and true means password login; updateModeViews reads it, and
     * guest-binding requests refuse password mode.
     */
    private boolean passwordLoginMode = false;
    private TextView modeSwitchView;
    private boolean passwordVisible = false;
    /**
     * Account that was current when loading began; the loading dialog's display guard compares
     * against it.
     */
    private AuthResult pendingAccount;
    LoadingDialog loadingDialog;
    private boolean resetPassword;
    private AuthWebDialog webDialog;
    PhoneLoginTipsDialog tipsDialog;
    /**
     * Posts one message per second for the SMS button countdown; dismiss and the retry path clear
     * its queue.
     */
    CountdownHandler handler;

    /**
     * Builds the helper dialogs once, so they live as long as this dialog. The last four flags
     * choose the mode, and when several are set, onCreate gives them precedence in the order
     * switchAccount, bind, resetPassword, relogin.
     */
    public AccountBindDialog(Context context, long bindUserId, boolean guestBinding, boolean switchAccount, boolean relogin, boolean resetPassword) {
        super(context, false);
        this.webDialog = new AuthWebDialog(context);
        this.bindUserId = bindUserId;
        this.guestBinding = guestBinding;
        this.switchAccount = switchAccount;
        this.relogin = relogin;
        this.resetPassword = resetPassword;
        this.loadingDialog = new DelayedLoadingDialog(context, "正在登录...", new DelayedLoadingDialog.DisplayGuard() {
            @Override
            public boolean canDisplay() {
                // Runs before the delayed loading view appears: if the signed-in account changed
                // after startLoading took its snapshot, the whole bind dialog closes and no
                // loading is shown; otherwise loading shows only while this dialog is still
                // showing.
                if (AuthManager.getCurrentAccount() != pendingAccount) {
                    AccountBindDialog.this.dismiss();
                    return false;
                }
                return AccountBindDialog.this.isShowing();
            }
        });
        this.tipsDialog = new PhoneLoginTipsDialog(context);
        this.handler = new CountdownHandler();
    }

    @Override
    public void dismiss() {
        LogUtils.d(TAG, "[PhoneLoginDialog onDismiss] ");
        // Raising the sequence makes every in-flight SMS, login or password callback fail
        // isCurrentResponse, so nothing finishes after the dialog is gone.
        requestSequence++;
        loadingDialog.dismiss();
        tipsDialog.dismiss();
        // Drops pending countdown ticks so the handler does not update a dismissed view.
        this.handler.removeCallbacksAndMessages(null);
        dismissDialogs();
        super.dismiss();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        final Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            if (mLandscape) {
                // Landscape takes the smaller of 1.08 times the screen height and 0.8 times its
                // width; on a 2340x1080 screen that is min(1166.4, 1872), so the dialog is 1166 px
                // wide.
                layoutParams.width = (int) Math.min(mContext.getResources().getDisplayMetrics().heightPixels * 0.9 * 1.2, (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.8));
            } else {
                // Portrait uses 95% of the width, for example 1026 px on a 1080 px wide screen.
                layoutParams.width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.95);
            }
            window.setAttributes(layoutParams);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout rootView = (LinearLayout) LayoutInflater.from(mContext)
                .inflate(mContext.getResources().getIdentifier("zeus_dialog_phone_login", "layout", mContext.getPackageName()), null, false);
        setContentView(rootView);

        final View checkboxItem = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_login_checkbox_item", "id", mContext.getPackageName()));
        final CheckBox privacyBox = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_login_checkbox", "id", mContext.getPackageName()));

        privacyBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        checkboxItem.setVisibility(View.VISIBLE);
        // The agreement row is hidden and pre-checked when storage holds the key with a false
        // value, or in reset-password mode, so every later privacy check passes without the user
        // touching it.
        if (((ZeusStorageManager.getInstance().containsKey("login_privacy_policy_check_box_show") && !ZeusStorageManager.getInstance().getBoolean("login_privacy_policy_check_box_show"))) || resetPassword) {
            checkboxItem.setVisibility(View.GONE);
            privacyBox.setChecked(true);
        } else {
            checkboxItem.setVisibility(View.VISIBLE);
        }

        String protocolUserText = mContext.getResources().getString(mContext.getResources().getIdentifier( "zeus_privacy_policy_user", "string", mContext.getPackageName()));
        String protocolPrivacyText = mContext.getResources().getString(mContext.getResources().getIdentifier( "zeus_privacy_policy", "string", mContext.getPackageName()));
        final int policyColor = Color.parseColor("#FFCC03");

        TextView tipsTextView = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_login_tips", "id", mContext.getPackageName()));
        String tipsTextShow = mContext.getResources().getString(mContext.getResources().getIdentifier("zeus_privacy_policy_tips2", "string", mContext.getPackageName()));
        tipsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        tipsTextView.setHighlightColor(mContext.getResources().getColor(android.R.color.transparent));
        // ClickableSpan only receives taps when the TextView has a LinkMovementMethod; the
        // transparent highlight removes the colored press background.
        tipsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableStringBuilder builder = new SpannableStringBuilder(tipsTextShow);
        // indexOf finds only the first occurrence; when the phrase is missing from the tips text,
        // no span is added and that phrase cannot be tapped.
        int protocolUserIndex = tipsTextShow.indexOf(protocolUserText);
        if (protocolUserIndex >= 0) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), protocolUserIndex, protocolUserIndex + protocolUserText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(policyColor), protocolUserIndex, protocolUserText.length() + protocolUserIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // Each span covers the phrase's characters [index, index + length), and
            // updateDrawState keeps the policy color while dropping the default link underline.
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String protocolUserUrl = ZeusSDK.getInstance().getUserProtocolUrl();
                    openUrl(protocolUserUrl);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(policyColor);
                    ds.setUnderlineText(false);
                }
            }, protocolUserIndex, protocolUserText.length() + protocolUserIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        int protocolPrivacyIndex = tipsTextShow.indexOf(protocolPrivacyText);
        if (protocolPrivacyIndex >= 0) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), protocolPrivacyIndex, protocolPrivacyIndex + protocolPrivacyText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(policyColor), protocolPrivacyIndex, protocolPrivacyIndex + protocolPrivacyText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String protocolUserUrl = ZeusSDK.getInstance().getPrivacyPolicyUrl();
                    openUrl(protocolUserUrl);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(policyColor);
                    ds.setUnderlineText(false);
                }
            }, protocolPrivacyIndex, protocolPrivacyText.length() + protocolPrivacyIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        tipsTextView.setText(builder);

        TextView titleTextView = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_login_title", "id", mContext.getPackageName()));
        // Exactly one title is set, in this order of precedence; when no flag matches, the
        // layout's own title stays.
        if (switchAccount) {
            titleTextView.setText(mContext.getResources().getString(mContext.getResources().getIdentifier( "zeus_account_switch_title", "string", mContext.getPackageName())));
        } else if (bindUserId != 0) {
            titleTextView.setText(mContext.getResources().getString(mContext.getResources().getIdentifier( "zeus_phone_bind_title", "string", mContext.getPackageName())));
        } else if (resetPassword) {
            titleTextView.setText(mContext.getResources().getString(mContext.getResources().getIdentifier( "zeus_settings_update_pwd", "string", mContext.getPackageName())));
        } else if (relogin) {
            titleTextView.setText("重新登录");
        }

        View layout = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_login_layout", "id", mContext.getPackageName()));
        layout.setVisibility(View.GONE);

        TextView loginTextView = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_login_other_title", "id", mContext.getPackageName()));
        loginTextView.setText("选择登录方式");
        // The phone form and the password/code switch only appear when phone login is supported;
        // the label over the other options changes to match.
        boolean supportPhone = LoginHelper.isPhoneLogin();
        if (supportPhone) {
            layout.setVisibility(View.VISIBLE);
            loginTextView.setText("其他登录方式");
        }

        this.phoneInput = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_login_number_et", "id", mContext.getPackageName()));
        // A password reset targets the signed-in account, so its phone number is filled in and
        // locked when one is known.
        if (resetPassword) {
            AuthResult auth = AuthManager.getCurrentAccount();
            if (auth != null && !TextUtils.isEmpty(auth.getPhone())) {
                this.phoneInput.setText(auth.getPhone());
                this.phoneInput.setEnabled(false);
            }
        }

        // Works per edit, with source holding only the inserted text; returning "" rejects the
        // edit and returning txt inserts the cleaned text.
        phoneInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // 输入的内容
                String txt = source.toString();
                if (TextUtils.isEmpty(txt)) {
                    return "";
                }
                // Removes the prefix so a pasted "+8613800000000" becomes 11 digits; replace
                // removes every occurrence of "+86", not only the leading one.
                if (txt.startsWith("+86")) {
                    txt = txt.replace("+86", "");
                }
                // 判断是否为数字
                boolean bNumber = Pattern.compile("[0-9]+").matcher(txt).matches();
                if (!bNumber) {
                    return "";
                }
                String oldTxt = dest.toString();
                //源字符串+新增字符的长度不能大于11
                if (!TextUtils.isEmpty(oldTxt)) {
                    int oldLength = oldTxt.length();
                    if (txt.length() > 11 - oldLength) {
                        return "";
                    }

                } else if (!txt.startsWith("1")) {
                    return "";
                }
                return txt;
            }
        }});

        this.codeLayout = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_login_code_layout", "id", mContext.getPackageName()));
        this.codeInput = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_login_code_et", "id", mContext.getPackageName()));
        // Auto-submits once the code reaches its 6 digits. That happens only with a non-empty
        // phone, network available, privacy box checked, no loading shown, and never in
        // reset-password mode, where the enter button submits.
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString();

                // updateModeViews and the retry path clear this field, which lands here with empty
                // text and submits nothing.
                if (TextUtils.isEmpty(input)) {
                    return;
                }

                boolean bNumber = Pattern.compile("[0-9]+").matcher(input).matches();
                if (!bNumber) {
                    return;
                }

                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    return;
                }

                if (!privacyBox.isChecked()) {
                    return;
                }

                if (loadingDialog.isShowing()) {
                    return;
                }

                if (input.length() != 6) {
                    return;
                }

                String accountInput = phoneInput.getText().toString();
                if (!TextUtils.isEmpty(accountInput)) {
                    if (!resetPassword) {
                        startLogin(accountInput, input, null);
                    }
                }
            }
        });

        // Allows only digits and caps the code at 6 characters; with "1234" present, "56" is
        // accepted (2 <= 6 - 4) and "567" is rejected.
        codeInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // 输入的内容
                String txt = source.toString();
                if (TextUtils.isEmpty(txt)) {
                    return "";
                }
                // 判断是否为数字
                boolean bNumber = Pattern.compile("[0-9]+").matcher(txt).matches();
                if (!bNumber) {
                    return "";
                }
                String oldTxt = dest.toString();
                //源字符串+新增字符的长度不能大于6
                if (!TextUtils.isEmpty(oldTxt)) {
                    int oldLength = oldTxt.length();
                    if (txt.length() > 6 - oldLength) {
                        return "";
                    }

                }
                // Returning null tells the framework to keep the inserted text unchanged.
                return null;
            }
        }});

        codeBgEnabled = mContext.getResources().getIdentifier("zeus_shape_yellow_bg_4", "drawable", mContext.getPackageName());
        codeBgDisabled = mContext.getResources().getIdentifier("zeus_shape_black_bg_4", "drawable", mContext.getPackageName());
        codeButtonText = mContext.getResources().getString(mContext.getResources().getIdentifier("zeus_phone_login_code_get", "string", mContext.getPackageName()));
        this.codeButton = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_login_code_get", "id", mContext.getPackageName()));
        // The button starts enabled with its normal text and background; the click handler and
        // CountdownHandler swap it between this state and the disabled countdown state.
        this.codeButton.setBackgroundResource(codeBgEnabled);
        this.codeButton.setText(codeButtonText);
        codeButton.setEnabled(true);
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires exactly 11 digits and a network connection before an SMS is requested;
                // each failure shows a toast and leaves the button enabled.
                String accountInput = phoneInput.getText().toString();
                if (TextUtils.isEmpty(accountInput)) {
                    ToastUtils.showToast("请填写手机号码");
                    return;
                }
                boolean bNumber = Pattern.compile("[0-9]+").matcher(accountInput).matches();
                if (!bNumber || accountInput.length() != 11) {
                    ToastUtils.showToast("手机号码不正确");
                    return;
                }

                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    ToastUtils.showToast("网络异常，请检查网络连接");
                    return;

                }

                // The countdown starts before the request is sent: the button shows "60s" and is
                // disabled, and the first tick, one second later, shows 59.
                codeButton.setBackgroundResource(codeBgDisabled);
                codeButton.setText(String.format("%1$ss", String.valueOf(60)));
                codeButton.setEnabled(false);
                scheduleCountdown(60 - 1);

                // Only success has an effect, moving focus to the code field; a failure leaves the
                // countdown running until it ends.
                PhoneAccountApi.sendSmsCode(accountInput, new Callback<String>() {
                    @Override
                    public void onFailed(int code, String msg) {
                    }

                    @Override
                    public void onSuccess(String result) {
                        if (codeInput != null) {
                            codeInput.setFocusable(true);
                            codeInput.requestFocus();
                        }
                    }
                });
            }
        });

        this.pwdLayout = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_login_pwd_layout", "id", mContext.getPackageName()));
        this.pwdInput = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_login_pwd_et", "id", mContext.getPackageName()));
        // Accepts only letters, digits and the listed symbols, and caps the field at 16 characters
        // using the same inserted-length rule as the phone and code fields.
        this.pwdInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // 输入的内容
                String txt = source.toString();
                if (TextUtils.isEmpty(txt)) {
                    return "";
                }
                // 判断是否为字母、数字或符号
                boolean bPwd = Pattern.compile("[A-Za-z0-9\\^`!@#\\$%&*\\(\\)_\\-+=\\{\\}\\[\\];':\",./\\\\<>?~|]+").matcher(txt).matches();
                if (!bPwd) {
                    return "";
                }
                String oldTxt = dest.toString();
                //源字符串+新增字符的长度不能大于16位
                if (!TextUtils.isEmpty(oldTxt)) {
                    int oldLength = oldTxt.length();
                    if (txt.length() > 16 - oldLength) {
                        return "";
                    }
                }
                // null keeps the inserted text as typed.
                return null;
            }
        }});

        final ImageView pwdButton = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_login_pwd_show", "id", mContext.getPackageName()));
        final int pwdShow = mContext.getResources().getIdentifier("zeus_login_pwd_show", "drawable", mContext.getPackageName());
        final int pwdHide = mContext.getResources().getIdentifier("zeus_login_pwd_hide", "drawable", mContext.getPackageName());
        // Switches between a visible and a masked password, with the icon showing the current
        // state.
        pwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordVisible = !passwordVisible;
                if (passwordVisible) {
                    pwdButton.setImageResource(pwdShow);
                    pwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    pwdButton.setImageResource(pwdHide);
                    pwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        this.enterView = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_login_enter", "id", mContext.getPackageName()));
        // The button label follows the same flag precedence as the title, and the layout's default
        // text stays when no flag matches.
        if (switchAccount) {
            enterView.setText("登录");
        } else if (bindUserId != 0) {
            enterView.setText("绑定");
        } else if (resetPassword) {
            enterView.setText("设置新密码");
        }
        // Checks run in a fixed order (phone present, mode-specific fields, 11-digit phone,
        // network, agreement), and the first failure shows its toast and stops; startLogin
        // receives both code and password, and the mode decides which one is used.
        this.enterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //登陆
                String accountInput = phoneInput.getText().toString();
                String codeInputText = codeInput.getText().toString();
                String pwd = pwdInput.getText().toString();
                if (TextUtils.isEmpty(accountInput)) {
                    ToastUtils.showToast("请填写手机号码");
                    return;
                }

                // Reset needs both a code and a password; password mode needs only a valid
                // password; code mode needs only a non-empty code, whose length is not checked
                // here.
                if (resetPassword) {
                    if (TextUtils.isEmpty(codeInputText)) {
                        ToastUtils.showToast("请填写短信验证码");
                        return;
                    }
                    if (TextUtils.isEmpty(pwd)) {
                        ToastUtils.showToast("请填写密码");
                        return;
                    }
                    if (!PhoneAccountApi.isPasswordValid(pwd)) {
                        ToastUtils.showToast("密码格式错误，要求密码长度8~16位，必须包含数字、字母和符号");
                        return;
                    }
                } else if (passwordLoginMode) {
                    if (TextUtils.isEmpty(pwd)) {
                        ToastUtils.showToast("请填写密码");
                        return;
                    }
                    if (!PhoneAccountApi.isPasswordValid(pwd)) {
                        ToastUtils.showToast("密码格式错误，要求密码长度8~16位，必须包含数字、字母和符号");
                        return;
                    }
                } else {
                    if (TextUtils.isEmpty(codeInputText)) {
                        ToastUtils.showToast("请填写短信验证码");
                        return;
                    }
                }

                boolean bNumber = Pattern.compile("[0-9]+").matcher(accountInput).matches();
                if (!bNumber || accountInput.length() != 11) {
                    ToastUtils.showToast("手机号码不正确");
                    return;
                }

                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    ToastUtils.showToast("网络异常，请检查网络连接");
                    return;
                }

                // A long Toast is used here instead of ToastUtils; the same message and check
                // guard the WeChat and guest buttons.
                if (!privacyBox.isChecked()) {
                    Toast.makeText(mContext, "阅读并同意底部相关协议，即可登录游戏", Toast.LENGTH_LONG).show();
                    return;
                }

                startLogin(accountInput, codeInputText, pwd);
            }
        });

        View otherLayout = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_login_other_layout", "id", mContext.getPackageName()));
        otherLayout.setVisibility(View.GONE);

        final boolean supportWeChat = LoginHelper.isWeChatLoginAvailable();
        // && binds tighter than ||, so the section shows when not guest-binding and not resetting,
        // and at least one of these holds: auto auth without account switching, WeChat, or phone
        // login.
        if (!guestBinding && !resetPassword && (ZeusSDK.getInstance().isSupportAutoAuth() && !switchAccount || supportWeChat || supportPhone)) {
            otherLayout.setVisibility(View.VISIBLE);
        }

        this.modeSwitchView = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_login_pwd", "id", mContext.getPackageName()));
        modeSwitchView.setVisibility(View.GONE);
        // Sets the initial code or password layout before the switch is shown; each tap flips
        // passwordLoginMode and redraws, and the redraw clears both inputs.
        updateModeViews();
        if (supportPhone) {
            modeSwitchView.setVisibility(View.VISIBLE);
        }
        modeSwitchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordLoginMode = !passwordLoginMode;
                updateModeViews();
            }
        });

        TextView weChatLoginTextView = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_login_wx", "id", mContext.getPackageName()));
        weChatLoginTextView.setVisibility(View.GONE);
        if (supportWeChat) {
            weChatLoginTextView.setVisibility(View.VISIBLE);
        }
        // WeChat login goes through UserManager instead of startLogin, so requestSequence is not
        // involved; success closes this dialog before it notifies the listener.
        weChatLoginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!privacyBox.isChecked()) {
                    Toast.makeText(mContext, "阅读并同意底部相关协议，即可登录游戏", Toast.LENGTH_LONG).show();
                    return;
                }
                startLoading();
                LogUtils.d(TAG, "[start wx login] ");
                EventTracker.getInstance().trackEvent("wx_login");
                // On failure only the loading view is dismissed and the dialog stays open for
                // another attempt.
                UserManager.getInstance().login(new OnChannelLoginListener() {
                    @Override
                    public void onLoginSuccess(ChannelUserInfo info) {
                        loadingDialog.dismiss();
                        EventTracker.getInstance().trackEvent("wx_login_success");
                        LogUtils.d(TAG, "[wx login success] " + info);
                        dismiss();
                        if (listener != null) {
                            listener.onWeChatLogin(info);
                        }
                    }

                    @Override
                    public void onLoginFailed(int code, String msg) {
                        loadingDialog.dismiss();
                        LogUtils.e(TAG, "[wx login failed] code=" + code + ",msg=" + msg);
                    }
                });
            }
        });

        View guestLoginTextView = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_login_guest", "id", mContext.getPackageName()));
        guestLoginTextView.setVisibility(View.GONE);
        // Guest login is offered only with auto auth and outside the guest-binding, switch-account
        // and relogin modes; tapping it just closes the dialog and reports to the listener.
        if (ZeusSDK.getInstance().isSupportAutoAuth() && !guestBinding && !switchAccount && !relogin) {
            guestLoginTextView.setVisibility(View.VISIBLE);
        }
        guestLoginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!privacyBox.isChecked()) {
                    Toast.makeText(mContext, "阅读并同意底部相关协议，即可登录游戏", Toast.LENGTH_LONG).show();
                    return;
                }
                dismiss();
                if (listener != null) {
                    listener.onGuestLogin();
                }
            }
        });

        ImageView loginClose = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_login_close", "id", mContext.getPackageName()));
        loginClose.setVisibility(View.GONE);
        // Only these three modes can be closed without signing in; the other modes leave the close
        // button hidden.
        if (guestBinding || switchAccount || resetPassword) {
            loginClose.setVisibility(View.VISIBLE);
        }
        loginClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClose();
                }
            }
        });

        // When saved guest-binding state for the current account is valid and matches bindUserId,
        // the dialog is locked to that phone in code mode, with every other sign-in option hidden,
        // so the user can only finish that binding.
        if (guestBinding && !resetPassword) {
            final GuestPhoneBindingRecovery.BindingState restored = GuestPhoneBindingRecovery.loadSavedState(
                    mContext, AuthManager.getCurrentAccount());
            if (restored != null && restored.isValid() && restored.userId == bindUserId) {
                this.phoneInput.setText(restored.phone);
                this.phoneInput.setEnabled(false);
                this.passwordLoginMode = false;
                updateModeViews();
                this.modeSwitchView.setVisibility(View.GONE);
                weChatLoginTextView.setVisibility(View.GONE);
                guestLoginTextView.setVisibility(View.GONE);
                ToastUtils.showToast(ResourceStringUtils.get("zeus_phone_bind_guest_recover"));
            }
        }
    }

    /**
     * Walks the ContextWrapper chain down to the Activity that hosts the dialog; any context that
     * is not backed by an Activity counts as not alive.
     */
    private boolean isWindowAlive() {
        Context context = mContext;
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context next = ((ContextWrapper) context).getBaseContext();
            // A wrapper whose base context is itself would loop forever, so it ends the walk with
            // false.
            if (next == context) {
                return false;
            }
            context = next;
        }
        if (!(context instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) context;
        // Alive means this dialog is showing, its Activity is neither finishing nor destroyed, and
        // its decor view is still attached to a window.
        return isShowing() && !activity.isFinishing() && !activity.isDestroyed()
                && getWindow() != null && getWindow().getDecorView().isAttachedToWindow();
    }

    /**
     * Every branch clears both inputs, so switching mode discards what was typed. Reset mode shows
     * both fields and leaves the switch text alone; the other two modes show one field and label
     * the switch with the opposite mode.
     */
    private void updateModeViews() {
        if (resetPassword) {
            pwdLayout.setVisibility(View.VISIBLE);
            codeLayout.setVisibility(View.VISIBLE);
            codeInput.setText("");
            pwdInput.setText("");
        } else if (passwordLoginMode) {
            pwdLayout.setVisibility(View.VISIBLE);
            codeLayout.setVisibility(View.GONE);
            codeInput.setText("");
            pwdInput.setText("");
            modeSwitchView.setText("验证码登录");
            Drawable dra = mContext.getResources().getDrawable(mContext.getResources().getIdentifier("zeus_login_code", "drawable", mContext.getPackageName()), null);
            modeSwitchView.setCompoundDrawablesWithIntrinsicBounds(dra, null, null, null);
        } else {
            pwdLayout.setVisibility(View.GONE);
            codeLayout.setVisibility(View.VISIBLE);
            codeInput.setText("");
            pwdInput.setText("");
            modeSwitchView.setText("密码登录");
            Drawable dra = mContext.getResources().getDrawable(mContext.getResources().getIdentifier("zeus_login_pwd", "drawable", mContext.getPackageName()), null);
            modeSwitchView.setCompoundDrawablesWithIntrinsicBounds(dra, null, null, null);
        }
    }

    /**
     * Records the account that the loading guard compares against before the loading dialog is
     * asked to show.
     */
    private void startLoading() {
        pendingAccount = AuthManager.getCurrentAccount();
        loadingDialog.show();
    }

    /**
     * A reply is current only when its sequence is still the latest one, the window is alive, and
     * the signed-in account is the same object with the same token, refresh token and version as
     * when the request started. With no account at the start, the account must still be null.
     */
    final boolean isCurrentResponse(long expected, AuthResult account, String token,
                                    String refreshToken, long version) {
        boolean current = expected == requestSequence
                && isWindowAlive()
                && account == AuthManager.getCurrentAccount()
                && (account == null
                || (TextUtils.equals(token, account.getToken())
                && TextUtils.equals(refreshToken, account.getRefreshToken())
                && version == account.getVersion()));
        if (!current) {
            LogUtils.d(TAG, "[PhoneLogin stale response ignored] sequence=" + expected);
        }
        return current;
    }

    private void startLogin(String accountInput, String code, String pwd) {
        startLogin(accountInput, code, pwd, false);
    }

    /**
     * Both fields are cleared before anything is dismissed, so a nested call finds nothing to do;
     * each step catches its own RuntimeException, so a failed listener removal does not stop the
     * dismissal.
     */
    private void dismissDialogs() {
        Dialog dialog = changeDialog;
        changeDialog = null;
        View viewToDetach = decorView;
        decorView = null;
        if (viewToDetach != null) {
            try {
                viewToDetach.removeOnAttachStateChangeListener(attachStateListener);
            } catch (RuntimeException e) {
                logError(e);
            }
        }
        if (dialog != null) {
            try {
                // Removing the dismiss listener first keeps this dismissal from calling
                // dismissDialogs again.
                dialog.setOnDismissListener(null);
                dialog.dismiss();
            } catch (RuntimeException e) {
                logError(e);
            }
        }
    }

    private void startLogin(String accountInput, String code, String pwd, boolean createNew) {
        startLogin(accountInput, code, pwd, createNew, false);
    }

    /**
     * Snapshots the account and its tokens together with a new sequence, and every callback passes
     * that snapshot to acceptResponse. confirmed is true only after a guest-recovery confirmation,
     * and createNew only after a create-account confirmation.
     */
    private void startLogin(final String accountInput, final String code, final String pwd,
            final boolean createNew, final boolean confirmed) {
        final long sequence = ++this.requestSequence;
        final AuthResult account = AuthManager.getCurrentAccount();
        final String currentToken = account == null ? null : account.getToken();
        final String currentRefreshToken = account == null ? null : account.getRefreshToken();
        final long currentVersion = account == null ? 0 : account.getVersion();
        final String appKey = LoginManager.getLoginAppKey();
        // Saved guest-binding state is looked up only for a guest binding outside reset mode.
        GuestPhoneBindingRecovery.BindingState recovery = guestBinding && !resetPassword
                ? GuestPhoneBindingRecovery.loadSavedState(mContext, account)
                : null;
        // The request counts as a guest binding when it was confirmed as one or when saved state
        // already exists; all of those checks happen before any loading is shown.
        final boolean usesGuestBinding = confirmed || recovery != null;
        if (usesGuestBinding) {
            // A guest binding must use an SMS code and must not create a new account; either case
            // stops with the recovery-failed toast.
            if (passwordLoginMode || createNew) {
                loadingDialog.dismiss();
                ToastUtils.showToast(ResourceStringUtils.get(
                        "zeus_phone_bind_guest_recovery_failed"));
                return;
            }
            if (recovery != null) {
                if (!recovery.isValid()) {
                    loadingDialog.dismiss();
                    ToastUtils.showToast(ResourceStringUtils.get(
                            "zeus_phone_bind_guest_recovery_failed"));
                    return;
                }
                // Saved state must belong to the same bind user and the same phone number, so
                // entering a different number breaks off the recovery.
                if (recovery.userId != bindUserId || !accountInput.equals(recovery.phone)) {
                    loadingDialog.dismiss();
                    ToastUtils.showToast(ResourceStringUtils.get(
                            "zeus_phone_bind_guest_recovery_failed"));
                    return;
                }
            }
            // The state is saved before the request is sent, so an interrupted binding can be
            // resumed by the restore path in onCreate; if saving fails, nothing is sent.
            if (!GuestPhoneBindingRecovery.saveState(
                    mContext, account, bindUserId, accountInput)) {
                loadingDialog.dismiss();
                ToastUtils.showToast(ResourceStringUtils.get(
                        "zeus_phone_bind_guest_recovery_failed"));
                return;
            }
            // Reloaded so the callbacks work with the state exactly as saved.
            recovery = GuestPhoneBindingRecovery.loadSavedState(mContext, account);
        }
        startLoading();
        // Reset mode sends only the phone, code and new password, and closes the dialog when the
        // change succeeds.
        if (resetPassword) {
            PhoneAccountApi.updatePassword(accountInput, code, pwd, new Callback<String>() {
                @Override
                public void onFailed(int reason, String message) {
                    if (!acceptResponse(sequence, account, currentToken,
                            currentRefreshToken, currentVersion)) {
                        return;
                    }
                    loadingDialog.dismiss();
                    ToastUtils.showToast("密码设置失败:" + message);
                }

                @Override
                public void onSuccess(String message) {
                    if (!acceptResponse(sequence, account, currentToken,
                            currentRefreshToken, currentVersion)) {
                        return;
                    }
                    loadingDialog.dismiss();
                    dismiss();
                    ToastUtils.showToast("密码设置成功");
                }
            });
        } else {
            final GuestPhoneBindingRecovery.BindingState loginRecovery = recovery;
            // Password login uses pwd, SMS login uses code, and usesGuestBinding tells the API
            // which flow this is.
            PhoneAccountApi.loginByPhone(accountInput, code, bindUserId,
                    passwordLoginMode, pwd, createNew, usesGuestBinding, new LoginResultCallback<AuthResult>() {
                @Override
                public void onLoginResult(final AuthResult auth, final String message) {
                    if (!acceptResponse(sequence, account, currentToken,
                            currentRefreshToken, currentVersion)) {
                        return;
                    }
                    loadingDialog.dismiss();
                    // A guest binding closes the dialog and notifies the listener only from inside
                    // the Runnable given to completeGuestBinding; when the validity check or the
                    // completion reports false, a failure toast shows and the dialog stays open.
                    if (usesGuestBinding) {
                        // Only this path checks the result against the app key and bind user
                        // first, and only this path passes the server message on to the listener.
                        if (!GuestPhoneBindingRecovery.isStateValid(appKey, bindUserId, auth)
                                || !AuthManager.completeGuestBinding(
                                loginRecovery, account, currentToken, currentRefreshToken,
                                currentVersion, auth, new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                                if (listener != null) {
                                    listener.onLoginSuccess(auth, message);
                                }
                            }
                        })) {
                            ToastUtils.showToast(ResourceStringUtils.get(
                                    "zeus_phone_bind_guest_failed"));
                        }
                        return;
                    }
                    dismiss();
                    if (listener != null) {
                        listener.onLoginSuccess(auth, message);
                    }
                }

                @Override
                public void onSuccess(final AuthResult auth) {
                    if (!acceptResponse(sequence, account, currentToken,
                            currentRefreshToken, currentVersion)) {
                        return;
                    }
                    loadingDialog.dismiss();
                    if (usesGuestBinding) {
                        // Same completion as above, without the validity pre-check and without a
                        // message.
                        if (!AuthManager.completeGuestBinding(loginRecovery, account, currentToken,
                                currentRefreshToken, currentVersion, auth, new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                                if (listener != null) {
                                    listener.onLoginSuccess(auth);
                                }
                            }
                        })) {
                            ToastUtils.showToast(ResourceStringUtils.get(
                                    "zeus_phone_bind_guest_failed"));
                        }
                        return;
                    }
                    // A bind request that came back with a different user id opens the tips dialog
                    // instead of finishing, so the user can continue with that account or retry
                    // with another number.
                    if (bindUserId > 0 && bindUserId != auth.getUserId()) {
                        tipsDialog.setListener(new PhoneLoginTipsDialog.Listener() {
                            @Override
                            public void onContinue() {
                                tipsDialog.dismiss();
                                // isCurrentResponse is used instead of acceptResponse, because
                                // this sequence is already recorded as answered and acceptResponse
                                // would reject it as a duplicate.
                                if (!isCurrentResponse(sequence, account, currentToken,
                                        currentRefreshToken, currentVersion)) {
                                    return;
                                }
                                dismiss();
                                if (listener != null) {
                                    listener.onLoginSuccess(auth);
                                }
                            }

                            @Override
                            public void onRetry() {
                                tipsDialog.dismiss();
                                if (!isCurrentResponse(sequence, account, currentToken,
                                        currentRefreshToken, currentVersion)) {
                                    return;
                                }
                                // Raising the sequence ignores any late callback from the
                                // abandoned request; the inputs and the SMS button go back to
                                // their initial state and the countdown stops.
                                requestSequence++;
                                phoneInput.setText("");
                                phoneInput.setFocusable(true);
                                phoneInput.requestFocus();
                                codeInput.setText("");
                                handler.removeCallbacksAndMessages(null);
                                codeButton.setBackgroundResource(codeBgEnabled);
                                codeButton.setText(codeButtonText);
                                codeButton.setEnabled(true);
                            }
                        }).show();
                    } else {
                        dismiss();
                        if (listener != null) {
                            listener.onLoginSuccess(auth);
                        }
                    }
                }

                @Override
                public void onFailed(int reason, String message) {
                    if (!acceptResponse(sequence, account, currentToken,
                            currentRefreshToken, currentVersion)) {
                        return;
                    }
                    // 该手机号已有账号
                    if (reason == 71901) {
                        // A guest binding does not offer the create-account confirmation; it ends
                        // with the binding-failed toast.
                        if (usesGuestBinding) {
                            loadingDialog.dismiss();
                            ToastUtils.showToast(ResourceStringUtils.get(
                                    "zeus_phone_bind_guest_failed"));
                            return;
                        }
                        // Loading stays up until showAccountConfirm dismisses it, and this
                        // request's snapshot is passed on so the confirm button can check it
                        // again.
                        showAccountConfirm(message, accountInput, code, pwd, sequence,
                                account, currentToken, currentRefreshToken, currentVersion);
                    } else {
                        loadingDialog.dismiss();
                        // For a guest binding, other failures show the recovery string instead of
                        // the server message.
                        ToastUtils.showToast(usesGuestBinding
                                ? ResourceStringUtils.get("zeus_phone_bind_guest_recover")
                                : "登陆失败:" + message);
                    }
                }
            });
        }
    }

    /**
     * Closes any confirmation dialog before logging, so a failure does not leave it open.
     */
    private void handleError(RuntimeException e) {
        dismissDialogs();
        logError(e);
    }

    /**
     * Even a failure while logging is swallowed, so error handling never throws further.
     */
    private void logError(RuntimeException e) {
        try {
            LogUtils.e(TAG, "[PhoneChange account confirmation failed] " + Log.getStackTraceString(e));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Consumes a response: a repeat of the last consumed sequence is rejected at once. A stale
     * reply whose sequence is still the latest is also recorded, and its loading view is
     * dismissed, so the spinner never stays up after the window or account changed.
     */
    private boolean acceptResponse(long expected, AuthResult account, String token,
                                   String refreshToken, long version) {
        if (expected == lastResponseSequence) {
            LogUtils.d(TAG, "[PhoneLogin duplicate response ignored] sequence=" + expected);
            return false;
        }
        if (!isCurrentResponse(expected, account, token, refreshToken, version)) {
            if (expected == requestSequence) {
                lastResponseSequence = expected;
                loadingDialog.dismiss();
            }
            return false;
        }
        // Recorded only for accepted replies, so the next callback with this sequence counts as a
        // duplicate.
        lastResponseSequence = expected;
        return true;
    }

    /**
     * Opens at most one confirmation at a time and does nothing when the window is not alive. Any
     * RuntimeException while building or showing it closes it through handleError.
     */
    final void showAccountConfirm(String message, final String accountInput, final String code,
                                    final String pwd, final long sequence, final AuthResult account,
                                    final String currentToken, final String currentRefreshToken,
                                    final long currentVersion) {
        try {
            if (!isWindowAlive()) {
                return;
            }
            loadingDialog.dismiss();
            dismissDialogs();
            // The guest-recovery variant needs a guest binding to a real user, code mode, and a
            // stored auth type of AUTO; otherwise the create-account variant is shown, with the
            // server message in front of its text.
            final boolean guestRecovery = guestBinding
                    && bindUserId > 0
                    && !passwordLoginMode
                    && AccountType.AUTO == LoginStorage.getAuthType(mContext);
            final ZeusDefaultDialog.Builder builder = new ZeusDefaultDialog.Builder(mContext)
                    .setTitle(ResourceStringUtils.get(guestRecovery
                            ? "zeus_phone_bind_guest_title"
                            : "zeus_phone_change_changed_login_title"))
                    .setMessage(guestRecovery
                            ? ResourceStringUtils.get("zeus_phone_bind_guest_message")
                            : message + ResourceStringUtils.get(
                            "zeus_phone_change_changed_login_message"));
            // Confirming re-checks the original snapshot, then resubmits the same inputs either as
            // a confirmed guest binding or as a create-new login, never both. Cancel has no
            // handler, so it only dismisses.
            changeDialog = builder.setConfirmButton(ResourceStringUtils.get(guestRecovery
                            ? "zeus_phone_bind_guest_confirm" : "zeus_phone_change_create_account"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        if (!isCurrentResponse(sequence, account,
                                                currentToken, currentRefreshToken, currentVersion)) {
                                            return;
                                        }
                                        startLogin(accountInput, code, pwd, !guestRecovery,
                                                guestRecovery);
                                    } catch (RuntimeException e) {
                                        handleError(e);
                                    }
                                }
                            })
                            .setCancelButton(ResourceStringUtils.get(
                                    guestRecovery ? "zeus_phone_change_cancel"
                                            : "zeus_exit_tips_no"), null)
                            .isShowClose(true)
                            .build();
            // Any way of closing the confirmation, whether cancel, close or outside touch, runs
            // the same cleanup.
            changeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dismissDialogs();
                }
            });
            // Registered just before show, so if the host window detaches while the confirmation
            // is up, dismissDialogs runs.
            decorView = getWindow().getDecorView();
            decorView.addOnAttachStateChangeListener(attachStateListener);
            changeDialog.show();
        } catch (RuntimeException e) {
            handleError(e);
        }
    }

    /**
     * A single web dialog is reused: it is closed, pointed at the new URL and shown again.
     */
    protected void openUrl(String url) {
        if (webDialog != null) {
            webDialog.dismiss();
            webDialog.setUrl(url);
            webDialog.show();
        }
    }

    /**
     * Sends one tick, carrying the seconds still to show, one second from now; each tick schedules
     * the next, so a run started at 59 ends about 60 seconds after the click.
     */
    private void scheduleCountdown(int seconds) {
        if (this.handler != null) {
            Message msg = Message.obtain();
            msg.what = 101;
            msg.obj = Integer.valueOf(seconds);
            handler.sendMessageDelayed(msg, 1000);
        }
    }

    /**
     * Returns this so the listener can be set when the dialog is created; every callback checks it
     * for null.
     */
    public AccountBindDialog setListener(BindListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Only the sign-in paths that end in success call onLoginSuccess; the variant with a message
     * is used only for results delivered through onLoginResult.
     */
    public interface BindListener {
        void onGuestLogin();

        void onLoginSuccess(AuthResult authResult);

        void onLoginSuccess(AuthResult authResult, String message);

        void onWeChatLogin(ChannelUserInfo userInfo);

        void onClose();
    }

    /**
     * An inner Handler that shares codeButton and its texts with the dialog; its no-argument
     * constructor binds it to the looper of the thread that builds the dialog.
     */
    public class CountdownHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 101) {
                int num = (Integer) msg.obj;
                if (codeButton != null) {
                    codeButton.setText(String.format("%1$ss", String.valueOf(num)));
                }
                // Counts down to 0, showing "0s" once, and then restores the enabled background,
                // the original text and clickability.
                if (num > 0) {
                    scheduleCountdown(num - 1);
                } else {
                    if (codeButton != null) {
                        codeButton.setBackgroundResource(codeBgEnabled);
                        codeButton.setText(codeButtonText);
                        codeButton.setEnabled(true);
                    }
                }
            }
        }
    }
}
