/*
 * Single callback that receives the resolved OAID string.
 */
package com.zeus.core.impl.base;

/**
 * Implemented by services that want the device OAID once OaidManager has resolved it.
 */
public interface OnGetOaidCallback {

    void onGetOaidFinish(String oaid);
}
