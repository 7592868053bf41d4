/*
 * Callbacks for a purchase flow, from setup failure through order creation to success.
 */
package com.quatetia.sdk.interf;

import com.quatetia.sdk.PaymentParam;

public interface PaymentCallback {
    void onSetupFailed();

    void onPaymentStart(String productId);

    void onPaymentFailed(String errorMsg);

    void onSuccess(PaymentParam param);

    void onOrderCreated(PaymentParam param);
}
