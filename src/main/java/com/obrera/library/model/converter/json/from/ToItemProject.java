package com.obrera.library.model.converter.json.from;

import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ProviderUid;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a project written by FromItemProject; anything but a "Project" is refused. The catalog
 * gives the models of catalog items and the titles of room types; the texture manager, which may
 * be null, the catalog textures.
 */
public class ToItemProject extends ToItem<ItemProject> {

    private final ToItemFloor toItemFloor;
    private final ToItemEarth toItemEarth;

    public ToItemProject(BuiltInDataManager builtInDataManager, TextureManager textureManager) {
        toItemFloor = new ToItemFloor(builtInDataManager, textureManager);
        toItemEarth = new ToItemEarth(textureManager);
    }

    @Override
    public ItemProject convert(JSONObject from, ProviderUid puid) throws JSONException {
        // Checked first, so nothing is built from an object that is not a project.
        if (!"Project".equals(from.getString("className"))) {
            throw new JSONException("Not a project: " + from.getString("className"));
        }
        // data is optional and passed on as a JSONObject or null.
        final ItemProject project = new ItemProject(from.optJSONObject("data"));

        final JSONArray floors = from.optJSONArray("items");
        if (floors != null) for (int i = 0; i < floors.length(); i++) {
            // The index is kept, so a null entry leaves a gap instead of shifting later floors
            // down. For example, [f0, null, f2] puts f2 at floor 2.
            if (!floors.isNull(i)) project.setFloor(toItemFloor.convert(floors.getJSONObject(i), puid), i);
        }
        // Set after the floors are placed. It defaults to 0.
        project.setActiveFloor(getInt(from, "activeFloor", 0));

        final JSONObject earth = from.optJSONObject("earth");
        // Without an earth object the project keeps the earth it was built with.
        if (earth != null) project.setEarth(toItemEarth.convert(earth, puid));
        return project;
    }
}
