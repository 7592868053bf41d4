/*
 * Stand-in for the Google Play billing helper's Purchase (the Play store cannot be reached from
 * these machines): one purchase the stand-in store has made, with its store order id, purchase
 * token and the developer payload given when the purchase was launched.
 */
package com.quatetia.sdk.billing.iab.util;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final String token;
    private final String developerPayload;

    /** Only the store (IabHelper) makes purchases. */
    Purchase(String sku, String orderId, String token, String developerPayload) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase(sku=" + sku + ", orderId=" + orderId + ", token=" + token
                + ", payload=" + developerPayload + ")";
    }
}
