/* Stand-in for Google Play Billing. */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    final String sku;
    final String type;
    private final String orderId;
    private final String purchaseToken;
    private final boolean acknowledged;

    /**
     * Takes fields directly; Play Billing builds a Purchase from its JSON and signature.
     */
    Purchase(String sku, String type, String orderId, String purchaseToken, boolean acknowledged) {
        this.sku = sku;
        this.type = type;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    /**
     * Always PURCHASED here; Play Billing reads the state and can report PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public String toString() {
        return "Purchase{sku=" + sku + ", orderId=" + orderId + ", token=" + purchaseToken + "}";
    }

    /**
     * Only PURCHASED is defined; Play Billing also has UNSPECIFIED_STATE and PENDING.
     */
    public static class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
