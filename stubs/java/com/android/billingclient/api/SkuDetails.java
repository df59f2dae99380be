// Stand-in for Google Play billing's catalogue entry of a SKU.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku, price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    /** The formatted price, e.g. "$12.00". */
    public String getPrice() {
        return price;
    }
}
