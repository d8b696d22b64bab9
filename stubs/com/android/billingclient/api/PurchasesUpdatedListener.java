/*
 * Stand-in for Play Billing Library 3.x's com.android.billingclient.api.PurchasesUpdatedListener (no registry serves 2.x-3.x).
 * Told the outcome of a purchase flow.
 */
package com.android.billingclient.api;


import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
