/*
 * Builds one catalog item from JSON. It looks up the catalog entry and 2D model in the built-in
 * data, then chooses the ItemNs subclass from className. It then applies, in this order, the
 * closed state, the attachment, the stored set, the per-slot materials and the layout.
 */
package com.obrera.library.model.converter.json.from;

import com.obrera.library.model.item.ItemDoor;
import com.obrera.library.model.item.ItemLight;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemOpenClose;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.item.ProviderUid;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.item.model2d.Model2D;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A catalog item; its model id ("id") is required and its 2D model comes from the catalog. An item
 * whose model the catalog does not have gives null, as ItemBuilder does. "Ns" is an open-close item
 * when the catalog says so.
 */
public class ToItemNs extends ToItem<ItemNs> {

    /**
     * Supplies catalog entries, 2D models and catalog class names; convert calls it without a null
     * check.
     */
    private final BuiltInDataManager builtInDataManager;
    private final ToItemMaterial toItemMaterial;

    public ToItemNs(BuiltInDataManager builtInDataManager, TextureManager textureManager) {
        this.builtInDataManager = builtInDataManager;
        toItemMaterial = new ToItemMaterial(textureManager);
    }

    @Override
    public ItemNs convert(JSONObject from, ProviderUid puid) throws JSONException {
        // The uid, id and className are read before the lookup, so a missing id or className
        // throws even when the model would be absent.
        final String uid = getUid(from, puid);
        final String modelId = from.getString("id");
        String className = from.getString("className");

        final CatalogItem catalogItem = builtInDataManager.getCatalogItem(modelId);
        final Model2D model = catalogItem == null ? null : builtInDataManager.getModel2D(catalogItem);
        // The null returned here is what makes ToItemFloor drop the item.
        if (model == null) return null;
        // Only a plain "Ns" is re-classed; an explicit "Door", "Window" or "Light" keeps its class
        // whatever the catalog says.
        if ("Ns".equals(className) && "OpenClose".equals(builtInDataManager.getItemClassName(catalogItem))) {
            className = "OpenClose";
        }

        final ItemNs item;
        switch (className) {
            case "Door":
                item = new ItemDoor(uid, modelId, model);
                break;
            case "Window":
                item = new ItemWindow(uid, modelId, model);
                break;
            case "OpenClose":
                item = new ItemOpenClose(uid, modelId, model);
                break;
            case "Light":
                item = new ItemLight(uid, modelId, model);
                break;
            // "Ns" and any other className not listed above become a plain ItemNs.
            default:
                item = new ItemNs(uid, modelId, model);
        }

        item.setClosed(getBoolean(from, "closed"));
        item.setAttachedTo(getString(from, "attachedTo"));
        // The stored set is applied first, so the materials of the JSON win over those of the set.
        final JSONObject stored = from.optJSONObject("stored");
        if (stored != null) item.setStored(stored);

        final JSONArray materials = from.optJSONArray("materials");
        if (materials != null) {
            // Each material goes to the slot numbered by its position. For example, with three
            // slots, positions 0 to 2 are stored and 3 or -1 are ignored. A material with no
            // position is read as 0 and goes to the first slot, and of two materials with the same
            // position the later one wins.
            final ItemMaterial[] slots = item.getMaterials();
            for (ItemMaterial material : toItemMaterial.convert(materials)) {
                if (material.position >= 0 && material.position < slots.length) slots[material.position] = material;
            }
        }
        return setLayout(from, item);
    }
}
