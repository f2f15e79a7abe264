/*
 * Plain holder for the backend's answer on one order; it only stores values and makes no check of
 * its own on sign or on the amounts.
 */
package com.zeus.pay.impl.ifc.entity;

/**
 * The backend's signed answer on an order: time in ms, amount in fen.
 */
public class CheckOrderResult {
    private String orderId;
    /**
     * Milliseconds need a long: an int tops out at 2,147,483,647 ms, about 24.8 days after the
     * epoch.
     */
    private long orderTime;
    /**
     * 1200 here means 12.00 yuan, the same unit as PayParams.price.
     */
    private int payAmount;
    private String productId;
    private long timestamp;
    private String sign;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public long getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(long orderTime) {
        this.orderTime = orderTime;
    }

    public int getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(int payAmount) {
        this.payAmount = payAmount;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
