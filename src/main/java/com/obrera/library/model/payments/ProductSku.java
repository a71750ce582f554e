/*
 * Holds a process-wide registry of known SKU names and classifies each one purely by its name.
 * create adds an entry at most once per name, under a shared lock, and skips names that match
 * neither catalog nor snapshot rules; get and the list methods read the registry under the same
 * lock. Prefixes and suffixes of the name decide whether a SKU is anonymous, unlimited or a
 * subscription and its period, and getNumber extracts the number that follows the type name.
 */
package com.obrera.library.model.payments;

import android.content.Context;

import com.obrera.library.R;

import java.util.ArrayList;
import java.util.List;

public class ProductSku {

    private static final String PREFIX_SUBSCRIPTION = "subscription_";
    private static final String PREFIX_WEEKLY = "weekly";
    private static final String PREFIX_MONTHLY = "monthly";
    private static final String PREFIX_YEARLY = "yearly";
    private static final String SUFFIX_UNLIMITED = "_unlimited";
    private static final String SUFFIX_ANONYMOUS = "_anonymous";
    private static final String SUFFIX_ANONYMOUS_UNLIMITED = "_anonymous_unlimited";
    /**
     * Guards every read and write of list; entries are only added by create and stay in creation
     * order.
     */
    private static final Object lock = new Object();
    private static final List<ProductSku> list = new ArrayList<>();
    public final ProductSkuType type;
    public final String name;
    public final boolean active;
    public final String priceFromServer;
    public final Integer trialDaysFromServer;

    private ProductSku(ProductSkuType type, String name, boolean active, String priceFromServer, Integer trialDaysFromServer) {
        this.type = type;
        this.name = name;
        this.active = active;
        this.priceFromServer = priceFromServer;
        this.trialDaysFromServer = trialDaysFromServer;
    }

    public boolean isAnonymous() {
        // Checking both suffixes matters only for readability: a name ending in
        // "_anonymous_unlimited" also ends in "_unlimited", so isUnlimited is true for it as well.
        return name.endsWith(SUFFIX_ANONYMOUS) || name.endsWith(SUFFIX_ANONYMOUS_UNLIMITED);
    }

    public boolean isAndroidOnly() {
        // Always the exact negation of isConsumable.
        return isAnonymous() || isUnlimited() || isSubscription();
    }

    public boolean isUnlimited() {
        return name.endsWith(SUFFIX_UNLIMITED);
    }

    public boolean isConsumable() {
        return !isAnonymous() && !isUnlimited() && !isSubscription();
    }

    public boolean isSubscription() {
        return name.startsWith(PREFIX_SUBSCRIPTION);
    }

    public boolean isSubscriptionYearly() {
        return name.startsWith(PREFIX_SUBSCRIPTION + PREFIX_YEARLY);
    }

    public boolean isSubscriptionMonthly() {
        return name.startsWith(PREFIX_SUBSCRIPTION + PREFIX_MONTHLY);
    }

    public boolean isSubscriptionWeekly() {
        return name.startsWith(PREFIX_SUBSCRIPTION + PREFIX_WEEKLY);
    }

    public String getSubscriptionPeriodName(Context context) {
        int resourceId;
        if (isSubscriptionYearly()) {
            // These resources are used for any subscription of the period, whatever product the
            // name covers.
            resourceId = R.string.product_subscription_yearly_catalog_anonymous;
        } else if (isSubscriptionMonthly()) {
            resourceId = R.string.product_subscription_monthly_catalog_anonymous;
        } else if (isSubscriptionWeekly()) {
            resourceId = R.string.product_subscription_weekly_catalog_anonymous;
        } else {
            return "?";
        }
        return context.getString(resourceId);
    }

