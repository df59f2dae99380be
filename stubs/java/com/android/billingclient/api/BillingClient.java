// Stand-in for Google Play billing's client: this device's Play account (PlayAccount) is unpaid unless a test says otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Answers arrive on the main looper, as the real library delivers them. */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Unlike the real library, build never throws here for a missing listener or for pending
         * purchases left unenabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    /** The catalogue holds every in-app SKU whose id ends in a gem count, priced at one cent a gem. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            main.post(() -> responseListener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            // A SKU with no trailing digits is left unchanged and skipped; "gems_1200" gives 1200,
            // priced 1200 / 100.0 as "$12.00".
            String gems = sku.replaceAll("^.*?(\\d+)$", "$1");
            if (SkuType.INAPP.equals(params.type) && !gems.equals(sku)) {
                found.add(new SkuDetails(sku, String.format(Locale.US, "$%,.2f", Long.parseLong(gems) / 100.0)));
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    /** The owned, not yet consumed purchases of the account. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // skuType is ignored here: every owned, unconsumed purchase comes back whatever type is
        // asked, unlike the real client, which filters by type.
        if (!ready) return new Purchase.PurchasesResult(disconnected(), null);
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), PlayAccount.ownedPurchases());
    }

    /**
     * The flow ends on the listener: unpaid, the user cannot pay and it ends cancelled; paid (tests
     * only), the SKU becomes a new owned purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return disconnected();
        String sku = params.skuDetails.getSku();
        main.post(() -> {
            if (PlayAccount.paid) {
                Purchase purchase = new Purchase(sku);
                PlayAccount.own(purchase);
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "no payment method on this account"), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        main.post(() -> {
            BillingResult result = !ready ? disconnected()
                    : PlayAccount.consume(params.purchaseToken) ? new BillingResult(BillingResponseCode.OK, "")
                    : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned");
            consumeListener.onConsumeResponse(result, params.purchaseToken);
        });
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
    }
}
