/* Stand-in for Google Play Billing. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An in-memory store: a purchase flow answers USER_CANCELED unless a test's own call sets the next outcome. */
public class BillingClient {
    private static final List<Purchase> owned = new ArrayList<>();
    private static int nextFlowResponse = BillingResponseCode.USER_CANCELED;
    private static int purchases;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests: the next purchase flow answers this code; OK buys the product. */
    public static synchronized void setNextFlowResponse(int responseCode) {
        nextFlowResponse = responseCode;
    }

    /** For tests: the store owns an acknowledged purchase of this product. */
    public static Purchase addOwnedPurchase(String sku, String type) {
        return own(sku, type, true);
    }

    private static synchronized Purchase own(String sku, String type, boolean acknowledged) {
        Purchase purchase = new Purchase(sku, type, "GPA." + ++purchases, "token-" + purchases, acknowledged);
        owned.add(purchase);
        return purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Connects at once and calls the listener before returning, on the calling thread; the library
     * binds to the Play Store service and answers later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.OK, feature);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku, params.type));
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    /**
     * Shows no purchase screen: the preset code is the outcome, and the listener gets it before
     * this returns, while in the library the purchase arrives later through the listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result;
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            result = new BillingResult(nextFlowResponse, nextFlowResponse == BillingResponseCode.OK ? "" : "not paid");
            nextFlowResponse = BillingResponseCode.USER_CANCELED;
            if (result.getResponseCode() == BillingResponseCode.OK) {
                purchase = own(params.skuDetails.getSku(), params.skuDetails.type, false);
            }
        }
        listener.onPurchasesUpdated(result, purchase == null ? null : Collections.singletonList(purchase));
        return result;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (purchase.type.equals(skuType)) {
                    list.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(list);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean consumed;
        synchronized (BillingClient.class) {
            consumed = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        }
        responseListener.onConsumeResponse(new BillingResult(consumed ? BillingResponseCode.OK
                : BillingResponseCode.ITEM_NOT_OWNED, consumed ? "" : "unknown token"), params.purchaseToken);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }
}
