// Stand-in for Google Play Billing 2.x (only 4.x is served): only the members this app calls. It
// answers unpaid: no purchases, and a purchase flow ends without a purchase (see BillingStandIn).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Every call is answered at once from BillingStandIn's in-memory store, with no Play service
 * behind it. Setup reports OK on the caller's thread, and consume, acknowledge, product and
 * history queries call their listener before returning. Only a purchase flow answers later, and it
 * does so on a new thread rather than the main thread that the library uses.
 */
public final class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private final PurchasesUpdatedListener listener;
    private volatile boolean connected = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public boolean isReady() {
        return connected;
    }

    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    /**
     * Here every feature counts as supported, whatever is asked.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK);
    }

    /**
     * The flow ends later, on another thread, as the store's screen would: with the purchases a
     * test gave for the product, else canceled without a purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> purchases = BillingStandIn.purchasesOf(params.getSkuDetails().getSku());
        new Thread(() -> {
            if (purchases.isEmpty()) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
            }
        }, "billing-flow").start();
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        final boolean consumed = BillingStandIn.consume(params.getPurchaseToken());
        listener.onConsumeResponse(result(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(result(BillingStandIn.owns(params.getPurchaseToken()) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    /**
     * Every in-app product asked for is listed at the stand-in's fixed price; there are no
     * subscriptions.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        if (SkuType.INAPP.equals(params.getSkuType())) {
            try {
                for (String sku : params.getSkusList()) {
                    details.add(new SkuDetails(new JSONObject()
                            .put("productId", sku)
                            .put("type", SkuType.INAPP)
                            .put("price", BillingStandIn.PRICE)
                            .put("price_amount_micros", BillingStandIn.PRICE_MICROS)
                            .put("price_currency_code", BillingStandIn.PRICE_CURRENCY)
                            .toString()));
                }
            } catch (JSONException e) {
                listener.onSkuDetailsResponse(result(BillingResponseCode.ERROR), null);
                return;
            }
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), BillingStandIn.purchases(skuType));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        try {
            for (Purchase purchase : BillingStandIn.purchases(skuType)) {
                records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
            }
        } catch (JSONException e) {
            listener.onPurchaseHistoryResponse(result(BillingResponseCode.ERROR), null);
            return;
        }
        listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing here, whereas the library's build throws unless pending purchases are
         * enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
