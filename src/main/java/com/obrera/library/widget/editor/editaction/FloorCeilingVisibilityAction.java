/*
 * Shows or hides a room's floor and ceiling surfaces, then redraws that room in whichever scene
 * exists. Unknown uids are ignored in both execute and update.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.widget.editor.editor3d.model.Model3DLoaderTask;

public class FloorCeilingVisibilityAction extends EditAction {

    private final boolean floor;
    private final boolean ceiling;

    public FloorCeilingVisibilityAction(String uid, boolean floor, boolean ceiling) {
        super(uid);

        this.floor = floor;
        this.ceiling = ceiling;
    }

    @Override
    public void execute(EditActionProvider provider) {
        final ItemRoom itemRoom = provider.getItem(uid);

        if (itemRoom != null) {
            // The constructor flags mean visible, so they are inverted into the model's hidden
            // flags.
            itemRoom.setFloorHidden(!floor);
            itemRoom.setCeilingHidden(!ceiling);
        }
    }

    @Override
    public void update(EditActionProvider provider) {
        final ItemRoom itemRoom = provider.getItem(uid);

        if (itemRoom != null) {
            if (provider.scene2D != null) {
                // In 2D the cached drawables are reset; in 3D the room's model is queued for a
                // rebuild instead.
                itemRoom.resetDrawables();
            } else if (provider.scene3D != null) {
                Model3DLoaderTask.queue(itemRoom, provider, null).subscribe();
            }
        }
    }
}
