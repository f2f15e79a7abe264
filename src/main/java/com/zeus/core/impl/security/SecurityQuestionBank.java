/*
 * Static catalogue of ten fixed security questions with ids 1 through 10, built once when the
 * class initializes. The class is abstract and has only static members, so it is used without an
 * instance.
 */
package com.zeus.core.impl.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class SecurityQuestionBank {

    private static final List<SecurityQuestion> QUESTIONS = buildQuestions();

    private static List<SecurityQuestion> buildQuestions() {
        final List<SecurityQuestion> questions = new ArrayList<SecurityQuestion>();
        questions.add(new SecurityQuestion(1, "您母亲的姓名是？"));
        questions.add(new SecurityQuestion(2, "您父亲的姓名是？"));
        questions.add(new SecurityQuestion(3, "您的出生地（城市）是？"));
        questions.add(new SecurityQuestion(4, "您小学班主任的姓名是？"));
        questions.add(new SecurityQuestion(5, "您就读的第一所小学校名是？"));
        questions.add(new SecurityQuestion(6, "您童年最好朋友的名字是？"));
        questions.add(new SecurityQuestion(7, "您最喜欢的电影名称是？"));
        questions.add(new SecurityQuestion(8, "您饲养的第一只宠物名字是？"));
        questions.add(new SecurityQuestion(9, "您最喜欢的食物是？"));
        questions.add(new SecurityQuestion(10, "您配偶（或恋人）的生日是？"));
        // Wrapped read-only, so callers of getQuestions cannot add or remove questions; attempts
        // throw UnsupportedOperationException.
        return Collections.unmodifiableList(questions);
    }

    public static List<SecurityQuestion> getQuestions() {
        return QUESTIONS;
    }

    /**
     * Linear scan over the ten entries; any id outside 1 to 10 returns null.
     */
    public static SecurityQuestion findById(final int id) {
        for (final SecurityQuestion question : QUESTIONS) {
            if (question.getId() == id) {
                return question;
            }
        }
        return null;
    }

}
