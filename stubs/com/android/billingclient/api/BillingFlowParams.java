// Stand-in for the Google Play Billing Library (com.android.billingclient.api).
// This is a small stand-in written for this app, not the library itself: it talks to no store.
package com.android.billingclient.api;

/** What to buy in BillingClient.launchBillingFlow. */
public final class BillingFlowParams {

    private final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private SkuDetails skuDetails;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails details) {
            skuDetails = details;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails);
        }
    }
}
