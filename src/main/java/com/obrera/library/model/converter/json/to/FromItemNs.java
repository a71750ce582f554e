package com.obrera.library.model.converter.json.to;

import com.obrera.library.model.item.ItemNs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A catalog item (furniture, window, door, light; open-close items as "Ns"): the catalog model id,
 * layout, open or closed, the uid it is attached to, the stored extras (the chosen material set)
 * and its materials by slot position.
 */
public class FromItemNs extends FromItem<ItemNs> {

    private final FromItemMaterial fromItemMaterial = new FromItemMaterial();

    @Override
    public JSONObject convert(ItemNs from) throws JSONException {
        final JSONObject result = createResult(from).put("id", from.getModelId());
        putLayout(result, from);
        // "closed" is always written, even for items that do not open.
        result.put("closed", from.getClosed());
        addIfNotEmpty(result, "attachedTo", from.getAttachedTo());
        addIfNotEmpty(result, "stored", from.getStored());
        // A null material array gives null here, and null entries in it are skipped.
        return addIfNotEmpty(result, "materials", fromItemMaterial.convert(from.getMaterials()));
    }
}
