/*
 * Shows the step-by-step dialog through which the signed-in account replaces its bound phone
 * number, and keeps the screen in step with the state the server reports. Each press goes through
 * sendAction, which checks the session token from PhoneChangeFlow.openDialog, sets pending,
 * redraws and calls PhoneChangeFlow.handleRequest. The callback lands in one apply method per
 * action or in onRequestFailed; both clear pending and redraw through refreshView. A COMPLETED
 * step saves the result and swaps this dialog for a success dialog. The window opens transparent
 * and undimmed, and restoreWindow makes it visible once a state or message is ready, or after a
 * 500 ms check.
 */
package com.zeus.core.impl.phonechange;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zeus.core.impl.ActivityLifecycleManager;
import com.zeus.core.impl.account.AccountSwitch;
import com.zeus.core.impl.auth.AuthResult;
import com.zeus.core.impl.base.lifecycle.ActivityLifecycleAdapter;
import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.realname.RealNameManager;
import com.zeus.core.impl.settings.ContactsDialog;
import com.zeus.core.impl.ui.dialog.BaseDialog;
import com.zeus.core.impl.ui.dialog.DelayedLoadingDialog;
import com.zeus.core.impl.ui.dialog.LoadingDialog;
import com.zeus.core.impl.utils.ResourceStringUtils;
import com.zeus.core.impl.utils.ToastUtils;
import com.zeus.log.api.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneChangeDialog extends BaseDialog {

    /**
     * Action names passed to PhoneChangeFlow.handleRequest. sendAction dispatches on these exact
     * strings, and any other value falls to its default branch, which reports a failure with code
     * -1.
     */
    private static final String ACTION_STATUS = "status";
    private static final String ACTION_BEGIN = "begin";
    private static final String ACTION_VERIFY_REAL_NAME = "verifyRealName";
    private static final String ACTION_VERIFY_SMS = "verifySms";
    private static final String ACTION_COMMIT = "commit";
    private static final String ACTION_SEND_SMS = "sendSms";

    private final Activity activity;
    private final AuthResult account;
    /**
     * Step shown on screen. It starts at QUERY_STATUS. The apply methods move it, but refuse to
     * move it backwards. applyStatusResult moves it from QUERY_STATUS to SHOW_INSTRUCTIONS.
     */
    private PhoneBindStep currentStep = PhoneBindStep.QUERY_STATUS;
    /**
     * Bound phone already passed through maskPhone, so it is dropped straight into tip strings.
     */
    private String maskedPhone;
    /**
     * Set in onCreate to the first code point of the real-name display name followed by one
     * asterisk; it stays empty or null when no name is available.
     */
    private String maskedName;
    private String newPhone;
    /**
     * Expiry values of the SMS cooldowns for the old and the new phone. getCodeCountdown passes
     * one of them to ChangeValidator.remainingSeconds together with System.currentTimeMillis().
     */
    private long oldCodeExpireAt;
    private long newCodeExpireAt;
    /**
     * Server time before which another change is refused. 0 means no such limit, and a positive
     * value makes SHOW_INSTRUCTIONS show the limited title and the formatted date.
     */
    private long nextChangeTime;
    /**
     * True when the server reports the change as enabled and not time-limited. On
     * SHOW_INSTRUCTIONS the submit button is enabled only when this is true.
     */
    private boolean contactEnabled;
    /**
     * Set while one request is in flight. sendAction refuses new actions and refreshView disables
     * inputs and the code button until an apply method or onRequestFailed clears it.
     */
    private boolean pending;
    /**
     * Set by the first dismiss, so PhoneChangeFlow.closeDialog runs once and later callbacks see
     * the dialog as inactive.
     */
    private boolean dismissed;
    /**
     * needsRebind swaps the step UI for a status screen whose submit reopens the session.
     * needLogin swaps it for a re-login screen whose submit dismisses and opens the account
     * switch. needLogin is checked first in both refreshView and submit.
     */
    private boolean needsRebind;
    private boolean needLogin;
    private TextView codeButton;
    private TextView submitButton;
    /**
     * Drawable ids for the enabled and disabled button backgrounds, looked up by name in onCreate.
     */
    private int enabledBg;
    private int disabledBg;
    private TextView titleView;
    private TextView progressView;
    private TextView tipsView;
    private TextView cancelView;
    private TextView contactView;
    private ImageView iconView;
    private EditText idNumInput;
    private EditText phoneInput;
    private EditText codeInput;
    private View idLayout;
    private View numberLayout;
    private View codeLayout;
    private LoadingDialog loadingDialog;
    /**
     * Token from PhoneChangeFlow.openDialog. Every request and every isActive check passes it, and
     * submit replaces it when the flow is reopened from the rebind screen.
     */
    private PhoneChangeStore.WindowToken session;
    /**
     * Failure text from the last status query. On QUERY_STATUS it is shown in the tips instead of
     * the default text, and it is cleared when a new status query starts.
     */
    private String statusMessage;
    // The dialog stays transparent and undimmed until the first state is known.
    private boolean hidden;
    /**
     * Holds only the FLAG_DIM_BEHIND bit of the window flags from before hiding, so restoreWindow
     * puts back exactly that bit.
     */
    private int savedWindowFlags;

    /**
     * Runs 500 ms after onCreate. If the dialog is no longer active by then it is dismissed;
     * otherwise the window is made visible even when no state has arrived yet.
     */
    private final Runnable readyCheck = new Runnable() {
        @Override
        public void run() {
            if (!isActive()) {
                dismiss();
                return;
            }
            runIfActive(new Runnable() {
                @Override
                public void run() {
                    restoreWindow();
                }
            });
        }
    };

    /**
     * Redraws the code button once per second and reposts itself while the countdown is above
     * zero. refreshView removes it before posting again, so only one chain of ticks runs.
     */
    private final Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            runIfActive(new Runnable() {
                @Override
                public void run() {
                    updateCodeButton();
                    if (getCodeCountdown() > 0) {
                        codeButton.postDelayed(countdownTick, 1000L);
                    }
                }
            });
        }
    };

    /**
     * Dismisses this dialog when the lifecycle manager reports a destroy, so the session is closed
     * and the timers are removed at that point.
     */
    private final ActivityLifecycleAdapter lifecycleListener = new ActivityLifecycleAdapter() {
        @Override
        public void onDestroy() {
            dismiss();
        }
    };

    /**
     * Captures the current account once. isActive later compares AuthManager.getCurrentAccount()
     * with this reference, so a switch to any other account object makes the dialog inactive.
     */
    public PhoneChangeDialog(Activity activity) {
        super(activity, false);
        this.activity = activity;
        this.account = AuthManager.getCurrentAccount();
    }

    /**
     * Can run many times: from the close and cancel buttons, timers, failures and the lifecycle
     * listener. Timers and the loading dialog are cleared on every call, but the session is closed
     * only on the first. Runtime exceptions are logged rather than thrown.
     */
    @Override
    public void dismiss() {
        if (submitButton != null) {
            submitButton.removeCallbacks(readyCheck);
        }
        dismissLoading();
        try {
            if (!dismissed) {
                dismissed = true;
                PhoneChangeFlow.closeDialog(account, session);
            }
            if (codeButton != null) {
                codeButton.removeCallbacks(countdownTick);
            }
            ActivityLifecycleManager.getInstance().removeActivityLifecycleListener(lifecycleListener);
            super.dismiss();
        } catch (RuntimeException e) {
            logError(e);
        }
    }

    /**
     * Resizes the window whenever content is set, so the sizing rules in layoutWindow apply to the
     * inflated layout.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        layoutWindow(getWindow());
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Layout and view ids are resolved by resource name at run time with getIdentifier, which
        // returns 0 for a name that does not exist.
        LinearLayout view = (LinearLayout) LayoutInflater.from(mContext).inflate(mContext.getResources().getIdentifier("zeus_dialog_phone_change", "layout", mContext.getPackageName()), null, false);
        setContentView(view);
        tipsView = view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_tips", "id", mContext.getPackageName()));
        idLayout = view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_id_layout", "id", mContext.getPackageName()));
        numberLayout = view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_number_layout", "id", mContext.getPackageName()));
        codeLayout = view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_code_layout", "id", mContext.getPackageName()));
        idNumInput = view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_id_et", "id", mContext.getPackageName()));
        phoneInput = view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_number_et", "id", mContext.getPackageName()));
        codeInput = view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_code_et", "id", mContext.getPackageName()));
        codeButton = view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_code_get", "id", mContext.getPackageName()));
        submitButton = view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_submit", "id", mContext.getPackageName()));
        titleView = view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_title", "id", mContext.getPackageName()));
        progressView = view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_progress", "id", mContext.getPackageName()));
        iconView = view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_icon", "id", mContext.getPackageName()));
        cancelView = view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_cancel", "id", mContext.getPackageName()));
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Masks the display name to its first code point plus one asterisk; for example, a
        // three-letter name "ABC" becomes "A*". offsetByCodePoints keeps a surrogate pair whole. A
        // failure here is only logged.
        try {
            maskedName = RealNameManager.getDisplayName();
            if (!TextUtils.isEmpty(maskedName)) {
                maskedName = maskedName.substring(0, maskedName.offsetByCodePoints(0, 1)) + "*";
            }
        } catch (RuntimeException e) {
            logError(e);
        }
        enabledBg = mContext.getResources().getIdentifier("zeus_shape_yellow_bg_4", "drawable", mContext.getPackageName());
        disabledBg = mContext.getResources().getIdentifier("zeus_shape_black_bg_4", "drawable", mContext.getPackageName());
        view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_close", "id", mContext.getPackageName())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The code button adds the typed phone only on VERIFY_NEW_PHONE. purpose is "old" only on
        // VERIFY_OLD_PHONE and "new" on every other step.
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runIfActive(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject params = new JSONObject();
                        if (currentStep == PhoneBindStep.VERIFY_NEW_PHONE) {
                            params.put("phone", phoneInput.getText().toString().trim());
                        }
                        params.put("purpose", currentStep == PhoneBindStep.VERIFY_OLD_PHONE ? "old" : "new");
                        sendAction(ACTION_SEND_SMS, params);
                    }
                });
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runIfActive(new Runnable() {
                    @Override
                    public void run() {
                        submit();
                    }
                });
            }
        });
        contactView = view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_contact", "id", mContext.getPackageName()));
        contactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runIfActive(new Runnable() {
                    @Override
                    public void run() {
                        new ContactsDialog(activity).show();
                    }
                });
            }
        });
        ActivityLifecycleManager.getInstance().addActivityLifecycleListener(lifecycleListener);
        // Hides the window until a state or message is ready. It sets alpha to 0, removes the dim
        // and keeps the original dim bit in savedWindowFlags, then schedules readyCheck as a 500
        // ms fallback that restores or dismisses.
        if (getWindow() != null) {
            hidden = true;
            savedWindowFlags = getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            getWindow().getDecorView().setAlpha(0f);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            submitButton.postDelayed(readyCheck, 500L);
        }
        // First draw happens before any session exists, with QUERY_STATUS and pending false, so
        // the default status text shows and the window stays hidden.
        refreshView();
        // If opening fails, session stays unset, the submit button is disabled and only the
        // message is shown; no status request is sent.
        OperationResult opened = PhoneChangeFlow.openDialog(account);
        if (!opened.isSuccess()) {
            submitButton.setEnabled(false);
            submitButton.setBackgroundResource(disabledBg);
            showMessage(opened.getMessage());
            return;
        }
        session = (PhoneChangeStore.WindowToken) opened.getValue();
        // Posted so the cooldown reads and the first status request run after onCreate returns.
        // The dismissed and hasPendingDialog checks cover a dismiss in between. Both cooldowns
        // must read successfully before STATUS is sent; otherwise the first failure message is
        // shown and no request is sent.
        submitButton.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!dismissed &&
                            PhoneChangeFlow.hasPendingDialog(account, session)) {
                        OperationResult oldCode = PhoneChangeFlow.readSmsCooldown(account, "old");
                        OperationResult newCode = PhoneChangeFlow.readSmsCooldown(account, "new");
                        if (oldCode.isSuccess() && newCode.isSuccess()) {
                            oldCodeExpireAt = (Long) oldCode.getValue();
                            newCodeExpireAt = (Long) newCode.getValue();
                            sendAction(ACTION_STATUS, null);
                        } else {
                            showMessage(!oldCode.isSuccess() ? oldCode.getMessage() : newCode.getMessage());
                        }
                    }
                } catch (RuntimeException e) {
                    logError(e);
                    dismiss();
                }
            }
        });
    }

    /**
     * Redraws the whole screen from the fields: which inputs show, the code button and its
     * countdown, the loading dialog, window visibility, the submit state and the texts. Texts are
     * reset to defaults first. needLogin, needsRebind and the step then override them, and pending
     * overrides the submit label last.
     */
    private void refreshView() {
        idNumInput.setEnabled(!pending);
        phoneInput.setEnabled(!pending);
        codeInput.setEnabled(!pending);
        // Each input layout shows only on its own step and never while needsRebind or needLogin is
        // set. codeLayout serves both phone steps.
        idLayout.setVisibility(currentStep == PhoneBindStep.VERIFY_REAL_NAME && !needsRebind && !needLogin ? View.VISIBLE : View.GONE);
        numberLayout.setVisibility(currentStep == PhoneBindStep.VERIFY_NEW_PHONE && !needsRebind && !needLogin ? View.VISIBLE : View.GONE);
        codeLayout.setVisibility((currentStep == PhoneBindStep.VERIFY_OLD_PHONE || currentStep == PhoneBindStep.VERIFY_NEW_PHONE) &&
                !needsRebind && !needLogin ? View.VISIBLE : View.GONE);
        updateCodeButton();
        // Removing before posting keeps a single tick chain, even though refreshView runs after
        // every request.
        codeButton.removeCallbacks(countdownTick);
        if ((currentStep == PhoneBindStep.VERIFY_OLD_PHONE || currentStep == PhoneBindStep.VERIFY_NEW_PHONE) &&
                getCodeCountdown() > 0) {
            codeButton.postDelayed(countdownTick, 1000L);
        }
        // showLoading also hides the loading dialog when nothing is pending or the step is
        // QUERY_STATUS.
        showLoading();
        // While the first status query runs on QUERY_STATUS the window stays hidden. Any other
        // step, or the rebind or login screen, makes it visible.
        if (currentStep != PhoneBindStep.QUERY_STATUS || needsRebind || needLogin) {
            restoreWindow();
        }
        // Example: on SHOW_INSTRUCTIONS with contactEnabled false and no rebind or login, enabled
        // is false. On VERIFY_OLD_PHONE it is true unless a request is pending.
        boolean enabled = !pending && (needLogin || needsRebind || currentStep != PhoneBindStep.SHOW_INSTRUCTIONS || contactEnabled);
        submitButton.setEnabled(enabled);
        submitButton.setBackgroundResource(enabled ? enabledBg : disabledBg);
        titleView.setText(getResString("zeus_phone_change_title"));
        progressView.setVisibility(View.GONE);
        cancelView.setText(getResString("zeus_account_destroy_cancel"));
        contactView.setText(getResString("zeus_phone_change_contact"));
        iconView.setImageResource(mContext.getResources().getIdentifier("zeus_ic_phone_change", "drawable", mContext.getPackageName()));
        if (needLogin) {
            titleView.setText(getResString("zeus_phone_change_login_title"));
            setTips(getResString("zeus_phone_change_login_message"));
            submitButton.setText(getResString("zeus_phone_change_login_again"));
            return;
        }
        if (needsRebind) {
            titleView.setText(getResString("zeus_phone_change_binding_title"));
            setTips(getResString("zeus_phone_change_current_binding", maskedPhone));
            submitButton.setText(getResString("zeus_phone_change_query_status"));
            return;
        }
        switch (currentStep) {
            case SHOW_INSTRUCTIONS:
                // nextChangeTime is printed as "yyyy-MM-dd HH:mm" with Locale.CHINA in the
                // device's default time zone, and the cancel text changes to the close label.
                if (nextChangeTime > 0L) {
                    titleView.setText(getResString("zeus_phone_change_limited_title"));
                    setTips(getResString("zeus_phone_change_limited_message",
                            new Object[]{maskedPhone, new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(nextChangeTime))}));
                    cancelView.setText(getResString("zeus_settings_real_name_close"));
                } else {
                    setTips(getResString("zeus_phone_change_instructions", maskedPhone));
                }
                submitButton.setText(getResString("zeus_phone_change_begin"));
                break;
            case VERIFY_REAL_NAME:
                titleView.setText(getResString("zeus_phone_change_realname_title"));
                progressView.setText(getResString("zeus_phone_change_realname_progress"));
                // The masked-name line is put in front only when a name is known; otherwise the
                // tip is the real-name message alone.
                setTips((!TextUtils.isEmpty(maskedName) ? getResString("zeus_phone_change_masked_name", maskedName) : "") +
                        getResString("zeus_phone_change_realname_message"));
                iconView.setImageResource(mContext.getResources().getIdentifier("zeus_ic_phone_change_identity", "drawable", mContext.getPackageName()));
                submitButton.setText(getResString("zeus_account_find_pwd_step1_next"));
                break;
            case VERIFY_OLD_PHONE:
                // Clears the ID number each time this step is drawn, since the real-name step is
                // behind.
                idNumInput.setText("");
                titleView.setText(getResString("zeus_phone_change_old_phone_title"));
                progressView.setText(getResString("zeus_phone_change_old_phone_progress"));
                setTips(getResString("zeus_phone_change_old_phone_message", maskedPhone));
                contactView.setText(getResString("zeus_phone_change_old_phone_help"));
                submitButton.setText(getResString("zeus_account_find_pwd_step1_next"));
                break;
            case VERIFY_NEW_PHONE:
                titleView.setText(getResString("zeus_phone_change_new_phone_title"));
                progressView.setText(getResString("zeus_phone_change_new_phone_progress"));
                setTips(getResString("zeus_phone_change_new_phone_message"));
                submitButton.setText(getResString("zeus_account_find_pwd_step1_next"));
                break;
            case CONFIRM_CHANGE:
                titleView.setText(getResString("zeus_phone_change_confirm_title"));
                // maskPhone(newPhone) yields the unavailable string when the server sent no new
                // phone.
                setTips(getResString("zeus_phone_change_confirm_message", new Object[]{maskedPhone, maskPhone(newPhone)}));
                submitButton.setText(getResString("zeus_phone_change_confirm"));
                break;
            case QUERY_STATUS:
            default:
                // On QUERY_STATUS a stored failure replaces the default text only while nothing is
                // pending. The submit label becomes the retry label whenever statusMessage is set.
                setTips(!pending && !TextUtils.isEmpty(statusMessage) ? statusMessage :
                        getResString(pending ? "zeus_phone_change_status_loading" : "zeus_phone_change_status_message"));
                submitButton.setText(getResString(!TextUtils.isEmpty(statusMessage) ? "zeus_phone_change_query_retry" : "zeus_phone_change_query_status"));
                break;
        }
        if (currentStep == PhoneBindStep.VERIFY_REAL_NAME || currentStep == PhoneBindStep.VERIFY_OLD_PHONE ||
                currentStep == PhoneBindStep.VERIFY_NEW_PHONE) {
            progressView.setVisibility(View.VISIBLE);
        }
        // pending overrides the label set above: CONFIRM_CHANGE shows the submitting label and
        // every other step shows the processing label.
        if (pending) {
            submitButton.setText(currentStep == PhoneBindStep.CONFIRM_CHANGE
                    ? getResString("zeus_phone_change_submitting")
                    : getResString("zeus_phone_change_processing"));
        }
    }

    /**
     * Enabled only when nothing is pending and the countdown is 0. The background is chosen from
     * isEnabled, so the two always match.
     */
    private void updateCodeButton() {
        int remaining = getCodeCountdown();
        codeButton.setText(remaining > 0 ? getResString("zeus_destroy_sms_countdown", remaining)
                : getResString("zeus_phone_login_code_get"));
        codeButton.setEnabled(!pending && remaining == 0);
        codeButton.setBackgroundResource(codeButton.isEnabled() ? enabledBg : disabledBg);
    }

    /**
     * Builds a separate dialog on the same layout with the success title, centred masked-phone
     * details and the success icon. Cancel and contact are hidden, and confirm or close only
     * dismiss it. It is shown after this dialog is dismissed.
     */
    private void showSuccessDialog(String phone) {
        final BaseDialog success = new BaseDialog(activity, false);
        View view = LayoutInflater.from(mContext).inflate(mContext.getResources().getIdentifier("zeus_dialog_phone_change", "layout", mContext.getPackageName()), null, false);
        success.setContentView(view);
        ((TextView) view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_title", "id", mContext.getPackageName()))).setText(mContext.getResources().getIdentifier("zeus_phone_change_success_title", "string", mContext.getPackageName()));
        TextView tips = view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_tips", "id", mContext.getPackageName()));
        tips.setGravity(Gravity.CENTER);
        tips.setText(formatMessage(getResString("zeus_phone_change_success_details", maskPhone(phone))));
        ((ImageView) view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_icon", "id", mContext.getPackageName()))).setImageResource(mContext.getResources().getIdentifier("zeus_ic_phone_change_success", "drawable", mContext.getPackageName()));
        view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_cancel", "id", mContext.getPackageName())).setVisibility(View.GONE);
        TextView confirmView = view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_submit", "id", mContext.getPackageName()));
        confirmView.setText(mContext.getResources().getIdentifier("zeus_phone_change_success_confirm", "string", mContext.getPackageName()));
        view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_contact", "id", mContext.getPackageName())).setVisibility(View.GONE);
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    success.dismiss();
                } catch (RuntimeException e) {
                    logError(e);
                }
            }
        };
        confirmView.setOnClickListener(close);
        view.findViewById(mContext.getResources().getIdentifier("zeus_dialog_phone_change_close", "id", mContext.getPackageName())).setOnClickListener(close);
        layoutWindow(success.getWindow());
        success.show();
    }

    /**
     * Landscape width is the smaller of 1.08 × screen height and 0.8 × screen width; portrait
     * width is 0.95 × screen width. Example, landscape 2340×1080: min(1166.4, 1872) gives 1166 px.
     * Height wraps the content, the window is centred, the keyboard starts hidden and input
     * resizes the window.
     */
    private void layoutWindow(Window win) {
        if (win != null) {
            WindowManager.LayoutParams attr = win.getAttributes();
            if (mLandscape) {
                attr.width = (int) Math.min(mContext.getResources().getDisplayMetrics().heightPixels * 0.9 * 1.2,
                        (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.8));
            } else {
                attr.width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.95);
            }
            attr.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            attr.gravity = Gravity.CENTER;
            attr.x = 0;
            attr.y = 0;
            win.setAttributes(attr);
            win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Masks phone numbers in the message, bolds each "label：" prefix and highlights
     * the real-name value and the masked numbers with the accent color.
     */
    private CharSequence formatMessage(String message) {
        String value = message == null ? "" : message;
        // Matches 11 characters: three digits, then four digits or asterisks, then four digits,
        // not touching another digit or asterisk. Both "13812345678" and "138****5678" match, so
        // the second pass below also finds numbers that arrived already masked.
        Pattern phoneNumber = Pattern.compile("(?<![0-9*])[0-9]{3}[0-9*]{4}[0-9]{4}(?![0-9*])");
        Matcher matcher = phoneNumber.matcher(value);
        StringBuffer masked = new StringBuffer();
        while (matcher.find()) {
            // Every match is 11 long, so maskPhone keeps the first three and the last four digits:
            // "13812345678" becomes "138****5678". The replacement holds only digits and
            // asterisks, so the dollar-sign and backslash handling of appendReplacement never
            // applies.
            matcher.appendReplacement(masked, maskPhone(matcher.group()));
        }
        matcher.appendTail(masked);
        SpannableStringBuilder styled = new SpannableStringBuilder(masked.toString());
        int accent = mContext.getResources().getColor(mContext.getResources().getIdentifier("zeus_color_accent", "color", mContext.getPackageName()));
        // Splitting with limit -1 keeps trailing empty lines, so offset stays aligned with styled.
        // The +1 below accounts for each removed newline.
        String[] split = masked.toString().split("\n", -1);
        int offset = 0;
        for (String line : split) {
            // Only the full-width colon counts, and a line without one gets no bold. Example: a
            // line "AB：xyz" starting at offset 10 has index 2, so positions 10 to 12, the label
            // and the colon, become bold.
            int index = line.indexOf('：');
            if (index >= 0) {
                styled.setSpan(new StyleSpan(Typeface.BOLD), offset, offset + index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Only a line that starts with the real-name label and has text after the colon
                // gets the accent on its value. In the example above, that is positions 13 to 15.
                if (line.startsWith(getResString("zeus_phone_change_realname_label")) && index + 1 < line.length()) {
                    styled.setSpan(new ForegroundColorSpan(accent), offset + index + 1, offset + line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            offset += line.length() + 1;
        }
        // Second pass over the masked text, so every masked number, including one that arrived
        // already masked, gets the accent colour.
        Matcher accentMatcher = phoneNumber.matcher(styled);
        while (accentMatcher.find()) {
            styled.setSpan(new ForegroundColorSpan(accent), accentMatcher.start(), accentMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return styled;
    }

    /**
     * The loading dialog is created once and reused. Its DisplayGuard dismisses this dialog and
     * returns false when it is no longer active, and otherwise returns pending.
     */
    private void showLoading() {
        if (!pending || currentStep == PhoneBindStep.QUERY_STATUS) {
            dismissLoading();
            return;
        }
        try {
            if (!dismissed && !activity.isFinishing() && !activity.isDestroyed()) {
                if (loadingDialog == null) {
                    loadingDialog = new DelayedLoadingDialog(activity, getResString("zeus_phone_change_loading"), new DelayedLoadingDialog.DisplayGuard() {
                        @Override
                        public boolean canDisplay() {
                            if (!isActive()) {
                                dismiss();
                                return false;
                            }
                            return pending;
                        }
                    });
                }
                // The layout is set after show, stretching the loading window to match parent in
                // both directions.
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                    Window window = loadingDialog.getWindow();
                    if (window != null) {
                        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                }
            }
        } catch (RuntimeException e) {
            logError(e);
            dismissLoading();
        }
    }

    /**
     * Does nothing when no loading dialog exists or it is not showing; errors are only logged.
     */
    private void dismissLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (RuntimeException e) {
            logError(e);
        }
    }

    /**
     * Wrapper for click and timer work. It skips the action when the dialog is inactive, and a
     * runtime exception from the action is logged and closes the dialog.
     */
    private void runIfActive(Runnable action) {
        try {
            if (isActive()) {
                action.run();
            }
        } catch (RuntimeException e) {
            logError(e);
            dismiss();
        }
    }

    /**
     * Makes the hidden window visible before the toast, so a message shown during loading never
     * pairs with an invisible dialog.
     */
    protected void showMessage(String message) {
        try {
            restoreWindow();
            ToastUtils.showToast(message);
        } catch (RuntimeException e) {
            logError(e);
        }
    }

    /**
     * Swallows any exception from logging itself, so the error paths that call this never throw
     * from here.
     */
    private void logError(RuntimeException e) {
        try {
            LogUtils.e(TAG, "[PhoneChange UI failed] " + Log.getStackTraceString(e));
        } catch (RuntimeException ignored) {
        }
    }

    private String getResString(String name, Object... args) {
        return ResourceStringUtils.get(mContext, name, args);
    }

    /**
     * Tips always go through formatMessage, so any phone numbers in them are masked and styled.
     */
    private void setTips(String message) {
        tipsView.setText(formatMessage(message));
    }

    /**
     * Examples: "13812345678" gives "138****5678"; null or empty gives the unavailable string; any
     * other length gives "****".
     */
    private String maskPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return getResString("zeus_settings_real_name_unavailable");
        }
        if (phone.length() == 11) {
            return phone.substring(0, 3) + "****" + phone.substring(7);
        }
        return "****";
    }

    /**
     * Ignores taps while pending or inactive. needLogin wins over needsRebind, and both win over
     * the step. Otherwise each step maps to one action carrying the trimmed inputs it needs.
     */
    private void submit() {
        if (pending || !isActive()) {
            return;
        }
        if (needLogin) {
            LogUtils.d(TAG, "[PhoneChange reauthentication confirmed] userId=" + account.getUserId());
            dismiss();
            AccountSwitch.showAccountSwitch(activity, true, null);
            return;
        }
        if (needsRebind) {
            // Opens a fresh session, replaces the token, then queries status with it.
            OperationResult opened = PhoneChangeFlow.openDialog(account);
            if (!opened.isSuccess()) {
                showMessage(opened.getMessage());
                return;
            }
            session = (PhoneChangeStore.WindowToken) opened.getValue();
            sendAction(ACTION_STATUS, null);
            return;
        }
        JSONObject params = new JSONObject();
        switch (currentStep) {
            case QUERY_STATUS:
                sendAction(ACTION_STATUS, null);
                break;
            case SHOW_INSTRUCTIONS:
                sendAction(ACTION_BEGIN, null);
                break;
            case VERIFY_REAL_NAME:
                params.put("idNum", idNumInput.getText().toString().trim());
                sendAction(ACTION_VERIFY_REAL_NAME, params);
                break;
            case VERIFY_OLD_PHONE:
                params.put("code", codeInput.getText().toString().trim());
                params.put("purpose", "old");
                sendAction(ACTION_VERIFY_SMS, params);
                break;
            case VERIFY_NEW_PHONE:
                params.put("phone", phoneInput.getText().toString().trim());
                params.put("code", codeInput.getText().toString().trim());
                params.put("purpose", "new");
                sendAction(ACTION_VERIFY_SMS, params);
                break;
            case CONFIRM_CHANGE:
                sendAction(ACTION_COMMIT, null);
                break;
        }
    }

    /**
     * The old-phone step reads the old cooldown; every other step reads the new one.
     */
    private int getCodeCountdown() {
        return ChangeValidator.remainingSeconds(currentStep == PhoneBindStep.VERIFY_OLD_PHONE ?
                oldCodeExpireAt : newCodeExpireAt, System.currentTimeMillis());
    }

    /**
     * Single entry for every request. It drops the call while pending, after dismiss, with no
     * account, or when the session is no longer pending. For SEND_SMS it also drops the call while
     * a countdown runs, and records the new expiry through sendSmsCooldown before the request, so
     * the button counts down while the request is in flight.
     */
    private void sendAction(String action, JSONObject params) {
        if (pending || dismissed || account == null ||
                !PhoneChangeFlow.hasPendingDialog(account, session)) {
            return;
        }
        if (ACTION_SEND_SMS.equals(action)) {
            if (getCodeCountdown() > 0) {
                return;
            }
            OperationResult cooldown = PhoneChangeFlow.sendSmsCooldown(account,
                    currentStep == PhoneBindStep.VERIFY_OLD_PHONE ? "old" : "new");
            if (!cooldown.isSuccess()) {
                showMessage(cooldown.getMessage());
                return;
            }
            long expireAt = (Long) cooldown.getValue();
            if (currentStep == PhoneBindStep.VERIFY_OLD_PHONE) {
                oldCodeExpireAt = expireAt;
            } else {
                newCodeExpireAt = expireAt;
            }
        }
        // pending is set before refreshView so inputs and buttons are disabled during the request.
        // Clearing statusMessage lets the loading text show on QUERY_STATUS.
        pending = true;
        if (ACTION_STATUS.equals(action)) {
            statusMessage = null;
        }
        refreshView();
        switch (action) {
            case ACTION_STATUS:
                requestStatus(params);
                break;
            case ACTION_VERIFY_REAL_NAME:
                requestVerifyRealName(params);
                break;
            case ACTION_BEGIN:
                requestBegin(params);
                break;
            case ACTION_VERIFY_SMS:
                requestVerifySms(params);
                break;
            case ACTION_COMMIT:
                requestCommit(params);
                break;
            case ACTION_SEND_SMS:
                requestSendSms(params);
                break;
            default:
                onRequestFailed(action, -1, getResString("zeus_phone_change_operation_unavailable"));
        }
    }

    /**
     * Each request method passes its action name and the session token to
     * PhoneChangeFlow.handleRequest. Success goes to the matching apply method and failure to
     * onRequestFailed with the same action.
     */
    private void requestStatus(JSONObject params) {
        PhoneChangeFlow.handleRequest(account, session, ACTION_STATUS, params,
                new Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        applyStatusResult(result);
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        onRequestFailed(ACTION_STATUS, code, message);
                    }
                });
    }

    private void requestBegin(JSONObject params) {
        PhoneChangeFlow.handleRequest(account, session, ACTION_BEGIN, params,
                new Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        applyBeginResult(result);
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        onRequestFailed(ACTION_BEGIN, code, message);
                    }
                });
    }

    private void requestVerifyRealName(JSONObject params) {
        PhoneChangeFlow.handleRequest(account, session, ACTION_VERIFY_REAL_NAME, params,
                new Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        applyRealNameResult(result);
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        onRequestFailed(ACTION_VERIFY_REAL_NAME, code, message);
                    }
                });
    }

    private void requestVerifySms(JSONObject params) {
        PhoneChangeFlow.handleRequest(account, session, ACTION_VERIFY_SMS, params,
                new Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        applyVerifySmsResult(result);
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        onRequestFailed(ACTION_VERIFY_SMS, code, message);
                    }
                });
    }

    private void requestCommit(JSONObject params) {
        PhoneChangeFlow.handleRequest(account, session, ACTION_COMMIT, params,
                new Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        applyCommitResult(result);
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        onRequestFailed(ACTION_COMMIT, code, message);
                    }
                });
    }

    private void requestSendSms(JSONObject params) {
        PhoneChangeFlow.handleRequest(account, session, ACTION_SEND_SMS, params,
                new Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        applySendSmsResult(result);
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        onRequestFailed(ACTION_SEND_SMS, code, message);
                    }
                });
    }

    private void applyStatusResult(JSONObject result) {
        pending = false;
        dismissLoading();
        if (handleCompletedStep(result) || !isActive()) {
            return;
        }
        // A status answer during a later step keeps that step and switches to the rebind screen.
        // On QUERY_STATUS or SHOW_INSTRUCTIONS the step becomes SHOW_INSTRUCTIONS.
        boolean statusRebind = currentStep != PhoneBindStep.QUERY_STATUS
                && currentStep != PhoneBindStep.SHOW_INSTRUCTIONS;
        if (!statusRebind) {
            currentStep = PhoneBindStep.SHOW_INSTRUCTIONS;
        }
        needsRebind = statusRebind;
        needLogin = false;
        maskedPhone = maskPhone(result.getString("phone"));
        // Example: enabled true, nextChangeAt 1000 and serverTime 500 give contactEnabled false
        // and nextChangeTime 1000, so the limited message shows. With nextChangeAt 400,
        // contactEnabled is true and nextChangeTime is 0.
        contactEnabled = result.getBooleanValue("enabled") &&
                result.getLongValue("nextChangeAt") <= result.getLongValue("serverTime");
        nextChangeTime = result.getLongValue("nextChangeAt") > result.getLongValue("serverTime") ?
                result.getLongValue("nextChangeAt") : 0L;
        refreshView();
        // The submit button stays disabled here with no date to show, so a toast gives the reason.
        if (!contactEnabled && nextChangeTime == 0L) {
            showMessage(getResString("zeus_phone_change_contact_unavailable"));
        }
    }

    /**
     * Begin, real-name, SMS-verify and commit results are handled the same way. pending is
     * cleared, and processing stops if the step is COMPLETED or the dialog is inactive. A step
     * behind the current one is refused with a notice; otherwise the step and new phone are taken
     * from the result, the rebind screen is left, and either the expired notice shows or the code
     * input is cleared.
     */
    private void applyBeginResult(JSONObject result) {
        pending = false;
        dismissLoading();
        if (handleCompletedStep(result) || !isActive()) {
            return;
        }
        // fromCode maps the server's integer to a step. isNewerOrEqual(current, next) decides
        // whether the move is allowed, and a refusal leaves currentStep unchanged.
        PhoneBindStep step = PhoneBindStep.fromCode(result.getInteger("step"));
        if (!ChangeValidator.isNewerOrEqual(currentStep, step)) {
            LogUtils.w(TAG, "[PhoneChange backward step rejected] currentStep=" + currentStep + ",nextStep=" + step);
            refreshView();
            showMessage(getResString("zeus_phone_change_step_changed_notice"));
            return;
        }
        currentStep = step;
        newPhone = result.getString("phone");
        needsRebind = false;
        if (result.getBooleanValue("expired")) {
            refreshView();
            showMessage(getResString("zeus_phone_change_expired_notice"));
            return;
        }
        refreshView();
        codeInput.setText("");
    }

    /**
     * Same handling as applyBeginResult, for the answer to the ID-number check.
     */
    private void applyRealNameResult(JSONObject result) {
        pending = false;
        dismissLoading();
        if (handleCompletedStep(result) || !isActive()) {
            return;
        }
        PhoneBindStep step = PhoneBindStep.fromCode(result.getInteger("step"));
        if (!ChangeValidator.isNewerOrEqual(currentStep, step)) {
            LogUtils.w(TAG, "[PhoneChange backward step rejected] currentStep=" + currentStep + ",nextStep=" + step);
            refreshView();
            showMessage(getResString("zeus_phone_change_step_changed_notice"));
            return;
        }
        currentStep = step;
        newPhone = result.getString("phone");
        needsRebind = false;
        if (result.getBooleanValue("expired")) {
            refreshView();
            showMessage(getResString("zeus_phone_change_expired_notice"));
            return;
        }
        refreshView();
        codeInput.setText("");
    }

    /**
     * Same handling as applyBeginResult. Clearing codeInput after a step change keeps a code typed
     * for one phone off the next screen.
     */
    private void applyVerifySmsResult(JSONObject result) {
        pending = false;
        dismissLoading();
        if (handleCompletedStep(result) || !isActive()) {
            return;
        }
        PhoneBindStep step = PhoneBindStep.fromCode(result.getInteger("step"));
        if (!ChangeValidator.isNewerOrEqual(currentStep, step)) {
            LogUtils.w(TAG, "[PhoneChange backward step rejected] currentStep=" + currentStep + ",nextStep=" + step);
            refreshView();
            showMessage(getResString("zeus_phone_change_step_changed_notice"));
            return;
        }
        currentStep = step;
        newPhone = result.getString("phone");
        needsRebind = false;
        if (result.getBooleanValue("expired")) {
            refreshView();
            showMessage(getResString("zeus_phone_change_expired_notice"));
            return;
        }
        refreshView();
        codeInput.setText("");
    }

    /**
     * Same handling as applyBeginResult. A COMPLETED commit never reaches the step check, because
     * handleCompletedStep takes it first.
     */
    private void applyCommitResult(JSONObject result) {
        pending = false;
        dismissLoading();
        if (handleCompletedStep(result) || !isActive()) {
            return;
        }
        PhoneBindStep step = PhoneBindStep.fromCode(result.getInteger("step"));
        if (!ChangeValidator.isNewerOrEqual(currentStep, step)) {
            LogUtils.w(TAG, "[PhoneChange backward step rejected] currentStep=" + currentStep + ",nextStep=" + step);
            refreshView();
            showMessage(getResString("zeus_phone_change_step_changed_notice"));
            return;
        }
        currentStep = step;
        newPhone = result.getString("phone");
        needsRebind = false;
        if (result.getBooleanValue("expired")) {
            refreshView();
            showMessage(getResString("zeus_phone_change_expired_notice"));
            return;
        }
        refreshView();
        codeInput.setText("");
    }

    /**
     * Same handling as the other apply methods, plus a toast when the server sets smsSent. The
     * cooldown was already recorded in sendAction.
     */
    private void applySendSmsResult(JSONObject result) {
        pending = false;
        dismissLoading();
        if (handleCompletedStep(result) || !isActive()) {
            return;
        }
        PhoneBindStep step = PhoneBindStep.fromCode(result.getInteger("step"));
        if (!ChangeValidator.isNewerOrEqual(currentStep, step)) {
            LogUtils.w(TAG, "[PhoneChange backward step rejected] currentStep=" + currentStep + ",nextStep=" + step);
            refreshView();
            showMessage(getResString("zeus_phone_change_step_changed_notice"));
            return;
        }
        currentStep = step;
        newPhone = result.getString("phone");
        needsRebind = false;
        if (result.getBooleanValue("expired")) {
            refreshView();
            showMessage(getResString("zeus_phone_change_expired_notice"));
            return;
        }
        refreshView();
        codeInput.setText("");
        if (result.getBooleanValue("smsSent")) {
            showMessage(getResString("zeus_phone_change_sms_sent_notice"));
        }
    }

    /**
     * Clears pending, then stops if the dialog is inactive. needsRebind stays set once set, while
     * needLogin is recomputed from each failure code: 71902 sets it and any other code clears it.
     */
    private void onRequestFailed(String action, int code, String message) {
        pending = false;
        dismissLoading();
        if (!isActive()) {
            LogUtils.d(TAG, "[PhoneChange failure UI ignored] action=" + action + ",code=" + code);
            return;
        }
        String safeMessage = TextUtils.isEmpty(message) ? getResString("zeus_phone_change_operation_retry_notice") : message;
        LogUtils.w(TAG, "[PhoneChange failure UI] action=" + action + ",code=" + code + ",message=" + safeMessage);
        needsRebind = needsRebind || ChangeValidator.isCommitCode(action, code);
        needLogin = code == 71902;
        // A plain status failure on the first screen is kept as statusMessage and shown in the
        // tips with the retry label instead of a toast.
        if (ACTION_STATUS.equals(action) && currentStep == PhoneBindStep.QUERY_STATUS && !needsRebind && !needLogin) {
            statusMessage = safeMessage;
            refreshView();
            restoreWindow();
            return;
        }
        refreshView();
        // Toast choice: a login failure keeps the server text or uses the login notice. COMMIT
        // failing with -1 or 99999 always shows the unknown-result notice. 71904 and 71905 fall
        // back to the invalid notice. Anything else uses safeMessage.
        if (needLogin) {
            message = TextUtils.isEmpty(message) ? getResString("zeus_phone_change_login_expired_notice") : message;
        } else if (ACTION_COMMIT.equals(action) && (code == -1 || code == 99999)) {
            message = getResString("zeus_phone_change_commit_unknown_notice");
        } else if (code == 71904 || code == 71905) {
            message = TextUtils.isEmpty(message) ? getResString("zeus_phone_change_invalid_notice") : message;
        } else {
            message = safeMessage;
        }
        showMessage(message);
    }

    /**
     * Returns true whenever the result's step is COMPLETED, so callers stop there. active is read
     * before applyResult and decides whether the UI is touched. A failed save, by result or by
     * exception, moves to the rebind screen with a message; success dismisses this dialog, then
     * shows the success dialog with the result's phone.
     */
    private boolean handleCompletedStep(JSONObject result) {
        if (PhoneBindStep.fromCode(result.getInteger("step")) != PhoneBindStep.COMPLETED) {
            return false;
        }
        boolean active = isActive();
        try {
            OperationResult saved = PhoneChangeFlow.applyResult(account, result);
            if (!saved.isSuccess()) {
                if (active) {
                    needsRebind = true;
                    refreshView();
                    showMessage(saved.getMessage());
                }
                return true;
            }
            if (active) {
                dismiss();
                showSuccessDialog(result.getString("phone"));
            }
        } catch (RuntimeException e) {
            logError(e);
            if (active) {
                needsRebind = true;
                refreshView();
                showMessage(getResString("zeus_phone_change_login_save_failed_notice"));
            }
        }
        return true;
    }

    /**
     * All conditions must hold. The account is compared by reference, and a session that
     * PhoneChangeFlow no longer reports as pending makes this false.
     */
    private boolean isActive() {
        return !dismissed && isShowing() &&
                !activity.isFinishing() && !activity.isDestroyed() &&
                AuthManager.isAuthorized() && AuthManager.getCurrentAccount() == account &&
                PhoneChangeFlow.hasPendingDialog(account, session);
    }

    /**
     * Runs at most once: the first call clears hidden, so later calls do nothing. It also cancels
     * readyCheck so the timer cannot act after the dialog is already shown.
     */
    private void restoreWindow() {
        if (hidden && !dismissed) {
            hidden = false;
            submitButton.removeCallbacks(readyCheck);
            if (getWindow() != null) {
                getWindow().getDecorView().setAlpha(1f);
                // setFlags with the dim mask changes only that bit, returning it to its value from
                // before hiding.
                getWindow().setFlags(savedWindowFlags, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
    }
}
