/*
 * An edit action that writes a new flip value into an item's layout. On update it passes the item
 * to onItemChanged and, when there is a 3D scene, has that scene apply the item's changed layout.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;

/**
 * Sets an item's flip flags (ItemLayout.Flip values).
 */
public class FlipAction extends EditAction {
    private final int flip;

    public FlipAction(String uid, int flip) {
        super(uid);
        this.flip = flip;
    }

    @Override
    public void execute(EditActionProvider provider) {
        Item item = provider.getItem(uid);

        if (item != null) {
            // getLayout fills a new ItemLayout, which takes the flip and is set back on the item;
            // a missing item leaves nothing to change.
            item.setLayout(item.getLayout(new ItemLayout()).setFlip(flip));
        }
    }

    @Override
    public void update(EditActionProvider provider) {
        Item item = provider.getItem(uid);
        onItemChanged(provider, item);

        // Only the 3D scene is updated here; the 2D scene is not touched.
        if (provider.scene3D != null && item != null) {
            provider.scene3D.modifyLayout(item, true);
        }
    }
}
