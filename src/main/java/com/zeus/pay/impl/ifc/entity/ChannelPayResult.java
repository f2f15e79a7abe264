/*
 * Plain bean a channel fills after payment. It holds both orderId and zeusOrderId; the second has
 * the same name PayInfo uses for the SDK's own order id. The product fields and developerPayload
 * mirror the same-named fields in PayParams.
 */
package com.zeus.pay.impl.ifc.entity;

/**
 * What a channel reports for a paid order.
 */
public class ChannelPayResult {
    private String orderId;
    /**
     * Same name as PayInfo.zeusOrderId, the id that ChannelPayAnalytics records.
     */
    private String zeusOrderId;
    private String productId;
    private String productName;
    private String developerPayload;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getZeusOrderId() {
        return zeusOrderId;
    }

    public void setZeusOrderId(String zeusOrderId) {
        this.zeusOrderId = zeusOrderId;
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
}
