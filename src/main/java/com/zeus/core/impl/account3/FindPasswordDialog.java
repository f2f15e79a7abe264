/*
 * Walks a user through password recovery on three pages of a ViewFlipper: an account page, a page
 * of security-question answer fields built at run time, and a new-password page. Each page's
 * button runs one step: loadSecurityQuestions fetches the questions and builds the answer fields,
 * verifyAnswers sends the answers matched by index to question ids, and resetPassword sends the
 * new password. The steps share the account field, which is set only after a successful question
 * query, and the questions and answerInputs lists, which must stay the same length and order. Each
 * step checks its input and the network before its AccountManager call, and only a success
 * callback moves to the next page or closes the dialog.
 */
package com.zeus.core.impl.account3;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zeus.core.impl.account2.AccountManager;
import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.security.SecurityAnswer;
import com.zeus.core.impl.security.SecurityQuestion;
import com.zeus.core.impl.ui.dialog.BaseDialog;
import com.zeus.core.impl.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 找回密码弹窗 — 3步流程：输入账号 → 安全问题校验 → 设置新密码
 *
 * <p>cancelable=false（禁止外部点击/返回键关闭），由 X 按钮控制关闭。
 */
public class FindPasswordDialog extends BaseDialog {

    // ============================================================
    // 内部流程常量（用 ViewFlipper.setDisplayedChild 切页）
    // ============================================================

    private static final int PAGE_QA = 1;        // 页 2：安全问题回答
    /**
     * Both indexes are child positions in the flipper, so they follow the child order in the
     * layout; the account page is the one shown before any setDisplayedChild call.
     */
    private static final int PAGE_NEW_PWD = 2;   // 页 3：设置新密码

    // ============================================================
    // 状态字段
    // ============================================================

    private ViewFlipper flipper;                  // 3 页切换容器
    private EditText accountInput;                // 页 1 账号输入
    private LinearLayout qaContainer;             // 页 2 问答容器（动态 add 子 View）
    private EditText newPasswordInput;            // 页 3 新密码
    private EditText confirmPasswordInput;        // 页 3 确认新密码

    /**
     * 已查询到的安全问题列表。
     * 页 1 查询成功后写入，页 2 → 页 3 校验答案时按 index 顺序读取。
     */
    private final List<SecurityQuestion> questions = new ArrayList<SecurityQuestion>();

    /** 页 2 动态 add 的答案输入框，与 questions 一一对应（同 index）。 */
    private final List<EditText> answerInputs = new ArrayList<EditText>();

    /**
     * 用户在页 1 输入的账号。
     * 跨页暂存，页 2 校验答案、页 3 重置密码都需要它。
     */
    private String account;

    // ============================================================
    // 生命周期
    // ============================================================

    /**
     * 构造：cancelable=false（禁止外部点击 / 返回键关闭；关闭由 X 按钮控制）。
     */
    public FindPasswordDialog(Context context) {
        super(context, false);
    }

