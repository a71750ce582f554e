/*
 * Replaces the walls of a ground item, found by uid, with a stored wall set and redraws it. The
 * constructor keeps clones of the new walls. execute records the ground's current children in
 * wallsOld, installs fresh clones and re-attaches windows when the ground is a room. update relies
 * on wallsOld to drop the stale wall drawables, so it must run after execute.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.builder.ItemCloner;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.widget.editor.editor3d.model.Model3DLoaderTask;
import com.obrera.library.widget.editor.helper.HelperAttachWindow;

public class ChangeWallsAction extends EditAction {

    private final ItemWall[] walls;
    /**
     * Stays null until execute finds the ground; update hands it to the scene to remove the
     * replaced walls.
     */
    private ItemWall[] wallsOld = null;
    private final String uidSelect;

    public ChangeWallsAction(String uid, ItemWall[] walls, String uidSelect) {
        super(uid);

        this.walls = ItemCloner.clone(ItemWall.class, walls, null, null);
        this.uidSelect = uidSelect;
    }

    @Override
    public void execute(EditActionProvider provider) {
        final ItemGround itemGround = provider.getItem(uid);

        if (itemGround != null) {
            wallsOld = itemGround.getChildren();

            // Installs new clones each time, so the stored walls array is never inserted into the
            // tree.
            itemGround.setWalls(ItemCloner.clone(ItemWall.class, walls, null, null));

            if (itemGround instanceof ItemRoom) {
                new HelperAttachWindow().attach((ItemRoom) itemGround);
            }
        }
    }

    @Override
    public void update(final EditActionProvider provider) {
        final ItemGround ground = provider.getItem(uid);

        if (ground != null) {
            if (provider.scene2D != null) {
                provider.scene2D.remove(wallsOld);
                provider.scene2D.remove(ground);
                provider.scene2D.add(ground);
                // The selection is cleared before the item named by uidSelect is selected.
                provider.scene2D.setSelected(null);
                provider.scene2D.setSelected(provider.getItem(uidSelect));
            } else if (provider.scene3D != null) {
                // Removes the old wall models only, adding none; the ground's own model is then
                // rebuilt by the queued loader task.
                provider.scene3D.removeAndAdd(wallsOld, new Model3DInstance[0], null, provider.scene3D.getSceneSetIteration());

                Model3DLoaderTask.queue(ground, provider, null).subscribe();
            }
        }
    }

}
