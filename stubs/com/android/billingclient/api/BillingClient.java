/*
 * Stand-in for Play Billing Library 3.x's com.android.billingclient.api.BillingClient (no registry serves 2.x-3.x).
 * It answers unpaid: products are listed with a price, the purchase sheet can only be cancelled (USER_CANCELED
 * through the listener), and the account owns nothing, so queries find no purchases and no history. Only test
 * code can make the store take payment (BillingTestHook in the test sources sets the package-private state below).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    // The store's price for an in-app product
    static final String PRICE = "$1.99";

    // Whether the store takes payment, and the account's purchases (SKU to purchase time). Main code never
    // changes them, so nothing can be bought.
    static boolean paid;
    static final Map<String, Long> owned = new LinkedHashMap<>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (context == null)
                throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null)
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchases)
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            return new BillingClient(listener);
        }
    }

    /**
     * Connects to the store; the listener hears of it on the main thread.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        if (!ready) {
            handler.post(() -> detailsListener.onSkuDetailsResponse(
                    new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null));
            return;
        }
        if (params.getSkuType() == null) {
            handler.post(() -> detailsListener.onSkuDetailsResponse(
                    new BillingResult(BillingResponseCode.DEVELOPER_ERROR), null));
            return;
        }

        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList())
            details.add(new SkuDetails(sku, params.getSkuType(), PRICE));
        handler.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /**
     * The account's current purchases, read synchronously.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready)
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);

        List<Purchase> purchases = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType))
            for (Map.Entry<String, Long> e : owned.entrySet())
                purchases.add(new Purchase(e.getKey(), e.getValue()));
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), purchases);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        if (!ready) {
            handler.post(() -> historyListener.onPurchaseHistoryResponse(
                    new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null));
            return;
        }

        List<PurchaseHistoryRecord> records = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType))
            for (Map.Entry<String, Long> e : owned.entrySet())
                records.add(new PurchaseHistoryRecord(e.getKey(), e.getValue()));
        handler.post(() -> historyListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records));
    }

    /**
     * Shows the store's purchase sheet. While the store takes no payment it offers only Cancel, which reports
     * USER_CANCELED to the client's listener; Back does the same.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready)
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        SkuDetails sku = params.getSkuDetails();
        if (sku == null || activity == null)
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);

        if (owned.containsKey(sku.getSku())) {
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null));
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
        }

        AlertDialog.Builder sheet = new AlertDialog.Builder(activity)
                .setTitle("Google Play")
                .setMessage(sku.getSku() + "\n" + sku.getPrice()
                        + (paid ? "" : "\n\nNo payment method is available."))
                .setNegativeButton(android.R.string.cancel, (d, w) -> d.cancel())
                .setOnCancelListener(d -> listener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.USER_CANCELED), null));
        if (paid)
            sheet.setPositiveButton("Buy", (d, w) -> {
                long time = System.currentTimeMillis();
                owned.put(sku.getSku(), time);
                List<Purchase> bought = new ArrayList<>();
                bought.add(new Purchase(sku.getSku(), time));
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought);
            });
        sheet.show();
        return new BillingResult(BillingResponseCode.OK);
    }
}
