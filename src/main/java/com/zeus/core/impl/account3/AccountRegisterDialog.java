/*
 * Runs account registration as a two-step flow: this dialog collects and checks an account name
 * and a password, then opens a SecuritySetupDialog, and only when the user submits three answers
 * does it call AccountManager.setSecurityQuestions. Input filters limit characters and length
 * while the user types. The confirm button then re-checks the fields, network, auth and a remote
 * sensitive-word check, in that order. Every outcome reaches the caller through the
 * RegisterCallback set by setListener. The registering flag tells a close tap that means cancel
 * apart from one made while the registration call is pending.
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
import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.api.base.ContentType;
import com.zeus.core.api.base.OnSensitiveWordsCheckListener;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.account2.AccountManager;
import com.zeus.core.impl.account2.RegisterCallback;
import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.security.SecurityAnswer;
import com.zeus.core.impl.ui.dialog.BaseDialog;
import com.zeus.core.impl.utils.NetworkUtils;
import com.zeus.core.impl.utils.SensitiveWordUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 账号注册弹窗.
 * <p/>
 * 提交账密 → 校验通过后拉起 {@link SecuritySetupDialog}，
 * 用户答完 3 个问题后再真正调用注册接口，结果通过 {@link RegisterCallback} 回调.
 */
public class AccountRegisterDialog extends BaseDialog {

    /**
     * Bound in onCreate, so the click handlers may only run after the dialog is created.
     */
    private EditText accountEdit;
    private EditText passwordEdit;
    private EditText confirmEdit;
    /**
     * Only consulted when non-null; it is cleared on every path that dismisses the dialog.
     */
    private SensitiveWordUtils sensitiveWords;

    /**
     * Receives exactly one of onRegisterSuccess or onRegisterFailed per outcome; may be null, in
     * which case results are dropped.
     */
    private RegisterCallback listener;
    /** 注册接口调用中：用于区分用户点 X 关闭（取消）与主动提交后关闭 */
    private boolean registering;

    public AccountRegisterDialog(Context context) {
        this(context, false);
    }

    public AccountRegisterDialog(Context context, boolean cancelable) {
        super(context, cancelable);
    }

