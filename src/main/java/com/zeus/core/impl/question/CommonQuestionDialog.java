/*
 * Shows the FAQ from a list of QuestionCategory objects in the zeus_dialog_common_question layout.
 * onCreate adds one tab per category to the category container and then selects the first tab.
 * selectCategory restyles the tabs and rebuilds the question list for the chosen category. Each
 * question is followed by its hidden answer, which a tap on the question toggles; a null or empty
 * list shows only the empty message.
 */
package com.zeus.core.impl.question;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zeus.core.impl.faq.QuestionCategory;
import com.zeus.core.impl.faq.QuestionItem;
import com.zeus.core.impl.ui.dialog.BaseDialog;
import com.zeus.core.impl.utils.ResourceStringUtils;

import java.util.List;

/**
 * The common questions (FAQ): one tab per category, the chosen category's questions below; a tap
 * on a question shows or hides its answer.
 */
public class CommonQuestionDialog extends BaseDialog {

    /**
     * Held as passed; tab indexes are positions in this list, so the list must not change while
     * the dialog is shown.
     */
    private final List<QuestionCategory> categories;
    private LinearLayout categoryContainer;
    private LinearLayout questionContainer;

    public CommonQuestionDialog(Activity activity, List<QuestionCategory> categories) {
        super(activity, false);
        this.categories = categories;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = LayoutInflater.from(mContext).inflate(getId("zeus_dialog_common_question", "layout"), null, false);
        setContentView(rootView);
        rootView.findViewById(getId("zeus_dialog_common_question_close", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        categoryContainer = rootView.findViewById(getId("zeus_dialog_common_question_categories", "id"));
        questionContainer = rootView.findViewById(getId("zeus_dialog_common_question_list", "id"));
        // Returns before any tab exists, so selectCategory is never called on an empty list.
        if (categories == null || categories.isEmpty()) {
            TextView empty = new TextView(mContext);
            empty.setText(ResourceStringUtils.get(mContext, "zeus_common_question_empty"));
            questionContainer.addView(empty);
            return;
        }
        for (int i = 0; i < categories.size(); i++) {
            // Copied into a final local so each click listener keeps its own tab's index.
            final int index = i;
            TextView tab = new TextView(mContext);
            tab.setText(categories.get(i).categoryName);
            int padding = dp2px(mContext, 8);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCategory(index);
                }
            });
            categoryContainer.addView(tab);
        }
        // The first category is shown when the dialog opens.
        selectCategory(0);
    }

    private void selectCategory(int index) {
        // Colours are resolved on every selection; a missing colour resource falls back to dark
        // grey.
        int accent = getColor("zeus_color_accent");
        int text = getColor("zeus_color_text");
        // Tab positions match category indexes because tabs are added in list order, and each
        // child is cast to TextView.
        for (int i = 0; i < categoryContainer.getChildCount(); i++) {
            TextView tab = (TextView) categoryContainer.getChildAt(i);
            tab.setTextColor(i == index ? accent : text);
            tab.setTypeface(null, i == index ? Typeface.BOLD : Typeface.NORMAL);
        }
        // The old list is removed first, so switching tabs replaces the questions instead of
        // adding to them; any open answers close.
        questionContainer.removeAllViews();
        for (QuestionItem item : categories.get(index).questions) {
            TextView question = new TextView(mContext);
            question.setText(item.question);
            question.setTextColor(text);
            question.setTypeface(null, Typeface.BOLD);
            question.setPadding(0, dp2px(mContext, 12), 0, dp2px(mContext, 4));
            final TextView answer = new TextView(mContext);
            answer.setText(item.answer);
            answer.setTextColor(text);
            // Answers start hidden, and GONE takes them out of the layout so closed questions sit
            // close together.
            answer.setVisibility(View.GONE);
            question.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each listener captures its own answer view, so toggling one question leaves
                    // the others unchanged.
                    answer.setVisibility(answer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
            questionContainer.addView(question);
            questionContainer.addView(answer);
        }
    }

    /**
     * The named colour, or dark grey when the app has none.
     */
    private int getColor(String name) {
        int id = getId(name, "color");
        // An id of 0 means there is no such colour and selects the fallback, opaque 0xFF333333.
        return id != 0 ? mContext.getResources().getColor(id) : 0xFF333333;
    }
}
