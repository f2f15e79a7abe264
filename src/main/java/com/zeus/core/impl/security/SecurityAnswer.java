/*
 * Immutable pair of a question id and an answer string, both fixed at construction; toString
 * prints both fields under the label SecurityQA.
 */
package com.zeus.core.impl.security;

public class SecurityAnswer {

    private final int questionId;
    private final String answer;

    public SecurityAnswer(final int questionId, final String answer) {
        this.questionId = questionId;
        this.answer = answer;
    }

    public String getAnswer() {
        return answer;
    }

    public int getQuestionId() {
        return questionId;
    }

    @Override
    public String toString() {
        return "SecurityQA{" +
                "questionId=" + questionId +
                ", answer='" + answer + '\'' +
                '}';
    }

}
