/*
 * Removes an item in two steps. Execute finds the item by uid, keeps it and takes it off the floor
 * that holds it in the project. Update then removes it from whichever scenes the provider has. The
 * kept item links the two calls, so update must follow execute.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;

/**
 * Removes one item from its floor; the inverse of AddAction.
 */
public class RemoveAction extends EditAction {

    /**
     * Set by execute and cleared by update, so a second update without a new execute does nothing.
     */
    private Item removed = null;

    public RemoveAction(String uid) {
        super(uid);
    }

    @Override
    public void execute(EditActionProvider provider) {
        final Item item = provider.getItem(uid);
        removed = item;

        if (item == null) return;

        // An item with no floor stays in the project, but update still takes it out of the scenes.
        final ItemFloor itemFloor = provider.itemProject.getItemFloor(item);
        if (itemFloor != null) {
            itemFloor.removeItem(item);
        }
    }

    @Override
    public void update(EditActionProvider provider) {
        final Item item = removed;
        removed = null;

        if (item == null) return;

        if (provider.scene2D != null) {
            provider.scene2D.remove(item);
        }

        if (provider.scene3D != null) {
            // Passes only the item to remove and no instances to add, tagged with the scene's
            // current set iteration.
            provider.scene3D.removeAndAdd(new Item[]{item}, new Model3DInstance[0], null, provider.scene3D.getSceneSetIteration());
            // A removed window leaves a hole in its wall, so the walls are rebuilt without it.
            if (item instanceof ItemWindow) {
                provider.scene3D.rebuildWalls(false);
            }
        }
    }
}
