/*
 * Stand-in for Play Billing Library 3.x's com.android.billingclient.api.PurchaseHistoryResponseListener (no registry serves 2.x-3.x).
 * Gets the answer to queryPurchaseHistoryAsync.
 */
package com.android.billingclient.api;


import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
