/*
 * Forwards one pay-step event to the shared EventTracker, with the SDK order id and the platform
 * name as the category.
 */
package com.zeus.pay.impl.ifc;

import com.zeus.core.impl.event.EventTracker;
import com.zeus.pay.impl.ifc.entity.PayInfo;

/**
 * Channel pay steps, recorded with the order id and the pay platform as category.
 */
public final class ChannelPayAnalytics {

    private ChannelPayAnalytics() {
    }

    public static void payAnalytics(String payPlatform, String event, PayInfo payInfo, String extraJson) {
        // A null payInfo is accepted: the event is still tracked, with a null order id.
        String orderId = payInfo != null ? payInfo.getZeusOrderId() : null;
        EventTracker.getInstance().track(event, orderId, payPlatform, extraJson);
    }
}
