package com.obrera.library.model.converter.json.to;

import android.graphics.PointF;

import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemRoom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A room: layout, height, walls thickness, title, type and title position, hidden floor and
 * ceiling, its floor, ceiling and wall materials, and its walls as "items".
 */
public class FromItemRoom extends FromItem<ItemRoom> {

    private final FromItemWall fromItemWall = new FromItemWall();
    private final FromItemMaterial fromItemMaterial = new FromItemMaterial();

    @Override
    public JSONObject convert(ItemRoom from) throws JSONException {
        final JSONObject result = putLayout(createResult(from), from);
        result.put("height", toValidDouble(from.height, ItemRoom.DEFAULT_HEIGHT));
        // The raw thickness is written with 0 as the fallback. The reader falls back to the wall
        // default only when the key is missing.
        result.put("wallsThickness", toValidDouble(from.getWallsThicknessRaw(), 0));
        addIfNotEmpty(result, "title", from.getTitle());
        result.put("type", from.getType());

        final PointF titlePosition = from.getTitlePosition(new PointF());
        result.put("titleX", toValidDouble(titlePosition.x, 0)).put("titleY", toValidDouble(titlePosition.y, 0));
        result.put("floorHidden", from.getFloorHidden()).put("ceilingHidden", from.getCeilingHidden());

        // Floor first, then ceiling, inside and outside wall, each under its own name.
        final ItemMaterial[] materials = from.getMaterials();
        // getMaterials() must have at least three entries or this throws. A null entry is dropped,
        // not kept as a null slot.
        result.put("materials", fromItemMaterial.convert(new ItemMaterial[]{from.getMaterialFloor(), materials[0], materials[1], materials[2]}));

        return result.put("items", fromItemWall.convert(from.getChildren()));
    }
}
