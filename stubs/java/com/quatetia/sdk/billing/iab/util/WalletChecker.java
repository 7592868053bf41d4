/*
 * Stand-in for the SDK's WalletChecker (the Play store cannot be reached from these machines).
 * There is no wallet mode here: the only wallet is the store itself (IabHelper.BILLING_PACKAGE),
 * so isWalletPay() is false and the wallet never changes.
 */
package com.quatetia.sdk.billing.iab.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class WalletChecker {

    public interface WalletCheckCallback {
        /** Called when the wallet package changed since setup; never happens with a single wallet. */
        void onWalletChanged();
    }

    private static WalletChecker instance;

    private final Context context;

    private WalletChecker(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized WalletChecker getInstance(Context context) {
        if (instance == null) {
            instance = new WalletChecker(context);
        }
        return instance;
    }

    /** No wallet mode here: payments always go through the store. */
    public boolean isWalletPay() {
        return false;
    }

    /** Whether the store's package is installed on this device. */
    public boolean isWalletInstalled() {
        try {
            context.getPackageManager().getPackageInfo(getWalletPackage(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns whether the wallet can be used, i.e. the store is installed. The wallet package is
     * fixed, so the callback is never called.
     */
    public boolean checkWallet(WalletCheckCallback callback) {
        return isWalletInstalled();
    }

    public String getWalletPackage() {
        return IabHelper.BILLING_PACKAGE;
    }
}
