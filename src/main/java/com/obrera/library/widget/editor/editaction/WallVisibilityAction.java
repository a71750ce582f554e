/*
 * Shows or hides one wall by setting its hidden flag, then resets the owning room's walls and
 * refreshes the 3D scene.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;

public class WallVisibilityAction extends EditAction {
    private final boolean visible;

    public WallVisibilityAction(String uid, boolean visible) {
        super(uid);
        this.visible = visible;
    }

    @Override
    public void execute(EditActionProvider provider) {
        ItemWall item = (ItemWall) provider.getItem(uid);
        if (item != null) {
            item.hidden = !visible;
        }
    }

    @Override
    public void update(EditActionProvider provider) {
        ItemWall item = (ItemWall) provider.getItem(uid);
        if (item != null) {
            Item parent = item.getParentItem();

            // Walls whose parent is not a room get no refresh. In 3D the walls are rebuilt, and
            // when the wall was hidden the current selection is cleared.
            if (parent instanceof ItemRoom) {
                ((ItemRoom) parent).resetWalls();

                if (provider.scene3D != null) {
                    provider.scene3D.rebuildWalls(true);

                    if (!visible) {
                        provider.scene3D.clearSelect();
                    }
                }
            }
        }
    }
}
