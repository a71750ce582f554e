/*
 * Turns a floor's JSON into an ItemFloor. It reads the uid and title, then converts each entry of
 * "items" by dispatching on its className to one of four converters built once in the constructor.
 * It attaches the non-null results to the floor as children.
 */
package com.obrera.library.model.converter.json.from;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ProviderUid;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A floor and its items, each made by its "className"; an unknown class is refused. Catalog items
 * whose model is missing are left out.
 */
public class ToItemFloor extends ToItem<ItemFloor> {

    private final ToItemRoom toItemRoom;
    private final ToItemGround toItemGround;
    private final ToItemNs toItemNs;
    private final ToItemPr toItemPr;

    /**
     * ToItemRoom and ToItemNs get the built-in data to resolve models; ToItemGround and ToItemPr
     * get only the texture manager.
     */
    public ToItemFloor(BuiltInDataManager builtInDataManager, TextureManager textureManager) {
        toItemRoom = new ToItemRoom(builtInDataManager, textureManager);
        toItemGround = new ToItemGround(textureManager);
        toItemNs = new ToItemNs(builtInDataManager, textureManager);
        toItemPr = new ToItemPr(textureManager);
    }

    @Override
    public ItemFloor convert(JSONObject from, ProviderUid puid) throws JSONException {
        final ItemFloor floor = new ItemFloor(getUid(from, puid));
        floor.title = getString(from, "title");

        final List<Item> items = new ArrayList<>();
        final JSONArray array = from.optJSONArray("items");
        // A missing "items" array gives an empty list. Any entry that throws stops the whole floor
        // with its JSONException.
        if (array != null) for (int i = 0; i < array.length(); i++) {
            final Item item = convertItem(array.getJSONObject(i), floor, puid);
            // Only non-null items get the floor as their parent; skipping one keeps the others in
            // their JSON order.
            if (item != null) {
                item.setParentItem(floor);
                items.add(item);
            }
        }
        floor.setItems(items);
        return floor;
    }

    private Item convertItem(JSONObject from, ItemFloor floor, ProviderUid puid) throws JSONException {
        final String className = from.getString("className");
        // Rooms and grounds also receive the floor. The five catalog kinds share ToItemNs, which
        // picks the subclass itself.
        switch (className) {
            case "Room":
                return toItemRoom.convert(from, floor, puid);
            case "Ground":
                return toItemGround.convert(from, floor, puid);
            case "Ns":
            case "Window":
            case "Door":
            case "OpenClose":
            case "Light":
                return toItemNs.convert(from, puid);
            case "Pr":
                return toItemPr.convert(from, puid);
        }
        // This is reached only when no case returned; for example, a className of "Stair" throws
        // here.
        throw new JSONException("Unknown item class: " + className);
    }
}
