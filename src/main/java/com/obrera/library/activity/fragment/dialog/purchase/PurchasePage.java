package com.obrera.library.activity.fragment.dialog.purchase;

import android.os.Bundle;

import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.widget.ViewsPagerAdapter;

/**
 * One tab of the purchase dialog, for one product type; it follows the dialog's lifecycle and
 * saves its state as a Bundle.
 */
public interface PurchasePage {

    /**
     * Saved under "page_" plus its index and passed back to the page when the dialog is recreated.
     */
    Bundle toBundle();

    ViewsPagerAdapter.TabConfig createTabConfig();

    void onResume();

    void onPause();

    void onDestroy();

    ProductSkuType getType();
}
