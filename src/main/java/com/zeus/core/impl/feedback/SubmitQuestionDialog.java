/*
 * Shows the customer-service form from the zeus_dialog_submit_question layout and sends it with
 * ServerApi.submitQuestion. The submit click checks that the problem text is not blank and builds
 * a JSON request from the login app key, the user id and the three fields. The submitting flag
 * lets only one request go out at a time. Each server callback moves to the main thread, clears
 * the flag, and then either closes the dialog with a success toast or keeps it open with the error
 * message so the user can try again.
 */
package com.zeus.core.impl.feedback;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.login2.LoginManager;
import com.zeus.core.impl.net.ServerApi;
import com.zeus.core.impl.picker.DatePickerDialog;
import com.zeus.core.impl.ui.dialog.BaseDialog;
import com.zeus.core.impl.utils.ResourceStringUtils;
import com.zeus.core.impl.utils.ToastUtils;

/**
 * The customer-service form: the problem, when it happened (picked with DatePickerDialog) and a
 * contact, sent to the server with the app key and user id. It closes once the server has it.
 */
public class SubmitQuestionDialog extends BaseDialog {

    /**
     * True while a request is out. It is set by the click handler and cleared by the runnables the
     * callbacks post to the main thread.
     */
    private boolean submitting;

    public SubmitQuestionDialog(Activity activity) {
        super(activity, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up by resource name through getId, so the layout must define every id
        // used below.
        View rootView = LayoutInflater.from(mContext).inflate(getId("zeus_dialog_submit_question", "layout"), null, false);
        setContentView(rootView);
        final EditText contentView = rootView.findViewById(getId("zeus_dialog_submit_question_content", "id"));
        final EditText contactView = rootView.findViewById(getId("zeus_dialog_submit_question_contact", "id"));
        final TextView timeView = rootView.findViewById(getId("zeus_dialog_submit_question_time", "id"));
        rootView.findViewById(getId("zeus_dialog_submit_question_close", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePickerDialog is given the time view itself; whatever text that view holds is
                // what gets submitted as the time.
                new DatePickerDialog(mContext, timeView).show();
            }
        });
        rootView.findViewById(getId("zeus_dialog_submit_question_submit", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = contentView.getText().toString().trim();
                // The blank check comes before the submitting check, so a blank form always gets
                // the hint toast.
                if (TextUtils.isEmpty(content)) {
                    ToastUtils.showToast(ResourceStringUtils.get(mContext, "zeus_submit_question_content_required"));
                    return;
                }
                // Ignores repeated taps while a request is pending; the flag is reset only in the
                // callbacks below.
                if (submitting) {
                    return;
                }
                submitting = true;
                JSONObject request = new JSONObject();
                request.put("appKey", LoginManager.getLoginAppKey());
                request.put("userId", AuthManager.getUserId());
                request.put("content", content);
                // The contact is trimmed and may be empty. The time is sent exactly as displayed,
                // without trimming.
                request.put("contact", contactView.getText().toString().trim());
                request.put("time", timeView.getText().toString());
                // Both callbacks post their work to the main thread before touching the flag or
                // any view.
                ServerApi.submitQuestion(request.toJSONString(), new RequestCallback() {
                    @Override
                    public void onSuccess(String data) {
                        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                submitting = false;
                                ToastUtils.showToast(ResourceStringUtils.get(mContext, "zeus_submit_question_success"));
                                // The dialog is dismissed only on success; on failure the form
                                // keeps its text for another try.
                                dismiss();
                            }
                        });
                    }

                    @Override
                    public void onFailed(int code, final String msg) {
                        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                submitting = false;
                                // The server's message fills the argument of the
                                // zeus_submit_question_failed string.
                                ToastUtils.showToast(ResourceStringUtils.get(mContext, "zeus_submit_question_failed", msg));
                            }
                        });
                    }
                });
            }
        });
    }
}
