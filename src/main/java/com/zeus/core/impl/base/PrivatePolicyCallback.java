/*
 * Single hook a service implements to begin its work after consent.
 */
package com.zeus.core.impl.base;

/**
 * Implemented by services that start their work only after the privacy policy is agreed.
 */
public interface PrivatePolicyCallback {

    void onPrivacyPolicyAgree();
}
