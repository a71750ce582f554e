/*
 * Describes a purchasable product: an optional sku, a price held as a BigDecimal in whole currency
 * units, a currency code, a display price title, and an optional catalog item id and description.
 * Every constructor except the Bundle one funnels through the private one, which turns a micros
 * amount (millionths of a unit) into a two-decimal price. toBundle and Product(Bundle) carry the
 * fields across an Android Bundle. getTitle picks the display title from the description or from a
 * string resource looked up by sku name.
 */
package com.obrera.library.model.payments;

import android.content.Context;
import android.os.Bundle;

import com.obrera.library.R;
import com.obrera.library.application.Application;
import com.obrera.library.services.utility.AndroidApplication;
import com.obrera.library.services.utility.Formatter;

import java.math.BigDecimal;

public class Product {

    public final String priceTitle;
    public final String priceCurrencyCode;
    public final String catalogItemId;
    private final String sku;
    private final BigDecimal price;
    private final String description;

    public Product(Context context, String catalogItemId, String description) {
        // Free product with no sku, a zero price and the localized "free" text as its price title.
        this(null, 0, null, context.getString(R.string.purchase_currency_free), catalogItemId, description);
    }

    public Product(String sku, String price) {
        // The price text in whole units is scaled to micros and divided back in the private
        // constructor, e.g. "4.99" becomes 4990000 and then 4.99; currency is fixed to USD and the
        // title is the text prefixed with "$".
        this(sku, new BigDecimal(price).multiply(new BigDecimal(1000000)).longValue(), "USD", "$" + price);
    }

    public Product(String description) {
        this(null, 0, null, null, null, description);
    }

    public Product(Bundle bundle) {
        this.sku = bundle.getString("sku");
        this.priceTitle = bundle.getString("priceTitle");
        this.priceCurrencyCode = bundle.getString("priceCurrencyCode");
        // The price comes back exactly as toBundle wrote it, without the micros conversion; a
        // missing "price" key gives null, which BigDecimal rejects with NullPointerException.
        this.price = new BigDecimal(bundle.getString("price"));
        this.catalogItemId = bundle.getString("catalogItemId");
        this.description = bundle.getString("description");
    }

    public Product(String sku, long priceAmountMicros, String priceCurrencyCode, String priceTitle) {
        this(sku, priceAmountMicros, priceCurrencyCode, priceTitle, null, null);
    }

    private Product(String sku, long priceAmountMicros, String priceCurrencyCode, String priceTitle, String catalogItemId, String description) {
        this.sku = sku;
        // Micros to units at scale 2, rounding half up: 4990000 gives 4.99, 1234567 gives 1.23 and
        // 1235000 gives 1.24.
        price = new BigDecimal(priceAmountMicros).divide(new BigDecimal(1000000), 2, BigDecimal.ROUND_HALF_UP);
        this.priceTitle = priceTitle;
        this.priceCurrencyCode = priceCurrencyCode;
        this.catalogItemId = catalogItemId;
        this.description = description;
        // Runs only after every field is assigned.
        Application.inject(this);
    }

    /**
     * Throws MissingSkuException when the sku was never registered through ProductSku.create, and
     * also when the sku is null, since no registered name equals null.
     */
    public ProductSku getSku() throws ProductSku.MissingSkuException {
        return ProductSku.get(sku);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // Records the concrete class name; Product(Bundle) does not read this key.
        bundle.putString("class", this.getClass().getName());
        bundle.putString("sku", sku);
        bundle.putString("priceTitle", priceTitle);
        bundle.putString("priceCurrencyCode", priceCurrencyCode);
        // Written as plain decimal text such as "4.99" so Product(Bundle) can parse it back.
        bundle.putString("price", price.toPlainString());
        bundle.putString("catalogItemId", catalogItemId);
        bundle.putString("description", description);
        return bundle;
    }

    public double getPriceDouble() {
        return price.doubleValue();
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getTitle(Context context, Formatter formatter) {

        String title = "?";

        // A description always takes precedence over any sku-based title.
        if (description != null) {
            return description;
        }

        ProductSku pSky;

        try {
            pSky = ProductSku.get(sku);
        } catch (ProductSku.MissingSkuException e) {
            return title;
        }

        String skuName;

        // Two unlimited names share another product's resource, so "snapshot_anonymous_unlimited"
        // looks up "product_snapshot_unlimited"; every other sku is looked up under its own name.
        switch (pSky.name) {
            case "snapshot_anonymous_unlimited": skuName = "snapshot_unlimited"; break;
            case "catalog6500_anonymous_unlimited": skuName = "catalog6500_anonymous"; break;
            default: skuName = pSky.name; break;
        }

        int resourceId = AndroidApplication.getResourceId(context,"product_" + skuName, "string");

        // A result below 1 means no usable resource, leaving the title as "?".
        if (resourceId >= 1) {
            title = context.getString(resourceId);
        }

        if (pSky.trialDaysFromServer != null) {
            // The x_days_free_trial text serves as the format pattern for the formatted day count,
            // wrapped in HTML small tags, so the title must be rendered as HTML; a "?" title can
            // also receive this suffix.
            title += String.format("<br/><small>" + context.getString(R.string.x_days_free_trial) + "</small>", formatter.number(pSky.trialDaysFromServer.intValue()));
        }

        return title;
    }
}
