/*
 * Sends purchases either to Google billing or to another payment dialog, chosen by a remote config
 * flag and by the pay type set from the server. pay copies the account, server and role from
 * AnalyticsManager into the PaymentParam. It then picks the path on the UI thread, reading the
 * param back from pendingParam. initPayment installs the GooglePaymentManager callback that
 * forwards events to the listener and verifies created orders. A verified order is then removed
 * from PrefStore. Store success is also reported as revenue through AnalyticsManager.
 */
package com.quatetia.sdk.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.quatetia.sdk.PaymentParam;
import com.quatetia.sdk.billing.iab.GooglePaymentManager;
import com.quatetia.sdk.billing.iab.PaymentDialogLauncher;
import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.interf.PaymentCallback;
import com.quatetia.sdk.interf.PaymentListener;
import com.quatetia.sdk.network.HttpCallback;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.utils.DialogUtils;
import com.quatetia.sdk.utils.PrefStore;
import com.quatetia.sdk.utils.ResourceUtil;
import com.quatetia.sdk.utils.SdkLog;

import org.json.JSONObject;

/**
 * Routes purchases to Google billing or to another payment dialog, and sends consumed store
 * purchases to the server to verify.
 */
public class PaymentManager implements HttpCallback {

    public static PaymentManager getInstance() {
        return InstanceHolder.instance;
    }

    private PaymentListener listener;
    /**
     * Defaults to 1, the store path; it is overwritten by the tracking-open-server response.
     */
    private int payType = 1;
    /**
     * The UI-thread runnable and the dialog buttons read this field when they run, so each uses
     * the param from the most recent pay call.
     */
    private PaymentParam pendingParam;
    private boolean isSetupOk = false;

    private PaymentManager() {
    }

    public PaymentListener getListener() {
        return listener;
    }

    public void setListener(PaymentListener listener) {
        this.listener = listener;
    }

    /**
     * Notifies the listener with the product id first, then tracks revenue. An amount of "4.99"
     * becomes 4.99; a non-numeric amount skips only the revenue tracking.
     */
    public void onPurchaseSuccess(PaymentParam param) {
        if (listener != null) {
            listener.paymentSuccess(param.getProductId());
        }
        try {
            double amount = Double.parseDouble(param.getAmount());
            AnalyticsManager.getInstance().trackRevenue(amount, param.getCurrencyCode());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from applyIpcConfig. It forwards GooglePaymentManager callbacks to the listener,
     * which may be null, and sends each consumed purchase to the server to verify.
     */
    public void initPayment() {

        SdkLog.logInfo("init payment");

        GooglePaymentManager.getInstance().setPaymentCallback(new PaymentCallback() {
            @Override
            public void onSetupFailed() {
                if (listener != null) {
                    listener.setupHelperFailed();
                }
            }

            @Override
            public void onPaymentStart(String reason) {
                if (listener != null) {
                    listener.paymentStart(reason);
                }
            }

            @Override
            public void onPaymentFailed(String msg) {
                if (listener != null) {
                    listener.paymentFailed(msg);
                }
            }

            @Override
            public void onSuccess(PaymentParam param) {
                onPurchaseSuccess(param);
            }

            @Override
            public void onOrderCreated(PaymentParam param) {
                requestOrder(param);
            }
        });

        ensureReady();
    }

    /**
     * The order id is kept as the request extra so that requestDidSuccess knows which saved order
     * to remove.
     */
    private void requestOrder(PaymentParam param) {
        HttpRequest request = RequestFactory.createVerifyPurchaseRequest(param);
        request.setExtra(param.getOrderId());
        request.setHttpCallback(PaymentManager.this);
        request.start();
    }

    @Override
    public void requestDidStart(HttpRequest request) {
    }

    /**
     * Codes 200 and 40006 both remove the saved Google order. Any other code, or a failed request,
     * leaves it saved.
     */
    @Override
    public void requestDidSuccess(HttpRequest request, JSONObject json) {
        int code = json.optInt("resultCode");
        switch (code) {
            case 40006:
            case 200: {
                PrefStore.removeOrder("google", request.getExtra());
                break;
            }
        }
    }

    @Override
    public void requestDidFailed(HttpRequest request, Exception e) {
    }

    public void setPayType(int type) {
        payType = type;
    }

    /**
     * isSetupOk only records that this method has run. The actual Google setup state is checked
     * again in payViaGoogleBilling before paying.
     */
    public void ensureReady() {
        if (!GooglePaymentManager.getInstance().isSetupOk()) {
            GooglePaymentManager.getInstance().setupIab();
        }
        isSetupOk = true;
    }

    private void payViaStore(PaymentParam param) {
        if (!isSetupOk) {
            SdkLog.logInfo("PayManager init fail.");
            if (listener != null) {
                listener.setupHelperFailed();
            }
        }
        payViaGoogleBilling(param);
    }

    public void pay(PaymentParam param) {
        pendingParam = param;

        AnalyticsManager analytic = AnalyticsManager.getInstance();
        param.setAccountId(analytic.getAccountId());
        param.setServerId(analytic.getServerId());
        param.setServerName(analytic.getServerName());
        param.setRoleId(analytic.getRoleId());
        param.setRoleName(analytic.getRoleName());
        SdkLog.logInfo("payment SERVER : " + analytic.getServerId() + ", ROLE ID: " + analytic.getRoleId());
        // The runnable runs on the UI thread because it may build and show an AlertDialog.
        ActivityHolder.getActivity()
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The store is used when isOpenTPayment is not "1" or payType is 1. For
                        // example, "1" with type 2 shows the choice dialog, "1" with type 3 opens
                        // the other dialog, and "0" with type 2 goes to the store.
                        if (!"1".equals(PrefStore.getConfigValue("isOpenTPayment")) || payType == 1) {
                            payViaStore(pendingParam);
                        } else if (payType == 2) {

                            final Activity context = ActivityHolder.getActivity();
                            AlertDialog.Builder builder = DialogUtils.createAlertBuilder(context, "Lumora", context.getString(ResourceUtil.getStringId("quatetia_select_msg")));
                            builder.setNegativeButton(context.getString(ResourceUtil.getStringId("quatetia_store")), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    payViaStore(pendingParam);
                                }
                            });
                            builder.setPositiveButton(context.getString(ResourceUtil.getStringId("quatetia_other")), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    payViaOther(pendingParam);
                                }
                            });
                            // Only a cancel, such as the back key, reports "user cancel"; each
                            // button starts its own payment path.
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (listener != null) {
                                        listener.paymentFailed("user cancel");
                                    }
                                }
                            });
                            builder.show();
                        } else {
                            payViaOther(pendingParam);
                        }
                    }
                });
    }

    private void payViaGoogleBilling(PaymentParam param) {
        // Payment proceeds if either the manager or its helper reports that setup is done.
        // Otherwise a listener, if set, is told setup failed, and nothing else happens.
        if (GooglePaymentManager.getInstance().isSetupOk() || GooglePaymentManager.getInstance().getIabHelper().isSetupDone()) {
            GooglePaymentManager.getInstance().pay(param);
        } else {
            if (listener != null) {
                SdkLog.logInfo("GooglePlayIAB setupHelperFailed");
                listener.setupHelperFailed();
            }
        }
    }

    private void payViaOther(PaymentParam param) {
        PaymentDialogLauncher.getInstance().showPaymentDialog(param);
    }

    /**
     * Passes the activity result through unchanged to the Google payment manager.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        GooglePaymentManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    private static class InstanceHolder {
        private static final PaymentManager instance = new PaymentManager();
    }
}
