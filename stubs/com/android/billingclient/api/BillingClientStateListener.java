/*
 * Stand-in for Play Billing Library 3.x's com.android.billingclient.api.BillingClientStateListener (no registry serves 2.x-3.x).
 * Told when the connection to the store is set up or lost.
 */
package com.android.billingclient.api;


public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
