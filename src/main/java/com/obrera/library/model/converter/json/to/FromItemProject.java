package com.obrera.library.model.converter.json.to;

import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemProject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The whole project, the form it is saved and synchronized in: the floors as "items" by their
 * number (an empty slot before a floor is null), the active floor, the earth and the external
 * data as "data".
 */
public class FromItemProject extends FromItem<ItemProject> {

    private final FromItemFloor fromItemFloor = new FromItemFloor();
    private final FromItemEarth fromItemEarth = new FromItemEarth();

    @Override
    public JSONObject convert(ItemProject from) throws JSONException {
        final JSONObject result = createResult(from);

        final ItemFloor[] floors = from.getFloorArray();
        int count = floors.length;
        while (count > 0 && floors[count - 1] == null) count--;
        final JSONArray items = new JSONArray();
        for (int i = 0; i < count; i++) {
            items.put(floors[i] == null ? JSONObject.NULL : fromItemFloor.convert(floors[i]));
        }
        addIfNotEmpty(result, "items", items);

        // The active floor is written as is, even when it points past the floors written.
        result.put("activeFloor", from.getActiveFloorNumber());
        if (from.getEarth() != null) result.put("earth", fromItemEarth.convert(from.getEarth()));
        return addIfNotEmpty(result, "data", from.externalData);
    }
}
