/*
 * An item that gives light; it adds no behavior of its own to ItemNs and forwards both
 * constructors to it unchanged.
 */
package com.obrera.library.model.item;

import com.obrera.library.model.item.model2d.Model2D;

/**
 * Catalog item that gives light.
 */
public class ItemLight extends ItemNs {

    public ItemLight(ItemLight item, ProviderUid provider) {
        super(item, provider);
    }

    public ItemLight(String uid, String modelId, Model2D model) {
        super(uid, modelId, model);
    }
}
