/*
 * Abstract contract a channel pay service fills in: name its platform, run a payment that reports
 * through OnChannelPayListener, and answer which methods it supports.
 */
package com.zeus.pay.impl.ifc;

import com.zeus.core.impl.base.IService;
import com.zeus.pay.impl.ifc.entity.PayInfo;

/**
 * Base of the channel pay services, registered as "pay_service" in the service config.
 */
public abstract class PayServiceAdapter implements IService {

    public abstract String getPayPlatform();

    public abstract void pay(PayInfo payInfo, OnChannelPayListener listener);

    public abstract boolean isSupportMethod(String method);
}
