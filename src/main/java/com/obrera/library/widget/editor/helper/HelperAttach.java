package com.obrera.library.widget.editor.helper;

import android.graphics.RectF;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableRoom;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

public class HelperAttach {

    /**
     * Attaches every ItemNs of every floor in the project
     *
     * @param project Project to process
     */
    public void attach(ItemProject project) {
        // Floor entries can be null and are skipped.
        for (ItemFloor floor : project.getFloorArray()) {
            if (floor != null) {
                for (Item item : floor.getChildren()) {
                    if (item instanceof ItemNs) {
                        attach(floor, (ItemNs) item);
                    }
                }
            }
        }
    }

    /**
     * Attaches the item to the first room of the floor that contains its bounds, or detaches it if there is none;
     * windows are skipped
     *
     * @param floor Floor whose rooms are checked
     * @param ns    Item to attach
     */
    public void attach(ItemFloor floor, ItemNs ns) {
        if (ns instanceof ItemWindow) return;
        Item[] list = floor.getChildren();
        String uid = null;
        DrawablesEditor nsDrawables = ns.getDrawableInstances();
        if (nsDrawables != null) {
            RectF nsRect = new RectF();
            // The item's first drawable supplies its bounds; only rooms with a drawable instance
            // can match, so an item with none ends up detached.
            nsDrawables.list[0].getBounds(nsRect);
            for (Item item : list) {
                if (item instanceof ItemRoom) {
                    DrawablesEditor drawables = item.getDrawableInstances();
                    // The first matching room in child order wins, so with overlapping rooms the
                    // earlier child takes the item.
                    if (drawables != null && ((DrawableRoom) drawables.list[0]).contains(nsDrawables.list[0].getBounds(nsRect))) {
                        uid = item.getUid();
                        break;
                    }
                }
            }
        }
        // Runs even when no room matched, clearing any previous attachment to null.
        ns.setAttachedTo(uid);
    }
}
