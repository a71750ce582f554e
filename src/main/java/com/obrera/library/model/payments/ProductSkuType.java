/*
 * Defines a fixed set of SKU types, each a constant compared by identity. Each type supplies a
 * display title, bullet points and a description from string resources, where the catalog type's
 * title and description also depend on the application configuration and on whether a user is
 * present. getByName maps a stored type name back to its constant, and ProductSku uses getName to
 * strip the type prefix when reading a SKU's number.
 */
package com.obrera.library.model.payments;

import android.content.Context;

import com.obrera.library.R;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.User;
import com.obrera.library.services.utility.StringUtils;

public class ProductSkuType {
    public static final ProductSkuType TYPE_SNAPSHOT = new ProductSkuType("snapshot");
    public static final ProductSkuType TYPE_CATALOG = new ProductSkuType("catalog");
    public static final ProductSkuType TYPE_CATALOG_ITEM = new ProductSkuType("item");
    private final String name;

    /**
     * The private constructor limits instances to the three constants, which is what makes the ==
     * comparisons below valid.
     */
    private ProductSkuType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getTitle(Context context, ApplicationConfiguration configuration) {
        // The catalog title depends on purchaseUnlocksItems: purchase_group_catalog when true,
        // otherwise full_version; snapshot and catalog-item titles are fixed.
        int title = this == TYPE_CATALOG ? (configuration.purchaseUnlocksItems() ? R.string.purchase_group_catalog : R.string.full_version)
                : (this == TYPE_SNAPSHOT ? R.string.snapshots : R.string.purchase_group_catalog_item);
        return context.getString(title);
    }

    public CharSequence[] getDescriptionPoints(Context context) {
        if (this == TYPE_CATALOG) {
            return new String[] {
                    context.getString(R.string.purchase_group_catalog_description_point_0),
                    context.getString(R.string.purchase_group_catalog_description_point_1)
            };
        }
        if (this == TYPE_SNAPSHOT) {
            return new String[] {
                    context.getString(R.string.purchase_group_snapshots_description_point_0),
                    context.getString(R.string.purchase_group_snapshots_description_point_1),
            };
        }
        // TYPE_CATALOG_ITEM has no points and gets null, so callers must handle null rather than
        // an empty array.
        return null;
    }

    public CharSequence getDescription(Context context, ApplicationConfiguration configuration, User user) {
        int resource = 0;
        if (this == TYPE_CATALOG) {
            // The catalog description is shown only when the purchase unlocks items, no user is
            // given and the configuration is not anonymous-only; otherwise it stays empty.
            resource = (configuration.purchaseUnlocksItems() && user == null && !configuration.onlyAnonymous()) ? R.string.purchase_group_android_only_description : 0;
        } else if (this == TYPE_CATALOG_ITEM) {
            resource = R.string.purchase_group_catalog_item_description;
        }
        // Zero marks "no resource", returning an empty string rather than null.
        return resource == 0 ? "" : StringUtils.fromHtml(context, resource);
    }

    public static ProductSkuType getByName(String name) {
        if (TYPE_SNAPSHOT.getName().equals(name)) {
            return TYPE_SNAPSHOT;
        }
        if (TYPE_CATALOG.getName().equals(name)) {
            return TYPE_CATALOG;
        }
        if (TYPE_CATALOG_ITEM.getName().equals(name)) {
            return TYPE_CATALOG_ITEM;
        }
        // Any unknown name, including null, throws instead of falling back to a default type.
        throw new RuntimeException("Invalid type name: " + name);
    }
}
