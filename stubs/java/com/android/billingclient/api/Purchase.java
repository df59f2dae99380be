// Stand-in for Google Play billing's purchase record.
package com.android.billingclient.api;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final BillingResult result;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult result, List<Purchase> purchases) {
            this.result = result;
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private static final AtomicInteger orders = new AtomicInteger();
    private final String sku, orderId, purchaseToken;

    /** A completed purchase of the SKU with a new order id and purchase token. */
    public Purchase(String sku) {
        this.sku = sku;
        orderId = "GPA.STUB-" + orders.incrementAndGet();
        purchaseToken = UUID.randomUUID().toString();
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Always PURCHASED here; the real record can also report a pending state.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }
}
