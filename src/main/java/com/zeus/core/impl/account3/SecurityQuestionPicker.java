/*
 * Turns an anchor view into a single-choice dropdown over a fixed list of security questions.
 * Tapping the anchor builds a fresh PopupWindow each time: one row per question, with thin
 * dividers, the current choice shaded, and height capped at half the screen. Choosing a row, or
 * calling selectIndex, stores the question and copies its text into the given TextView, which
 * getSelected then returns.
 */
package com.zeus.core.impl.account3;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zeus.core.impl.security.SecurityQuestion;

import java.util.List;

/**
 * 密保问题选择器（PopupWindow）.
 * <p/>
 * 点击触发区弹出问题列表，当前选中项高亮，选项间细分隔线。
 */
public class SecurityQuestionPicker {

    private final Context context;
    private final View anchor;
    private final TextView textView;
    private final List<SecurityQuestion> items;
    private SecurityQuestion selected;
    /**
     * Holds the last popup built; it is kept so a second anchor tap closes it instead of stacking
     * another.
     */
    private PopupWindow popup;

    public SecurityQuestionPicker(Context context, View anchor, TextView textView, List<SecurityQuestion> items) {
        this.context = context;
        this.anchor = anchor;
        this.textView = textView;
        this.items = items;
        anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup();
            }
        });
    }

    /** 弹出问题列表（再次点击/点外面自动收起）. */
    private void showPopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            return;
        }
        // Before layout the anchor width is 0, so the popup falls back to WRAP_CONTENT, and
        // measuring below uses the screen width instead.
        int width = anchor.getWidth() > 0 ? anchor.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT;

        ScrollView scrollView = new ScrollView(context);
        int bgId = context.getResources().getIdentifier("zeus_shape_default_bg_4", "drawable", context.getPackageName());
        if (bgId != 0) {
            scrollView.setBackgroundResource(bgId);
        } else {
            scrollView.setBackgroundColor(0xFFFFFFFF);
        }
        LinearLayout listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(listLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A result of 0 means the color was not found, and the rows keep their default text color.
        int textColor = resolveColor("zeus_color_text");
        int hPadding = dpToPx(10);
        int vPadding = dpToPx(12);

        for (int i = 0; i < items.size(); i++) {
            final SecurityQuestion q = items.get(i);
            TextView item = new TextView(context);
            item.setText(q.getQuestion());
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            if (textColor != 0) {
                item.setTextColor(textColor);
            }
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(hPadding, vPadding, hPadding, vPadding);
            // 当前选中项高亮
            if (selected != null && selected.getId() == q.getId()) {
                item.setBackgroundColor(0x14000000);
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelected(q);
                    if (popup != null) {
                        popup.dismiss();
                    }
                }
            });
            listLayout.addView(item, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // 选项间细分隔线
            if (i < items.size() - 1) {
                View divider = new View(context);
                divider.setBackgroundColor(0x1A000000);
                listLayout.addView(divider, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
        }

        // 限制最大高度，超出可滚动
        scrollView.measure(
                View.MeasureSpec.makeMeasureSpec(width > 0 ? width : context.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // With a 2000 px tall screen the popup is at most 1000 px, and the ScrollView scrolls the
        // rest.
        int maxHeight = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.5);
        int realHeight = Math.min(scrollView.getMeasuredHeight(), maxHeight);

        popup = new PopupWindow(scrollView, width, realHeight, true);
        // Together with outside-touchable and focusable, this lets a tap outside or the back key
        // close the popup.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.setElevation(dpToPx(6));
        popup.showAsDropDown(anchor, 0, dpToPx(2));
    }

    /**
     * Out-of-range indices are ignored and leave the current selection unchanged.
     */
    public void selectIndex(int index) {
        if (index >= 0 && index < items.size()) {
            setSelected(items.get(index));
        }
    }

    public SecurityQuestion getSelected() {
        return selected;
    }

    /**
     * A null question clears the label to empty text.
     */
    private void setSelected(SecurityQuestion question) {
        this.selected = question;
        if (textView != null) {
            textView.setText(question != null ? question.getQuestion() : "");
        }
    }

    /**
     * Returns 0 when the resource is missing or lookup throws; callers treat 0 as "no color".
     */
    private int resolveColor(String name) {
        int id = context.getResources().getIdentifier(name, "color", context.getPackageName());
        if (id != 0) {
            try {
                return context.getResources().getColor(id);
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * The result is truncated to an int, so 2.6 px becomes 2.
     */
    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public interface OnSelectListener {
    }

}
