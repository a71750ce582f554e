/*
 * Sends screen views, e-commerce purchase hits and purchase-unlock events to Google Analytics
 * through one lazily built Tracker, and reports purchases that carry a transaction id as AdWords
 * conversions. getTracker builds the tracker on first use, and only when a property id is
 * configured; at that moment it also records the property and client id through the installation
 * manager. Each tracker access takes the same lock, so creating the tracker, setting its fields
 * and sending happen as one step. clear drops the tracker so that the next call builds a fresh
 * one, and the lifecycle callbacks do nothing.
 */
package com.obrera.library.model.manager.statistics;

import android.app.Activity;
import android.content.Intent;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.purchase.PurchaseDialog;
import com.obrera.library.application.Application;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.payments.Product;

import dagger.Lazy;

import java.text.DecimalFormat;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONObject;

@Singleton
@SuppressWarnings({"MissingPermission"})
class StatisticsBackendGoogleAnalytics implements StatisticsBackend {

    private final Application application;
    private final Lazy<InstallationManager> installationManager;
    private final String analyticsId;
    // Guards tracker; the public methods hold it while calling getTracker, which is allowed
    // because Java monitors are reentrant.
    private final Object lock = new Object();
    private Tracker tracker;

    @Inject
    public StatisticsBackendGoogleAnalytics(final Application application, final Lazy<InstallationManager> installationManager) {
        this.application = application;
        this.installationManager = installationManager;
        // Read once at construction; a null or empty id turns every tracking call into a no-op.
        this.analyticsId = application.getString(R.string.google_analytics_id);
    }

    // Returns null when disabled; otherwise it creates the tracker at most once between clear
    // calls and returns it.
    private Tracker getTracker() {
        synchronized (lock) {
            if (this.tracker == null && this.isEnabled()) {
                this.tracker = GoogleAnalytics.getInstance(application).newTracker(analyticsId);
                this.tracker.enableAdvertisingIdCollection(true);

                // The supplier builds JSON with the property id and the tracker's "&cid" client
                // id, and returns null instead of throwing if anything fails.
                installationManager.get().updateInstallation("google_analytics", () -> {
                    try {
                        final JSONObject json = new JSONObject();
                        json.put("property", analyticsId);
                        json.put("client_id", tracker.get("&cid"));
                        return json;
                    } catch (Throwable e) {
                        return null;
                    }
                });
            }
            return tracker;
        }
    }

    @Override
    public boolean isEnabled() {
        return !(this.analyticsId == null || this.analyticsId.isEmpty());
    }

    @Override
    public void onCreate(Activity activity) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void trackPurchase(Activity activity, Product product, String action, String transactionId) {
        final String productId = product.getSku().name;
        final String currencyCode = product.priceCurrencyCode;
        final ProductAction productAction = new ProductAction(action);

        // Only purchases with a transaction id get that id attached and are reported to AdWords;
        // the price is formatted with at most two decimals, so 4.5 gives "4.5" and 2.999 gives
        // "3".
        if (transactionId != null) {
            productAction.setTransactionId(transactionId);

            /** Google ADS **/
            AdWordsConversionReporter.reportWithConversionId(
                    activity.getApplicationContext(),
                    "YOUR_CONVERSION_ID",
                    "YOUR_CONVERSION_LABEL",
                    new DecimalFormat("0.##").format(product.getPrice()), //price
                    currencyCode, //code
                    // Boolean value indicating whether a conversion was a repeat
                    // conversion (required to report remarketing conversions).
                    true
            );
        }

        synchronized (lock) {
            final Tracker tracker = getTracker();
            if (tracker != null) {
                // Falls back to EUR when the product has no currency; otherwise it upper-cases it,
                // so "usd" becomes "USD".
                tracker.set("&cu", currencyCode == null ? "EUR" : currencyCode.toUpperCase());
                // The screen name joins the dialog class name, action and SKU with colons and
                // stays set on the tracker for later hits until it is replaced.
                tracker.setScreenName(PurchaseDialog.class.getName() + ":" + action + ":" + productId);
                // Each hit describes a single unit of the product at its price, tagged with the
                // action built above.
                tracker.send(new HitBuilders.ScreenViewBuilder()
                        .addProduct(new com.google.android.gms.analytics.ecommerce.Product()
                                .setId(productId)
                                .setName(productId)
                                .setQuantity(1)
                                .setPrice(product.getPriceDouble()))
                        .setProductAction(productAction)
                        .build());
            }
        }
    }

    @Override
    public void trackScreen(String title) {
        synchronized (lock) {
            final Tracker tracker = getTracker();
            if (tracker != null) {
                tracker.setScreenName(title);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    @Override
    public void trackPurchaseUnlock(String sku, String orderId) {
        synchronized (lock) {
            final Tracker tracker = getTracker();
            if (tracker != null) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("purchase-unlock")
                        .setAction("purchase-unlock")
                        .setLabel(orderId + "-" + sku)
                        .build());
            }
        }
    }

    @Override
    public void clear() {
        synchronized (lock) {
            tracker = null;
        }
    }
}
