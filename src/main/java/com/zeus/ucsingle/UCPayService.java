/*
 * Pay service for the UC channel: the platform name and payment both go to the UCSDK singleton,
 * and isSupportMethod answers true for any method name.
 */
package com.zeus.ucsingle;

import com.zeus.pay.impl.ifc.OnChannelPayListener;
import com.zeus.pay.impl.ifc.PayServiceAdapter;
import com.zeus.pay.impl.ifc.entity.PayInfo;

public class UCPayService extends PayServiceAdapter {

    @Override
    public String getPayPlatform() {
        return UCSDK.getInstance().getPayPlatform();
    }

    @Override
    public void pay(PayInfo payInfo, OnChannelPayListener listener) {
        UCSDK.getInstance().pay(payInfo, listener);
    }

    @Override
    public boolean isSupportMethod(String method) {
        return true;
    }
}
