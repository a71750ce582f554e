package com.obrera.library.model.manager;

import android.content.SharedPreferences;
import android.util.Pair;

import com.obrera.library.model.payments.Order;
import com.obrera.library.model.payments.ProductSku;

import java.util.Date;

/**
 * Keeps the sku and purchase time of one order paid through the device's payment provider, under
 * its own preference key.
 */
public class UserPaymentProviderHelper {

    /**
     * Milliseconds in a day: 86,400,000.
     */
    private static final long DAY = 1000L * 60 * 60 * 24;

    private final SharedPreferences preferences;
    private final String keySku;
    private final String keyTime;

    public UserPaymentProviderHelper(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        // Two keys from one prefix: key "x" stores "x_sku" and "x_time".
        this.keySku = key + "_sku";
        this.keyTime = key + "_time";
    }

    public boolean isPaid() {
        final Pair<String, Long> order = getOrder();
        return order != null && isPaymentNotExpired(order.first, order.second);
    }

    /**
     * The sku name and the purchase time in milliseconds, or null when nothing is paid.
     */
    public Pair<String, Long> getOrder() {
        final String sku = preferences.getString(keySku, null);
        // Both values must be present; a sku without a time counts as nothing paid.
        if (sku == null || !preferences.contains(keyTime)) {
            return null;
        }
        return Pair.create(sku, preferences.getLong(keyTime, 0));
    }

    public String getOrderAsString() {
        final Pair<String, Long> order = getOrder();
        // The time is shown by Date.toString, in the device's time zone.
        return order == null ? "-" : order.first + " (" + new Date(order.second) + ")";
    }

    /**
     * A null order clears the stored one.
     */
    public void setPaid(Order order, Long time) {
        final SharedPreferences.Editor editor = preferences.edit();
        if (order == null || time == null) {
            editor.remove(keySku).remove(keyTime);
        } else {
            try {
                // When the order's sku cannot be read, the stored order is cleared rather than
                // left as it was.
                editor.putString(keySku, order.getSku().name).putLong(keyTime, time);
            } catch (Exception missingSku) {
                editor.remove(keySku).remove(keyTime);
            }
        }
        editor.apply();
    }

    /**
     * Skus without a number of days, unlimited ones, subscriptions (the provider reports their
     * end) and the catalog forever never expire; the others last their number of days from the
     * purchase time.
     */
    public boolean isPaymentNotExpired(String skuName, Long time) {
        if (skuName == null || time == null) {
            return false;
        }
        final ProductSku sku;
        try {
            sku = ProductSku.get(skuName);
        } catch (ProductSku.MissingSkuException exception) {
            return false;
        }
        final Integer days = sku.getNumber();
        if (days == null || sku.isUnlimited() || sku.isSubscription() || sku.isCatalogForever()) {
            return true;
        }
        // Expires exactly days times DAY after purchase. For example, 30 days from time t ends at
        // t + 2,592,000,000 ms. DAY is a long, so the product does not overflow int.
        return time + DAY * days > System.currentTimeMillis();
    }
}
