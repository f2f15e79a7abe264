/*
 * Plain bean for one login analytics step: four string fields with no checks. Every field is null
 * until set, so even the empty user id used before login must be set explicitly.
 */
package com.zeus.analytics.impl.ifc.entity;

/**
 * A login step for analytics: the event name, the user (empty before login), a category and a
 * free-form detail.
 */
public class LoginEvent {
    private String userId;
    private String event;
    private String category;
    private String detail;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
