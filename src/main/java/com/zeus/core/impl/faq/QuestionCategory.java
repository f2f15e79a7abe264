/*
 * Plain holder for one FAQ category, with public fields for its id, display name and question
 * list.
 */
package com.zeus.core.impl.faq;

import java.util.List;

/**
 * A category of the common questions, with its questions and answers.
 */
public class QuestionCategory {
    public String categoryId;
    public String categoryName;
    public List<QuestionItem> questions;
}
