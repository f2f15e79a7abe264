/*
 * Channel real-name result: an age on success; a failure carries no code.
 */
package com.zeus.user.impl.ifc;

public interface OnChannelRealNameCertificationListener {

    void onCertificationSuccess(int age);

    void onCertificationFailed();
}
