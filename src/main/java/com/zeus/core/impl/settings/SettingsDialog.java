/*
 * Full-screen settings panel: onCreate inflates a layout by name, wires each row to its action and
 * decides each row's visibility from storage flags, ZeusSDK, LoginHelper, AuthManager and related
 * managers. Most rows start GONE and are shown only when their conditions hold. The
 * account-management entry is also hidden when none of its four sub-rows (bind phone, change
 * password, switch account, destroy account) qualified. Child dialogs for phone change and
 * real-name info sit in fields so dismiss() closes them with this dialog. Common questions are
 * fetched asynchronously into a list that is read when that row is tapped.
 */
package com.zeus.core.impl.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.impl.phonechange.AccountBindDialog;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.feedback.SubmitQuestionDialog;
import com.zeus.core.impl.storage.ZeusStorageManager;
import com.zeus.core.impl.ui.dialog.BaseDialog;
import com.zeus.core.impl.ui.dialog.ZeusDefaultDialog;
import com.zeus.core.impl.utils.ResourceStringUtils;
import com.zeus.core.impl.user.UserManager;
import com.zeus.core.impl.privacy.PrivacyPolicyManager;
import com.zeus.core.impl.login.LoginHelper;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.account.AccountSwitch;
import com.zeus.core.impl.account.AccountDestroyManager;
import com.zeus.core.impl.phonechange.PhoneChangeDialog;
import com.zeus.core.impl.phonechange.PhoneChangeFlow;
import com.zeus.core.impl.realname.RealNameManager;
import com.zeus.core.impl.net.ServerApi;
import com.zeus.core.impl.event.EventTracker;
import com.zeus.core.impl.question.CommonQuestionDialog;
import com.zeus.user.api.OnLoginListener;
import com.zeus.user.api.entity.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class SettingsDialog extends BaseDialog {
    /**
     * Filled by the loadCommonQuestions callback and handed to CommonQuestionDialog on tap; it
     * stays empty, or keeps the last non-empty result, until a non-empty response arrives.
     */
    private final List commonQuestions = new ArrayList();

    /**
     * Package-private so the same-package listeners can use it; it falls back to ZeusPlatform's
     * current activity when the context isn't an Activity.
     */
    final Activity activity;

    public SettingsDialog(Context context) {
        // The theme is resolved by name at runtime; getIdentifier returns 0 when no style of that
        // name exists.
        super(context, context.getResources().getIdentifier("ZeusFullscreenTransparentTheme", "style", context.getPackageName()), true);
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = ZeusPlatform.getInstance().getActivity();
        }
    }

    /**
     * Set by PhoneChangeClickListener and non-null while a phone-change dialog is open; that
     * listener uses it to refuse a second open.
     */
    PhoneChangeDialog phoneChangeDialog;
    /**
     * Kept so showRealNameInfo can skip reopening while it is showing and dismiss() can close it.
     */
    private ZeusDefaultDialog realNameDialog;

    /**
     * Closes and clears both child dialogs before this one so neither outlives the settings
     * screen, including when this dialog is closed from a login callback.
     */
    @Override
    public void dismiss() {
        if (phoneChangeDialog != null) {
            phoneChangeDialog.dismiss();
            phoneChangeDialog = null;
        }
        if (realNameDialog != null) {
            realNameDialog.dismiss();
            realNameDialog = null;
        }
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(mContext).inflate(mContext.getResources().getIdentifier("zeus_dialog_settings", "layout", mContext.getPackageName()), null, false);
        setContentView(rootView);

        View realNameItem = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_settings_real_name", "id", mContext.getPackageName()));
        // Tapping the real-name row opens the read-only summary built by showRealNameInfo.
        realNameItem.setOnClickListener(v -> showRealNameInfo());

        Window window = getWindow();
        if (window != null) {
            // Zero decor padding plus MATCH_PARENT in both directions makes the window fill the
            // screen.
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        View close = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_settings_close", "id", mContext.getPackageName()));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss() runs the override that closes the child dialogs; cancel() then also
                // notifies any cancel listener.
                dismiss();
                cancel();
            }
        });

        // 用户协议
        View userPolicyItem = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_settings_policy_user", "id", mContext.getPackageName()));
        // The user agreement, privacy policy and third-party SDK rows are set GONE here and never
        // made visible in this method, though their listeners are still attached.
        userPolicyItem.setVisibility(View.GONE);
        userPolicyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyPolicyManager.showUserProtocol(activity);
            }
        });

        //隐私政策
        View policyItem = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_settings_policy", "id", mContext.getPackageName()));
        policyItem.setVisibility(View.GONE);
        policyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyPolicyManager.showPrivacyPolicy(activity);
            }
        });

        //SDK目录
        View thirdSdkItem = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_settings_third_sdk", "id", mContext.getPackageName()));
        thirdSdkItem.setVisibility(View.GONE);
        thirdSdkItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyPolicyManager.showThirdSdkDetail(activity);
            }
        });

        // 开关
        View personalizedSwitchItem = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_settings_personalized", "id", mContext.getPackageName()));
        boolean enablePersonalizedSwitch = true;
        // The switch row is hidden only when the key exists and holds false; a missing key leaves
        // it shown.
        if (ZeusStorageManager.getInstance().containsKey("personalized_switch")) {
            enablePersonalizedSwitch = ZeusStorageManager.getInstance().getBoolean("personalized_switch");
        }
        if (!enablePersonalizedSwitch) {
            personalizedSwitchItem.setVisibility(View.GONE);
        }

        // 文案
        TextView personalizedText = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_settings_personalized_text", "id", mContext.getPackageName()));
        // The stored text is applied even when the switch row is hidden.
        String text = ZeusStorageManager.getInstance().getString("personalized_text");
        personalizedText.setText(text);


        ImageView personalizedSwitch = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_settings_personalized_switch", "id", mContext.getPackageName()));
        PersonalizedSwitchHelper.refreshSwitchView(personalizedSwitch);
        personalizedSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle first, then redraw the icon so it reflects the new state.
                PersonalizedSwitchHelper.toggleSwitch();
                PersonalizedSwitchHelper.refreshSwitchView(personalizedSwitch);
            }
        });

        // 账号管理
        View accountItem = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_settings_account_item", "id", mContext.getPackageName()));
        accountItem.setVisibility(View.GONE);
        // Shown only when isYunbu is true; the check after the account sub-rows may hide it again.
        if (ZeusSDK.getInstance().isYunbu()) {
            accountItem.setVisibility(View.VISIBLE);
        }

        // 绑定手机号
        View bindPhoneItem = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_settings_bind_account", "id", mContext.getPackageName()));
        bindPhoneItem.setVisibility(View.GONE);
        boolean bindPhoneFlag = LoginHelper.isPhoneLoginEnabled();
        if (bindPhoneFlag) {
            bindPhoneItem.setVisibility(View.VISIBLE);
        }
        TextView bindPhoneLabel = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_settings_bind_phone_label", "id", mContext.getPackageName()));
        TextView changePhone = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_settings_change_phone", "id", mContext.getPackageName()));
        View bindPhoneArrow = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_settings_bind_phone_arrow", "id", mContext.getPackageName()));

        // The change button is underlined like a link. By default it is hidden and the arrow is
        // shown; the phone-change branch below swaps the two.
        changePhone.setPaintFlags(changePhone.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        changePhone.setVisibility(View.GONE);
        bindPhoneArrow.setVisibility(View.VISIBLE);

        // With the phone-change flow on, the row is forced visible even if phone login is off, the
        // label shows the masked current number, and bindPhoneFlag becomes true so the account
        // entry isn't hidden later.
        if (PhoneChangeFlow.isEnabled()) {
            // 开关开启
            bindPhoneItem.setVisibility(View.VISIBLE);
            changePhone.setVisibility(View.VISIBLE);
            bindPhoneArrow.setVisibility(View.GONE);
            showBoundPhone(bindPhoneLabel);
            bindPhoneFlag = true;
        }

        // 点击行 / "更换绑定手机号"按钮 → 打开弹窗（开关开启时）
        // 或：走「切换账号（完成绑定）」（开关关闭时）
        PhoneChangeClickListener phoneChangeClickListener =
                new PhoneChangeClickListener(this, bindPhoneLabel);
        // Row and button share one listener instance, so both start the same flow and share its
        // repeat-open guard.
        bindPhoneItem.setOnClickListener(phoneChangeClickListener);
        changePhone.setOnClickListener(phoneChangeClickListener);

        // 密码修改
        View updatePwdItem = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_settings_update_pwd", "id", mContext.getPackageName()));
        updatePwdItem.setVisibility(View.GONE);
        boolean updatePwdFlag = false;


        // Password change is offered only for a phone login that is authorized with a dependable
        // user id and has a current account with a non-empty phone.
        if (LoginHelper.isPhoneLogin() && AuthManager.isAuthorized() && AuthManager.isDependableUserId() && AuthManager.getCurrentAccount() != null) {
            String phone = AuthManager.getCurrentAccount().getPhone();
            if (!TextUtils.isEmpty(phone)) {
                updatePwdItem.setVisibility(View.VISIBLE);
                updatePwdFlag = true;
            }
        }

        updatePwdItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountBindDialog uPwdDialog = new AccountBindDialog(activity, 0L, false, false, false, true);
                uPwdDialog.show();
            }
        });

        // 切换账号
        boolean phoneAccountSwitchFlag = false;
        View phoneAccountSwitchItem = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_settings_account_switch", "id", mContext.getPackageName()));
        phoneAccountSwitchItem.setVisibility(View.GONE);
        if (AuthManager.isAuthorized() && LoginHelper.isSwitchAccountSupported()) {
            phoneAccountSwitchItem.setVisibility(View.VISIBLE);
            phoneAccountSwitchFlag = true;
        }
        phoneAccountSwitchItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean restartOnSwitch = true;
                AccountSwitch.showAccountSwitch(activity, restartOnSwitch, new OnLoginListener() {
                    @Override
                    public void onLoginSuccess(UserInfo userInfo) {
                        // A successful switch closes the settings dialog; a failure leaves it
                        // open.
                        dismiss();
                    }

                    @Override
                    public void onLoginFailed(int errorCode, String errorMsg) {
                    }
                });
            }
        });

        // 注销账号
        boolean destroyAccountFlag = false;
        View destroyAccountItem = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_settings_account_destroy", "id", mContext.getPackageName()));
        destroyAccountItem.setVisibility(View.GONE);
        // Destroying the account needs all three conditions: logged in, isYunbu, and the destroy
        // feature enabled.
        if (AuthManager.isAuthorized() && ZeusSDK.getInstance().isYunbu() && AccountDestroyManager.isEnabled()) {
            destroyAccountItem.setVisibility(View.VISIBLE);
            destroyAccountFlag = true;
        }
        destroyAccountItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountDestroyManager.openDestroyWindow();
            }
        });

        // 账号管理总入口
        if (!bindPhoneFlag && !phoneAccountSwitchFlag && !destroyAccountFlag && !updatePwdFlag) {
            // Example: with the phone flow off, phone login off, no phone on the account, no
            // switch support and destroy disabled, all four flags are false, so the entry is
            // hidden even when isYunbu showed it.
            accountItem.setVisibility(View.GONE);
        }

        // 客服
        View kefuItem = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_settings_kefu_item", "id", mContext.getPackageName()));
        kefuItem.setVisibility(View.GONE);
        if (ZeusSDK.getInstance().isYunbu()) {
            kefuItem.setVisibility(View.VISIBLE);
        }
        kefuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new ContactsDialog on the settings dialog's activity.
                new ContactsDialog(activity).show();
            }
        });

        // 常见问题
        View commonQuestionItem = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_settings_common_question", "id", mContext.getPackageName()));
        commonQuestionItem.setVisibility(View.GONE);
        if (ZeusSDK.getInstance().isYunbu()) {
            commonQuestionItem.setVisibility(View.VISIBLE);
            // The request is sent on every creation of this dialog, and the row is already
            // clickable before the response arrives.
            ServerApi.loadCommonQuestions(new Callback() {
                @Override
                public void onSuccess(Object data) {
                    // Casts the untyped result to List and routes it to the overload below.
                    onSuccess((List) data);
                }

                public void onSuccess(List questions) {
                    // A null or empty result leaves whatever the list already holds.
                    if (questions != null && !questions.isEmpty()) {
                        commonQuestions.clear();
                        commonQuestions.addAll(questions);
                    }
                }

                @Override
                public void onFailed(int code, String msg) {
                }
            });
        }

        commonQuestionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().trackEvent("click_common_question_item");
                // Passes the field's list as it is at tap time; before the first non-empty
                // response it is empty.
                CommonQuestionDialog dialog = new CommonQuestionDialog(activity, commonQuestions);
                dialog.show();
            }
        });

        // 提交问题
        View submitQuestionItem = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_settings_submit_question", "id", mContext.getPackageName()));
        submitQuestionItem.setVisibility(View.GONE);
        // Submitting questions needs both isYunbu and the "kefu_submit_question" storage flag.
        if (ZeusSDK.getInstance().isYunbu() && ZeusStorageManager.getInstance().getBoolean("kefu_submit_question")) {
            submitQuestionItem.setVisibility(View.VISIBLE);
        }
        submitQuestionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().trackEvent("click_submit_question_item");
                SubmitQuestionDialog dialog = new SubmitQuestionDialog(activity);
                dialog.show();
            }
        });

        View qqChannelItem = rootView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_settings_qq_channel", "id", mContext.getPackageName()));
        // This row is set GONE and given no listener.
        qqChannelItem.setVisibility(View.GONE);
    }

    /**
     * Builds a three-entry message of status, masked name and masked ID. The status is chosen by
     * login state first, then by whether the channel supports "selfRealNameCertification", then by
     * certification. The name and ID are read only when certified; otherwise both show the
     * "unavailable" text.
     */
    private void showRealNameInfo() {
        // Ignores the tap while a summary is already on screen, so repeated taps don't stack
        // dialogs.
        if (realNameDialog != null && realNameDialog.isShowing()) {
            return;
        }

        String statusText;
        String maskedName = null;
        String maskedIdCard = null;
        if (!AuthManager.isAuthorized()) {
            statusText = getResourceString("zeus_settings_real_name_login");
        } else if (!UserManager.getInstance().isSupportMethod("selfRealNameCertification")) {
            statusText = getResourceString("zeus_settings_real_name_channel");
        } else {
            boolean certified = RealNameManager.isRealNameCertified();
            statusText = getResourceString(certified ? "zeus_settings_real_name_verified" : "zeus_settings_real_name_unverified");
            if (certified) {
                maskedName = RealNameManager.getMaskedName();
                maskedIdCard = RealNameManager.getMaskedIdCard();
            }
        }

        String emptyValue = getResourceString("zeus_settings_real_name_unavailable");
        SpannableStringBuilder message = new SpannableStringBuilder();
        appendLabeledValue(message, getResourceString("zeus_settings_real_name_status_label"), statusText);
        appendLabeledValue(message, getResourceString("zeus_settings_real_name_name_label"),
                TextUtils.isEmpty(maskedName) ? emptyValue : maskedName);
        appendLabeledValue(message, getResourceString("zeus_settings_real_name_id_label"),
                TextUtils.isEmpty(maskedIdCard) ? emptyValue : maskedIdCard);

        // The confirm button has a null listener, and the dialog is cancelable with a close icon.
        // The instance is stored so the guard above and dismiss() can reach it.
        realNameDialog = new ZeusDefaultDialog.Builder(mContext)
                .setTitle(getResourceString("zeus_settings_real_name_info"))
                .setMessage(message)
                .setConfirmButton(getResourceString("zeus_settings_real_name_close"), null)
                .setCancelable(true)
                .isShowClose(true)
                .build();
        realNameDialog.show();
    }

    /**
     * 读取当前登录账号的手机号并设置到 TextView。
     * 手机号格式为 138****5678（前3位 + **** + 后4位）。
     *
     * @param tvBoundPhone 需要显示绑定手机号的控件
     */
    void showBoundPhone(TextView tvBoundPhone) {
        if (tvBoundPhone == null) {
            return;
        }
        // 从当前登录信息获取手机号
        if (AuthManager.getCurrentAccount() == null) {
            return;
        }
        String phone = AuthManager.getCurrentAccount().getPhone();
        // Only an 11-character number is masked; a null account, a null phone or any other length
        // leaves the label's existing text untouched. substring(7) keeps the last four, so
        // 12345678901 becomes 123****8901.
        if (phone == null || phone.length() != 11) {
            return;
        }
        String maskedPhone = phone.substring(0, 3) + "****" + phone.substring(7);
        // The displayed text comes from a named string resource, formatted with the masked number
        // as its argument.
        tvBoundPhone.setText(getResourceString("zeus_settings_bound_phone", maskedPhone));
    }

    // 供同包的监听器读取 BaseDialog 的 TAG
    static String logTag() {
        return TAG;
    }

    /**
     * Looks up a string resource by name through ResourceStringUtils and formats it with the given
     * arguments.
     */
    private String getResourceString(String name, Object... args) {
        return ResourceStringUtils.get(mContext, name, args);
    }

    /**
     * Appends a label and then a value; every entry after the first is preceded by a blank line,
     * because the first call sees an empty builder. The label is bold and the value takes the
     * zeus_color_accent color, and both spans are exclusive so text appended later isn't styled.
     */
    private void appendLabeledValue(SpannableStringBuilder builder, String label, String value) {
        if (builder.length() > 0) {
            builder.append("\n\n");
        }
        int labelStart = builder.length();
        builder.append(label);
        builder.setSpan(new StyleSpan(Typeface.BOLD), labelStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int valueStart = builder.length();
        builder.append(value);
        int highlightColor = mContext.getResources().getColor(mContext.getResources().getIdentifier("zeus_color_accent", "color", mContext.getPackageName()));
        builder.setSpan(new ForegroundColorSpan(highlightColor), valueStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

}
