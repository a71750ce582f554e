/*
 * Records clamped target widths by item uid, for a room and all its walls or for one wall and its
 * parent ground, and execute writes them onto the editor's current items. update then resets the
 * walls of each affected room once and rebuilds the 3D scene when present.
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

public class WallWidthAction extends EditAction {
    /**
     * Keyed by uid so execute acts on the items the editor holds at run time.
     */
    private final Map<String, Long> widths = new HashMap<>();

    public WallWidthAction(ItemRoom room, Long width) {
        super(room.getUid());
        // A null width stores each item's own current width; the long cast drops any fraction.
        addItem(room, width == null ? (long) room.getWallsWidth() : width);
        for (ItemWall wall : room.getChildren()) {
            addItem(wall, width == null ? (long) wall.width : width);
        }
    }

    public WallWidthAction(ItemWall wall, long widthWall, long widthGround) {
        super(wall.getUid());
        addItem(wall, widthWall);
        addItem(wall.getParentGround(), widthGround);
    }

    private void addItem(Item item, long width) {
        // Clamped to 5..1000: 2 becomes 5 and 1500 becomes 1000.
        widths.put(item.getUid(), MathUtils.clamp(width, 5, 1000));
    }

    @Override
    public void execute(EditActionProvider editor) {
        for(String uid : widths.keySet()) {
            float width = widths.get(uid);
            Item item = editor.getItem(uid);
            // Missing items and other types are skipped.
            if(item instanceof ItemWall) {
                ((ItemWall) item).width = width;
            } else if(item instanceof ItemRoom) {
                ((ItemRoom) item).setWallsWidth(width);
            }
        }
    }

    @Override
    public void update(EditActionProvider editor) {
        List<ItemRoom> done = new ArrayList<ItemRoom>();
        for(String uid : widths.keySet()) {
            Item item = editor.getItem(uid);
            if(item instanceof ItemWall) item = item.getParentItem();
            ItemRoom room = ((ItemRoom) item);
            // Stops a room from being reset twice when both it and its walls are in the map.
            if(room != null && !done.contains(room)) {
                done.add(room);
                room.resetWalls();
            }
        }
        if(editor.scene3D != null) {
            editor.scene3D.rebuildWalls(true);
        }
    }
}
