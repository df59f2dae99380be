// Stand-in for the Play account signed in on this device (Play billing): the user here is unpaid; only tests make it pay.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Not part of the billing library: the test switch of the stand-in. */
public final class PlayAccount {
    /** Set only by tests: while true, a purchase flow ends purchased. */
    public static volatile boolean paid;

    private static final List<Purchase> owned = new ArrayList<>();

    private PlayAccount() {
    }

    /** Tests add a purchase left unconsumed (e.g. the app stopped before consuming); the paid flow adds its own. */
    public static synchronized void own(Purchase purchase) {
        owned.add(purchase);
    }

    public static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<>(owned);
    }

    static synchronized boolean consume(String purchaseToken) {
        return owned.removeIf(p -> p.getPurchaseToken().equals(purchaseToken));
    }

    /** Tests: back to an unpaid account that owns nothing. */
    public static synchronized void reset() {
        paid = false;
        owned.clear();
    }
}