    /**
     * BaseDialog 钩子：setContentView 之后被调用，按横竖屏调整窗口尺寸。
     */
    @Override
    public void onContentChanged() {
        // Worked example in landscape on a 2400x1080 screen: height = 1080 * 0.85 = 918, 918 * 1.5
        // = 1377 against a cap of 2400 * 0.8 = 1920, so width is 1377. On a 1440x1080 screen the
        // cap 1152 wins instead. In portrait only the width is set, and the height stays as the
        // layout gives it.
        super.onContentChanged();
        Window window = getWindow();
        // Without a window there is nothing to size, so the step is skipped rather than failing.
        if (null != window) {
            WindowManager.LayoutParams lp = window.getAttributes();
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
            // Writing the params back is what applies the new size to the window; editing lp alone
            // does not.
            window.setAttributes(lp);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout and every view below are found by resource name at run time, so a renamed
        // resource yields id 0 and fails here or returns a null view later; the root must be a
        // LinearLayout for the cast.
        LinearLayout rootView = (LinearLayout) LayoutInflater.from(mContext)
                .inflate(mContext.getResources().getIdentifier(
                        "zeus_dialog_account_find_pwd", "layout", mContext.getPackageName()),
                        null, false);
        setContentView(rootView);

        // 缓存常用 View 引用（避免反复 findViewById）
        flipper              = (ViewFlipper) findViewByName(rootView, "zeus_dialog_find_pwd_flipper");
        accountInput         = (EditText) findViewByName(rootView, "zeus_dialog_find_pwd_account");
        qaContainer          = (LinearLayout) findViewByName(rootView, "zeus_dialog_find_pwd_qa_container");
        newPasswordInput     = (EditText) findViewByName(rootView, "zeus_dialog_find_pwd_new_pwd");
        confirmPasswordInput = (EditText) findViewByName(rootView, "zeus_dialog_find_pwd_new_pwd2");

        // 给密码框加 InputFilter — ASCII 字母/数字/下划线，长度上限 20
        applyInputFilter(newPasswordInput);
        // Both password fields get the same filter, so anything typed into either holds only
        // letters, digits and underscore, up to 20 characters.
        applyInputFilter(confirmPasswordInput);

        // 关闭按钮 → 关闭弹窗
        findViewByName(rootView, "zeus_dialog_find_pwd_close").setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 任意页点 X 都直接关闭整个 Dialog，而不是返回上一页
                        dismiss();
                    }
                });

        // 页 1 下一步 → 查询密保
        findViewByName(rootView, "zeus_dialog_find_pwd_step1_next").setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped view's context is passed down so that each Toast in the step
                        // uses it.
                        loadSecurityQuestions(v.getContext());
                    }
                });

        // 页 2 下一步 → 校验答案
        findViewByName(rootView, "zeus_dialog_find_pwd_step2_next").setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        verifyAnswers(v.getContext());
                    }
                });

        // 页 3 确认 → 重置密码
        findViewByName(rootView, "zeus_dialog_find_pwd_step3_confirm").setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetPassword(v.getContext());
                    }
                });
    }

    // ============================================================
    // 业务流程
    // ============================================================

    /**
     * 页 2 → 页 3：用户已填写全部答案，校验后跳页 3。
     */
    private void verifyAnswers(final Context context) {
        // 收集答案（按 questions index 顺序）
        List<SecurityAnswer> answers = new ArrayList<SecurityAnswer>();
        // The loop runs over questions and reads answerInputs at the same index, which holds
        // because buildQuestionViews fills both lists together; the first blank answer after
        // trimming stops the whole submission before any request is sent.
        for (int i = 0; i < questions.size(); i++) {
            EditText et = answerInputs.get(i);
            String answer = et.getText().toString().trim();
            if (TextUtils.isEmpty(answer)) {
                Toast.makeText(context, "请填写所有密保问题的答案", Toast.LENGTH_LONG).show();
                return;
            }
            answers.add(new SecurityAnswer(questions.get(i).getId(), answer));
        }

        // Answers are checked before the network, so a user with empty fields and no connection is
        // first told about the fields.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, "找回密码需要连接网络，请检查网络连接", Toast.LENGTH_LONG).show();
            return;
        }

        // account here is the one locked in by the last successful question query, not whatever is
        // now typed on page 1.
        AccountManager.answerSecurityQuestions(account, answers, new Callback<String>() {
            @Override
            public void onSuccess(String result) {
                // The result string is not read; any success moves to page 3, and a failure leaves
                // page 2 with the typed answers kept for another try.
                flipper.setDisplayedChild(PAGE_NEW_PWD);
            }

            @Override
            public void onFailed(int code, String msg) {
                // 不展示后端 msg，统一展示通用提示
                Toast.makeText(context, "密保验证未通过，请确认您的答案后重新输入", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 页 3 确认：新密码 + 二次输入校验 → 调 AccountManager.updatePassword。
     * 成功 → Toast "密码重置成功，请前往登录" + dismiss 整个 Dialog；
     * 失败 → Toast 后端返回的具体 msg，停留页 3 允许重试。
     */
    private void resetPassword(final Context context) {
        // The passwords are not trimmed; the filter keeps spaces out of typed input.
        String pwd1 = newPasswordInput.getText().toString();
        String pwd2 = confirmPasswordInput.getText().toString();

        if (TextUtils.isEmpty(pwd1)) {
            Toast.makeText(context, "请输入新密码", Toast.LENGTH_LONG).show();
            return;
        }
        int len = pwd1.length();
        // Example: "abc12" has length 5 and is rejected; typed input is already capped at 20 by
        // the filter, so the lower bound is what usually fires.
        if (len < 6 || len > 20) {
            Toast.makeText(context, "密码长度6~20个字符", Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(pwd2)) {
            Toast.makeText(context, "请再次输入密码", Toast.LENGTH_LONG).show();
            return;
        }
        // Equality is only compared once both fields are non-empty, so an empty confirmation gets
        // its own message.
        if (!pwd1.equals(pwd2)) {
            Toast.makeText(context, "两次输入的密码不一致", Toast.LENGTH_LONG).show();
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, "找回密码需要连接网络，请检查网络连接", Toast.LENGTH_LONG).show();
            return;
        }

        AccountManager.updatePassword(account, pwd1, new Callback<String>() {
            @Override
            public void onSuccess(String result) {
                Toast.makeText(context, "密码重置成功，请前往登录", Toast.LENGTH_LONG).show();
                // Only this dialog is closed; a login dialog that opened it stays on screen
                // beneath.
                dismiss();
            }

            @Override
            public void onFailed(int code, String msg) {
                Toast.makeText(context,
                        TextUtils.isEmpty(msg) ? "密码重置失败，请重试" : msg,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 页 1 → 页 2：用账号查询密保问题列表。
     * - 查询失败 → 展示后端 msg，msg 为空时展示"该账号尚未注册"，停留页 1
     * - 列表为空（账号未设置密保）→ 展示"该账号未设置密保，无法通过密保找回密码"
     * - 成功 → 渲染问题列表到 qaContainer + 跳页 2
     */
    private void loadSecurityQuestions(final Context context) {
        // The account is trimmed, so "  abc " is queried as "abc".
        String input = accountInput.getText().toString().trim();
        if (TextUtils.isEmpty(input)) {
            Toast.makeText(context, "请输入账号", Toast.LENGTH_LONG).show();
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, "找回密码需要连接网络，请检查网络连接", Toast.LENGTH_LONG).show();
            return;
        }

        // account 只在查询成功后写入，供后续 verify / reset 使用
        final String accountToQuery = input;

        // The callback uses the final local, not the field, so later edits to page 1 don't change
        // which account is locked in. Example: after account "a" succeeds, going back and querying
        // "b" with no questions keeps "a" as account.
        AccountManager.querySecurityQuestions(accountToQuery, new Callback<List<SecurityQuestion>>() {
            @Override
            public void onSuccess(List<SecurityQuestion> list) {
                // A null list is treated the same as an empty one, and the dialog stays on page 1.
                if (null == list || list.isEmpty()) {
                    Toast.makeText(context,
                            "该账号未设置密保，无法通过密保找回密码",
                            Toast.LENGTH_LONG).show();
                    // account 保持不变
                    return;
                }
                // 查询成功 → 锁定账号供后续 verify/reset 使用
                account = accountToQuery;
                // Clearing first replaces any earlier result, so a repeated query doesn't append a
                // second set of questions.
                questions.clear();
                questions.addAll(list);
                // buildQuestionViews reads questions, so it must run after the list is refilled
                // and before the page switch shows the new fields.
                buildQuestionViews(context);
                // 切到页 2
                flipper.setDisplayedChild(PAGE_QA);
            }

            @Override
            public void onFailed(int code, String msg) {
                // The backend message is shown when present; the "not registered" text appears
                // only when it is empty.
                Toast.makeText(context,
                        TextUtils.isEmpty(msg) ? "该账号尚未注册" : msg,
                        Toast.LENGTH_LONG).show();
                // 不推进到页 2
            }
        });
    }

    // ============================================================
    // 工具
    // ============================================================

    /**
     * 页 2 渲染问题+答案输入框对。
     *
     * 每轮向 qaContainer 依次 add 两个 View，按 add 顺序纵向排布：
     *   1. TextView 问题文本（不限行数）
     *   2. EditText 答案输入框
     */
    private void buildQuestionViews(Context context) {
        // Old rows and their inputs are dropped together so answerInputs stays index-aligned with
        // the new questions.
        qaContainer.removeAllViews();
        answerInputs.clear();

        // A lookup result of 0 means the resource was not found, and the views below then keep
        // their default color or background.
        int colorText = getColorByName("zeus_color_text");
        int drawable4 = mContext.getResources().getIdentifier(
                "zeus_shape_default_bg_4", "drawable", mContext.getPackageName());
        // This 12dp gap goes only above the second and later questions, so the first question sits
        // flush at the top.
        int paddingV = dpToPx(12);

        for (int i = 0; i < questions.size(); i++) {
            SecurityQuestion q = questions.get(i);

            // 问题 TextView — 不限 maxLines/singleLine，长文本自然换行
            TextView tvQuestion = new TextView(context);
            tvQuestion.setText(q.getQuestion());
            tvQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            if (0 != colorText) {
                tvQuestion.setTextColor(colorText);
            }
            LinearLayout.LayoutParams spec1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                spec1.topMargin = paddingV;
            }
            qaContainer.addView(tvQuestion, spec1);

            // 答案 EditText — 单行，高 44dp，左右 padding 6dp，最长 30 字符
            EditText etAnswer = new EditText(context);
            etAnswer.setHint("请输入答案");
            etAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            etAnswer.setMaxLines(1);
            etAnswer.setSingleLine(true);
            etAnswer.setGravity(android.view.Gravity.CENTER_VERTICAL);
            etAnswer.setPadding(dpToPx(6), 0, dpToPx(6), 0);
            // The 30-character cap is the only limit on answers; any characters are allowed.
            etAnswer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
            if (0 != colorText) {
                etAnswer.setTextColor(colorText);
            }
            if (0 != drawable4) {
                etAnswer.setBackgroundResource(drawable4);
            }
            LinearLayout.LayoutParams spec2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(44));
            spec2.topMargin = dpToPx(4);
            qaContainer.addView(etAnswer, spec2);

            // Added in the loop order, so answerInputs.get(i) always holds the answer to
            // questions.get(i).
            answerInputs.add(etAnswer);
        }
    }

    /**
     * 给 EditText 加输入校验：只允许 ASCII 字母/数字/下划线，上限 20 字符。
     */
    private void applyInputFilter(EditText editText) {
        // Returning an empty string drops the whole inserted chunk and null keeps it, so pasting
        // "ab cd" inserts nothing rather than "abcd".
        editText.setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end,
                                               Spanned dest, int dstart, int dend) {
                        String input = source.toString();
                        // On a deletion the source is empty, and returning an empty string leaves
                        // the deletion in effect.
                        if (TextUtils.isEmpty(input)) {
                            return "";
                        }
                        // 字符集过滤：只允许 ASCII 字母/数字/下划线
                        Pattern pattern = Pattern.compile("[A-Za-z0-9_]+");
                        Matcher matcher = pattern.matcher(input);
                        if (!matcher.matches()) {
                            return "";
                        }
                        // 长度上限 20 字符
                        // The characters the input replaces do not count. For example, with 15
                        // characters already present, inserting up to 5 is accepted and inserting
                        // 6 is rejected.
                        int destDigitsLength = dest.length() - (dend - dstart);
                        if (input.length() > 20 - destDigitsLength) {
                            return "";
                        }
                        return null;
                    }
                }
        });
    }

    /** 用资源名查 View */
    private View findViewByName(View root, String name) {
        int id = mContext.getResources().getIdentifier(name, "id", mContext.getPackageName());
        return root.findViewById(id);
    }

    /**
     * 用资源名取颜色，找不到或出错时返回 0。
     */
    private int getColorByName(String name) {
        int id = mContext.getResources().getIdentifier(name, "color", mContext.getPackageName());
        if (0 != id) {
            try {
                return mContext.getResources().getColor(id);
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /** dp → px 转换（用 TypedValue 实现，跟随设备 density） */
    private int dpToPx(float dp) {
        // The float result is cut to an int, e.g. 44dp at density 2.625 is 115.5, giving 115
        // pixels; at density 3.0, 12dp gives 36.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp,
                mContext.getResources().getDisplayMetrics());
    }
}
