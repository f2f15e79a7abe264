package com.zeus.core.impl.privacy;

/**
 * Holds the texts, links and cancel-button flag for the privacy dialog. toString prints every
 * field, and unset fields appear as null.
 */
public class PrivacyPolicyInfo {
    private String title;
    private String content;
    private String userProtocolUrl;
    private String privacyPolicyUrl;
    private String companyName;
    private boolean showCancel;

    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
    }

    @Override
    public String toString() {
        return "PrivacyPolicyInfo{" +
                "title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", userProtocolUrl='" + userProtocolUrl + '\'' +
                ", privacyPolicyUrl='" + privacyPolicyUrl + '\'' +
                ", companyName='" + companyName + '\'' +
                ", showCancel=" + showCancel +
                '}';
    }
}
