/*
 * Opens the web payment dialog for one payment and turns its events into calls on the listener
 * held by PaymentManager: start before the dialog opens, failure on an error, and a finish notice
 * on dismissal. With no listener set the dialog still opens, and its events are dropped.
 */
package com.quatetia.sdk.billing.iab;

import com.quatetia.sdk.PaymentParam;
import com.quatetia.sdk.billing.PaymentManager;
import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.ui.dialog.PaymentWebDialog;

public class PaymentDialogLauncher implements PaymentWebDialog.DialogListener {
    public static PaymentDialogLauncher getInstance() {
        return PaymentDialogLauncher.InstanceHolder.instance;
    }

    private PaymentDialogLauncher() {
    }

    public void showPaymentDialog(PaymentParam param) {
        // The listener is looked up again for every event, so a listener replaced on
        // PaymentManager gets the later events.
        if (PaymentManager.getInstance().getListener() != null) {
            PaymentManager.getInstance().getListener().paymentStart(param.getProductId());
        }

        PaymentWebDialog dialog = new PaymentWebDialog(ActivityHolder.getActivity(), param);
        dialog.setListener(this);
        dialog.show();
    }

    @Override
    public void onError(String message) {
        if (PaymentManager.getInstance().getListener() != null) {
            PaymentManager.getInstance().getListener().paymentFailed(message);
        }
    }

    @Override
    public void onDismiss() {
        if (PaymentManager.getInstance().getListener() != null) {
            PaymentManager.getInstance().getListener().otherPaymentFinish();
        }
    }

    private static class InstanceHolder {
        private static final PaymentDialogLauncher instance = new PaymentDialogLauncher();
    }
}
