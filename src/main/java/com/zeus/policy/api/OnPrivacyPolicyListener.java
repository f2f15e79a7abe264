/*
 * Reports the user's choice on the privacy policy: accepted or refused.
 */
package com.zeus.policy.api;

public interface OnPrivacyPolicyListener {

    void onAccept();

    void onRefuse();
}
