package com.obrera.library.activity.helper.event;

import com.obrera.library.model.payments.ProductSkuType;

/**
 * Asks the main screen to open the purchase dialog for a product type, optionally with one product
 * preselected.
 */
public class PurchaseEvent {

    public final ProductSkuType type;
    /**
     * May be null when no product is preselected.
     */
    public final String productId;

    public PurchaseEvent(ProductSkuType type, String productId) {
        this.type = type;
        this.productId = productId;
    }
}
