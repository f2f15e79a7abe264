/*
 * Collects three security questions and answers, then passes them to the listener once. Each row
 * pairs a SecurityQuestionPicker over the shared question bank with an answer field. submit checks
 * the rows in order and reports only when all three pass. The submitted flag keeps a later close
 * tap from also reporting a cancel.
 */
package com.zeus.core.impl.account3;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zeus.core.impl.security.SecurityAnswer;
import com.zeus.core.impl.security.SecurityQuestion;
import com.zeus.core.impl.security.SecurityQuestionBank;
import com.zeus.core.impl.ui.dialog.BaseDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 账号密保设置弹窗.
 * <p/>
 * 选择 3 个密保问题并填写答案，且 3 个问题不能重复，校验通过后回调答案.
 */
public class SecuritySetupDialog extends BaseDialog {

    public interface SecuritySetupListener {
        /** 提交 3 个密保答案 */
        void onSubmit(List<SecurityAnswer> answers);

        /** 用户关闭弹窗取消 */
        void onCancel();
    }

    private SecuritySetupListener listener;
    /**
     * Indexed in step with answerEdits: row i pairs pickers[i] with answerEdits[i].
     */
    private final SecurityQuestionPicker[] pickers = new SecurityQuestionPicker[3];
    private final EditText[] answerEdits = new EditText[3];
    /**
     * Set just before dismissing on success; the close button checks it.
     */
    private boolean submitted;

    public SecuritySetupDialog(Context context) {
        super(context, false);
    }

    /**
     * Uses the same landscape and portrait sizing as the register dialog, so the two line up when
     * stacked.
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
                mContext.getResources().getIdentifier("zeus_dialog_account_security_setup", "layout", mContext.getPackageName()), null, false);
        setContentView(contentView);

        final List<SecurityQuestion> questions = SecurityQuestionBank.getQuestions();
        // View ids are built from the row number, giving q1..q3, q1_text..q3_text and a1..a3.
        for (int i = 0; i < 3; i++) {
            final View selectView = contentView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_security_q" + (i + 1), "id", mContext.getPackageName()));
            final TextView textView = contentView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_security_q" + (i + 1) + "_text", "id", mContext.getPackageName()));
            SecurityQuestionPicker picker = new SecurityQuestionPicker(mContext, selectView, textView, questions);
            // Row i starts on question i. If the bank has fewer questions, it falls back to
            // question 0. With two questions, row three then repeats row one, and submit rejects
            // that until the user changes it.
            picker.selectIndex(i < questions.size() ? i : 0);
            pickers[i] = picker;

            answerEdits[i] = contentView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_security_a" + (i + 1), "id", mContext.getPackageName()));
            // Answers are capped at 30 characters; no charset rule applies here.
            answerEdits[i].setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
        }

        ImageView closeImage = contentView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_security_close", "id", mContext.getPackageName()));
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // onCancel fires only if the dialog closes without a successful submit.
                if (!submitted && listener != null) {
                    listener.onCancel();
                }
            }
        });

        View ensureImage = contentView.findViewById(mContext.getResources().getIdentifier("zeus_dialog_security_ensure", "id", mContext.getPackageName()));
        ensureImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit(view.getContext());
            }
        });
    }

    /** 收集 3 个问题与答案，校验后回调. */
    private void submit(Context context) {
        List<SecurityAnswer> answers = new ArrayList<>();
        Set<Integer> questionIds = new HashSet<>();
        // Per row, the order is: question chosen, answer non-empty after trimming, question not
        // already used. The first failure toasts and returns, with nothing reported and the dialog
        // left open.
        for (int i = 0; i < 3; i++) {
            SecurityQuestion question = pickers[i].getSelected();
            String answer = answerEdits[i].getText().toString().trim();
            if (question == null) {
                Toast.makeText(context, "请选择密保问题", Toast.LENGTH_LONG).show();
                return;
            }
            if (TextUtils.isEmpty(answer)) {
                Toast.makeText(context, "请填写第" + (i + 1) + "个密保问题的答案", Toast.LENGTH_LONG).show();
                return;
            }
            // 3 个密保问题不能重复
            if (!questionIds.add(question.getId())) {
                Toast.makeText(context, "3个密保问题不能重复，请选择不同的问题", Toast.LENGTH_LONG).show();
                return;
            }
            answers.add(new SecurityAnswer(question.getId(), answer));
        }

        // Marked before dismiss so the listener receives onSubmit and not onCancel.
        submitted = true;
        dismiss();
        if (listener != null) {
            listener.onSubmit(answers);
        }
    }

    public SecuritySetupDialog setListener(SecuritySetupListener listener) {
        this.listener = listener;
        return this;
    }
}
