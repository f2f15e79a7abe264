/*
 * Checks orders through ServerApi.queryOrderResult and keeps two in-memory records under the
 * service's lock: the ids already confirmed, and failed checks waiting for a retry along with
 * their payload. A success moves the id from pending to confirmed and adds its amount to
 * UserPortraitManager only the first time. A failure queues the order unless it was confirmed
 * before. onAuthSuccess empties the queue and checks each queued order again.
 */
package com.zeus.core.impl.order;

import android.text.TextUtils;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.net.CheckOrderCallback;
import com.zeus.core.impl.net.ServerApi;
import com.zeus.core.impl.portrait.UserPortraitManager;
import com.zeus.log.api.LogUtils;
import com.zeus.pay.impl.ifc.entity.CheckOrderResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Checks pay orders with the server (signed result, see ServerApi.queryOrderResult) and records a
 * confirmed order's amount once in the local pay total. An order whose check failed is checked
 * again after the next login, since a check made without a valid session fails.
 */
public class OrderService {

    private static final String TAG = "ZeusOrderService";
    private static final OrderService INSTANCE = new OrderService();

    /**
     * Keeps an order's amount from being counted twice when the order is checked again.
     */
    private final Set<String> confirmedOrders = new HashSet<>();
    /**
     * Maps order id to payload; a later failure for the same id replaces the payload.
     */
    private final Map<String, String> uncheckedOrders = new HashMap<>();

    public static OrderService getInstance() {
        return INSTANCE;
    }

    /**
     * The channel orders are paid through: the registered pay service's platform, else the SDK's
     * channel.
     */
    public String getChannelName() {
        String platform = ZeusSDK.getInstance().getPayPlatform();
        // A null or empty platform falls back to the SDK's channel.
        return TextUtils.isEmpty(platform) ? ZeusSDK.getInstance().getChannelName() : platform;
    }

    /**
     * @param payload the value the pay flow passes through (developer payload), not a product id:
     *                the query asks for no product match, the signed reply names the product
     */
    public void checkOrder(final String orderId, final String payload, final CheckOrderCallback callback) {
        // Only the order id goes to the server; the payload is kept only so a retry can reuse it.
        ServerApi.queryOrderResult(orderId, null, new CheckOrderCallback() {
            @Override
            public void onSuccess(CheckOrderResult result) {
                synchronized (OrderService.this) {
                    uncheckedOrders.remove(orderId);
                    // Set.add returns false for an id already present, so a second success still
                    // reaches the callback but records no payment. For example, two successes for
                    // one order add its amount once.
                    if (confirmedOrders.add(orderId)) {
                        UserPortraitManager.recordPayment(result.getPayAmount());
                    }
                }
                // The caller's callback runs outside the lock.
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                synchronized (OrderService.this) {
                    // A failure after an earlier success does not queue the order again.
                    if (!confirmedOrders.contains(orderId)) {
                        uncheckedOrders.put(orderId, payload);
                    }
                }
                if (callback != null) {
                    callback.onFailed(code, msg);
                }
            }
        });
    }

    public void onAuthSuccess() {
        Map<String, String> orders;
        synchronized (this) {
            // Copied and cleared under the lock, then checked outside it. This lets the retries'
            // own callbacks take the lock and queue any new failures in the emptied map.
            orders = new HashMap<>(uncheckedOrders);
            uncheckedOrders.clear();
        }
        for (Map.Entry<String, String> order : orders.entrySet()) {
            LogUtils.d(TAG, "[check again after login] orderId=" + order.getKey());
            // Retries pass no callback, so their outcome only updates the two records.
            checkOrder(order.getKey(), order.getValue(), null);
        }
    }
}
