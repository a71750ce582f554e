/*
 * Turns a floor into JSON: its title and each non-null child in "items", in the order getChildren
 * gives them. convertItem picks the writer for a child by instanceof checks; any child of another
 * type throws JSONException and stops the floor, and through FromItemProject the whole project.
 */
package com.obrera.library.model.converter.json.to;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemRoom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A floor: its title and its items in order (rooms, grounds, catalog items, boxes).
 */
public class FromItemFloor extends FromItem<ItemFloor> {

    /**
     * There is one writer per kind of child, created with the floor writer and reused for every
     * floor it converts.
     */
    private final FromItemRoom fromItemRoom = new FromItemRoom();
    private final FromItemGround fromItemGround = new FromItemGround();
    private final FromItemNs fromItemNs = new FromItemNs();
    private final FromItemPr fromItemPr = new FromItemPr();

    @Override
    public JSONObject convert(ItemFloor from) throws JSONException {
        final JSONObject result = addIfNotEmpty(createResult(from), "title", from.title);
        final JSONArray items = new JSONArray();
        for (Item item : from.getChildren()) {
            // Null children are skipped, so a position in "items" need not match the child's
            // position in getChildren.
            if (item != null) items.put(convertItem(item));
        }
        return addIfNotEmpty(result, "items", items);
    }

    private JSONObject convertItem(Item item) throws JSONException {
        // Rooms are grounds, so they are asked for first.
        if (item instanceof ItemRoom) return fromItemRoom.convert((ItemRoom) item);
        if (item instanceof ItemGround) return fromItemGround.convert((ItemGround) item);
        // Catalog items and boxes are checked only after rooms and grounds.
        if (item instanceof ItemNs) return fromItemNs.convert((ItemNs) item);
        if (item instanceof ItemPr) return fromItemPr.convert((ItemPr) item);
        // Reaching this line means none of the four writers applies.
        throw new JSONException("Item of a floor not written: " + item.getClass().getSimpleName());
    }
}