    /**
     * Sizes the window whenever content is set. In landscape with a 1080 by 2340 screen: height =
     * 1080 * 0.85 = 918, width = min(918 * 1.5 = 1377, 2340 * 0.8 = 1872) = 1377. In portrait only
     * the width changes, to 95% of the screen width.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        Window window = getWindow();
        if (null != window) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            if (mLandscape) {
                int height = (int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.85);
                layoutParams.width = (int) Math.min(height * 1.5, (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.8));
                layoutParams.height = height;
            } else {
                layoutParams.width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.95);
            }
            window.setAttributes(layoutParams);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout contentView = (LinearLayout) LayoutInflater.from(mContext).inflate(
                mContext.getResources().getIdentifier("zeus_dialog_account_register", "layout", mContext.getPackageName()), null, false);
        setContentView(contentView);

        accountEdit = contentView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_account_register_id", "id", mContext.getPackageName()));
        accountEdit.setFilters(new InputFilter[] {
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // An empty source is a deletion; returning "" lets it through unchanged.
                        String insertString = source.toString();
                        if (TextUtils.isEmpty(insertString)) {
                            return "";
                        }
                        // Returning "" rejects the whole insert and returning null accepts it, so
                        // a paste holding one invalid character is dropped entirely rather than
                        // cleaned.
                        Pattern pattern = Pattern.compile("[A-Za-z0-9_]+");
                        Matcher matcher = pattern.matcher(insertString);
                        if (!matcher.matches()) {
                            return "";
                        }
                        if (sensitiveWords != null && sensitiveWords.isContainsSensitiveWord(insertString, SensitiveWordUtils.maxMatchType)) {
                            return "";
                        }
                        // The characters the insert replaces do not count.
                        int oldLen = dest.length() - (dend - dstart);
                        int insertLen = insertString.length();
                        // The limit is 15 characters. With "abcdefghij" (10) and 1 character
                        // selected, oldLen is 9, so at most 6 characters may be inserted; a longer
                        // insert is rejected, not truncated.
                        if (insertLen > 15 - oldLen) {
                            return "";
                        }
                        return null;
                    }
                }
        });
        accountEdit.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            // Strips sensitive words from the whole text, which can span several inserts the
            // filter saw one at a time. setText fires this watcher again, but the second pass
            // finds nothing to replace, so it stops.
            @Override
            public void afterTextChanged(Editable s) {
                String temp = s.toString();
                if (!TextUtils.isEmpty(temp) && null != sensitiveWords) {
                    String filterStr = sensitiveWords.replaceSensitiveWord(temp, SensitiveWordUtils.maxMatchType, "");
                    if (!temp.equals(filterStr)) {
                        accountEdit.setText(filterStr);
                    }
                }
            }
        });

        passwordEdit = contentView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_account_register_password", "id", mContext.getPackageName()));
        // Same charset rule as the account field, but with no sensitive-word check and a
        // 20-character limit.
        passwordEdit.setFilters(new InputFilter[] {
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        String insertString = source.toString();
                        if (TextUtils.isEmpty(insertString)) {
                            return "";
                        }
                        Pattern pattern = Pattern.compile("[A-Za-z0-9_]+");
                        Matcher matcher = pattern.matcher(insertString);
                        if (!matcher.matches()) {
                            return "";
                        }
                        int oldLen = dest.length() - (dend - dstart);
                        int insertLen = insertString.length();
                        if (insertLen > 20 - oldLen) {
                            return "";
                        }
                        return null;
                    }
                }
        });

        confirmEdit = contentView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_account_register_password2", "id", mContext.getPackageName()));
        // Identical to the password filter, so both fields accept the same input.
        confirmEdit.setFilters(new InputFilter[] {
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        String insertString = source.toString();
                        if (TextUtils.isEmpty(insertString)) {
                            return "";
                        }
                        Pattern pattern = Pattern.compile("[A-Za-z0-9_]+");
                        Matcher matcher = pattern.matcher(insertString);
                        if (!matcher.matches()) {
                            return "";
                        }
                        int oldLen = dest.length() - (dend - dstart);
                        int insertLen = insertString.length();
                        if (insertLen > 20 - oldLen) {
                            return "";
                        }
                        return null;
                    }
                }
        });

        ImageView closeImage = contentView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_account_register_close", "id", mContext.getPackageName()));
        // Reports code 14001 only when no registration call is pending. After register starts, its
        // callback reports the result instead, so the caller is not told twice.
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                sensitiveWords = null;
                if (!registering && listener != null) {
                    listener.onRegisterFailed(14001, "取消注册");
                }
            }
        });

        View ensureImage = contentView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_account_register_ensure", "id", mContext.getPackageName()));
        ensureImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first failure with a toast, leaving the
                // dialog open for another try.
                String account = accountEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                String password2 = confirmEdit.getText().toString();

                // The account needs only a non-empty check here, because the filter already limits
                // its charset and its length to 15.
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(view.getContext(), "请输入账号", Toast.LENGTH_LONG).show();
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(view.getContext(), "请输入密码", Toast.LENGTH_LONG).show();
                    return;
                }
                // The filter caps the length at 20, so in practice this mainly enforces the
                // minimum of 6.
                int passwordLen = password.length();
                if (passwordLen < 6 || passwordLen > 20) {
                    Toast.makeText(view.getContext(), "密码长度6~20个字符", Toast.LENGTH_LONG).show();
                    return;
                }
                // The confirm field gets no length check of its own; the equality test below
                // forces it to match the checked password.
                if (TextUtils.isEmpty(password2)) {
                    Toast.makeText(view.getContext(), "请再次输入密码", Toast.LENGTH_LONG).show();
                    return;
                }
                if (!password.equals(password2)) {
                    Toast.makeText(view.getContext(), "两次输入的密码不一致", Toast.LENGTH_LONG).show();
                    return;
                }
                if (!NetworkUtils.isNetworkAvailable(view.getContext())) {
                    Toast.makeText(view.getContext(), "账号注册需要连接网络，请检查网络连接", Toast.LENGTH_LONG).show();
                    return;
                }

                // Fails hard rather than toasting: the dialog closes and the caller gets 14002.
                if (ZeusSDK.getInstance().isNeedPackage() && !AuthManager.isAuthorized()) {
                    dismiss();
                    sensitiveWords = null;
                    if (listener != null) {
                        listener.onRegisterFailed(14002, "auto auth error");
                    }
                    return;
                }

                // The remote check is asynchronous. On success the flow moves to the security
                // dialog with the values read above. On failure only a toast shows and this dialog
                // stays open.
                ZeusPlatform.getInstance().sensitiveWordsCheck(account, ContentType.NICKNAME, new OnSensitiveWordsCheckListener() {
                    @Override
                    public void onSuccess(String message) {
                        showSecuritySetup(account, password);
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        Toast.makeText(view.getContext(), "账号名称包含敏感词，请重新输入", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /** 账密校验通过后，弹出密保问题设置弹窗，答完才调用注册接口. */
    private void showSecuritySetup(final String account, final String password) {
        // A new dialog is built on each call, so the answers start fresh each time the confirm
        // step passes.
        final SecuritySetupDialog dialog = new SecuritySetupDialog(mContext);
        dialog.setListener(new SecuritySetupDialog.SecuritySetupListener() {
            @Override
            public void onSubmit(List<SecurityAnswer> answers) {
                register(account, password, answers);
            }

            @Override
            public void onCancel() {
                // 用户取消密保，停留在注册弹窗，允许继续操作或关闭注册
            }
        });
        dialog.show();
    }

    /** 真正的注册/创建账号 + 保存密保. */
    private void register(final String account, final String password, List<SecurityAnswer> answers) {
        // Set before the call, so a close tap while it is pending does not report a cancel.
        registering = true;
        AccountManager.setSecurityQuestions(account, password, answers, new Callback<String>() {
            @Override
            public void onSuccess(String message) {
                dismiss();
                sensitiveWords = null;

                // The result is built locally from the entered credentials; the server message is
                // not used, and realName is always false.
                ZeusAccountInfo accountInfo = new ZeusAccountInfo();
                accountInfo.setAccountId(account);
                accountInfo.setPassword(password);
                accountInfo.setRealName(false);
                if (listener != null) {
                    listener.onRegisterSuccess(accountInfo);
                }
            }

            @Override
            public void onFailed(int code, String message) {
                dismiss();
                sensitiveWords = null;
                if (listener != null) {
                    // Any server failure code is mapped to 14002; only the message is passed on.
                    listener.onRegisterFailed(14002, message);
                }
            }
        });
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public AccountRegisterDialog setListener(RegisterCallback registerCallback) {
        listener = registerCallback;
        return this;
    }
}
