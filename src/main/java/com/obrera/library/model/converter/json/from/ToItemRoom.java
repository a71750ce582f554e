/*
 * Rebuilds a room from the JSON object that FromItemRoom writes. Its walls come from "items" and
 * are converted first, because the room's constructor takes them. The remaining fields are then
 * read with their defaults, the materials found in the JSON are laid over the room's own, and the
 * layout is read last. The one-argument convert gives the room a null floor; the three-argument
 * one ties it to the floor the caller passes.
 */
package com.obrera.library.model.converter.json.from;

import android.graphics.PointF;

import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ProviderUid;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A room; its walls ("items") are required. The title of its type comes from the catalog.
 */
public class ToItemRoom extends ToItem<ItemRoom> {

    /**
     * Kept only so it can be handed to setType together with the type number.
     */
    private final BuiltInDataManager builtInDataManager;
    private final ToItemWall toItemWall;
    private final ToItemMaterial toItemMaterial;

    public ToItemRoom(BuiltInDataManager builtInDataManager, TextureManager textureManager) {
        this.builtInDataManager = builtInDataManager;
        toItemWall = new ToItemWall(textureManager);
        toItemMaterial = new ToItemMaterial(textureManager);
    }

    @Override
    public ItemRoom convert(JSONObject from, ProviderUid puid) throws JSONException {
        // No floor is known through this entry point, so the room is built with a null floor.
        return convert(from, null, puid);
    }

    public ItemRoom convert(JSONObject from, ItemFloor floor, ProviderUid puid) throws JSONException {
        final String uid = getUid(from, puid);
        // "items" is read with getJSONArray, so a room without walls throws JSONException instead
        // of being built empty.
        final ItemRoom room = new ItemRoom(uid, toItemWall.convert(from.getJSONArray("items"), puid), floor, puid);
        room.height = getFloat(from, "height", ItemRoom.DEFAULT_HEIGHT);
        room.setWallsThickness(getFloat(from, "wallsThickness", ItemWall.WALL_THICKNESS_DEFAULT));
        room.setTitle(getString(from, "title"));
        // A missing "type" falls back to ItemRoom.DEFAULT_ROOM_TYPE before the catalog is
        // consulted.
        room.setType(getInt(from, "type", ItemRoom.DEFAULT_ROOM_TYPE), builtInDataManager);
        room.setTitlePosition(new PointF(getFloat(from, "titleX"), getFloat(from, "titleY")));
        room.setFloorHidden(getBoolean(from, "floorHidden"));
        room.setCeilingHidden(getBoolean(from, "ceilingHidden"));

        // Materials missing from the JSON keep the room's own.
        final JSONArray materials = from.optJSONArray("materials");
        if (materials != null) {
            // The room's current map is filled by putAll, which overwrites only the keys the JSON
            // supplies and keeps every other entry; the merged map is then handed back through
            // setMaterials.
            final Map<String, ItemMaterial> map = room.getMaterialMap();
            map.putAll(toItemMaterial.convertMap(materials));
            room.setMaterials(map);
        }
        // The layout is applied last, and the room returned by setLayout is the result.
        return setLayout(from, room);
    }
}
