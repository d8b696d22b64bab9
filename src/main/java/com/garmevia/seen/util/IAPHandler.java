/*
 * Wraps the Play Billing client for the single in-app product named by SKU_IAP. Callers get a
 * connected shared handler through instance, then query product details, launch a purchase, or
 * load or restore purchases. Results reach one PurchasesListener as a list of SKU strings, or null
 * when the result is not OK or there is nothing to report. Because the handler registers itself as
 * the client's listener, updates from the billing flow reach that same listener.
 * oneShotLoadPurchases builds a separate handler that connects, loads owned purchases once and
 * reports to the listener it is given.
 */
package com.garmevia.seen.util;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IAPHandler implements PurchasesUpdatedListener {
    /**
     * The one product identifier that is queried and bought; it is static and not final.
     */
    public static String SKU_IAP = "basic";

    public interface SkuDetailsListener {
        void onComplete(SkuDetails skuDetails);
    }

    public interface PurchasesListener {
        void onComplete(List<String> purchasedSkus);
    }

    public interface BillingClientConnectionListener {
        void onComplete(IAPHandler handler);
    }

    /**
     * Shared handler, created lazily by instance with the context of its first call.
     */
    private static IAPHandler instance;
    private BillingClient billingClient;
    private PurchasesListener purchasesListener;

    /**
     * Registering this object as the listener routes completed billing flows into
     * onPurchasesUpdated.
     */
    private IAPHandler(Context context) {
        billingClient = BillingClient
                .newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    public void getSkuDetails(SkuDetailsListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Arrays.asList(SKU_IAP))
                .setType(BillingClient.SkuType.INAPP)
                .build();

        // Reports only the first returned detail. It reports null when the result is not OK or the
        // list is null or empty, and the listener is called in every case.
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            SkuDetails skuDetails = null;

            if (isBillingResultOK(billingResult))
                if (skuDetailsList != null && !skuDetailsList.isEmpty())
                    skuDetails = skuDetailsList.get(0);

            listener.onComplete(skuDetails);
        });
    }

    public void setPurchasesListener(PurchasesListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * Synchronously queries in-app purchases and reports them through onPurchasesUpdated, exactly
     * as a billing-flow update would be reported.
     */
    public void loadPurchases() {
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (purchasesResult != null)
            onPurchasesUpdated(purchasesResult.getBillingResult(), purchasesResult.getPurchasesList());
    }

    /**
     * Returns without notifying the listener when the client is not connected.
     */
    public void restorePurchases() {
        if (!isBillingClientReady())
            return;

        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (billingResult, purchaseHistoryRecords) -> {
            // An OK result with records yields their SKUs in record order; anything else yields
            // null.
            if (isBillingResultOK(billingResult) && purchaseHistoryRecords != null && !purchaseHistoryRecords.isEmpty()) {
                List<String> purchasedSkus = new ArrayList<>();
                for (PurchaseHistoryRecord record : purchaseHistoryRecords)
                    purchasedSkus.add(record.getSku());
                notifyPurchasesListener(purchasedSkus);
            } else {
                notifyPurchasesListener(null);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A non-OK result, a null list and an empty list are all reported as null, so listeners
        // cannot tell a failure apart from having no purchases.
        if (isBillingResultOK(billingResult) && purchases != null && !purchases.isEmpty()) {
            List<String> purchasedSkus = new ArrayList<>();
            for (Purchase purchase : purchases)
                purchasedSkus.add(purchase.getSku());
            notifyPurchasesListener(purchasedSkus);
        } else {
            notifyPurchasesListener(null);
        }
    }

    private void notifyPurchasesListener(List<String> purchasedSkus) {
        if (purchasesListener != null)
            purchasesListener.onComplete(purchasedSkus);
    }

    /**
     * Like restorePurchases, this does nothing when the client is not ready; the outcome arrives
     * later through onPurchasesUpdated.
     */
    public void purchaseIAP(Activity activity, SkuDetails skuDetails) {
        if (!isBillingClientReady())
            return;

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    private boolean isBillingClientReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * The listener receives the handler when the client is already ready or setup reports OK, and
     * null otherwise. A later disconnection also calls the listener with null.
     */
    public static void instance(Context context, BillingClientConnectionListener listener) {
        if (instance == null)
            instance = new IAPHandler(context);

        if (!instance.isBillingClientReady()) {
            instance.billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (instance.isBillingResultOK(billingResult)) {
                        listener.onComplete(instance);
                    } else {
                        listener.onComplete(null);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    listener.onComplete(null);
                }
            });
        } else {
            listener.onComplete(instance);
        }
    }

    /**
     * Each call builds a new handler with its own client, separate from the shared instance.
     */
    public static void oneShotLoadPurchases(Context context, PurchasesListener listener) {
        IAPHandler handler = new IAPHandler(context);

        handler.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (handler.isBillingResultOK(billingResult)) {
                    handler.setPurchasesListener(listener);
                    handler.loadPurchases();
                } else {
                    listener.onComplete(null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                listener.onComplete(null);
            }
        });
    }

    private boolean isBillingResultOK(BillingResult result) {
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }
}
