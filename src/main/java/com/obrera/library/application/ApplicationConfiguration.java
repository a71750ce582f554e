/*
 * Abstract set of feature switches for one build of the app. The catalog id, public key, gallery
 * flag and Facebook flag are fixed at construction. A few switches have defaults, and each
 * concrete configuration must supply the rest.
 */
package com.obrera.library.application;

import com.obrera.library.R;
import com.obrera.library.model.payments.paymentmethod.PaymentMethod;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class ApplicationConfiguration {

    /**
     * Source-only marker for the licensing constants below; it adds no runtime check.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LicensingType {
    }

    /**
     * Values that licensingType is expected to return.
     */
    public static final int LICENSING_NONE = 0;
    public static final int LICENSING_GOOGLE = 1;
    public static final int LICENSING_SOURCE_NEXT = 2;

    private final boolean gallery;
    private final boolean facebook;
    private final int catalogId;
    private final String publicKey;

    public final boolean enableFacebook() {
        return facebook;
    }

    public final boolean enableGallery() {
        return gallery;
    }

    public final String getPublicKey() {
        return publicKey;
    }

    public final int getCatalogId() {
        return catalogId;
    }

    public boolean allowItemsNotFromCatalog() {
        return true;
    }

    public boolean enableRenderOnDevice() {
        return true;
    }

    public boolean enableRenderOnCloud() {
        // Cloud rendering follows the on-device setting unless overridden.
        return enableRenderOnDevice();
    }

    public int[] getNavigationModes() {
        // Returns a new array on each call, so a caller may modify the result without affecting
        // later calls.
        return new int[]{
                0,
                2,
                3,
        };
    }

    public abstract boolean isRateUsEnabled();

    public abstract boolean enablePushNotifications();

    public abstract boolean allowPurchaseWithFreeUnlocks();

    public abstract boolean purchaseUnlocksItems();

    public abstract boolean purchaseRequiredToEditItemNs();

    public abstract boolean enableFacebookEventsLogger();

    public abstract boolean enableWishlistDialog();

    public abstract boolean enableWishlistPdfLinks();

    public abstract PaymentMethod.Id paymentProvider();

    public boolean isVrSettingsButtonHidden() {
        return false;
    }

    public Long getGalleryDefaultTag() {
        return null;
    }

    @LicensingType
    public abstract int licensingType();

    public abstract boolean onlyAnonymous();

    public ApplicationConfiguration(Application application, int catalogId, String publicKey) {
        this.catalogId = catalogId;
        this.publicKey = publicKey;
        // Both flags come from app resources read once here. Facebook is enabled whenever the
        // facebook_app_id string is non-empty.
        this.gallery = application.getResources().getBoolean(R.bool.enable_gallery);
        this.facebook = !application.getResources().getString(R.string.facebook_app_id).isEmpty();
    }
}
