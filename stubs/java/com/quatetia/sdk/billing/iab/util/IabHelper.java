/*
 * Stand-in for the Google Play billing helper (IabHelper), i.e. the Play store, which these
 * machines cannot reach. It acts as a store that is never paid:
 * - By default setup reports billing unavailable, so the SDK's "setup failed" path runs.
 * - The static switch setBillingAvailable(boolean) and the static store hooks addOwnedPurchase(..)
 *   and resetStore() are for tests only; nothing in the main code or the start program calls them.
 * - When billing is available, launchPurchaseFlow starts the store's purchase screen for a result
 *   (action ACTION_PURCHASE, extras EXTRA_SKU and EXTRA_PAYLOAD, package of the store); the
 *   result fed back through handleActivityResult decides the purchase (RESULT_OK buys,
 *   RESULT_CANCELED cancels). Purchases stay owned in the static store until consumed.
 */
package com.quatetia.sdk.billing.iab.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class IabHelper {
    private static final String TAG = "IabHelper";

    /** Package of the store (Google Play). */
    public static final String BILLING_PACKAGE = "com.android.vending";
    /** Action of the store's purchase screen started by launchPurchaseFlow. */
    public static final String ACTION_PURCHASE = "com.android.vending.stub.PURCHASE";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_PAYLOAD = "payload";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // The store, shared by all helpers.
    private static final Object STORE_LOCK = new Object();
    private static final List<Purchase> sOwnedPurchases = new ArrayList<>();
    private static final Random sRandom = new Random();
    private static boolean sBillingAvailable = false;

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);

        void onDisconnected();
    }

    public interface QueryListener {
        void onQueryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(IabResult result, Purchase info);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface ConsumeMultiListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    private boolean setupDone;
    private boolean disposed;

    // The purchase flow in progress, remembered until its activity result comes back.
    private int purchaseRequestCode = -1;
    private String purchaseSku;
    private String purchasePayload;
    private PurchaseListener purchaseListener;

    /** The stand-in store needs no service connection, so the context is not kept. */
    public IabHelper(Context context) {
    }

    /** Test only: whether the store answers setup with billing available (default false). */
    public static void setBillingAvailable(boolean available) {
        synchronized (STORE_LOCK) {
            sBillingAvailable = available;
        }
    }

    /** Test only: empties the store and makes billing unavailable again (the defaults). */
    public static void resetStore() {
        synchronized (STORE_LOCK) {
            sOwnedPurchases.clear();
            sBillingAvailable = false;
        }
    }

    /** Test only: puts an owned, unconsumed purchase in the store and returns it. */
    public static Purchase addOwnedPurchase(String sku, String developerPayload) {
        Purchase purchase = newPurchase(sku, developerPayload);
        synchronized (STORE_LOCK) {
            sOwnedPurchases.add(purchase);
        }
        return purchase;
    }

    private static Purchase newPurchase(String sku, String developerPayload) {
        String orderId;
        synchronized (sRandom) {
            orderId = String.format("GPA.%04d-%04d-%04d-%05d", sRandom.nextInt(10000),
                    sRandom.nextInt(10000), sRandom.nextInt(10000), sRandom.nextInt(100000));
        }
        return new Purchase(sku, orderId, UUID.randomUUID().toString(), developerPayload);
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public String getBillingPackage() {
        return BILLING_PACKAGE;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /** Stops this helper: results not yet delivered are dropped. */
    public void dispose() {
        logDebug("Disposing.");
        disposed = true;
        setupDone = false;
        clearPurchaseFlow();
    }

    public void startSetup(final SetupFinishedListener listener) {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
        logDebug("Starting in-app billing setup.");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                boolean available;
                synchronized (STORE_LOCK) {
                    available = sBillingAvailable;
                }
                IabResult result;
                if (available) {
                    setupDone = true;
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
                } else {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable: the store (" + BILLING_PACKAGE + ") cannot be reached.");
                }
                logDebug("Setup finished: " + result);
                if (listener != null) {
                    listener.onSetupFinished(result);
                }
            }
        });
    }

    public void queryInventoryAsync(final QueryListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                IabResult result;
                Inventory inventory = null;
                if (!setupDone) {
                    result = notSetUp("queryInventory");
                } else {
                    synchronized (STORE_LOCK) {
                        inventory = new Inventory(sOwnedPurchases);
                    }
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                }
                logDebug("Query inventory finished: " + result);
                if (listener != null) {
                    listener.onQueryFinished(result, inventory);
                }
            }
        });
    }

    /**
     * Starts the store's purchase screen for a result from the given activity. The purchase is
     * decided by handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseListener listener, String developerPayload) {
        if (!setupDone) {
            if (listener != null) {
                listener.onPurchaseFinished(notSetUp("launchPurchaseFlow"), null);
            }
            return;
        }
        logDebug("Launching purchase flow for " + sku);
        Intent intent = new Intent(ACTION_PURCHASE);
        intent.setPackage(BILLING_PACKAGE);
        intent.putExtra(EXTRA_SKU, sku);
        intent.putExtra(EXTRA_PAYLOAD, developerPayload);
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchasePayload = developerPayload;
        purchaseListener = listener;
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            clearPurchaseFlow();
            if (listener != null) {
                listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                        "Could not open the store's purchase screen."), null);
            }
        }
    }

    /**
     * Handles the result of the purchase screen. Returns false if the request code is not the
     * one of the purchase flow in progress.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseRequestCode == -1 || requestCode != purchaseRequestCode) {
            return false;
        }
        String sku = purchaseSku;
        String payload = purchasePayload;
        PurchaseListener listener = purchaseListener;
        clearPurchaseFlow();

        IabResult result;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK) {
            purchase = newPurchase(sku, payload);
            synchronized (STORE_LOCK) {
                sOwnedPurchases.add(purchase);
            }
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled");
        } else {
            result = new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                    "Unknown purchase response: " + resultCode);
        }
        logDebug("Purchase finished: " + result + ", purchase: " + purchase);
        if (listener != null) {
            listener.onPurchaseFinished(result, purchase);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                IabResult result = consume(purchase);
                if (listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    public void consumeAsync(List<Purchase> purchases, final ConsumeMultiListener listener) {
        final List<Purchase> toConsume = new ArrayList<>(purchases);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                List<IabResult> results = new ArrayList<>();
                for (Purchase purchase : toConsume) {
                    results.add(consume(purchase));
                }
                if (listener != null) {
                    listener.onConsumeMultiFinished(toConsume, results);
                }
            }
        });
    }

    /** Removes the purchase (matched by token) from the owned purchases. */
    private IabResult consume(Purchase purchase) {
        if (!setupDone) {
            return notSetUp("consume");
        }
        if (purchase == null || purchase.getToken() == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Invalid purchase: no token.");
        }
        boolean removed = false;
        synchronized (STORE_LOCK) {
            Iterator<Purchase> it = sOwnedPurchases.iterator();
            while (it.hasNext()) {
                if (purchase.getToken().equals(it.next().getToken())) {
                    it.remove();
                    removed = true;
                    break;
                }
            }
        }
        IabResult result = removed
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
        logDebug("Consume finished: " + result);
        return result;
    }

    private IabResult notSetUp(String operation) {
        return new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                "Billing is not set up, cannot perform " + operation + ".");
    }

    private void clearPurchaseFlow() {
        purchaseRequestCode = -1;
        purchaseSku = null;
        purchasePayload = null;
        purchaseListener = null;
    }

    private void logDebug(String msg) {
        if (debugLogging) {
            Log.d(TAG, msg);
        }
    }
}
