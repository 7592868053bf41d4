/*
 * Callbacks for the stages of a purchase, from a helper setup failure to a success by product id.
 */
package com.quatetia.sdk.interf;

public interface PaymentListener {
    void setupHelperFailed();

    void paymentStart(String productId);

    void paymentFailed(String message);

    void paymentSuccess(String productId);

    void otherPaymentFinish();
}
