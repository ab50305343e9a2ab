// Stand-in for Play Billing's SkuDetailsParams and its Builder, own code.
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {
    private List<String> skusList;
    private String skuType;

    private SkuDetailsParams() {}

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public String getSkuType() {
        return skuType;
    }

    public static final class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        private Builder() {}

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        public Builder setType(String skuType) {
            params.skuType = skuType;
            return this;
        }

        /**
         * Unlike Play Billing, which rejects an unset type or list, this stub checks nothing.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }
}
