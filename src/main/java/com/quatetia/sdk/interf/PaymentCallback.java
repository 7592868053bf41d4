package com.quatetia.sdk.interf;

import com.quatetia.sdk.PaymentParam;

public interface PaymentCallback {
    void onStart();

    void onOrderCreated(PaymentParam param);

    void onSuccess(PaymentParam param);

    void onFailure(String errorMsg);

    void onError(String errorMsg);
}
