/*
 * Shows an account and password login form, limits what can be typed into each field, and reports
 * the outcome to a LoginCallback given through setLoginListener. The account field accepts only
 * CJK ideographs, ASCII letters, digits and underscore up to 15 characters, rejects typed chunks
 * that hold a sensitive word, and a watcher strips such words from the full text. Confirming
 * checks the input and the network, may stop on a failed authorization check, then calls
 * AccountManager.login; success closes the dialog and hands over a ZeusAccountInfo, and failure
 * keeps it open. The submitting flag, shared by the confirm and close handlers, stops a close from
 * reporting a cancel while a login request is outstanding.
 */
package com.zeus.core.impl.account3;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zeus.account.impl.ZeusAccountInfo;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.account2.AccountManager;
import com.zeus.core.impl.account2.LoginCallback;
import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.ui.dialog.BaseDialog;
import com.zeus.core.impl.utils.NetworkUtils;
import com.zeus.core.impl.utils.SensitiveWordUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 账号登录弹窗
 */
public class LoginDialog extends BaseDialog {

    private EditText accountInput;
    private EditText passwordInput;
    /**
     * May stay null; every path that reports a result checks it first.
     */
    private LoginCallback listener;
    /**
     * Each sensitive-word check is skipped while this is null, and every path that dismisses the
     * dialog sets it back to null.
     */
    private SensitiveWordUtils sensitiveWordUtils;
    /**
     * True from the moment a login request is sent until its failure callback clears it.
     */
    private boolean submitting;

    /**
     * By default the dialog can't be cancelled from outside, so it closes through the close button
     * or a login result.
     */
    public LoginDialog(Context context) {
        this(context, false);
    }

    public LoginDialog(Context context, boolean isCancelable) {
        super(context, isCancelable);
    }

