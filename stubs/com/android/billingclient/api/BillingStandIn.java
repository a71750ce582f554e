// Stand-in for Google Play Billing 2.x (only 4.x is served): only the members this app calls. It
// answers unpaid: no purchases, and a purchase flow ends without a purchase (see BillingStandIn).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The store behind the stand-in client; not part of the billing library. It lists every in-app
 * product asked for at a fixed price, owns no purchases and ends each purchase flow as canceled.
 * Only a test's own call to givePurchase hands it a purchase: the store then lists it and a flow
 * for its product ends with it.
 */
public final class BillingStandIn {

    static final long PRICE_MICROS = 990000;
    static final String PRICE_CURRENCY = "USD";
    static final String PRICE = "$0.99";

    private static final List<Purchase> purchases = new ArrayList<>();

    private BillingStandIn() {
    }

    /**
     * For tests only: the store owns this purchase from now on (originalJson as Google signs it,
     * with productId and purchaseToken).
     */
    public static void givePurchase(String originalJson, String signature) throws JSONException {
        synchronized (purchases) {
            purchases.add(new Purchase(originalJson, signature));
        }
    }

    /**
     * Drops every purchase given so far.
     */
    public static void reset() {
        synchronized (purchases) {
            purchases.clear();
        }
    }

    static List<Purchase> purchases(String skuType) {
        synchronized (purchases) {
            return BillingClient.SkuType.INAPP.equals(skuType) ? new ArrayList<>(purchases) : new ArrayList<>();
        }
    }

    static List<Purchase> purchasesOf(String sku) {
        final List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : purchases(BillingClient.SkuType.INAPP)) {
            if (purchase.getSku().equals(sku)) {
                list.add(purchase);
            }
        }
        return list;
    }

    static boolean consume(String purchaseToken) {
        synchronized (purchases) {
            return purchases.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
        }
    }

    static boolean owns(String purchaseToken) {
        for (Purchase purchase : purchases(BillingClient.SkuType.INAPP)) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return true;
            }
        }
        return false;
    }
}
