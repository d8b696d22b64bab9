/*
 * Stand-in for Play Billing Library 3.x's com.android.billingclient.api.SkuDetails (no registry serves 2.x-3.x).
 * A product as the store lists it.
 */
package com.android.billingclient.api;


public class SkuDetails {
    private final String sku, type, price;

    SkuDetails(String sku, String type, String price) {
        this.sku = sku;
        this.type = type;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }
}
