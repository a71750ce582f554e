package com.obrera.library.model.item;

import com.obrera.library.model.item.model2d.Model2D;

/**
 * Catalog item that can be opened and closed (doors of cabinets and the like); stored as "Ns".
 */
public class ItemOpenClose extends ItemNs {

    /**
     * The copy takes its uids from the provider, so it does not share them with the source.
     */
    public ItemOpenClose(ItemOpenClose item, ProviderUid provider) {
        super(item, provider);
    }

    public ItemOpenClose(String uid, String modelId, Model2D model) {
        super(uid, modelId, model);
    }
}
