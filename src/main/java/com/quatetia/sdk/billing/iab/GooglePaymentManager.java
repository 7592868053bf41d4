/*
 * Runs purchases through Google in-app billing, with IabHelper as the connection. setupIab must
 * run first: it builds the helper and the pending map, and once connected it queries the inventory
 * and consumes any purchases still owned. pay stores the order under "google" with a new UUID as
 * its order id and opens the SDK's activity. launchPurchase then starts the purchase flow with
 * that id as developer payload, and onActivityResult passes request code 9001 back to the helper.
 * A successful purchase is consumed first, and only after consuming is the stored order matched by
 * payload, updated and reported. pendingParam holds the one current payment, and pendingProducts
 * blocks a second pay for a product while it is in flight.
 */
package com.quatetia.sdk.billing.iab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.quatetia.sdk.PaymentParam;
import com.quatetia.sdk.billing.iab.util.IabHelper;
import com.quatetia.sdk.billing.iab.util.IabResult;
import com.quatetia.sdk.billing.iab.util.Inventory;
import com.quatetia.sdk.billing.iab.util.Purchase;
import com.quatetia.sdk.billing.iab.util.WalletChecker;
import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.interf.PaymentCallback;
import com.quatetia.sdk.utils.PrefStore;
import com.quatetia.sdk.utils.SdkLog;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePaymentManager {
    private IabHelper iabHelper; //iab 类
    private PaymentCallback paymentCallback; //支付监听
    private boolean setupOk;//iab 是否setup 成功
    private PaymentParam pendingParam; //等待支付的商品

    /**
     * The single instance is created the first time the holder class is used.
     */
    public static GooglePaymentManager getInstance() {
        return InstanceHolder.instance;
    }

    private GooglePaymentManager() {
    }

    /**
     * True only from a successful setup until the next setupIab or retrySetup begins.
     */
    public boolean isSetupOk() {
        return setupOk;
    }


    private WalletChecker walletChecker;//钱包检测器
    /**
     * Maps product id to an in-flight flag: true from launchPurchase until the purchase fails or a
     * consume finishes. Each setupIab starts it empty.
     */
    private HashMap<String, Boolean> pendingProducts;

    /**
     * 设置iab
     */
    public void setupIab() {
        // The old helper is disposed first so only one connection is open, and setupOk stays false
        // until the new one reports success.
        setupOk = false;
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
        pendingProducts = new HashMap<>();
        walletChecker = WalletChecker.getInstance(ActivityHolder.getContext());
        iabHelper = new IabHelper(ActivityHolder.getContext());
        iabHelper.enableDebugLogging(false);
        iabHelper.startSetup(new IabHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    if (paymentCallback != null) {
                        paymentCallback.onSetupFailed();
                    }
                } else {
                    if (iabHelper != null) {
                        setupOk = true;
                        // Querying right after setup finds purchases left unconsumed earlier, and
                        // setupListener consumes them.
                        iabHelper.queryInventoryAsync(setupListener);
                    }
                }
            }

            @Override
            public void onDisconnected() {
                // A lost connection triggers a full setup again, which also clears the pending
                // map.
                setupIab();
            }
        });
    }

    public void setPaymentCallback(PaymentCallback paymentCallback) {
        this.paymentCallback = paymentCallback;
    }

    public IabHelper getIabHelper() {
        return iabHelper;
    }

    public WalletChecker getWalletChecker() {
        return walletChecker;
    }


    /**
     * Owned purchases go through the same consume path as new ones, so a stored order whose id
     * matches a purchase's payload is completed here too.
     */
    IabHelper.QueryListener setupListener = new IabHelper.QueryListener() {
        @Override
        public void onQueryFinished(IabResult result, Inventory inventory) {
            if (iabHelper != null && result != null && !result.isFailure()) {
                List<Purchase> purchaseList = inventory.getAllPurchases();
                if (purchaseList.size() > 0) {
                    consumePurchases(purchaseList);
                }
            }
        }
    };

    IabHelper.PurchaseListener purchaseListener = new IabHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(IabResult result, Purchase info) {
            if (iabHelper == null) {
                // Both failure branches clear the flag for pendingParam's product, so pay can be
                // called again for it.
                pendingProducts.put(pendingParam.getProductId(), false);
                if (paymentCallback != null) {
                    paymentCallback.onPaymentFailed(result.getMessage());
                }
            } else if (result.isFailure()) {
                pendingProducts.put(pendingParam.getProductId(), false);
                if (paymentCallback != null) {
                    paymentCallback.onPaymentFailed(result.getMessage());
                }
            } else {
                handlePurchase(info);
            }
        }
    };

    /**
     * Success is only reported after consuming succeeds; without a helper the purchase is left as
     * it is.
     */
    public void handlePurchase(Purchase purchase) {
        if (iabHelper != null) {
            iabHelper.consumeAsync(purchase, purchaseFinishedListener);
        }
    }

    IabHelper.ConsumeListener purchaseFinishedListener = new IabHelper.ConsumeListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (iabHelper != null) {
                if (result.isSuccess()) {
                    // The payload is the order id that pay generated, so it links the purchase
                    // back to its stored order.
                    String requestId = purchase.getDeveloperPayload();
                    JSONArray googleRequests = PrefStore.getOrders("google");
                    for (int i = 0; i < googleRequests.length(); i++) {
                        try {
                            JSONObject googleRequest = (JSONObject) googleRequests.get(i);
                            PaymentParam params = new PaymentParam(googleRequest);
                            // Matching ignores case and stops at the first match; with no matching
                            // stored order, no success callback is made.
                            if (params.getOrderId().equalsIgnoreCase(requestId)) {
                                // The Google token and transaction id are written into the stored
                                // order before the callbacks, so receivers see the completed
                                // order.
                                params.setToken(purchase.getToken());
                                params.setTransactionId(purchase.getOrderId());
                                params.setPayload(purchase.getDeveloperPayload());
                                PrefStore.saveOrder("google", params.toJSON());
                                if (paymentCallback != null) {
                                    paymentCallback.onOrderCreated(params);
                                }

                                if (paymentCallback != null) {
                                    paymentCallback.onSuccess(params);
                                }

                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (paymentCallback != null) {
                        paymentCallback.onPaymentFailed(result.getMessage());
                    }
                }

                // The flag cleared is the one for pendingParam, the latest pay call, whichever
                // purchase was consumed.
                if (pendingParam != null)
                    pendingProducts.put(pendingParam.getProductId(), false);
            }
        }
    };

    public void consumePurchases(List<Purchase> purchases) {
        if (iabHelper != null) {
            iabHelper.consumeAsync(purchases, new IabHelper.ConsumeMultiListener() {
                @Override
                public void onConsumeMultiFinished(List<Purchase> purchaseList, List<IabResult> resultList) {
                    // Results are paired with purchases by index.
                    for (int i = 0; i < purchaseList.size(); i++) {
                        purchaseFinishedListener.onConsumeFinished(purchaseList.get(i), resultList.get(i));
                    }
                }
            });
        }
    }

    /**
     * 9001 is the request code used by launchPurchase; any other code, or no helper, returns false
     * so the caller can handle it.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        if (requestCode == 9001 && iabHelper != null) {
            handled = iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    /**
     * After one second on the main thread, the helper is rebuilt and, on success, pay is retried
     * with pendingParam. A failed setup or a disconnect here reports nothing.
     */
    private void retrySetup() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                setupOk = false;
                SdkLog.logInfo( "wallet dispose n setup...");
                iabHelper.dispose();
                iabHelper = new IabHelper(ActivityHolder.getContext());
                iabHelper.enableDebugLogging(true);
                iabHelper.startSetup(new IabHelper.SetupFinishedListener() {
                    @Override
                    public void onSetupFinished(IabResult result) {
                        if (result.isSuccess() && iabHelper != null) {
                            setupOk = true;
                            pay(pendingParam);
                        }
                    }

                    @Override
                    public void onDisconnected() {
                    }
                });
            }
        }, 1000);
    }

    /**
     * An unknown product counts as not pending.
     */
    private boolean isPending(String pid) {
        if (pendingProducts.containsKey(pid)) {
            return pendingProducts.get(pid);
        }
        return false;
    }

    /**
     * 进行支付
     */
    public void pay(PaymentParam param) {
        SdkLog.logInfo( "isGoogleIabSetupOK == " + isSetupOk() + ", isWalletPay == " + getWalletChecker().isWalletPay() + ", isWalletInstall == " + getWalletChecker().isWalletInstalled());
        // A second pay for a product already in flight is ignored without any callback.
        if (!isPending(param.getProductId())) {
            pendingParam = param;
            if (walletChecker.isWalletPay()) {
                boolean walletOk = walletChecker.checkWallet(new WalletChecker.WalletCheckCallback() {
                    @Override
                    public void onWalletChanged() {
                        retrySetup();
                    }
                });
                // When checkWallet returns false, pay stops here; its callback may later start
                // retrySetup.
                if (!walletOk)
                    return;
                String newWallet = walletChecker.getWalletPackage();
                String oldWallet = iabHelper.getBillingPackage();
                // If the helper is bound to a different billing package than the wallet's, it is
                // rebuilt, and retrySetup calls pay again.
                if (!oldWallet.equals(newWallet)) {
                    retrySetup();
                    return;
                }
            }
            if (isSetupOk()) {
                // The same id becomes the developer payload in launchPurchase. Since pendingParam
                // is param, the saved JSON already carries it.
                String requestId = UUID.randomUUID().toString();
                try {
                    Activity current = ActivityHolder.getActivity();
                    pendingParam.setOrderId(requestId);
                    PrefStore.saveOrder("google", param.toJSON());
                    if (paymentCallback != null) {
                        paymentCallback.onPaymentStart(pendingParam.getProductId());
                    }

                    Intent intent = new Intent();
                    // Starts the SDK's own activity in this app's package; the extra tells it to
                    // begin the Google purchase.
                    ComponentName cn = new ComponentName(ActivityHolder.getContext().getPackageName(), "com.quatetia.sdk.ui.MainActivity");
                    intent.setComponent(cn);
                    intent.putExtra("action_key", "GoogleIab");
                    current.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (paymentCallback != null) {
                // Without a working setup no order is saved and the caller is told setup failed.
                paymentCallback.onSetupFailed();
            }
        }
    }


    /**
     * pay must have set pendingParam and its order id first. The product is marked in flight
     * before the flow starts.
     */
    public void launchPurchase(Activity activity) {
        pendingProducts.put(pendingParam.getProductId(), true);
        iabHelper.launchPurchaseFlow(activity, pendingParam.getProductId(), 9001, purchaseListener, pendingParam.getOrderId());
    }

    /**
     * The instance is created once, the first time the JVM loads this class.
     */
    private static class InstanceHolder {
        private static final GooglePaymentManager instance = new GooglePaymentManager();
    }
}
