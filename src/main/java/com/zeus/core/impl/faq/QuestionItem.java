/*
 * Plain holder for one FAQ question and its answer text.
 */
package com.zeus.core.impl.faq;

/**
 * One common question and its answer.
 */
public class QuestionItem {
    public String question;
    public String answer;
}