    /**
     * Subscriptions with a period return a day count; anything else parses what follows the type
     * name in the raw name, e.g. "catalog6500_anonymous_unlimited" strips to "catalog6500" and
     * then to 6500, while "snapshot_unlimited" leaves an empty string and returns null.
     */
    public Integer getNumber() {
        try {
            if (isSubscription()) {
                if (isSubscriptionWeekly()) return 7;
                if (isSubscriptionMonthly()) return 31;
                if (isSubscriptionYearly()) return 366;
            }
            return Integer.valueOf(getNameRaw().substring(this.type.getName().length()));
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    private String getNameRaw() {
        // Both flags hold only for names ending in "_anonymous_unlimited", so the longest matching
        // suffix is removed first.
        String suffix = (isAnonymous() && isUnlimited())
                ? SUFFIX_ANONYMOUS_UNLIMITED
                : (isAnonymous() ? SUFFIX_ANONYMOUS : (isUnlimited() ? SUFFIX_UNLIMITED : ""));
        String name = this.name.substring(0, this.name.length() - suffix.length());
        if (isSubscription()) {
            // E.g. "subscription_monthly_catalog" becomes "monthly_catalog".
            name = name.substring(PREFIX_SUBSCRIPTION.length());
        }
        return name;
    }

    public boolean isCatalogForever() {
        Integer number = (type == ProductSkuType.TYPE_CATALOG) ? getNumber() : null;
        // The threshold is 720, so "catalog6500" qualifies while "catalog168" does not;
        // subscriptions typed as catalog return 7, 31 or 366 and never qualify.
        return (number != null) && (number >= 30 * 24);
    }

    private static ProductSku getInternal(String name) {
        // Linear scan returning the first match; create keeps names unique, so at most one can
        // match.
        synchronized (lock) {
            for (ProductSku productSku : list) {
                if (productSku.name.equals(name)) {
                    return productSku;
                }
            }
        }
        return null;
    }

    public static ProductSku get(String name) throws MissingSkuException {
        ProductSku productSku = getInternal(name);
        if (productSku == null) {
            throw new MissingSkuException(name);
        }
        return productSku;
    }

    public static ProductSku[] getAllActive() {
        return get(true);
    }

    public static List<String> getAllActiveNames() {
        ProductSku[] skusActive = get(true);
        List<String> skusName = new ArrayList<>();
        for (ProductSku item : skusActive) {
            skusName.add(item.name);
        }
        return skusName;
    }

    public static List<String> getAllNames() {
        ProductSku[] skusAll = getAll();
        List<String> skusName = new ArrayList<>();
        for (ProductSku item : skusAll) {
            skusName.add(item.name);
        }
        return skusName;
    }

    public static ProductSku[] getAll() {
        return get(false);
    }

    /**
     * Copies under the lock into a fresh array, so callers iterate without holding it and never
     * see later additions.
     */
    private static ProductSku[] get(boolean onlyActive) {
        List<ProductSku> list = new ArrayList<>();
        synchronized (lock) {
            for (ProductSku productSku : ProductSku.list) {
                if (!onlyActive || productSku.active) {
                    list.add(productSku);
                }
            }
        }
        return list.toArray(new ProductSku[0]);
    }

    public static void create(String name, boolean active, String priceFromServer, Integer trialDaysFromServer) {
        synchronized (lock) {
            // Re-entering the same lock inside getInternal is allowed; an existing name is kept
            // unchanged, so later calls cannot update its active flag, price or trial days.
            ProductSku item = getInternal(name);
            if (item == null) {
                ProductSkuType type;
                // Subscriptions mentioning "catalog" and names starting with "catalog" or
                // "test_catalog" are catalog types; names starting with "snapshot" are snapshot
                // types; any other name is silently not registered, so a later get throws
                // MissingSkuException.
                if ((name.startsWith(PREFIX_SUBSCRIPTION) && name.contains("catalog")) || name.startsWith("catalog") || name.startsWith("test_catalog")) {
                    type = ProductSkuType.TYPE_CATALOG;
                } else if (name.startsWith("snapshot")) {
                    type = ProductSkuType.TYPE_SNAPSHOT;
                } else {
                    return;
                }
                list.add(new ProductSku(type, name, active, priceFromServer, trialDaysFromServer));
            }
        }
    }

    public static class MissingSkuException extends Exception {
        /**
         * Thrown only by get, for a name absent from the registry.
         */
        private MissingSkuException(String sku) {
            super("Missing sku: " + sku);
        }
    }
}
