/*
 * Reports real-name certification: the age on success, an error code on failure.
 */
package com.zeus.realname.api;

public interface OnRealNameCertificationListener {

    void onCertificationSuccess(int age);

    void onCertificationFailed(int code);
}
