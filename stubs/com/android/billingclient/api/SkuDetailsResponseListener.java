/*
 * Stand-in for Play Billing Library 3.x's com.android.billingclient.api.SkuDetailsResponseListener (no registry serves 2.x-3.x).
 * Gets the answer to querySkuDetailsAsync.
 */
package com.android.billingclient.api;


import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