    /**
     * Returns the dialog so the call can be chained, e.g. new
     * LoginDialog(ctx).setLoginListener(cb).show().
     */
    public LoginDialog setLoginListener(LoginCallback listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onContentChanged() {
        // Same sizing rule as the password recovery dialog; e.g. landscape on 1280x720 gives
        // height 612 and width 918, below the 1024 cap.
        super.onContentChanged();
        Window dialogWindow = getWindow();
        if (null != dialogWindow) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            if (mLandscape) {
                // 横屏：高度取屏高 85%，宽度取高度的 1.5 倍，且不超过屏宽 80%
                int height = (int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.85);
                int width = (int) Math.min(height * 1.5,
                        (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.8));
                lp.width = width;
                lp.height = height;
            } else {
                lp.width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.95);
            }
            dialogWindow.setAttributes(lp);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout contentView = (LinearLayout) LayoutInflater.from(mContext).inflate(
                mContext.getResources().getIdentifier("zeus_dialog_account_login", "layout",
                        mContext.getPackageName()),
                null,
                false);
        setContentView(contentView);

        // 账号输入框 - 添加实时校验，长度15 数字+英文+中文+汉字+下划线，禁止emoji表情 过滤敏感词
        accountInput = contentView.findViewById(mContext.getResources().getIdentifier(
                "zeus_dialog_account_login_id", "id",
                mContext.getPackageName()));
        accountInput.setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end,
                                               Spanned dest, int dstart, int dend) {
                        String input = source.toString();
                        if (TextUtils.isEmpty(input)) {
                            return "";
                        }
                        // 检查字符集
                        Pattern pattern = Pattern.compile(
                                "[\\u4E00-\\u9FFF\\u3400-\\u4DBF\\uF900-\\uFAFFA-Za-z0-9_]+");
                        Matcher matcher = pattern.matcher(input);
                        if (!matcher.matches()) {
                            return "";
                        }
                        // 检查敏感词
                        if (null != sensitiveWordUtils && sensitiveWordUtils.isContainsSensitiveWord(
                                input,
                                SensitiveWordUtils.maxMatchType)) {
                            return "";
                        }
                        // 检查长度
                        // The characters the input replaces do not count. For example, with 12
                        // characters present, up to 3 more may be inserted.
                        int destDigitsLength = dest.length() - (dend - dstart);
                        if (input.length() > 15 - destDigitsLength) {
                            return "";
                        }
                        return null;
                    }
                }
        });
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Setting the cleaned text calls this method again, but the second pass finds
                // nothing to replace, so the equals check ends the loop.
                String input = editable.toString();
                if (!TextUtils.isEmpty(input) && null != sensitiveWordUtils) {
                    String replaceInput = sensitiveWordUtils.replaceSensitiveWord(
                            input,
                            SensitiveWordUtils.maxMatchType,
                            "");
                    if (!input.equals(replaceInput)) {
                        accountInput.setText(replaceInput);
                    }
                }
            }
        });

        // 密码输入框 - 添加实时校验，长度20 数字+英文+下划线
        passwordInput = contentView.findViewById(mContext.getResources().getIdentifier(
                "zeus_dialog_account_login_password", "id", mContext.getPackageName()));
        // Same rule as the recovery dialog's password filter: an inserted chunk must be letters,
        // digits or underscore, and the total may not exceed 20.
        passwordInput.setFilters(
                new InputFilter[]{
                        new InputFilter() {
                            @Override
                            public CharSequence filter(CharSequence source, int start, int end,
                                                       Spanned dest, int dstart, int dend) {
                                String input = source.toString();
                                if (TextUtils.isEmpty(input)) {
                                    return "";
                                }
                                // 检查字符集
                                Pattern pattern = Pattern.compile("[A-Za-z0-9_]+");
                                Matcher matcher = pattern.matcher(input);
                                if (!matcher.matches()) {
                                    return "";
                                }
                                // 检查长度
                                int destDigitsLength = dest.length() - (dend - dstart);
                                if (input.length() > 20 - destDigitsLength) {
                                    return "";
                                }
                                return null;
                            }
                        }
                }
        );

        ImageView closeButton = contentView.findViewById(mContext.getResources().getIdentifier(
                "zeus_dialog_account_login_close", "id",
                mContext.getPackageName()));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first; a cancel with code 14003 is reported only when no login
                // request is outstanding.
                dismiss();
                sensitiveWordUtils = null;
                if (submitting) {
                    return;
                }
                if (null != listener) {
                    listener.onLoginFailed(14003, "取消登录");
                }
            }
        });

        // 忘记密码点击事件
        // 仅当对应 id 的 View 在布局中存在时才 setOnClickListener
        View forgetView = contentView.findViewById(mContext.getResources().getIdentifier(
                "zeus_dialog_account_login_forget_pwd", "id",
                mContext.getPackageName()));
        // The login dialog is not dismissed here, so it is still shown when the recovery dialog
        // closes.
        if (null != forgetView) {
            forgetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 创建找回密码弹窗
                    FindPasswordDialog findPasswordDialog = new FindPasswordDialog(mContext);
                    // 显示弹窗
                    findPasswordDialog.show();
                }
            });
        }

        // 确认按钮点击事件
        View ensureView = contentView.findViewById(mContext.getResources().getIdentifier(
                "zeus_dialog_account_login_ensure", "id", mContext.getPackageName()));
        ensureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Neither value is trimmed; the filters keep whitespace out of typed input.
                String account = accountInput.getText().toString();
                String password = passwordInput.getText().toString();
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(v.getContext(), "请输入账号", Toast.LENGTH_LONG).show();
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(v.getContext(), "请输入密码", Toast.LENGTH_LONG).show();
                    return;
                }
                int passwordLength = password.length();
                // Example: a 5-character password stops here; the filter already keeps typed input
                // at or under 20.
                if (passwordLength < 6 || passwordLength > 20) {
                    Toast.makeText(v.getContext(), "密码长度6~20个字符", Toast.LENGTH_LONG).show();
                    return;
                }

                if (!NetworkUtils.isNetworkAvailable(v.getContext())) {
                    Toast.makeText(v.getContext(), "账号登录需要连接网络，请检查网络连接", Toast.LENGTH_LONG).show();
                    return;
                }

                // When isNeedPackage is true and AuthManager reports no authorization, the dialog
                // closes and reports code 14004 without sending a login request.
                if(ZeusSDK.getInstance().isNeedPackage()) {
                    if (!AuthManager.isAuthorized()) {
                        dismiss();
                        sensitiveWordUtils = null;

                        if(null != listener) {
                            listener.onLoginFailed(14004,"auto auth error");
                        }
                        return;
                    }
                }

                // Set before the request so a close pressed while waiting doesn't also report a
                // cancel.
                submitting = true;

                AccountManager.login(account, password, new Callback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        dismiss();
                        sensitiveWordUtils = null;
                        ZeusAccountInfo accountInfo = new ZeusAccountInfo();
                        accountInfo.setAccountId(account);
                        accountInfo.setPassword(password);
                        // A non-negative age marks the account as real-name verified; a negative
                        // one leaves the flag unset.
                        int age = AccountManager.parseLoginAge(response);
                        accountInfo.setAge(age);
                        if (age >= 0) {
                            accountInfo.setRealName(true);
                        }
                        if (null != listener) {
                            listener.onLoginSuccess(accountInfo);
                        }
                    }

                    @Override
                    public void onFailed(int transCode, String transMsg) {
                        // On failure the dialog stays open and the listener is not called; a close
                        // after it reports a cancel again. The message is shown through the SDK
                        // context, and nothing is shown when that context is null.
                        submitting = false;
                        Context context = ZeusSDK.getInstance().getContext();
                        if(null != context) {
                            Toast.makeText(context, transMsg, Toast.LENGTH_LONG).show();
                        }

                    }
                });
            }
        });
    }

}
