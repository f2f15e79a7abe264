/*
 * Mutable bean the host game fills to describe one purchase; PayInfo later carries it to the
 * channel pay service. No setter checks its input, so a null id or a zero or negative price is
 * stored as given.
 */
package com.zeus.pay.api.entity;

/**
 * What the game asks to buy. The price is in fen (cents).
 */
public class PayParams {
    private String orderId;
    private String productId;
    private String productName;
    private String developerPayload;
    /**
     * Fen held as an int: 600 means 6.00 yuan.
     */
    private int price;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }
}
