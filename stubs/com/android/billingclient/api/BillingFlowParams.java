// Stand-in for Play Billing's BillingFlowParams and its Builder, own code.
package com.android.billingclient.api;

public final class BillingFlowParams {
    private SkuDetails skuDetails;

    private BillingFlowParams() {}

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        private Builder() {}

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        /**
         * Builds without SkuDetails, unlike Play Billing, which throws IllegalArgumentException.
         */
        public BillingFlowParams build() {
            return params;
        }
    }
}
