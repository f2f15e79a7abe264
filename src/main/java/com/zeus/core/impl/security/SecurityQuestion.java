/*
 * Immutable security question with a numeric id and its text.
 */
package com.zeus.core.impl.security;

public class SecurityQuestion {

    private final int id;
    private final String question;

    public SecurityQuestion(final int id, final String question) {
        this.id = id;
        this.question = question;
    }

    public String getQuestion() {
        return question;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        // Returns only the text, so anything that renders items through toString shows the bare
        // question.
        return question;
    }

}
