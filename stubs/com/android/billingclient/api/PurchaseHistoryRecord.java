/*
 * Stand-in for Play Billing Library 3.x's com.android.billingclient.api.PurchaseHistoryRecord (no registry serves 2.x-3.x).
 * The latest purchase of a product by the account, as the purchase history lists it.
 */
package com.android.billingclient.api;


public class PurchaseHistoryRecord {
    private final String sku;
    private final long purchaseTime;

    PurchaseHistoryRecord(String sku, long purchaseTime) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
