/*
 * Stand-in for Play Billing Library 3.x's com.android.billingclient.api.BillingFlowParams (no registry serves 2.x-3.x).
 * Which product launchBillingFlow sells.
 */
package com.android.billingclient.api;


/**
 * Carries only the SkuDetails set on the builder, which build() hands to the private constructor.
 */
public class BillingFlowParams {
    private final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails);
        }
    }
}
