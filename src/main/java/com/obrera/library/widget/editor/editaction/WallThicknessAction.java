/*
 * Sets the wall thickness for a room and its walls, or for one wall and its room, then rebuilds
 * the affected walls. Each target's uid maps to a thickness clamped to 5..1000 when the action is
 * built. execute writes those values to the items, and update resets each affected room once and
 * rebuilds the walls in 3D.
 */
package com.obrera.library.widget.editor.editaction;

import com.badlogic.gdx.math.MathUtils;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WallThicknessAction extends EditAction {
    private final Map<String, Long> thicknesses = new HashMap<>();

    public WallThicknessAction(ItemRoom room, Long thickness) {
        super(room.getUid());

        // With a null thickness the current values are captured instead, truncated to whole
        // numbers; for example, 12.7 becomes 12.
        addItem(room, thickness == null ? (long) room.getWallsThickness() : thickness);

        for (ItemWall wall : room.getChildren()) {
            addItem(wall, thickness == null ? (long) wall.thickness : thickness);
        }
    }

    public WallThicknessAction(ItemWall wall, long thickness, long roomThickness) {
        super(wall.getUid());
        addItem(wall, thickness);
        addItem(wall.getParentGround(), roomThickness);
    }

    private void addItem(Item item, long thickness) {
        // Clamping example: 2 is stored as 5 and 1500 as 1000. A repeated uid overwrites its
        // earlier value.
        thicknesses.put(item.getUid(), MathUtils.clamp(thickness, 5L, 1000L));
    }

    @Override
    public void execute(EditActionProvider provider) {
        // HashMap order is not fixed, so rooms and walls may be written in any order.
        for (String uid : thicknesses.keySet()) {
            float thickness = thicknesses.get(uid);
            Item item = provider.getItem(uid);

            if (item instanceof ItemWall) {
                ((ItemWall) item).thickness = thickness;
            } else if (item instanceof ItemRoom) {
                ((ItemRoom) item).setWallsThickness(thickness);
            }
        }
    }

    @Override
    public void update(EditActionProvider provider) {
        List<ItemRoom> grounds = new ArrayList<>();

        for (String uid : thicknesses.keySet()) {
            Item item = provider.getItem(uid);
            if (item instanceof ItemWall) {
                // Walls are mapped to their parent so that each room enters grounds once and is
                // reset only once.
                item = item.getParentItem();
            }
            ItemRoom room = (ItemRoom) item;

            if (room != null && !grounds.contains(room)) {
                grounds.add(room);
                room.resetWalls();
            }
        }

        if (provider.scene3D != null) {
            provider.scene3D.rebuildWalls(true);
        }
    }
}
