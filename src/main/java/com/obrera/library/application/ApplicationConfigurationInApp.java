package com.obrera.library.application;

import com.obrera.library.model.payments.paymentmethod.PaymentMethod;

/**
 * The configuration of the app sold by in-app purchases through Google Play: no licence check, no
 * public key, the built-in catalog, purchases unlock the catalog items that are not free, and so
 * do the installation's free unlocks (one item each, from the server's installation record). The
 * gallery and Facebook follow R.bool.enable_gallery and R.string.facebook_app_id.
 */
public class ApplicationConfigurationInApp extends ApplicationConfiguration {

    /**
     * The id of the catalog that ships with the app.
     */
    public static final int CATALOG_ID_BUILT_IN = 1;

    public ApplicationConfigurationInApp(Application application) {
        // The built-in catalog id is always used; licensingType below returns LICENSING_NONE, so
        // no licence check runs.
        super(application, CATALOG_ID_BUILT_IN, "");
    }

    @Override
    public boolean isRateUsEnabled() {
        return false;
    }

    @Override
    public boolean enablePushNotifications() {
        return false;
    }

    @Override
    public boolean allowPurchaseWithFreeUnlocks() {
        // Free unlocks from the installation record may be spent in place of a purchase, one item
        // each.
        return true;
    }

    @Override
    public boolean purchaseUnlocksItems() {
        // A purchase unlocks the catalog items that are not free.
        return true;
    }

    @Override
    public boolean purchaseRequiredToEditItemNs() {
        // Editing an ItemN needs a purchase first in this configuration.
        return true;
    }

    @Override
    public boolean enableFacebookEventsLogger() {
        return false;
    }

    @Override
    public boolean enableWishlistDialog() {
        return true;
    }

    @Override
    public boolean enableWishlistPdfLinks() {
        return true;
    }

    @Override
    public PaymentMethod.Id paymentProvider() {
        // Every purchase goes through Google Play.
        return PaymentMethod.Id.Google;
    }

    @Override
    public int licensingType() {
        return LICENSING_NONE;
    }

    @Override
    public boolean onlyAnonymous() {
        return false;
    }
}
