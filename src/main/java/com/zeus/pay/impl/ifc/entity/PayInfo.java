/*
 * Pairs the host game's PayParams with the SDK's order id; PayServiceAdapter.pay receives it, and
 * ChannelPayAnalytics reads only zeusOrderId from it.
 */
package com.zeus.pay.impl.ifc.entity;

import com.zeus.pay.api.entity.PayParams;

/**
 * An order on its way to the channel: the game's params and the SDK's order id.
 */
public class PayInfo {
    private String zeusOrderId;
    /**
     * The setter stores the reference, so later changes to that PayParams object show through
     * here.
     */
    private PayParams payParams;

    public String getZeusOrderId() {
        return zeusOrderId;
    }

    public void setZeusOrderId(String zeusOrderId) {
        this.zeusOrderId = zeusOrderId;
    }

    public PayParams getPayParams() {
        return payParams;
    }

    public void setPayParams(PayParams payParams) {
        this.payParams = payParams;
    }
}
