/*
 * Immutable snapshot of a purchase's progress for one SKU type. It is either an unfinished step
 * with a progress message and a close-allowed flag, a finished success, or a finished failure
 * carrying its error. Snapshots can be written to a Bundle and rebuilt from one. On that trip the
 * error becomes a plain Exception that holds its resolved message.
 */
package com.obrera.library.activity.fragment.dialog.purchase;

import android.content.Context;
import android.os.Bundle;

import com.obrera.library.R;
import com.obrera.library.model.payments.Product;
import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.services.exceptions.ErrorMessageException;

public class PurchasePaymentState {
    final ProductSkuType type;
    /**
     * Unfinished states take this from the caller; both finished constructors set it to true.
     */
    final boolean canCloseDialog;
    final Product product;
    private final Throwable error;
    /**
     * A string resource id; finished states store 0.
     */
    private final int progressMessage;
    private final boolean finished;

    PurchasePaymentState(ProductSkuType type, int progressMessage, Product product, boolean canCloseDialog) {
        this.canCloseDialog = canCloseDialog;
        this.type = type;
        this.progressMessage = progressMessage;
        this.product = product;
        this.finished = false;
        this.error = null;
    }

    PurchasePaymentState(ProductSkuType type, Product product) {
        this.type = type;
        this.error = null;
        this.progressMessage = 0;
        this.finished = true;
        this.canCloseDialog = true;
        this.product = product;
    }

    PurchasePaymentState(ProductSkuType type, Product product, Throwable error) {
        this.type = type;
        this.error = error;
        this.progressMessage = 0;
        this.finished = true;
        this.canCloseDialog = true;
        this.product = product;
    }

    PurchasePaymentState(Bundle bundle) {
        Bundle product = bundle.getBundle("product");
        this.type = ProductSkuType.getByName(bundle.getString("type"));
        // Only the error text survives the round trip, so the exception's original type is lost.
        this.error = bundle.containsKey("error") ? new Exception(bundle.getString("error")) : null;
        this.progressMessage = bundle.getInt("message");
        this.finished = bundle.getBoolean("finished");
        this.canCloseDialog = bundle.getBoolean("canCloseDialog");
        this.product = product == null ? null : new Product(product);
    }

    boolean isFinished() {
        return finished;
    }

    boolean isFailed() {
        return error != null;
    }

    Throwable getError() {
        return error;
    }

    /**
     * Only meaningful for unfinished states, because finished ones hold 0, which is not a valid
     * resource id.
     */
    String getProgressMessage(Context context) {
        return context.getString(progressMessage);
    }

    String getCompleteMessage(Context context) {
        // Needs a non-null product. Catalog unlocks name the unlocked item id; every other product
        // gets the generic completion text.
        if (this.product.catalogItemId != null) {
            return context.getString(R.string.catalog_item_unlocked, this.product.catalogItemId);
        }

        return context.getString(R.string.purchase_complete);
    }

    Bundle toBundle(Context context) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("canCloseDialog", canCloseDialog);
        bundle.putString("type", type.getName());
        bundle.putInt("message", progressMessage);
        bundle.putBoolean("finished", finished);
        bundle.putBundle("product", product == null ? null : product.toBundle());

        if (error != null) {
            // The error is stored as text: its localized ErrorMessageException message if one
            // resolves, and otherwise its own message.
            String errorMessage = ErrorMessageException.get(context, error);
            if (errorMessage == null) {
                errorMessage = error.getMessage();
            }
            bundle.putString("error", errorMessage);
        }

        return bundle;
    }
}
