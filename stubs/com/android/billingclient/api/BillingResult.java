/*
 * Stand-in for Play Billing Library 3.x's com.android.billingclient.api.BillingResult (no registry serves 2.x-3.x).
 * The outcome of a billing call: its response code.
 */
package com.android.billingclient.api;


public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
