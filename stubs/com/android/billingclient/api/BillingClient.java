// Stand-in for Play Billing's BillingClient (library 4.x API), own code. The client from build()
// connects OK and owns nothing: queryPurchases answers OK with no purchase, SKU details come back
// without a price, the purchase flow answers BILLING_UNAVAILABLE and never calls the purchases
// listener, consume/acknowledge answer ITEM_NOT_OWNED. The app stays unpaid; only a test may hand
// it another BillingClient.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
    }

    /**
     * The context is ignored here; Play Billing's build() throws IllegalArgumentException when the
     * context is null.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract boolean isReady();

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void consumeAsync(ConsumeParams consumeParams, ConsumeResponseListener listener);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public static final class Builder {
        private Builder() {}

        /**
         * The listener is dropped, so no purchase update ever reaches it.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without a listener or enablePendingPurchases(), unlike Play Billing, whose
         * build() throws IllegalArgumentException when either is missing.
         */
        public BillingClient build() {
            return new Unpaid();
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static final class Unpaid extends BillingClient {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private volatile boolean ready;

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            handler.post(() -> {
                ready = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            });
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            if (!ready) {
                return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
            }
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), new ArrayList<>());
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            handler.post(() -> {
                if (!ready) {
                    listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
                    return;
                }
                List<SkuDetails> details = new ArrayList<>();
                try {
                    for (String sku : params.getSkusList()) {
                        details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType()).toString()));
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
            });
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            return ready ? result(BillingResponseCode.BILLING_UNAVAILABLE, "no purchase flow in the stand-in")
                    : result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }

        @Override
        public void consumeAsync(ConsumeParams consumeParams, ConsumeResponseListener listener) {
            handler.post(() -> listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "nothing owned"),
                    consumeParams.getPurchaseToken()));
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            handler.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "nothing owned")));
        }
    }
}
